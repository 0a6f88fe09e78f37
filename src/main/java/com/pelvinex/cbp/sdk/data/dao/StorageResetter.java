/*
 * Deletes the SDK's persisted state in order: the database through CbpDatabaseHelper.delete, the
 * crypto service's keys when a service was given, two certificate files in the app's files
 * directory, and the preferences file named by UtilityFunctions.PREFERENCES. Instances come only
 * from create.
 */
package com.pelvinex.cbp.sdk.data.dao;

import android.content.Context;

import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;

import java.io.File;

/**
 * Wipes everything the SDK stored: database, storage keys, issuer certificates and preferences.
 */
public class StorageResetter {

    private final Context context;
    private final CryptoService2 cryptoService;

    private StorageResetter(Context context, CryptoService2 cryptoService) {
        this.context = context.getApplicationContext();
        this.cryptoService = cryptoService;
    }

    public static StorageResetter create(Context context, CryptoService2 cryptoService) {
        return new StorageResetter(context, cryptoService);
    }

    public void reset() {
        CbpDatabaseHelper.delete(context);
        // A null crypto service skips only the key reset; the file and preference steps still run.
        if (cryptoService != null) {
            cryptoService.resetKeys(context);
        }
        // File.delete returns false for a missing file, and that result is not checked, so a reset
        // also works when no certificates were ever saved.
        new File(context.getFilesDir(), "issuer_sign_cert").delete();
        new File(context.getFilesDir(), "issuer_enc_cert").delete();
        // commit writes synchronously, so the preferences are already empty on disk when reset
        // returns.
        context.getSharedPreferences(UtilityFunctions.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
