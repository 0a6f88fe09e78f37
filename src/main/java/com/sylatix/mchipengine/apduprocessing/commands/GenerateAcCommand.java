/*
 * Handles the command with instruction byte 0x2A once the base class has checked its header,
 * length and selection state. createResponse splits the command data by the profile's DOL entries
 * into the card data registry and resets the transaction data. It then turns the assessment
 * reasons into an advice and lets the wallet advice manager give the final advice. handleAdvice
 * picks a crypto context from that advice, loads its ATC and builds either an empty response or a
 * CVC3-based response, then reports log data to the listener. The fields are filled in
 * createResponse and read by the private helpers, so those helpers only work after it has run.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.apduprocessing.CommandRegistry;
import com.sylatix.mchipengine.apduprocessing.response.ComputeCryptographicChecksumResponseApdu;
import com.sylatix.mchipengine.assessment.AssessmentCodes;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.assessment.RuleSetBase;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.tlv.DataSourceNumber;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.dataelements.CvrMask;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.data.exception.MissingElementException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.exceptions.NoCredentialsException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.profile.TrackTemplate;
import com.sylatix.mchipengine.profile.TerminalProfile;
import com.sylatix.mchipengine.transaction.CryptogramCalculator;
import com.sylatix.mchipengine.transactiondata.ContactlessLogData;
import com.sylatix.mchipengine.transactiondata.TapContext;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor.SelectionState;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.ListJoiner;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.SecureWipe;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * APDU Handler for the command with instruction byte 0x2A. Stores the DOL data of the command,
 * assesses the transaction and computes the CVC3 values and the cryptogram.
 */
public class GenerateAcCommand extends AbstractCommandProcessor<GenerateAcCommandApdu> {

    /**
     * Card data registry taken from the transaction state. It receives the DOL values and later
     * supplies the mobile support flags, the data source number, the amount and the currency code.
     */
    private DataElementRegistry dataStore;
    /**
     * Holds the per-command ATC (terminalData), the reason bits and the transaction data; its
     * transaction data is reset on every command.
     */
    private TransactionContext transactionContext;
    /**
     * Set to the DSRP hash on PROCEED and to a single zero byte otherwise; it is only passed on in
     * the log data.
     */
    private MChipByteArray cryptogram;

    static {
        // register this handler for the instruction byte 0x2A
        CommandRegistry.register((byte) 0x2A, GenerateAcCommand.class);
    }

    /**
     * Cast from the context profile, so a profile of another type fails with a ClassCastException
     * in createResponse.
     */
    private ContactlessTransactionContext transactionState;

    /**
     * Cast from the callback bridge; it gives the terminal and transaction information and the
     * CDCVM result.
     */
    private EmvInfoProvider assessor;

    /**
     * Context chosen in handleAdvice, random for DECLINE and TRY_AGAIN and valid for PROCEED; the
     * ATC is read from it.
     */
    private CryptoContext cryptoContext;

    /**
     * Constructor.
     */
    public GenerateAcCommand() {
        // getResponse in the base class rejects any CLA other than 0x80, P1 other than 0x8E, P2
        // other than 0x80 or Le other than 0x00. No Lc range is set, so any Lc passes, but
        // validateLength stays true, so the command length must still equal 6 + Lc.
        this.allowCla((byte) 0x80);
        this.allowP1((byte) 0x8E);
        this.allowP2((byte) 0x80);
        this.allowLeZero();
        // The command is accepted only while the configured selection state is INITIATED;
        // otherwise the base class throws CONDITIONS_OF_USE_NOT_SATISFIED.
        this.addConditionOfUse(SelectionState.INITIATED);
    }

    /**
     * Runs only after every header, length and state check in getResponse has passed.
     */
    @Override
    protected final ApduResponse2 createResponse()
            throws MChipEngineException {
        transactionState = (ContactlessTransactionContext) this.context.profile;
        assessor = (EmvInfoProvider) transactionState.callbackBridge;
        ProfileConfig profile = transactionState.cryptoSession;
        WalletAdviceManager adviceManager = transactionState.adviceManager;
        RuleSetBase assessmentService = this.transactionState.assessmentService;
        dataStore = transactionState.cardData;
        transactionContext = transactionState.config;

        // Both flags are set before the assessment below reads the transaction state.
        transactionState.useExtendedRange = true;
        transactionState.purpose = Purpose.AUTHORIZE;

        // store the DOL data of the command
        byte[] dataC = command.getDataC();
        MChipByteArray dataCArray = MChipByteArray.of(dataC);

        List<DolEntry> dolEntries = profile.profile.dolEntries;
        ListJoiner.join(dolEntries, ",");
        // If the profile has no DOL entries, the command data is not stored at all and processing
        // goes on with the existing registry contents.
        if (!(dolEntries == null)) {
            // The DOL lengths must add up to exactly the data length. For example, entries of 6
            // and 2 bytes need 8 data bytes; anything else throws WRONG_COMMAND_LENGTH before any
            // element is stored.
            if (ByteConversion.totalLength(dolEntries) != dataC.length) {
                throw new SimpleErrorException(EngineErrorCode.WRONG_COMMAND_LENGTH);
            }
            DataElementRegistry registry = dataStore;
            try {
                int offset = 0;
                for (DolEntry dol : dolEntries) {
                    // Entries are sliced one after another in DOL order, so entries of 6 and 2
                    // bytes take data bytes 0..5 and 6..7.
                    byte[] bytes = Arrays.copyOfRange(dataC, offset, offset + dol.getLength());
                    TlvElement tlv = new TlvElement(MChipByteArray.of(dol.getTag()), MChipByteArray.of(bytes));
                    registry.storeElement(tlv);
                    offset += dol.getLength();
                }
            } catch (ParseException2 | ElementBuildException | EmptyException | RuntimeException e) {
                // Any parse, build or runtime failure while storing becomes
                // CONDITIONS_OF_USE_NOT_SATISFIED; elements stored before the failure stay in the
                // registry.
                throw new ErrorCodeException(EngineErrorCode.CONDITIONS_OF_USE_NOT_SATISFIED); // conditions of use since DOL is invalid
            }
        }

        // reset transaction related data
        transactionContext.resetTransactionData();
        // This check runs after the DOL data has been stored and the transaction data reset, so
        // those effects remain when PROCESSING_ERROR is thrown.
        if (!profile.settings.valid) {
            throw new ErrorCodeException(EngineErrorCode.PROCESSING_ERROR);
        }
        // The reasons are gathered after the DOL values are in the registry, so the assessment
        // sees the terminal data from this command.
        List<Reason> reasonsList = assessmentService.getReasons(transactionState);
        // An empty list gives PROCEED; any of the four elevated reasons gives DECLINE; any other
        // non-empty list gives TRY_AGAIN.
        Advice advice = adviceFromReasons(reasonsList);
        MchipAdviceAndReasons adviceAndReasons = new MchipAdviceAndReasons(advice, reasonsList);
        // The wallet advice manager may replace the computed advice, and its return value is what
        // handleAdvice acts on. The original reasons still travel in adviceAndReasons.
        advice = adviceManager.getFinalAssessment(adviceAndReasons, assessor.getTransactionInformation(), assessor.getTerminalInformation());
        return handleAdvice(advice, adviceAndReasons);
    }

    @Override
    protected final GenerateAcCommandApdu parseCommand(byte[] apduData) throws ErrorCodeException {
        return new GenerateAcCommandApdu(apduData);
    }

    /**
     * Turns the final advice into a response, sets the crypto context and ATC, and sends the
     * outcome with the cryptogram to the transaction listener.
     */
    private ApduResponse2 handleAdvice(Advice advice, MchipAdviceAndReasons adviceAndReasons) throws MChipEngineException {
        // The shared tap context is cleared for every advice except TRY_AGAIN, which replaces it
        // with a new one further down.
        if (advice != Advice.TRY_AGAIN) {
            ContactlessTransactionContext.clearSharedInstance();
        }
        McbpCrypto2D crypto = transactionState.crypto;
        TerminalProfile tpProfile = this.transactionState.cryptoSession.profile;
        // The CDCVM result is computed once and used for the reason bits, for the key type of the
        // second CVC3 and for the cdCvmPerformed flag.
        int cdCvmResult = assessor.assessCdCvm(advice, adviceAndReasons, tpProfile.getCdCvmModel(), tpProfile.getHostUmdConfig(), CredentialsScope.CONTACTLESS);
        KeyType keyType = EmvInfoProvider.keyTypeFor(cdCvmResult, tpProfile.getHostUmdConfig());
        try {
            // Reason bits are kept only when flag 0 of mobile support is set. If that flag is
            // clear or the mobile support element is missing, they are nulled.
            if (dataStore.getMobileSupport().isFlag0Set()) {
                transactionContext.setReasonBits(cdCvmResult, advice, adviceAndReasons.getReasons());
            } else {
                transactionContext.reasonBits = null;
            }
        } catch (MissingElementException e) {
            transactionContext.reasonBits = null;
        }
        ApduResponse2 response;
        TransactionOutcome outcome;
        // DECLINE and TRY_AGAIN both use the random context and an empty response and differ only
        // in outcome and tap context. PROCEED uses the valid context and computes the cryptogram.
        switch (advice) {
            case DECLINE:
                // set random context
                try {
                    cryptoContext = crypto.setContext(KeysContext.RANDOM_CONTEXT, CredentialsScope.CONTACTLESS);
                } catch (NoCredentialsException e) {
                    throw new ErrorCodeException(EngineErrorCode.NO_VALID_CREDENTIALS);
                }
                // Must run before the response is built, because both response builders read the
                // ATC from transactionContext.terminalData.
                loadAtc(cryptoContext);
                // Throws PERSISTENT_TRANSACTION_CONTEXT_NOT_SUPPORTED when flag 0 of mobile
                // support is clear.
                response = createEmptyResponse();
                outcome = TransactionOutcome.DECLINE_BY_CARD;
                break;
            case TRY_AGAIN:
                // set random context
                try {
                    cryptoContext = crypto.setContext(KeysContext.RANDOM_CONTEXT, CredentialsScope.CONTACTLESS);
                } catch (NoCredentialsException e) {
                    throw new ErrorCodeException(EngineErrorCode.NO_VALID_CREDENTIALS);
                }
                loadAtc(cryptoContext);
                response = createEmptyResponse();
                outcome = TransactionOutcome.WALLET_ACTION_REQUIRED;
                try {
                    // Stores the amount, the currency and the assessor's enabled flag for the next
                    // attempt; a missing amount or currency gives MISSING_TERMINAL_DATA_ELEMENT.
                    ContactlessTransactionContext.setSharedInstance(new TapContext(dataStore.getAmountAuthorised(),
                            dataStore.getTransactionCurrencyCode(), assessor.enabled));
                } catch (MissingElementException e) {
                    throw new ErrorCodeException(EngineErrorCode.MISSING_TERMINAL_DATA_ELEMENT);
                }
                break;
            case PROCEED:
                // set valid context
                try {
                    cryptoContext = crypto.setContext(KeysContext.VALID_CONTEXT, CredentialsScope.CONTACTLESS);
                } catch (NoCredentialsException e) {
                    throw new ErrorCodeException(EngineErrorCode.NO_VALID_CREDENTIALS);
                }
                loadAtc(cryptoContext);
                // The CDCVM session counter is bumped only on PROCEED, after the ATC is loaded and
                // before the CVC3 values are computed.
                CdCvmSession.bumpCounter();
                response = computeCryptogram(keyType, cdCvmResult);
                outcome = TransactionOutcome.AUTHORIZE_ONLINE;
                break;
            // Any other advice value throws UNEXPECTED_ERROR, and no log data is reported.
            default:
                throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }

        // contactless log data
        ContactlessLogData logData = new ContactlessLogData(outcome,
                assessor.getTerminalInformation(), assessor.getTransactionInformation(), cryptogram);

        // report the log data to the listener
        transactionState.listener.onTransactionProcessingFinished(logData);

        // The listener has already been told the outcome; any exception thrown earlier skips that
        // report.
        return response;
    }

    /**
     * Builds two CVC3 values from the terminal number, the data source number and the ATC. It
     * merges their last digits with the ATC digits into two 2-byte values and computes the DSRP
     * hash from them.
     */
    private ApduResponse2 computeCryptogram(KeyType keyType, int cdCvmResult) throws MChipEngineException {
        MChipByteArray sessionToken;
        try {
            // Clears the previous transaction data before new values are derived.
            transactionContext.transactionData.wipe();
            ApplicationTransactionCounter atc = transactionContext.terminalData;

            DataSourceNumber source = dataStore.getDataSourceNumber();

            // The 8-byte input is the terminal number, then the raw data source bytes, then the
            // ATC. For example, with a 4-byte terminal number and a 2-byte source, the ATC starts
            // at offset 6.
            MChipByteArray bytes = MChipByteArray.get(8);
            MChipByteArray tn = transactionState.cryptoSession.profile.terminalNumber;
            bytes.setBytes(0, tn.getBytes());
            bytes.setBytes(tn.getLength(), source.getRaw().getBytes());
            bytes.setBytes(tn.getLength() + source.getRaw().getBytes().length, atc.value.getBytes());
            // Same input, two keys: the first CVC3 always uses the MD key, the second uses the key
            // type chosen from the CDCVM result.
            byte[] cvc1 = transactionState.crypto.computeCvc3(bytes.getBytes(), KeyType.MD);
            byte[] cvc2 = transactionState.crypto.computeCvc3(bytes.getBytes(), keyType);
            if (cvc1 == null || cvc2 == null) {
                throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR, "Error during CVC3 computation");
            }
            ApplicationTransactionCounter counterValue = transactionContext.terminalData;

            // Suppose cvc1 bytes 6..7 read as 12345, cvc2 bytes 6..7 as 2468 and the ATC's first
            // two bytes as 47. Then m = 345 + 4*1000 = 4345 and c = 468 + 7*1000 = 7468.
            long m = ByteConversion.toLong(new byte[]{cvc1[6], cvc1[7]}) % 1000;
            long c = ByteConversion.toLong(new byte[]{cvc2[6], cvc2[7]}) % 1000;
            // Only the last two decimal digits of the ATC's first two bytes are used; the tens
            // digit goes into m and the units digit into c.
            long vc = ByteConversion
                    .toLong(new byte[]{counterValue.value.getByte(0), counterValue.value.getByte(1)}) % 100;
            m += vc / 10 * 1000;
            c += vc % 10 * 1000;

            // m and c are at most 999 + 9*1000 = 9999, so they fit in the low two bytes of the
            // big-endian int. For example, 7468 is 0x1D2C, giving cc[2]=0x1D and cc[3]=0x2C.
            byte[] mm = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt((int) m).array();
            byte[] cc = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt((int) c).array();

            // Order is c then m; the four trailing zero bytes are not read below.
            byte[] paddedBytes = new byte[]{cc[2], cc[3], mm[2], mm[3], 0, 0, 0, 0};

            SecureWipe.wipe(mm);
            SecureWipe.wipe(cc);
            SecureWipe.wipe(cvc2);
            SecureWipe.wipe(cvc1);

            // The first two bytes (from c) become the session token and the next two (from m) the
            // transaction counter.
            sessionToken = MChipByteArray.of(Arrays.copyOfRange(paddedBytes, 0, 2));
            MChipByteArray transactionCounter = MChipByteArray.of(Arrays.copyOfRange(paddedBytes, 2, 4));
            // compute cryptogram
            CryptogramCalculator cryptogramCalculator = transactionState.cryptogramCalculator;
            ProfileConfig cryptoSession = transactionState.cryptoSession;
            McbpCrypto2D crypto = transactionState.crypto;
            MChipByteArray cardUnpredictableNumber = dataStore.getDataSourceNumber().getRaw();
            // True only when the terminal reports CDCVM support as YES and the assessed result
            // equals CDCVM.
            boolean cdCvmPerformed = assessor.getTerminalInformation().isCdCvmSupported() == ExtendedBool.YES
                    && cdCvmResult == AssessmentCodes.CDCVM;
            TrackTemplate secondaryProfile = cryptoSession.profile.secondaryProfile;
            // The hash is kept in the cryptogram field for the log data; it is not put into the
            // response built below.
            cryptogram = cryptogramCalculator.computeDsrpHash(cryptoSession, crypto, cryptoSession.profile.primaryProfile,
                    secondaryProfile, sessionToken, transactionCounter, cardUnpredictableNumber, cdCvmPerformed);

            ComputeCryptographicChecksumResponseApdu respApdu = new ComputeCryptographicChecksumResponseApdu();
            // As in handleAdvice, the reason bits go into the response only when flag 0 of mobile
            // support is set; otherwise null is passed.
            if(dataStore.getMobileSupport().isFlag0Set())
            {
                respApdu.setValues(sessionToken, transactionCounter, transactionContext.terminalData.value, transactionContext.reasonBits);
            }
            else
            {
                respApdu.setValues(sessionToken, transactionCounter, transactionContext.terminalData.value, null);
            }

            return respApdu;
        } catch (MissingElementException e) {
            // A missing data element maps to MISSING_TERMINAL_DATA_ELEMENT, and a parse failure
            // maps to UNEXPECTED_ERROR.
            throw new ErrorCodeException(EngineErrorCode.MISSING_TERMINAL_DATA_ELEMENT);
        } catch (ParseException2 e) {
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }

    /**
     * Wraps the context's ATC in an ApplicationTransactionCounter; a parse failure becomes
     * UNEXPECTED_ERROR.
     */
    private void loadAtc(CryptoContext cryptoContext) throws MChipEngineException {
        try {
            transactionContext.terminalData = new ApplicationTransactionCounter(cryptoContext.getAtc());
        } catch (ParseException2 e) {
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }

    private ApduResponse2 createEmptyResponse() throws MChipEngineException {
        // A single zero byte marks that no cryptogram was computed, for DECLINE and TRY_AGAIN.
        cryptogram = MChipByteArray.of((byte) 0x00);
        return createTransactionResponse();
    }

    /**
     * Requires flag 0 of mobile support. The response carries only the ATC as transaction counter
     * and the reason bits as extra data, which may be null.
     */
    private ApduResponse2 createTransactionResponse() throws MChipEngineException {
        try {
            if (!dataStore.getMobileSupport().isFlag0Set()) {
                throw new ErrorCodeException(EngineErrorCode.PERSISTENT_TRANSACTION_CONTEXT_NOT_SUPPORTED);
            }
            ComputeCryptographicChecksumResponseApdu responseApdu = new ComputeCryptographicChecksumResponseApdu();

            MChipByteArray counterValue = transactionContext.terminalData.value;

            CvrMask cvrData = transactionContext.reasonBits;

            responseApdu.transactionCounter = counterValue;
            responseApdu.extraData = cvrData;
            return responseApdu;
        } catch (MissingElementException e) {
            throw new ErrorCodeException(EngineErrorCode.MISSING_TERMINAL_DATA_ELEMENT);
        }
    }
}
