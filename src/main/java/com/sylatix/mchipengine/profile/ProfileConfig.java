/*
 * Validates a wallet MChipEngineProfile and lays it out in the structures the engine reads. The
 * constructor requires common data, a card country code and at least one of contactless or DSRP
 * data. It then fills the contactless part (ContactlessProfile, TerminalProfile, feature flags and
 * records) and the DSRP part (CardProfileData) separately. Each missing or malformed required item
 * raises ProfileValidationException with its own EngineErrorCode. FCI, GPO responses and records
 * are parsed as BER-TLV, and the caller's DOL lists can take the place of those found in the
 * records.
 */
package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.exception.ChipException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ProfileValidationException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The wallet's card profile checked and laid out as the engine reads it.
 */
public final class ProfileConfig {

    /**
     * Tags used to unwrap the FCI (6F, 84, A5), the records (70) and the GPO response (77, 82,
     * 94), and to take DOLs out of records (8C, 9F69).
     */
    private static final MChipByteArray FCI_TEMPLATE = MChipByteArray.of("6F");
    private static final MChipByteArray DF_NAME = MChipByteArray.of("84");
    private static final MChipByteArray PROPRIETARY_TEMPLATE = MChipByteArray.of("A5");
    private static final MChipByteArray RECORD_TEMPLATE = MChipByteArray.of("70");
    private static final MChipByteArray GPO_TEMPLATE = MChipByteArray.of("77");
    private static final MChipByteArray AIP = MChipByteArray.of("82");
    private static final MChipByteArray AFL = MChipByteArray.of("94");
    private static final MChipByteArray CDOL1 = MChipByteArray.of("8C");
    private static final MChipByteArray UDOL = MChipByteArray.of("9F69");
    /**
     * Tag under which readDsrp wraps the DSRP issuer application data.
     */
    private static final MChipByteArray IAD = MChipByteArray.of("9F10");

    /**
     * Which payment paths the profile enables; readContactless sets contactlessSupported and
     * valid, readDsrp sets dsrpSupported.
     */
    public static final class Settings {
        public boolean contactlessSupported;
        public boolean dsrpSupported;
        /** The magstripe data is usable. */
        public boolean valid;
    }

    /**
     * Contactless capability flags, set only in readContactless, so all stay false without
     * contactless data.
     */
    public static final class Features {
        public boolean primaryAidSupported;
        /**
         * Copied from the contactless data's magstripe-validity flag, the same value as
         * settings.valid.
         */
        public boolean primaryAidEnabled;
        /**
         * Set true only when alternate AID data is marked valid and has been read.
         */
        public boolean alternateAidSupported;
        public boolean transitSupported;
    }

    /** The card's country code, compared with the terminal's. */
    public static final class CountryKey {
        public final MChipByteArray key;

        /**
         * Both country keys are built from the same card country code bytes.
         */
        CountryKey(byte[] key) {
            this.key = MChipByteArray.of(key);
        }
    }

    public static final class SharedData {
        /** A transaction id is computed for each transaction. */
        public final boolean calculatorSetting;

        SharedData(boolean calculatorSetting) {
            this.calculatorSetting = calculatorSetting;
        }
    }

    public final Settings settings = new Settings();
    public final Features features = new Features();
    /**
     * Null when the profile has no contactless data.
     */
    public ContactlessProfile contactless;
    /**
     * Created from contactless in readContactless; readRecords stores the DOL entries on it.
     */
    public TerminalProfile profile;
    /**
     * contact and dsrpData refer to one CardProfileData object, and both stay null without DSRP
     * data.
     */
    public CardProfileData contact;
    public CardProfileData dsrpData;
    public CountryKey keyA;
    public CountryKey keyB;
    /**
     * Holds the common data's transaction id flag.
     */
    public SharedData sharedData;

    /**
     * @param cdol1Entries the UDOL of COMPUTE CRYPTOGRAPHIC CHECKSUM; null keeps the profile's own 9F69
     * @param cdol2Entries the CDOL1 of GENERATE AC; null keeps the profile's own 8C
     */
    public ProfileConfig(MChipEngineProfile engineProfile, List<DolEntry> cdol1Entries, List<DolEntry> cdol2Entries)
            throws ProfileValidationException {
        // Common data is required even for a profile with DSRP data only.
        CommonData common = engineProfile.getCommonData();
        if (common == null) {
            throw new ProfileValidationException(EngineErrorCode.ERROR_NULL_COMMON_DATA_SUPPLIED);
        }
        ContactlessPaymentData contactlessData = engineProfile.getContactlessProfileData();
        DsrpData dsrp = engineProfile.getDsrpProfileData();
        // Either payment path alone is enough; with both absent the profile counts as empty.
        if (contactlessData == null && dsrp == null) {
            throw new ProfileValidationException(EngineErrorCode.ERROR_EMPTY_CARD_PROFILE_PROVIDED);
        }
        // An empty country code fails like a null one, as with every require call.
        byte[] country = require(common.getCardCountryCode(), EngineErrorCode.ERROR_MISSING_CARD_COUNTRY_CODE);
        keyA = new CountryKey(country);
        keyB = new CountryKey(country);
        sharedData = new SharedData(common.isTransactionIdRequired());
        // Contactless is read before DSRP, so a contactless failure ends construction before any
        // DSRP check runs.
        if (contactlessData != null) {
            // cdol1Entries goes in as the UDOL and cdol2Entries as the CDOL1, matching the
            // parameter docs above.
            readContactless(contactlessData, cdol1Entries, cdol2Entries);
        }
        if (dsrp != null) {
            readDsrp(common, dsrp);
        }
    }

    /**
     * Returns the array unchanged and fails with the given code for null or zero length.
     */
    private static byte[] require(byte[] value, EngineErrorCode missing) throws ProfileValidationException {
        if (value == null || value.length == 0) {
            throw new ProfileValidationException(missing);
        }
        return value;
    }

    private void readContactless(ContactlessPaymentData data, List<DolEntry> udol, List<DolEntry> cdol1)
            throws ProfileValidationException {
        // A fresh ContactlessProfile is filled field by field; profile must exist before
        // readRecords runs, because readRecords writes profile.dolEntries.
        contactless = new ContactlessProfile();
        contactless.cdCvmModel = data.getCdCvmModel();
        contactless.hostUmdConfig = data.getHostUmdConfig();
        contactless.ppseFci = MChipByteArray.of(require(data.getPpseFci(), EngineErrorCode.ERROR_MISSING_PPSE_FCI));
        // application() fails on a missing AID, payment FCI or GPO response, so the primary
        // application is always required here.
        contactless.primary = application(data.getAid(), data.getPaymentFci(), data.getGpoResponse(),
                data.getDeclineConditions(), data.getDeclineConditionsOnPpms(), data.getCvrMaskAnd());
        // The IAD is attached before the checks below, which apply only when the primary M/Chip
        // data is valid.
        contactless.primary.issuerApplicationData = MChipByteArray.of(data.getIssuerApplicationData());

        features.primaryAidSupported = data.isPrimaryAidMchipDataValid();
        features.primaryAidEnabled = data.isMagstripeDataValid();
        features.transitSupported = data.isTransitSupported();
        // A valid primary M/Chip profile needs an IAD of at least 18 bytes and a CVR mask; a
        // 17-byte IAD fails with ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT.
        if (features.primaryAidSupported) {
            byte[] iad = require(data.getIssuerApplicationData(), EngineErrorCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
            if (iad.length < 18) {
                throw new ProfileValidationException(EngineErrorCode.ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT);
            }
            // Called for the check alone; the mask itself was already stored by application().
            require(data.getCvrMaskAnd(), EngineErrorCode.ERROR_MISSING_CVR_MASK_IN_PROFILE);
        }
        if (data.isAlternateAidMchipDataValid()) {
            AlternateContactlessPaymentData alternate = data.getAlternateContactlessPaymentData();
            contactless.alternate = application(alternate.getAid(), alternate.getPaymentFci(), alternate.getGpoResponse(),
                    alternate.getDeclineConditions(), alternate.getDeclineConditionsOnPpms(), alternate.getCvrMaskAnd());
            // The alternate application shares the primary's IAD object instead of having its own.
            contactless.alternate.issuerApplicationData = contactless.primary.issuerApplicationData;
            features.alternateAidSupported = true;
        }

        profile = new TerminalProfile(contactless);
        // Valid magstripe data makes the PIN IV CVC3 track 2 value mandatory.
        if (data.isMagstripeDataValid()) {
            profile.terminalNumber = MChipByteArray.of(require(data.getPinIvCvc3Track2(),
                    EngineErrorCode.ERROR_MISSING_PIN_IV_CVC3_TRACK2));
        }
        // Track templates are built only when both track 1 and track 2 construction data are
        // present; one alone is ignored.
        if (data.getTrack1ConstructionData() != null && data.getTrack2ConstructionData() != null) {
            profile.primaryProfile = new TrackTemplate(data.getTrack1ConstructionData());
            profile.secondaryProfile = new TrackTemplate(data.getTrack2ConstructionData());
        }
        // Runs after the TerminalProfile exists, since it sets profile.dolEntries.
        readRecords(data.getRecords(), udol, cdol1);
        settings.contactlessSupported = true;
        settings.valid = data.isMagstripeDataValid();
    }

    private static ApplicationProfile application(byte[] aid, byte[] paymentFci, byte[] gpoResponse, byte[] decline,
                                                  byte[] declineOnPpms, byte[] cvrMask)
            throws ProfileValidationException {
        ApplicationProfile application = new ApplicationProfile();
        // The AID is the only field of the application checked before its FCI.
        application.item = MChipByteArray.of(require(aid, EngineErrorCode.ERROR_MISSING_AID_IN_PROFILE));
        application.pattern = decline == null ? null : MChipByteArray.of(decline);
        // An empty PPMS decline array is treated like null, while the other optional arrays keep
        // an empty value.
        application.extendedRange = declineOnPpms == null || declineOnPpms.length == 0 ? null : MChipByteArray.of(declineOnPpms);
        application.cvrMask = cvrMask == null ? null : MChipByteArray.of(cvrMask);
        application.fileInfo = new FileInfo();
        try {
            // The FCI may come with or without its 6F wrapper; a missing FCI fails with its own
            // code because that exception is not caught here.
            LinkedHashMap<MChipByteArray, TlvElement> fci = children(MChipByteArray.of(
                    require(paymentFci, EngineErrorCode.ERROR_MISSING_PAYMENT_FCI_IN_PROFILE)), FCI_TEMPLATE);
            // Without an 84 element the AID serves as the DF name.
            application.fileInfo.dfName = fci.get(DF_NAME) == null ? application.item : fci.get(DF_NAME).value;
            if (fci.get(PROPRIETARY_TEMPLATE) != null) {
                // A5 is opened one level deep and indexed by tag; with no A5 the map stays empty.
                application.fileInfo.proprietaryElements = byTag(TlvElement.parse(fci.get(PROPRIETARY_TEMPLATE).value));
            }
        } catch (InvalidLengthException e) {
            throw new ProfileValidationException(EngineErrorCode.ERROR_PROFILE_HAS_INVALID_FCI_DATA);
        }
        try {
            // A response without 82 or 94 makes get return null, and the NullPointerException
            // becomes ERROR_PROFILE_HAS_INVALID_GPO_DATA; a response wrapped in 80 instead of 77
            // fails this way.
            LinkedHashMap<MChipByteArray, TlvElement> gpo = children(MChipByteArray.of(
                    require(gpoResponse, EngineErrorCode.ERROR_MISSING_GPO_RESPONSE_IN_PROFILE)), GPO_TEMPLATE);
            application.interchangeProfile = gpo.get(AIP).value;
            application.fileLocator = gpo.get(AFL).value;
        } catch (InvalidLengthException | NullPointerException e) {
            throw new ProfileValidationException(EngineErrorCode.ERROR_PROFILE_HAS_INVALID_GPO_DATA);
        }
        return application;
    }

    /** The data objects inside the given template, or at the top level when the bytes are not wrapped in it. */
    private static LinkedHashMap<MChipByteArray, TlvElement> children(MChipByteArray data, MChipByteArray template)
            throws InvalidLengthException {
        List<TlvElement> top = TlvElement.parse(data);
        // Unwraps only when the template is the single top-level element: 6F followed by padding
        // still counts, but 6F plus another object is indexed at top level with 6F left unopened.
        if (top.size() == 1 && top.get(0).tag.equals(template)) {
            return byTag(TlvElement.parse(top.get(0).value));
        }
        return byTag(top);
    }

    private static LinkedHashMap<MChipByteArray, TlvElement> byTag(List<TlvElement> elements) {
        // Insertion order follows the bytes; a later element with an equal tag replaces the
        // earlier value but keeps its position.
        LinkedHashMap<MChipByteArray, TlvElement> out = new LinkedHashMap<>();
        for (TlvElement element : elements) {
            out.put(element.tag, element);
        }
        return out;
    }

    private void readRecords(List<Record> records, List<DolEntry> udol, List<DolEntry> cdol1)
            throws ProfileValidationException {
        // At least one record is required, which also ensures infos.get(0) below exists.
        if (records == null || records.isEmpty()) {
            throw new ProfileValidationException(EngineErrorCode.ERROR_MISSING_RECORD_DATA);
        }
        List<RecordInfo> infos = new ArrayList<>();
        for (Record record : records) {
            RecordInfo info = new RecordInfo();
            try {
                // Each record value may be wrapped in 70 or not.
                info.content = children(MChipByteArray.of(record.getRecordValue()), RECORD_TEMPLATE);
                // UDOL and CDOL1 are removed, so content holds only the record's other data
                // objects and the DOLs are kept as parsed entries.
                TlvElement ownUdol = info.content.remove(UDOL);
                if (ownUdol != null) {
                    // A caller-supplied UDOL takes the place of the record's own; the last record
                    // with 9F69 decides profile.dolEntries.
                    info.cdol1Entries = udol != null ? udol : parseDol(ownUdol.value);
                    profile.dolEntries = info.cdol1Entries;
                }
                TlvElement ownCdol1 = info.content.remove(CDOL1);
                if (ownCdol1 != null) {
                    info.cdol2Entries = cdol1 != null ? cdol1 : parseDol(ownCdol1.value);
                    // From the first record with 8C on, cdol1 holds that list, so later records
                    // reuse it: with no caller list, 8C A in record 1 and 8C B in record 2 both
                    // give A.
                    cdol1 = info.cdol2Entries;
                }
            } catch (InvalidLengthException | NullPointerException e) {
                throw new ProfileValidationException(EngineErrorCode.ERROR_MISSING_RECORD_DATA);
            }
            infos.add(info);
            // A repeated SFI and record number overwrites the earlier entry in the lookup map,
            // while both stay in infos.
            contactless.records.put(ContactlessProfile.key(record.getRecordNumber(), record.getSfi()), info);
        }
        // DOLs the engine was given but no record carries go into the first record.
        if (profile.dolEntries == null && udol != null) {
            infos.get(0).cdol1Entries = udol;
            profile.dolEntries = udol;
        }
        // The CDOL1 is placed on the first record only when no record took one, whether it is the
        // caller's list or nothing.
        if (cdol1 != null && infos.stream().noneMatch(info -> info.cdol2Entries != null)) {
            infos.get(0).cdol2Entries = cdol1;
        }
        // True exactly for records with a UDOL but no CDOL1: a record with only 9F69 gets true,
        // one with both or neither gets false.
        for (RecordInfo info : infos) {
            info.multipleRecords = info.cdol1Entries != null && info.cdol2Entries == null;
        }
    }

    /** A data object list: tags, each followed by the length of its value. */
    public static List<DolEntry> parseDol(MChipByteArray dol) throws InvalidLengthException {
        byte[] bytes = dol.getBytes();
        List<DolEntry> entries = new ArrayList<>();
        int pos = 0;
        while (pos < bytes.length) {
            int start = pos;
            // Same multi-byte tag rule as TlvElement.parse, so 9F 02 06 gives tag 9F02 with length
            // 6.
            if ((bytes[pos++] & 0x1F) == 0x1F) {
                while (pos < bytes.length && (bytes[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            // A tag at the end with no length byte is rejected; an empty DOL gives an empty list,
            // and no padding is skipped here.
            if (pos >= bytes.length) {
                throw new InvalidLengthException("DOL entry without length at " + start);
            }
            // Each length is one byte, passed to DolEntry as the raw byte.
            entries.add(new DolEntry(Arrays.copyOfRange(bytes, start, pos), bytes[pos++]));
        }
        return entries;
    }

    private void readDsrp(CommonData common, DsrpData dsrp) throws ProfileValidationException {
        // PAN from common data, PAN sequence number, expiry date, track 2 equivalent data, AIP and
        // IAD are required; PAR, decline conditions and CVR mask are optional.
        CardProfileData card = new CardProfileData();
        card.terminalCapabilities = MChipByteArray.of(require(common.getPan(), EngineErrorCode.ERROR_MISSING_PAN));
        card.additionalTerminalCapabilities = MChipByteArray.of(require(dsrp.getPanSequenceNumber(),
                EngineErrorCode.ERROR_MISSING_PAN_SEQUENCE_NUMBER));
        card.terminalType = new TerminalType(require(dsrp.getExpirationDate(), EngineErrorCode.ERROR_MISSING_EXPIRATION_DATE));
        card.terminalCountryCode = MChipByteArray.of(require(dsrp.getTrack2EquivalentData(),
                EngineErrorCode.ERROR_MISSING_TRACK2_EQUIVALENT_DATA));
        card.cvmResults = dsrp.getPaymentAccountReference() == null ? null : MChipByteArray.of(dsrp.getPaymentAccountReference());
        card.applicationInterchangeProfile = MChipByteArray.of(require(dsrp.getAip(), EngineErrorCode.ERROR_MISSING_AIP));
        card.pattern = dsrp.getDeclineConditions() == null ? null : MChipByteArray.of(dsrp.getDeclineConditions());
        card.ucafVersion = dsrp.getUcafVersion();
        // One CVR mask serves all three output kinds; without a mask all three stay null.
        if (dsrp.getCvrMaskAnd() != null) {
            card.defaultAdditionalData = MChipByteArray.of(dsrp.getCvrMaskAnd());
            card.ucafV0AdditionalData = card.defaultAdditionalData;
            card.ucafV0PlusAdditionalData = card.defaultAdditionalData;
        }
        card.cdCvmModel = dsrp.getCdCvmModel();
        card.hostUmdConfig = dsrp.getHostUmdConfig();
        // The IAD is kept wrapped as a 9F10 element, and a ChipException from building it maps to
        // the same code as a missing IAD.
        try {
            card.issuerApplicationData = new TlvElement(IAD, MChipByteArray.of(require(dsrp.getIssuerApplicationData(),
                    EngineErrorCode.ERROR_MISSING_ISSUER_APPLICATION_DATA)));
        } catch (ChipException e) {
            throw new ProfileValidationException(EngineErrorCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
        }
        // Both fields point to this one object, so a change through either shows in the other.
        contact = card;
        dsrpData = card;
        settings.dsrpSupported = true;
    }
}
