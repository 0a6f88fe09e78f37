/*
 * Handles each contactless command APDU by forwarding it to the current session's active card. An
 * optional ApduListener may then replace the response to SELECT and READ RECORD commands. The card
 * is looked up on the first APDU and cached in mCurrentCard until processOnDeactivated clears it,
 * so one reader session is a run of processApdu calls followed by deactivation. When no card is
 * available, or the card refuses contactless payment, the reply is status word 6985.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.apduprocessing.Iso7816;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommandApdu;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandApdu;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MpSdkApduProcessor implements ApduProcessor {

    private final ActiveCardProvider mActiveCardProvider;
    private final ApduListener mApduListener;
    private final CardManager mCardManager;
    private SessionCard mCurrentCard = null;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MpSdkApduProcessor.class.getName());

    public MpSdkApduProcessor(ActiveCardProvider cardProvider,
                              ApduListener apduListener, CardManager cardManager) {
        mActiveCardProvider = cardProvider;
        mApduListener = apduListener;
        mCardManager = cardManager;
    }

    /**
     * The INS byte is compared as a signed Java byte, so -78 is 0xB2, -92 is 0xA4 and -54 is 0xCA.
     * An array no longer than INS_OFFSET throws, and the caller's catch absorbs that.
     */
    private ApduCommandType determineApduCommandType(byte[] apduBytes) {
        new StringBuilder("apdu= ").append(Utils.fromByteArrayToHexString(apduBytes));
        switch (apduBytes[Iso7816.INS_OFFSET]) {
            case -78:
                return ApduCommandType.READ_RECORD;
            case -92:
                return ApduCommandType.SELECT;
            case -54:
                return ApduCommandType.GET_DATA;
            default:
                return ApduCommandType.OTHER;
        }
    }

    private byte[] notifyApduListener(byte[] apdu, byte[] responseApdu) {

        new StringBuilder("apdu= ").append(Utils.fromByteArrayToHexString(apdu));
        new StringBuilder("responseApdu= ").append(Utils.fromByteArrayToHexString(responseApdu));

        byte[] newResponse = responseApdu;
        // With no listener, the card's response is returned as is.
        if (mApduListener != null) {
            // If parsing the command or the listener call throws, newResponse still holds the
            // card's response, so a failure here never changes what is sent.
            try {
                switch (determineApduCommandType(apdu)) {
                    case READ_RECORD:
                        ReadRecordCommandApdu readRecord = new ReadRecordCommandApdu(
                                apdu);
                        byte sfi = readRecord.getSfiNumber();
                        byte recordNumber = readRecord.getRecordNumber();
                        newResponse = mApduListener.onReadRecord(sfi, recordNumber,
                                responseApdu);
                        break;
                    case SELECT:
                        SelectCommandApdu select = new SelectCommandApdu(apdu);
                        newResponse = mApduListener.onSelectApdu(
                                responseApdu,
                                select.getFileName().getBytes());
                        break;
                    // GET DATA and any other command are not offered to the listener.
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }

        new StringBuilder("modifiedResponseApdu= ").append(Utils.fromByteArrayToHexString(newResponse));

        return newResponse;
    }

    @Override
    public void processOnDeactivated() {
        // Clearing the card makes the next processApdu fetch the active card again, refresh it and
        // fire onTransactionStarted for the new session.
        mCurrentCard = null;
    }

    @Override
    public byte[] processApdu(byte[] cApdu) {

        new StringBuilder("cApdu= ").append(Utils.fromByteArrayToHexString(cApdu));

        final long startTime = System.currentTimeMillis();
        // when first APDU selecting the PPSE received, expect a active card provider already loaded
        if (mCurrentCard == null) {
            // if an active card does not come back then we should fail the
            // transaction (send error APDU back)
            if (mApduListener != null) {
                mApduListener.onTransactionStarted();
            }
            // The provider's result is cast to SessionCard, so any other card type throws
            // ClassCastException here.
            mCurrentCard = (SessionCard) mActiveCardProvider
                    .getActiveCard(PaymentContext.CONTACTLESS,mCardManager);
            if (mCurrentCard != null) {
                // refresh the session
                mCurrentCard.refresh();
            }
        }
        // A failed lookup leaves mCurrentCard null, so every later APDU retries the lookup and
        // fires onTransactionStarted again.
        if (mCurrentCard == null) {
            // there are no cards to process transaction; status word 0x6985 (conditions of use not satisfied)
            return ByteArray.of((char) 0x6985).getBytes();
        } else {
            byte[] responseApdu;
            try {
                // A card that refuses contactless payment is answered with 6985, and the listener
                // is not notified.
                responseApdu = mCurrentCard.sendCommand(cApdu);
            } catch (ContactlessPaymentNotSupportedException e) {
                return ByteArray.of((char) 0x6985).getBytes();
            }
            // The listener sees the command together with the card's response and may substitute
            // its own response.
            responseApdu = notifyApduListener(cApdu, responseApdu);

            final Long returnTime = System.currentTimeMillis() - startTime;
            return responseApdu;
        }
    }
}
