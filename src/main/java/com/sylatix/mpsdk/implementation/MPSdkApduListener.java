/*
 * Passes card responses through unchanged: onReadRecord and onSelectApdu each return the same
 * response array they were given, so the processor that calls them sends exactly what the card
 * produced, and onTransactionStarted does nothing. The class keeps no state between calls, so one
 * instance can serve any number of transactions.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkApduListener implements ApduListener {
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkApduListener.class.getName());

    @Override
    public void onTransactionStarted() {

    }

    @Override
    public byte[] onReadRecord(byte sfi, byte recordNumber, byte[] responseData) {
        new StringBuilder("sfi= ").append(Utils.fromByteArrayToHexString(new byte[]{sfi}));
        new StringBuilder("recordNumber= ").append(Utils.fromByteArrayToHexString(new byte[]{recordNumber}));
        new StringBuilder("proposedResponse= ").append(Utils.fromByteArrayToHexString(responseData));

        return (responseData);
    }

    @Override
    public byte[] onSelectApdu(byte[] responseData, byte[] aid) {

        new StringBuilder("aid= ").append(Utils.fromByteArrayToHexString(aid));
        new StringBuilder("proposedResponse= ").append(Utils.fromByteArrayToHexString(responseData));

        return (responseData);
    }

}
