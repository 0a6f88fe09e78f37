package host;

import android.content.pm.PackageManager;

import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's set-up, run by Robolectric before each Application starts (named in
 * META-INF/services): a fresh AndroidKeyStore, as a newly installed app sees it, on a device with
 * a secure lock screen (the wallet SDK starts only on one; a test may turn it off) and NFC (the
 * wallet's payment manager looks it up as the Application starts). Each Application starts as in a
 * new process: the column registries the payment plugins fill when they are made (static in the
 * wallet SDK's tables) start empty, and SDK B's singletons are not yet made.
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        new ShadowKeyguardManager().setIsDeviceSecure(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        new ShadowPackageManager().setSystemFeature(PackageManager.FEATURE_NFC, true);
        for (Class<?> table : new Class<?>[]{CardTable.class, WalletTable.class, InvalidCardTable.class}) {
            try {
                Set<?> registered = (Set<?>) staticField(table, "registeredColumns").get(null);
                ((List<?>) staticField(table, "orderedColumnList").get(null)).removeAll(registered);
                registered.clear();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String singleton : new String[]{VisaPaymentSDKImpl.class.getName(), ContextHelper.class.getName(),
                "com.pelvinex.cbp.sdk.data.dao.CbpDatabaseHelper"}) {
            try {
                staticField(Class.forName(singleton), "instance").set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Field staticField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
