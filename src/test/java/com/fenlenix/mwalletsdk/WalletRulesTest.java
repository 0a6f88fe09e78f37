/*
 * Checks the rules the wallet jobs rest on, mostly without a server: initialization refuses a
 * device without a secure lock screen, WalletErrorBuilder turns connector errors and exceptions
 * into wallet error codes, and CardUtils turns server JSON into WalletCards. The database test
 * builds CompositeDatabaseHandler with and without a plugin that has its own tables. The expected
 * versions show that the number persists between handler instances of one application and rises
 * when the plugin or its version changes.
 */
package com.fenlenix.mwalletsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError.DEErrorCode;
import com.fenlenix.mwalletsdk.database.CompositeDatabaseHandler;
import com.fenlenix.mwalletsdk.database.DatabaseHandler;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.errors.IWalletError.WalletErrorCode;
import com.fenlenix.mwalletsdk.errors.InvalidSecurityException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.card.WalletCardType;
import com.fenlenix.mwalletsdk.provider.impl.MWalletPluginProviderImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the wallet jobs rest on: error mapping, card parsing, the database and its versions. */
@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {

    /**
     * Wraps a connector code and a motif internal code in an IDEError whose message is fixed, and
     * returns only the mapped wallet code.
     */
    private static WalletErrorCode map(DEErrorCode code, String motifCode) {
        return WalletErrorBuilder.fromIDEError(new IDEError() {
            @Override public DEErrorCode getErrorCode() { return code; }
            @Override public String getErrorMessage() { return "message"; }
            @Override public String getMotifInternalError() { return motifCode; }
        }).getErrorCode();
    }

    @Test
    public void theWalletStartsOnlyOnADeviceWithASecureLockScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // The lock screen is marked insecure before initialize; the configuration is built without
        // starting a server, since initialization fails first.
        assertThrows(InvalidSecurityException.class, () -> new MWallet.MWalletInitializer(new WalletHost().configuration()).initialize(app));
    }

    @Test
    public void mapsConnectorErrorsAndExceptionsToWalletErrors() {
        // A missing session and the motif session-not-found code both map to INVALID_SESSION; an
        // unlisted motif code falls back to MOTIF_ERROR.
        assertEquals(WalletErrorCode.INVALID_SESSION, map(DEErrorCode.NoSidError, null));
        assertEquals(WalletErrorCode.INVALID_SESSION, map(DEErrorCode.MotifError, "E:V_SESSIONID_NOTFOUND"));
        assertEquals(WalletErrorCode.INVALID_DEVICE_TOKEN, map(DEErrorCode.MotifError, "E:V_HCEWALLET_INCORRECT_DEVICE_TOKEN"));
        assertEquals(WalletErrorCode.WALLET_NOT_FOUND_FROM_SERVER, map(DEErrorCode.MotifError, "E:V_HCEWALLET_WALLET_NOTFOUND"));
        assertEquals(WalletErrorCode.MOTIF_ERROR, map(DEErrorCode.MotifError, "E:V_SOMETHING_ELSE"));
        assertEquals(WalletErrorCode.NETWORK_ERROR, map(DEErrorCode.NetworkError, null));
        assertEquals(WalletErrorCode.PARSING_ERROR, map(DEErrorCode.ResponseParseError, null));
        // Exceptions map by type: WalletNotFoundException to WALLET_NOT_INITIALIZED, JSONException
        // to PARSING_ERROR, anything else to GENERAL_ERROR.
        assertEquals(WalletErrorCode.WALLET_NOT_INITIALIZED, WalletErrorBuilder.fromException(new WalletNotFoundException()).getErrorCode());
        assertEquals(WalletErrorCode.PARSING_ERROR, WalletErrorBuilder.fromException(new JSONException("bad")).getErrorCode());
        assertEquals(WalletErrorCode.GENERAL_ERROR, WalletErrorBuilder.fromException(new IllegalStateException("x")).getErrorCode());
    }

    @Test
    public void parsesServerCardsAndDropsUnreadableOnes() throws JSONException {
        // org.json accepts the unquoted keys and single quotes; of the four entries, the one
        // without a suffix and the one without any expiry are dropped.
        List<WalletCard> cards = CardUtils.fromJSONArray(new JSONArray("["
                + "{instrumentId:'a', scheme:'VISA', suffix:'0077', expiryDate:'04/27', status:'SUSPENDED', type:'CARD_ONFILE',"
                + " cardType:'CREDIT', metadata:{cardImage:'img'}},"
                + "{instrumentId:'b', scheme:'MASTERCARD', suffix:'5412', validUntil:'11/28', status:'DIGITIZED'},"
                + "{instrumentId:'c', scheme:'VISA', expiryDate:'01/30'},"
                + "{instrumentId:'d', scheme:'VISA', suffix:'1111'}]"));

        assertEquals(2, cards.size());
        WalletCard onFile = cards.get(0);
        assertEquals(WalletCardStatus.Blocked, onFile.getCardStatus());
        assertEquals(DigitizedCardType.ONFILE, onFile.getDigitizationType());
        assertFalse(onFile.isEligibleForHCE());
        assertEquals(WalletCardType.Credit, onFile.getCardType());
        assertEquals("img", onFile.getImageURI());
        WalletCard hce = cards.get(1);
        // The second card has no expiryDate, so its expiry comes from validUntil; DIGITIZED reads
        // as Active and the missing type leaves the digitization type null.
        assertEquals("11/28", hce.getExpiryDate());
        assertEquals(WalletCardStatus.Active, hce.getCardStatus());
        assertNull(hce.getDigitizationType());
        assertTrue(hce.isEligibleForHCE());
    }

    /** A plugin with its own database part, at the given version, recording the calls it gets. */
    private static final class PluginWithTable extends WalletHost.RecordingPlugin implements DatabaseHandler {
        /**
         * The plugin part's own version, which the composite handler folds into the database
         * version.
         */
        final int version;
        final List<String> calls = new ArrayList<>();

        PluginWithTable(int version) {
            this.version = version;
        }

        /**
         * Returning itself makes the plugin a database part of the composite handler.
         */
        @Override public DatabaseHandler getDatabaseHandler() { return this; }
        @Override public Integer getDatabaseVersion() { return version; }
        @Override public void onCreate(SQLiteDatabase db) { calls.add("create"); }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { calls.add(oldVersion + "->" + newVersion); }
    }

    /**
     * A new provider for each call, registering the plugin only when one is given, so each handler
     * sees exactly that set of parts.
     */
    private static CompositeDatabaseHandler handler(Application app, PluginWithTable plugin) {
        MWalletPluginProviderImpl provider = new MWalletPluginProviderImpl();
        if (plugin != null) {
            provider.registerProvider(plugin);
        }
        return new CompositeDatabaseHandler(app, provider);
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Lists table names in order from sqlite_master; try-with-resources closes the cursor even
        // if reading fails.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] {"table"})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void createsTheCoreTablesAndVersionsTheDatabaseByItsParts() {
        Application app = RuntimeEnvironment.getApplication();
        CompositeDatabaseHandler first = handler(app, null);
        assertEquals(1, (int) first.getDatabaseVersion());
        // getWritableDatabase creates the file named Rules.db and its tables the first time it is
        // opened.
        SQLiteDatabase db = new DatabaseManager(app, first, "Rules.db").getDatabaseHelper().getWritableDatabase();
        assertTrue(tables(db).containsAll(List.of("CARD", "INVALID_CARD", "PENDING_REQUEST", "WALLET")));
        // The query names every CardTable column, so it fails if any is missing, and the count
        // check adds that nothing beyond them is returned.
        try (Cursor cursor = db.query("CARD", CardTable.getColumnNames(), null, null, null, null, null)) {
            assertEquals(CardTable.getColumnNames().length, cursor.getColumnCount());
        }
        db.close();

        // Asking again without a plugin, after the database exists, still reports version 1.
        assertEquals(1, (int) handler(app, null).getDatabaseVersion());
        PluginWithTable plugin = new PluginWithTable(1);
        CompositeDatabaseHandler withPlugin = handler(app, plugin);
        assertEquals(2, (int) withPlugin.getDatabaseVersion());
        // The file already exists at version 1, so opening it with the plugin runs only the
        // plugin's upgrade from 0 to 1, never its onCreate.
        new DatabaseManager(app, withPlugin, "Rules.db").getDatabaseHelper().getWritableDatabase().close();
        assertEquals(List.of("0->1"), plugin.calls);

        // A newer plugin version raises the total to 3, and going back to no plugin raises it once
        // more to 4.
        assertEquals(3, (int) handler(app, new PluginWithTable(2)).getDatabaseVersion());
        assertEquals(4, (int) handler(app, null).getDatabaseVersion());
    }
}
