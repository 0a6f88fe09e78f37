package host;

import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.database.tables.InvalidCardTable;
import com.fenlenix.mwalletsdk.database.tables.WalletTable;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The host's set-up, run by Robolectric before each Application starts (named in
 * META-INF/services): a fresh AndroidKeyStore, as a newly installed app sees it, on a device with
 * a secure lock screen (the wallet SDK starts only on one; a test may turn it off). Each
 * Application starts as in a new process: the column registries the payment plugins fill when
 * they are made (static in the wallet SDK's tables) start empty again.
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        new ShadowKeyguardManager().setIsDeviceSecure(true);
        for (Class<?> table : new Class<?>[]{CardTable.class, WalletTable.class, InvalidCardTable.class}) {
            Set<?> registered = (Set<?>) staticField(table, "registeredColumns");
            ((List<?>) staticField(table, "orderedColumnList")).removeAll(registered);
            registered.clear();
        }
    }

    private static Object staticField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
