/*
 * Registered for INS AE and accepted only in the INITIATED state that GetDataCommand sets, this
 * handler splits the command data by the CDOL entries held in the transaction state. Before any
 * assessment, it refuses an AAC request and terminal types 3 and 6. The final advice and the
 * CD-CVM result then fill the card verification results, pick the key type and keys context, and
 * decide whether the shared tap context is set or cleared. computeCryptogram then takes the ATC
 * from the wallet crypto and builds the IAD with an MD cryptogram. It adds signed data when P1
 * asks for CDA, and the listener gets the outcome before the response returns.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.apduprocessing.CommandRegistry;
import com.sylatix.mchipengine.apduprocessing.response.GenerateACResponseApdu;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.cryptogram.CryptogramBuilder;
import com.sylatix.mchipengine.cryptogram.CryptogramException;
import com.sylatix.mchipengine.cryptogram.elements.IssuerApplicationData;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.data.exception.MissingElementException;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor.SelectionState;
import com.sylatix.mchipengine.exception.ChipException;
import com.sylatix.mchipengine.exceptionmanagement.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.exceptions.NoCredentialsException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.profile.ApplicationProfile;
import com.sylatix.mchipengine.profile.ContactlessProfile;
import com.sylatix.mchipengine.tlv.TerminalType2;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactiondata.ContactlessLogData;
import com.sylatix.mchipengine.transactiondata.TapContext;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.Arrays;
import java.util.List;

/**
 * APDU handler for GENERATE AC (80 AE), the M/Chip path of a tap: takes the terminal's CDOL1 data,
 * assesses the transaction as COMPUTE CRYPTOGRAPHIC CHECKSUM does, and answers the card verification
 * results, the ATC and the application cryptogram computed by the wallet's crypto in the issuer
 * application data. An ARQC is given when the advice is to proceed; otherwise an AAC from the random
 * context. A terminal asking for an AAC, or an offline-only terminal, is refused.
 */
public class ReadRecordCommand extends AbstractCommandProcessor<GenerateAcCommandApdu> {

    /**
     * P1 bit 0x10 asks for combined dynamic data authentication (CDA) data.
     */
    private static final int CDA_REQUESTED = 0x10;
    /**
     * The top two P1 bits give the requested cryptogram type: 00 for AAC, 40 for TC, 80 for ARQC.
     */
    private static final int AC_TYPE_MASK = 0xC0;

    static {
        CommandRegistry.register((byte) 0xAE, ReadRecordCommand.class);
    }

    public ReadRecordCommand() {
        this.allowCla((byte) 0x80);
        // The list holds each of the three cryptogram types with and without the CDA bit; any
        // other P1 value is not in it.
        this.allowedP1Values = Arrays.asList((byte) 0x00, (byte) 0x10, (byte) 0x40, (byte) 0x50, (byte) 0x80, (byte) 0x90);
        this.allowP2((byte) 0x00);
        this.allowLeZero();
        this.addConditionOfUse(SelectionState.INITIATED);
    }

    @Override
    protected final GenerateAcCommandApdu parseCommand(byte[] apduData) throws ErrorCodeException {
        return new GenerateAcCommandApdu(apduData);
    }

    @Override
    protected final ApduResponse2 createResponse() throws MChipEngineException {
        ContactlessTransactionContext transactionState = (ContactlessTransactionContext) this.context.profile;
        EmvInfoProvider assessor = (EmvInfoProvider) transactionState.callbackBridge;
        ContactlessProfile contactless = transactionState.cryptoSession.contactless;
        ApplicationProfile application = assessor.enabled ? contactless.alternate : contactless.primary;
        DataElementRegistry dataStore = transactionState.cardData;
        TransactionContext transactionContext = transactionState.config;
        // Clears useExtendedRange and sets the purpose to AUTHORIZE before any check, so both
        // fields hold these values even when the command is later refused.
        transactionState.useExtendedRange = false;
        transactionState.purpose = Purpose.AUTHORIZE;

        // store the CDOL1 data of the command
        List<DolEntry> cdol = transactionState.cdol2Entries;
        byte[] dataC = command.getDataC();
        // Without CDOL entries in the transaction state, the data cannot be split, so the command
        // is refused.
        if (cdol == null) {
            throw new SimpleErrorException(EngineErrorCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        // The data must match the CDOL total exactly; for example, entries of 6, 6 and 4 bytes
        // need exactly 16 data bytes.
        if (ByteConversion.totalLength(cdol) != dataC.length) {
            throw new SimpleErrorException(EngineErrorCode.WRONG_COMMAND_LENGTH);
        }
        try {
            int offset = 0;
            for (DolEntry dol : cdol) {
                byte[] bytes = Arrays.copyOfRange(dataC, offset, offset + dol.getLength());
                dataStore.storeElement(new TlvElement(MChipByteArray.of(dol.getTag()), MChipByteArray.of(bytes)));
                offset += dol.getLength();
            }
        } catch (ChipException e) {
            throw new ErrorCodeException(EngineErrorCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        // The raw CDOL data is kept for the CDA signed data.
        transactionState.contactlessData = MChipByteArray.of(dataC);

        // P1 00 or 10 asks for an AAC and is refused, after the data has already been stored.
        if ((command.getP1() & AC_TYPE_MASK) == 0x00) {
            throw new ErrorCodeException(EngineErrorCode.TERMINAL_REQUESTED_DECLINE);
        }
        // Takes the low nibble of the terminal type, where 3 and 6 are offline-only types; for
        // example, 0x23 gives 3 and is refused.
        int terminalType = ((TerminalType2) dataStore.getOrCreateElement(TerminalType2.class)).getRaw().getByte(0) & 0x0F;
        if (terminalType == 3 || terminalType == 6) {
            throw new ErrorCodeException(EngineErrorCode.TRANSACTION_NOT_ALLOWED_ON_OFFLINE_TERMINAL);
        }

        // the card verification results start from the profile's, and tell a domestic transaction
        transactionContext.resetTransactionData();
        transactionContext.setCardInfo(application.issuerApplicationData);
        transactionContext.cardInfo.setDomestic(assessor.getConditionsOfUse() != ConditionsOfUse.INTERNATIONAL);

        // The reasons feed both the first advice and the final assessment, which also weighs the
        // terminal and transaction information.
        List<Reason> reasons = transactionState.assessmentService.getReasons(transactionState);
        MchipAdviceAndReasons adviceAndReasons = new MchipAdviceAndReasons(adviceFromReasons(reasons), reasons);
        Advice advice = transactionState.adviceManager.getFinalAssessment(adviceAndReasons,
                assessor.getTransactionInformation(), assessor.getTerminalInformation());
        // The CD-CVM result depends on the final advice, and on PROCEED it chooses the key type.
        int cdCvmResult = assessor.assessCdCvm(advice, adviceAndReasons, contactless.getCdCvmModel(),
                contactless.getHostUmdConfig(), CredentialsScope.CONTACTLESS);
        boolean twoTap;
        try {
            // A missing mobile support element counts as no two-tap support.
            twoTap = dataStore.getMobileSupport().isFlag0Set();
        } catch (MissingElementException e) {
            twoTap = false;
        }
        // Reason bits and the assessment result go into the card info before the switch, so every
        // outcome carries them.
        transactionContext.setReasonBits(cdCvmResult, advice, reasons);
        transactionContext.cardInfo.setAssessmentResult(cdCvmResult, true);

        KeyType keyType;
        KeysContext keysContext;
        TransactionOutcome outcome;
        switch (advice) {
            // On PROCEED, the key type follows the CD-CVM result and host config. The transaction
            // data and card info are updated, a counter is bumped, and the shared tap context is
            // cleared.
            case PROCEED:
                keyType = EmvInfoProvider.keyTypeFor(cdCvmResult, contactless.getHostUmdConfig());
                keysContext = KeysContext.VALID_CONTEXT;
                outcome = TransactionOutcome.AUTHORIZE_ONLINE;
                transactionContext.transactionData.update();
                transactionContext.cardInfo.update();
                CdCvmSession.bumpCounter();
                ContactlessTransactionContext.clearSharedInstance();
                break;
            // On TRY_AGAIN, random keys are used, and the amount, currency and profile choice are
            // saved as the shared tap context. If the amount or currency is missing, the command
            // fails.
            case TRY_AGAIN:
                keyType = KeyType.RANDOM;
                keysContext = KeysContext.RANDOM_CONTEXT;
                outcome = TransactionOutcome.WALLET_ACTION_REQUIRED;
                try {
                    ContactlessTransactionContext.setSharedInstance(new TapContext(dataStore.getAmountAuthorised(),
                            dataStore.getTransactionCurrencyCode(), assessor.enabled));
                } catch (MissingElementException e) {
                    throw new ErrorCodeException(EngineErrorCode.MISSING_TERMINAL_DATA_ELEMENT);
                }
                break;
            // Any other advice declines with random keys and clears the shared tap context.
            default:
                keyType = KeyType.RANDOM;
                keysContext = KeysContext.RANDOM_CONTEXT;
                outcome = TransactionOutcome.DECLINE_BY_CARD;
                ContactlessTransactionContext.clearSharedInstance();
                break;
        }
        // The application's CVR mask, when present, is applied after the switch, so every outcome
        // gets it.
        if (application.cvrMask != null) {
            transactionContext.cardInfo.setAdditionalData(application.cvrMask);
        }

        GenerateACResponseApdu response = computeCryptogram(transactionState, application, keysContext, keyType);
        // The reason bits are added only when the mobile support flag is set; otherwise the
        // optional element is null.
        response.optionalElement = twoTap ? transactionContext.reasonBits : null;

        // The listener hears the outcome and cryptogram only when computeCryptogram succeeds, and
        // before the response is returned.
        transactionState.listener.onTransactionProcessingFinished(new ContactlessLogData(outcome,
                assessor.getTerminalInformation(), assessor.getTransactionInformation(), response.cryptogram));
        return response;
    }

    private GenerateACResponseApdu computeCryptogram(ContactlessTransactionContext transactionState,
                                                     ApplicationProfile application, KeysContext keysContext,
                                                     KeyType keyType) throws MChipEngineException {
        McbpCrypto2D crypto = transactionState.crypto;
        TransactionContext transactionContext = transactionState.config;
        try {
            // Setting the keys context on the wallet crypto yields the ATC for the response.
            // Missing credentials map to NO_VALID_CREDENTIALS and any other chip error maps to
            // UNEXPECTED_ERROR.
            transactionContext.terminalData = new ApplicationTransactionCounter(
                    crypto.setContext(keysContext, CredentialsScope.CONTACTLESS).getAtc());
        } catch (NoCredentialsException e) {
            throw new ErrorCodeException(EngineErrorCode.NO_VALID_CREDENTIALS);
        } catch (ChipException e) {
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
        try {
            // One DE55 input feeds two cryptograms: the response's cryptogram under keyType, and
            // an MD cryptogram that goes into the IAD.
            byte[] input = transactionState.notifier.buildCryptogramInput(CryptogramDataType.DE55).getBytes();
            byte[] cryptogram = crypto.computeApplicationCryptogram(input, keyType);
            byte[] mdCryptogram = crypto.computeApplicationCryptogram(input, KeyType.MD);
            // A null from either call fails the command rather than answering without a
            // cryptogram.
            if (cryptogram == null || mdCryptogram == null) {
                throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR, "Error during Cryptogram computation");
            }
            // The IAD is built from the profile's IAD, the current card info value (with the
            // reason bits and any mask already set) and the MD cryptogram.
            IssuerApplicationData iad = CryptogramBuilder.buildIssuerApplicationData(
                    application.issuerApplicationData.getBytes(), transactionContext.cardInfo.value.getBytes(), mdCryptogram);

            GenerateACResponseApdu response = new GenerateACResponseApdu();
            response.cryptogramInfoElement = transactionContext.transactionData;
            response.issuerDataElement = transactionContext.terminalData;
            response.cryptogram = MChipByteArray.of(cryptogram);
            response.extraElement = iad;
            // With the CDA bit in P1, the answer uses the alternate tag and adds signed data over
            // the cryptogram information, the cryptogram, the GPO's PDOL data, the CDOL data, the
            // IAD and the unpredictable number.
            if ((command.getP1() & CDA_REQUESTED) != 0) {
                response.useAlternateTag = true;
                response.signedData = MChipByteArray.of(crypto.computeSignedDynamicData(null,
                        transactionContext.transactionData.value, cryptogram, transactionState.responseData.getBytes(),
                        transactionState.contactlessData.getBytes(), iad.value.getBytes(),
                        transactionState.cardData.getUnpredictableNumber().getRaw().getBytes()));
            }
            return response;
        } catch (CryptogramException | MissingElementException | MchipCrtComponentMissingException e) {
            // Builder, missing-element and key-component errors all surface as UNEXPECTED_ERROR.
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }
}
