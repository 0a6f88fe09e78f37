/*
 * Turns a remote-payment (DSRP) request into a signed output record, either DE55 TLV data or a
 * Base64 UCAF value. buildOutputData stores the input amounts, codes, date and unpredictable
 * number in the data registry and loads the profile records into the card session. It then runs
 * the rule-set assessment and the advice manager, and derives a key type from the CDCVM assessment
 * result. Only on PROCEED does it call buildOutput, which computes the cryptograms and picks
 * buildDe55Data or buildUcafData. It then hashes a token and packs everything into
 * DsrpOutputDataImpl. The session fields are filled at the start of buildOutputData and read by
 * the private builders, so those builders depend on that call having run first.
 */
package com.sylatix.mchipengine.dsrpoutput;

import com.sylatix.mchipengine.apduprocessing.response.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.CdCvmStatus;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.assessment.RuleSetBase;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.cryptogram.CryptogramBuilder;
import com.sylatix.mchipengine.cryptogram.CryptogramException;
import com.sylatix.mchipengine.cryptogram.elements.IssuerApplicationData;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.dataelements.CryptogramInformationData;
import com.sylatix.mchipengine.tlv.AmountAuthorised;
import com.sylatix.mchipengine.tlv.AmountOther;
import com.sylatix.mchipengine.tlv.TerminalCountryCode;
import com.sylatix.mchipengine.tlv.TerminalVerificationResults;
import com.sylatix.mchipengine.tlv.TransactionCurrencyCode;
import com.sylatix.mchipengine.tlv.TransactionDate;
import com.sylatix.mchipengine.tlv.TransactionType;
import com.sylatix.mchipengine.tlv.UnpredictableNumber;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.data.exceptions.InvalidElementException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.exceptions.DeclinedTransactionException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.InvalidContextException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.info.AbstractInfoProvider;
import com.sylatix.mchipengine.profile.CardProfileData;
import com.sylatix.mchipengine.profile.TerminalType;
import com.sylatix.mchipengine.transaction.CryptogramCalculator;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.transactiondata.DataPair;
import com.sylatix.mchipengine.transactiondata.DsrpInputDataImpl;
import com.sylatix.mchipengine.transactiondata.DsrpOutputDataImpl;
import com.sylatix.mchipengine.transactiondata.TransactionParams;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the DSRP output data (DE55 or UCAF) for a remote payment.
 */
public final class DsrpOutputGenerator extends TransactionEngine {
    /**
     * The context's config object, assigned in buildOutputData; it carries the ATC (terminalData),
     * the cryptogram information data, the card info and the added records.
     */
    private com.sylatix.mchipengine.data.TransactionContext cardSession;
    /**
     * Registry that buildOutputData fills with terminal elements from the input; buildDe55Data and
     * buildUcafData read them back.
     */
    private DataElementRegistry dataStore;
    /**
     * The profile's DSRP data (cryptoSession.dsrpData), source of terminal capabilities, the
     * interchange profile, the additional data and the key settings.
     */
    private CardProfileData transactionData;

    /**
     * Taken from the input data and set to UCAF when the input gives none; it selects the DE55 or
     * UCAF branch both in buildOutput and for the token.
     */
    private CryptogramDataType cryptogramType;
    /**
     * Result of provider.assessCdCvm; it drives keyTypeFor and is written into the DE55 data.
     */
    private int assessmentResult;

    private TransactionContext context;

    private MChipLogger logger;

    /**
     * Creates the generator for the given transaction context.
     *
     * @param context the context
     */
    DsrpOutputGenerator(TransactionContext context) {
        this.context = context;
        this.logger = DebugLog.getLogger();
    }

    /**
     * A failure to switch the crypto callback to a valid DSRP key context is turned into a decline
     * with NO_VALID_CREDENTIALS before any cryptogram work is done.
     */
    private DataPair buildOutput(KeyType keyType)
            throws DeclinedTransactionException {

        CryptoContext cryptoContext;
        try {
            cryptoContext = this.context.crypto
                    .setContext(KeysContext.VALID_CONTEXT, CredentialsScope.DSRP);
        } catch (InvalidContextException exception) {
            throw new DeclinedTransactionException(
                    EngineErrorCode.NO_VALID_CREDENTIALS);
        }

        try {
            // Stores the ATC from the crypto context in cardSession.terminalData; both output
            // builders read it from there, and it is returned in the DataPair.
            this.cardSession.terminalData = new ApplicationTransactionCounter(
                    cryptoContext.getAtc());
            MChipByteArray termData = this.context.notifier
                    .buildCryptogramInput(cryptogramType);
            // The same cryptogram input is signed twice: once with the MD key, whose result goes
            // into the issuer application data and the UCAF params, and once with the key type
            // chosen from the assessment.
            byte[] mdCryptogramStream = this.context.crypto.computeApplicationCryptogram(
                    termData.getBytes(), KeyType.MD);
            byte[] cryptogramStream = this.context.crypto.computeApplicationCryptogram(
                    termData.getBytes(), keyType);
            // A null result from either computation declines with UNEXPECTED_ERROR rather than
            // building output from partial data.
            if (mdCryptogramStream == null || cryptogramStream == null) {
                throw new DeclinedTransactionException(
                        EngineErrorCode.UNEXPECTED_ERROR,
                        "Error during Cryptogram computation");
            }
            MChipByteArray cryptogram = MChipByteArray.of(cryptogramStream);
            MChipByteArray mdCryptogram = MChipByteArray.of(mdCryptogramStream);

            IssuerApplicationData iad = CryptogramBuilder.buildIssuerApplicationData(
                    this.transactionData.getProfileRecord().value.getBytes(),
                    this.cardSession.cardInfo.value.getBytes(),
                    mdCryptogram.getBytes());
            MChipByteArray output;
            // Any type other than DE55 falls through to the UCAF builder, using the UCAF version
            // from the profile's DSRP data.
            if (this.cryptogramType == CryptogramDataType.DE55) {
                output = buildDe55Data(cryptogram, iad);
            } else {
                output = buildUcafData(cryptogram, mdCryptogram, iad,
                        this.context.cryptoSession.dsrpData.ucafVersion);
            }
            return new DataPair(this.cardSession.terminalData, cryptogram, output);
        } catch (ParseException2 | CryptogramException exception) {
            throw new DeclinedTransactionException(AbortReason.CARD_ERROR, "Unable to build DSRP output");
        }
    }

    /**
     * Collects the terminal elements stored by buildOutputData together with the ATC, cryptogram
     * information data, assessment result and profile terminal capabilities into one
     * transactiondata.TransactionContext, then TLV-encodes its parts and concatenates them.
     */
    private MChipByteArray buildDe55Data(MChipByteArray cryptogram,
                                         IssuerApplicationData issuerData)
            throws CryptogramException {
        try {

            ApplicationTransactionCounter atc = this.cardSession.terminalData;

            TlvElement tvr = dataStore.buildElementRecord(TerminalVerificationResults.class);

            CryptogramInformationData cryptogramInformation = this.cardSession.transactionData;

            int assessmentResult = this.assessmentResult;

            TlvElement un = dataStore.buildElementRecord(UnpredictableNumber.class);

            TlvElement ama = dataStore.buildElementRecord(AmountAuthorised.class);

            TlvElement amo = dataStore.buildElementRecord(AmountOther.class);

            TlvElement tcc = dataStore.buildElementRecord(TransactionCurrencyCode.class);

            TlvElement td = dataStore.buildElementRecord(TransactionDate.class);

            TlvElement tt = dataStore.buildElementRecord(TransactionType.class);

            MChipByteArray terminalCapabilities = MChipByteArray.of((transactionData.terminalCapabilities));

            MChipByteArray additionalTerminalCapabilities =
                    MChipByteArray.of((transactionData.additionalTerminalCapabilities));

            TerminalType type = transactionData.terminalType;

            TlvElement terminalType = new TlvElement(TerminalType.TAG,
                    MChipByteArray.of(type.value));

            TlvElement tcc2 = dataStore.buildElementRecord(TerminalCountryCode.class);

            TlvElement cvmResultsData = this.cardSession.getCurrentRecord();

            com.sylatix.mchipengine.transactiondata.TransactionContext de55Data =
                    new com.sylatix.mchipengine.transactiondata.TransactionContext(cryptogram,
                            issuerData, atc, tvr, cryptogramInformation,
                            assessmentResult, un, ama, amo, tcc,
                            td, tt, terminalCapabilities, additionalTerminalCapabilities,
                            terminalType, tcc2, cvmResultsData);

            // The order of these additions fixes the byte layout of the DE55 output, since the
            // list is concatenated as is.
            List<MChipByteArray> list = new ArrayList<>();
            list.add(new TlvElement(com.sylatix.mchipengine.transactiondata.TransactionContext.APPLICATION_CRYPTOGRAM_TAG,
                    de55Data.sessionKey).encode());
            list.add(de55Data.keyInfo.toTlv().encode());
            list.add(de55Data.applicationCounter.encode().encode());
            list.add(de55Data.terminalInfo.encode());
            list.add(de55Data.cryptogramType.encode().encode());
            // The CVM results entry holds one of two fixed values, chosen by whether
            // de55Data.counter is VERIFIED or VERIFIED_ALTERNATE; every other status gets the
            // second value.
            if (de55Data.counter == CdCvmStatus.VERIFIED || de55Data.counter == CdCvmStatus.VERIFIED_ALTERNATE) {
                list.add(new TlvElement(com.sylatix.mchipengine.transactiondata.TransactionContext.CVM_RESULTS_TAG,
                        MChipByteArray.of("010002")).encode());
            } else {
                list.add(new TlvElement(com.sylatix.mchipengine.transactiondata.TransactionContext.CVM_RESULTS_TAG,
                        MChipByteArray.of("3F0002")).encode());
            }
            list.add(de55Data.unpredictableNumber.encode());
            list.add(de55Data.transactionDate.encode());
            list.add(de55Data.amount.encode());
            list.add(de55Data.currencyCode.encode());
            list.add(de55Data.countryCode.encode());
            list.add(de55Data.pinData.encode());
            list.add(new TlvElement(com.sylatix.mchipengine.transactiondata.TransactionContext.PAN_TAG,
                    de55Data.track2Data).encode());
            list.add(new TlvElement(com.sylatix.mchipengine.transactiondata.TransactionContext.PAN_SEQUENCE_NUMBER_TAG,
                    de55Data.pan).encode());
            list.add(de55Data.cvmResults.encode());
            list.add(de55Data.issuerData.encode());
            list.add(de55Data.applicationData.encode());

            return ByteConversion.concat(list);

        } catch (ParseException2 | ElementBuildException | EmptyException | InvalidElementException exception) {
            String errMsg = "Error during DE55 generation: " + exception
                    .getMessage();
            throw new CryptogramException(errMsg);
        }

    }

    /**
     * Concatenates selected bytes from TransactionParams into a binary UCAF record, then returns
     * the bytes of its Base64 text rather than the raw binary.
     */
    private MChipByteArray buildUcafData(
            MChipByteArray cryptogram,
            MChipByteArray applicationCryptogram,
            IssuerApplicationData issuerData, UcafVersion ucafVersion
    ) throws CryptogramException {
        try {
            TransactionParams txParameters = new TransactionParams(
                    MChipByteArray.of(transactionData.additionalTerminalCapabilities),
                    cryptogram,
                    applicationCryptogram,
                    cardSession.cardInfo.value,
                    cardSession.terminalData,
                    dataStore.getUnpredictableNumber(),
                    cardSession.getCurrentRecord(),
                    issuerData,
                    ucafVersion);


            List<MChipByteArray> list = new ArrayList<>();
            // Keeps only the low nibble of the first pan byte, so 0x35 becomes 0x05.
            list.add(MChipByteArray.of((byte) (txParameters.pan
                    .getByte(0) & 0x0F)));
            list.add(txParameters.expiry.copyOfRange(0, 4));
            list.add(txParameters.track2Data.copyOfRange(4, 8));
            list.add(txParameters.keyContext.value);
            list.add(txParameters.processingContext.getRaw());
            list.add(txParameters.contextData.value);
            // The two leading bytes of the cryptogram context are added as separate one-byte
            // arrays.
            list.add(MChipByteArray.of(txParameters.cryptogramContext.value
                    .getByte(0)));
            list.add(MChipByteArray.of(txParameters.cryptogramContext.value
                    .getByte(1)));
            // Only V0_PLUS appends the first cvmData byte, so a V0_PLUS record is one byte longer
            // than records for other versions.
            if (txParameters.ucafVersion == UcafVersion.V0_PLUS) {
                list.add(MChipByteArray.of(txParameters.cvmData.getByte(0)));
            }

            MChipByteArray ucafDataNative = ByteConversion.concat(list);

            // The Base64 text is ASCII, so String.getBytes gives one byte per character here.
            return MChipByteArray.of(((ucafDataNative.toBase64String())).getBytes());

        } catch (InvalidElementException | ParseException2 exception) {
            String errMsg = "Error during UCAF generation: " + exception
                    .getMessage();
            throw new CryptogramException(errMsg);
        }
    }

    /**
     * Trim hex padding.
     *
     * @param data the data
     * @return the string
     */
    private static String trimHexPadding(MChipByteArray data) {
        int index = data.toHexString().lastIndexOf("F");
        String hexValue = data.toHexString();
        // An 'F' found only at index 0, or none at all, leaves the string as is. When the last
        // character is an 'F', exactly that one character is cut from the end, so "0840F" becomes "0840".
        if (index > 0 && index == hexValue.length() - 1) {
            hexValue = hexValue.substring(0, hexValue.length() - 1);
        }
        return hexValue;
    }

    /**
     * Decline transaction.
     *
     * @return never returns normally
     * @throws TransactionDeclinedException always
     */
    private static DataPair declineTransaction()
            throws DeclinedTransactionException, TransactionDeclinedException {
        throw new TransactionDeclinedException("DECLINED");
    }

    @Override
    public final boolean isEligible() throws MChipEngineException {
        RuleSetBase ruleSet = this.context.assessmentService;
        return RuleSetBase.collectReasons(ruleSet.extraRules, this.context).isEmpty();
    }

    @Override
    public final TransactionContext getContext() {
        return this.context;
    }

    /**
     * The steps run in a fixed order: assign the session fields, store the input, load the profile
     * records, assess, build the output only on PROCEED, then compute the token and pack the
     * result.
     */
    public final DsrpOutputData buildOutputData()
            throws MChipEngineException, TransactionDeclinedException {

        DsrpOutputDataImpl output = null;

        // These assignments must come first because buildOutput and both output builders read the
        // fields rather than taking parameters.
        this.cardSession = this.context.config;
        this.dataStore = this.context.cardData;
        this.transactionData = this.context.cryptoSession.dsrpData;
        // The cast relies on the context being a DsrpTransactionEngine, as StrategyFactory creates
        // for TYPE_TWO.
        this.cryptogramType = ((DsrpTransactionEngine) this.context).inputData.getCryptogramType();

        // Default to UCAF when the input has no cryptogram type
        if (cryptogramType == null) {
            cryptogramType = CryptogramDataType.UCAF;
        }

        DsrpInputDataImpl input = ((DsrpTransactionEngine) this.context).inputData;

        try {
            // The currency code bytes are read as a number and later narrowed to char for
            // TransactionCurrencyCode.
            int transactionCurrencyCode = (int) ByteConversion
                    .toLong(input.getCurrencyCode());

            int terminalCountryCode;
            // A null country code is stored as 0 instead of failing.
            if (input.getCountryCode() != null) {
                terminalCountryCode = (int) ByteConversion.toLong(input.getCountryCode());
            } else {
                terminalCountryCode = 0;
            }

            MChipByteArray un = MChipByteArray.of(input.getUnpredictableNumber());
            int unpredictableNumber = (int) ByteConversion.toLong(un.getBytes());

            MChipByteArray am = MChipByteArray.of(input.getAmount());
            long amount = ByteConversion.toLong(am.getBytes());

            MChipDate transactionDate = new MChipDate(input.getTransactionDate());

            this.dataStore.addElement(new AmountAuthorised(amount));
            this.dataStore.addElement(new AmountOther(0L));
            this.dataStore.addElement(new TerminalCountryCode((char) terminalCountryCode));
            this.dataStore.addElement(new TerminalVerificationResults());
            this.dataStore.addElement(new TransactionCurrencyCode((char) transactionCurrencyCode));
            this.dataStore.addElement(new TransactionDate(transactionDate));
            this.dataStore.addElement(new TransactionType(input.getTransactionType()));
            this.dataStore.addElement(new UnpredictableNumber(unpredictableNumber));

        } catch (ParseException2 parseEx) {
            throw new IllegalArgumentException(parseEx.getMessage());
        }

        try {
            // The profile's application interchange profile is wrapped under the GPO response's
            // interchange profile tag; a build failure declines with CARD_ERROR.
            TlvElement interchangeProfileRecord = new TlvElement(GetProcessingOptionsResponseApdu.interchangeProfileTag,
                    MChipByteArray.of(this.transactionData.applicationInterchangeProfile));
            this.cardSession.addRecord(interchangeProfileRecord);
        } catch (ElementBuildException | ParseException2 | EmptyException ex) {
            throw new DeclinedTransactionException(AbortReason.CARD_ERROR);
        }

        this.cardSession.addRecord(this.transactionData.getProfileRecord());
        this.cardSession.setCardInfo(this.transactionData.getProfileRecord().value);
        // The transaction data is reset after the profile record becomes the card info and before
        // the assessment below reads the session.
        this.cardSession.resetTransactionData();

        AbstractInfoProvider provider = this.context.callbackBridge;

        // Together with the negation that follows, domestic is true exactly when the conditions of
        // use are anything other than INTERNATIONAL.
        Boolean isDomestic = (provider.getConditionsOfUse()
                == ConditionsOfUse.INTERNATIONAL) ? true :
                false;
        isDomestic = !isDomestic;
        this.cardSession.cardInfo.setDomestic(isDomestic);

        List<Reason> reasons = this.context.assessmentService.getReasons(
                this.context);
        Advice advice;
        // No reasons give PROCEED; a list holding only MISSING_CONSENT gives TRY_AGAIN; any other
        // list, for example MISSING_CONSENT plus one more reason, gives DECLINE.
        if (reasons.isEmpty()) {
            advice = Advice.PROCEED;
        } else if (reasons.size() == 1 && reasons
                .contains(Reason.MISSING_CONSENT)) {
            advice = Advice.TRY_AGAIN;
        } else {
            advice = Advice.DECLINE;
        }
        // The counter is bumped on this preliminary PROCEED, before the advice manager gives the
        // final advice below.
        if (advice == Advice.PROCEED) {
            CdCvmSession.bumpCounter();
        }

        MchipAdviceAndReasons adviceData = new MchipAdviceAndReasons(
                advice, reasons);

        // The advice manager may replace the preliminary advice using the provider's transaction
        // and terminal information; the rest of the method follows only its result.
        Advice finalAdvice = this.context.adviceManager
                .getFinalAssessment(adviceData, provider.getTransactionInformation(),
                        provider.getTerminalInformation());

        this.assessmentResult = provider
                .assessCdCvm(finalAdvice,
                        adviceData, this.transactionData.getAssessmentSetting(),
                        this.transactionData.getKeySetting(), CredentialsScope.DSRP);

        this.cardSession.cardInfo.setAssessmentResult(this.assessmentResult, false);

        KeyType keyType = AbstractInfoProvider.keyTypeFor(this.assessmentResult,
                this.transactionData.getKeySetting());

        DataPair outputData;

        // Only PROCEED builds output; DECLINE, TRY_AGAIN and every other value reach
        // declineTransaction, which throws.
        switch (finalAdvice) {
            case PROCEED:
                this.cardSession.transactionData.update();
                this.cardSession.cardInfo.update();

                MChipByteArray additionalData;

                CryptogramDataType type = this.cryptogramType;

                CardProfileData profileConfig = this.transactionData;
                // UCAF with V0_PLUS uses ucafV0PlusAdditionalData, UCAF with V0 uses
                // ucafV0AdditionalData, and other UCAF versions and DE55 use
                // defaultAdditionalData.
                switch (type) {
                    case UCAF:
                        if (profileConfig.ucafVersion == UcafVersion.V0_PLUS) {
                            additionalData = profileConfig.ucafV0PlusAdditionalData;
                            break;
                        }
                        if (profileConfig.ucafVersion == UcafVersion.V0) {
                            additionalData = profileConfig.ucafV0AdditionalData;
                            break;
                        }
                        // other UCAF versions use the default data
                    default:
                        additionalData = profileConfig.defaultAdditionalData;
                        break;
                }

                // A null or empty value leaves the card info's additional data unchanged.
                if (additionalData != null && !additionalData.isEmpty()) {
                    this.cardSession.cardInfo.setAdditionalData(additionalData);
                }

                outputData = buildOutput(keyType);
                break;

            case DECLINE:

            default:
                outputData = declineTransaction();
                break;

        }

        // Each hex string loses a single trailing F when it has one, so the output strings carry
        // no padding.
        String terminalCapabilities = trimHexPadding(this.transactionData.terminalCapabilities);
        String terminalCountryCode = trimHexPadding(
                this.transactionData.terminalCountryCode);
        MChipByteArray additionalTerminalCapabilities = this.transactionData.additionalTerminalCapabilities;
        byte[] cvmResults;
        MChipByteArray cvmResultsData = this.transactionData.cvmResults;
        // Missing profile CVM results are passed on as null.
        if (cvmResultsData == null) {
            cvmResults = null;
        } else {
            cvmResults = this.transactionData.cvmResults.getBytes();
        }

        MChipByteArray token;

        CryptogramCalculator calculator = this.context.cryptogramCalculator;
        McbpCrypto2D crypto = this.context.crypto;
        MChipByteArray cryptogram = outputData.secondaryData;
        // For DE55 the hash is computed only when the calculator is enabled; UCAF always computes
        // a Base64 hash over the cryptogram; any other type gets a single zero byte.
        switch (this.cryptogramType) {
            case DE55:
                token = !calculator.enabled ? MChipByteArray.get(0)
                        : calculator.computeConcatHash(crypto, this.transactionData.terminalCapabilities,
                                outputData.context.value, outputData.primaryData);
                break;
            case UCAF:
                token = calculator.computeBase64Hash(crypto, this.transactionData.terminalCapabilities, cryptogram);
                break;
            default:
                token = MChipByteArray.of((byte) 0x00);
                break;
        }

        // Amount, currency code and unpredictable number are passed as the raw input values, not
        // the parsed numbers, and only the first byte of the additional terminal capabilities is
        // passed.
        output = new DsrpOutputDataImpl(
                terminalCapabilities,
                additionalTerminalCapabilities.getByte(0),
                this.transactionData.terminalType.getType(),
                cryptogram.getBytes(),
                this.context.cryptoSession.dsrpData.ucafVersion,
                input.getAmount(),
                input.getCurrencyCode(),
                outputData.context.counter,
                input.getUnpredictableNumber(),
                terminalCountryCode,
                cryptogramType,
                cvmResults,
                token.getBytes()
        );
        output.toString();
        return output;
    }
}
