/*
 * Runs key rollover for one key store alias, keeping the current and the alternate key ids in
 * shared preferences under two caller-given preference keys. startRollover creates a new id and
 * key and stores it as the alternate. rolloverData moves each item from the current key to the
 * alternate. rolloverComplete then removes the old key and promotes the alternate, while
 * abandonRollover discards it. Key creation, removal and the actual encryption are delegated to
 * RolloverHelper.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyLifeCycleManagerImpl implements KeyLifeCycleManager {

    private SharedPreferences mSharedPreferences;
    private RolloverHelper mRolloverHelper;
    private String mCurrentKeyIdPreferenceKey;
    private String mKeystoreAlias;
    private String mAltKeyIdPreferenceKey;
    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + KeyLifeCycleManagerImpl.class.getName());

    /**
     * Held only in memory, so it is false in every new instance, whatever alternate id is left in
     * preferences.
     */
    private boolean mIsRolloverInProgress = false;


    public KeyLifeCycleManagerImpl(SharedPreferences aInSharedPreferences, RolloverHelper aInRolloverHelper, String aInKeyPreferenceKey, String aInKeystoreAlias, String aInAltKeyPreferenceKey) {
        mSharedPreferences = aInSharedPreferences;
        mRolloverHelper = aInRolloverHelper;
        mCurrentKeyIdPreferenceKey = aInKeyPreferenceKey;
        mKeystoreAlias = aInKeystoreAlias;
        mAltKeyIdPreferenceKey = aInAltKeyPreferenceKey;
    }


    @Override
    public byte[] getCurrentKeyId() {
        // A missing value gives the empty string, so the result is a zero-length array, not null.
        // The bytes use the platform default charset, and rolloverData turns them back into a
        // string with new String.
        return mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, "").getBytes();
    }

    @Override
    public byte[] startRollover() {
        sLogUtils.beginLog("startRollover");
        mIsRolloverInProgress = true;

        byte[] altKeyIdBytes = null;
        try {

            // The alternate id is committed to preferences before its key is created. The finally
            // block removes it again if anything below fails.
            String keyId = mRolloverHelper.createUniqueKeyId();
            mSharedPreferences.edit().putString(mAltKeyIdPreferenceKey, keyId).commit();
            mRolloverHelper.createKey(mKeystoreAlias, keyId);

            altKeyIdBytes = keyId.getBytes();

        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException | UnrecoverableEntryException aE) {
            aE.printStackTrace();
            sLogUtils.errorLog(aE, "error in startRollover");
        } catch (GeneralSecurityException aE) {
            aE.printStackTrace();
            sLogUtils.errorLog(aE, "error in startRollover");
        } finally {
            // altKeyIdBytes stays null unless every step succeeded. Any failure, including an
            // unchecked exception that propagates, therefore clears the flag and drops the
            // alternate id. A caught failure returns null.
            if (altKeyIdBytes == null) {
                mIsRolloverInProgress = false;
                mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
            }
            sLogUtils.endLog("startRollover");
        }
        return altKeyIdBytes;
    }

    @Override
    public void rolloverComplete() {
        sLogUtils.beginLog("rolloverComplete");
        mIsRolloverInProgress = false;
        try {
            // The old current key is removed first. A KeyStoreException is only printed, and the
            // promotion below still runs.
            mRolloverHelper.removeKey(mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null));
        } catch (KeyStoreException aE) {
            aE.printStackTrace();
        }
        // Promotes the alternate id. If none is stored, putting null has the same effect as
        // removing the current id.
        mSharedPreferences.edit().putString(mCurrentKeyIdPreferenceKey, mSharedPreferences.getString(mAltKeyIdPreferenceKey, null)).commit();
        mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        sLogUtils.endLog("rolloverComplete");

    }

    @Override
    public boolean isRolloverInProgress() {
        return mIsRolloverInProgress;
    }

    @Override
    public void abandonRollover() {

        sLogUtils.beginLog("abandonRollover");
        mIsRolloverInProgress = false;
        try {
            // The preference is removed only if removeKey succeeds. On a KeyStoreException the
            // alternate id stays stored even though the flag is already cleared.
            mRolloverHelper.removeKey(mSharedPreferences.getString(mAltKeyIdPreferenceKey, null));
            mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        } catch (KeyStoreException aE) {
            aE.printStackTrace();
        } finally {
            sLogUtils.endLog("abandonRollover");
        }
    }

    @Override
    public boolean wipeKey() {

        boolean retval = false;
        sLogUtils.beginLog("wipeKey");

        try {
            mRolloverHelper.removeKey(mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null));
            mRolloverHelper.removeKey(mSharedPreferences.getString(mAltKeyIdPreferenceKey, null));
            // Both ids are removed in one commit, and retval is that commit's result. If either
            // removeKey throws, retval stays false and neither preference is removed.
            retval = mSharedPreferences.edit().remove(mCurrentKeyIdPreferenceKey).remove(mAltKeyIdPreferenceKey).commit();

        } catch (KeyStoreException aE) {
            aE.printStackTrace();
            sLogUtils.errorLog(aE, "error in wipeKey");
        } finally {
            sLogUtils.endLog("wipeKey");
        }

        return retval;
    }


    @Override
    public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {

        sLogUtils.beginLog("rolloverData");
        sLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
        sLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
        sLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));

        // The ids arrive as bytes from getCurrentKeyId and startRollover. The data is decrypted
        // with the current key, then encrypted with the alternate under the same alias, and
        // exceptions from either step propagate.
        byte[] unencryptedData = mRolloverHelper.decryptData(mKeystoreAlias, new String(currentKeyId), dataEncryptedWithCurrentKey);

        byte[] encryptedDataWithNewKeyId = mRolloverHelper.encryptData(mKeystoreAlias, new String(alternateKeyId), unencryptedData);
        sLogUtils.debugLog("reEncryptedData= " + Utils.fromByteArrayToHexString(encryptedDataWithNewKeyId));

        sLogUtils.endLog("rolloverData");
        return encryptedDataWithNewKeyId;
    }


}
