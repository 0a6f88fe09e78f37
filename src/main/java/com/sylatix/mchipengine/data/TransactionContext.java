/*
 * Holds per-transaction state kept beside the DataElementRegistry: the CVR, the ATC, cryptogram
 * information data, a reason-bit mask and received TLV records keyed by tag. CryptogramBuilder
 * reads the AIP record, the ATC and the CVR from here, so addRecord, setCardInfo and the
 * terminalData field must be set first. setReasonBits turns the wallet's advice, reason codes and
 * chip status into bits of a CvrMask.
 */
package com.sylatix.mchipengine.data;

import com.sylatix.mchipengine.apduprocessing.response.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.ContextualAssessment;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.dataelements.CardVerificationResultsModel;
import com.sylatix.mchipengine.dataelements.CryptogramInformationData;
import com.sylatix.mchipengine.dataelements.CvrMask;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Contains transaction data that is kept outside the DataElementRegistry: card information,
 *     the application transaction counter, the reason bits and the received records.
 */
public final class TransactionContext {

    public CryptogramInformationData transactionData;

    /**
     * The CVR; the cryptogram input requires it to be 6 bytes long.
     */
    public CardVerificationResultsModel cardInfo;

    /**
     * Read as the ATC by the cryptogram input, which requires 2 bytes.
     */
    public ApplicationTransactionCounter terminalData;

    public CvrMask reasonBits;

    /**
     * One record per tag; adding a record with an existing tag replaces it.
     */
    private LinkedHashMap<MChipByteArray, TlvElement> dataRecords = new LinkedHashMap<>();

    private MChipLogger logger = DebugLog.getLogger();

    public final void setReasonBits(int currentChipStatus, Advice advice, List<Reason> reasonsCodes) {

        // A fresh mask is made on each call, so bits from an earlier call never carry over; on
        // DECLINE it is left as newly made.
        reasonBits = new CvrMask();

        if (advice == Advice.DECLINE) {
            return;
        } else {
            // Reason bits go into byte 1 of the mask
            if (reasonsCodes != null && reasonsCodes.isEmpty() == false) {
                for (Reason currentReason : reasonsCodes) {

                    switch (currentReason) {
                        case MISSING_CDCVM:
                        case INSUFFICIENT_CDCVM:
                        case CREDENTIALS_NOT_ACCESSIBLE_WITHOUT_CDCVM:
                            reasonBits.setBits(1, (byte) 1);
                            break;
                        case MISSING_CONSENT:
                            reasonBits.setBits(1, (byte) 2);
                            break;
                        case CONTEXT_NOT_MATCHING:
                            reasonBits.setBits(1, (byte) 8);
                            break;
                        default:
                            continue;
                    }
                    reasonBits.value.toBinaryString();
                }
            }

            // Either of these chip statuses adds 0x10 to byte 1, whatever the reasons.
            if (currentChipStatus == ContextualAssessment.READER_SDK_ALLOWED ||
                    currentChipStatus == ContextualAssessment.CONSUMER_VERIFICATION_REQUIRED) {
                reasonBits.setBits(1, (byte) 16);
                reasonBits.value.toBinaryString();
            }
            if (advice == Advice.TRY_AGAIN) {
                // Only 0x01, 0x02 and 0x08 count here; 0x10 from the chip status does not stop
                // byte 2 getting 0x01. Example: TRY_AGAIN with reasons [MISSING_CONSENT] passes
                // 0x02 for byte 1, so byte 2 is left alone.
                if (((reasonBits.value.getBytes()[1] & 1) == 1)
                        || ((reasonBits.value.getBytes()[1] & 2) == 2)
                        || ((reasonBits.value.getBytes()[1] & 8) == 8)) {
                    // a reason bit is already set
                } else {
                    reasonBits.setBits(2, (byte) 1);
                }

            }

        }
    }

    public final void addRecord(TlvElement elem) {
        dataRecords.put(elem.tag, elem);
    }

    public final void setCardInfo(MChipByteArray cardInfo) {
        // Wraps the given bytes in a new model on each call.
        this.cardInfo = new CardVerificationResultsModel(cardInfo);
    }

    /**
     * Returns the record under the interchange profile tag, or null when no such record was added.
     */
    public final TlvElement getCurrentRecord() {
        MChipByteArray interchangeProfileTag = GetProcessingOptionsResponseApdu.interchangeProfileTag;
        return dataRecords.get(interchangeProfileTag);
    }

    public final void resetTransactionData() {
        // Replaces the object rather than clearing it, so any holder of the old instance keeps its
        // contents.
        transactionData = new CryptogramInformationData();
    }
}
