/*
 * Keeps the last authentication time and a transaction counter in a private SharedPreferences
 * file, and decides from them whether the user must authenticate again. Each write is committed
 * synchronously, so the next call reads back a value set here, also after a restart. Subclasses
 * turn isAuthenticationRequired or isDeviceLocked into a ValidationResult.
 */
package com.fenlenix.mwalletsdk.cdcvm.impl;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.cdcvm.CdCvmValidator;
import com.fenlenix.mwalletsdk.cdcvm.authentication.UserAuthenticationTracker;

import org.slf4j.Logger;

public abstract class AbstractCdCvmValidator implements CdCvmValidator, UserAuthenticationTracker {


    private final static Logger LOGGER = DELoggerFactory.getLogger(AbstractCdCvmValidator.class);

    public static final String PREFERENCES_NAME = "APP_CDCVM_VALIDATOR";

    //Shared preferences key
    private final static String LAST_UNLOCKED_PREF = "LAST_UNLOCKED";
    private final static String TRANSACTION_COUNTER_PREF = "TRANSACTION_COUNTER";

    //Authentication state storage
    private SharedPreferences preferences;

    /**
     * A value of zero or less, such as the -1 the shorter constructors pass, switches off the time
     * limit; the same holds for transactionLimit and the count limit.
     */
    private long authenticationExpireTime;
    private int transactionLimit;
    private KeyguardManager keyguardManager;

    public AbstractCdCvmValidator(Context context) {
        this(context, -1, -1);
    }

    public AbstractCdCvmValidator(Context context, int theLimit) {
        this(context, -1, theLimit);
    }

    public AbstractCdCvmValidator(Context context, long authenticationExpireTime) {
        this(context, authenticationExpireTime, -1);
    }

    public AbstractCdCvmValidator(Context context, long authenticationExpireTime, int theLimit) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        transactionLimit = theLimit;
        this.authenticationExpireTime = authenticationExpireTime;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public void incrementTransactionCounter() {
        //grab counter
        int tCounter = preferences.getInt(TRANSACTION_COUNTER_PREF, 0);
        //Increase the counter
        tCounter++;
        SharedPreferences.Editor editor = preferences.edit();
        //Save increased value
        editor.putInt(TRANSACTION_COUNTER_PREF, tCounter);
        editor.commit();
    }

    @Override
    public void resetTransactionCounter() {
        SharedPreferences.Editor editor = preferences.edit();
        //Reset the counter
        editor.putInt(TRANSACTION_COUNTER_PREF, 0);
        editor.commit();
    }

    @Override
    public void setLastAuthTime(long time) {
        preferences.edit().putLong(LAST_UNLOCKED_PREF, time).commit();
    }

    @Override
    public void resetLastAuthTime() {
        // Removing the key makes getLastAuthTime fall back to 0, which counts as long expired
        // whenever a time limit is set.
        preferences.edit().remove(LAST_UNLOCKED_PREF).commit();
    }

    @Override
    public void reset() {
        // Clears both keys, so the counter reads 0 and the time falls back to 0 as above.
        preferences.edit().clear().commit();
    }

    public boolean isAuthenticationRequired() {
        long lastUnlocked = getLastAuthTime();
        int tCounter = getTransactionCounter();

        // True while the last authentication is younger than the expire time. Example: with an
        // expire time of 60000 ms, a last authentication 30000 ms ago gives true, and one 90000 ms
        // ago gives false.
        boolean authenticationTimeExpired = (System.currentTimeMillis() - lastUnlocked) < authenticationExpireTime || authenticationExpireTime <= 0;
        // True while fewer transactions than the limit have run: a limit of 3 with a counter of 2
        // gives true, and a counter of 3 gives false.
        boolean transactionCounterExpired = tCounter < transactionLimit || transactionLimit <= 0;

        // Authentication is required as soon as either check is false.
        return !(authenticationTimeExpired & transactionCounterExpired);
    }

    @Override
    public long getLastAuthTime() {
        return preferences.getLong(LAST_UNLOCKED_PREF, 0);
    }

    @Override
    public int getTransactionCounter() {
        return preferences.getInt(TRANSACTION_COUNTER_PREF, 0);
    }

    protected boolean isDeviceLocked() {
        try {
            return keyguardManager.inKeyguardRestrictedInputMode();
        }
        catch (Exception e){
            // Any exception is logged and the device is treated as unlocked.
            LOGGER.error("AndroidUtils isDeviceLocked: ", e.getMessage(), e);
        }

        return false;
    }




}
