/*
 * Supplies one card's profile together with fake crypto, credential, consent, CDCVM and listener
 * callbacks, so an MChipEngine can run without a wallet. Its static constants are the hex the
 * engine should answer with, and the tests build their expected responses from the same constants.
 * The crypto answers with truncated SHA-256 over a kind label, the key type and the data, which
 * tests recompute through mac() to predict cryptograms and CVC3s. Package-private fields such as
 * consent, authenticated and atc are read whenever the engine asks, and every listener call is
 * queued in events for the test to poll.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A test card: its profile and the wallet's callbacks, as fakes whose state a test sets. */
final class TestCard implements MChipEngineProfile, McbpCrypto2D, TransactionCredentialsManager, WalletConsentManager,
        WalletCdCvmManager, WalletContactlessTransactionListener {

    static final String AID = "A0000000041010";
    /**
     * The 84 value is the same 14 bytes that SELECT_PPSE names, and the directory entry under BF0C
     * and 61 points at AID with 87 set to 01.
     */
    static final String PPSE_FCI = tlv("6F", tlv("84", "325041592E5359532E4444463031")
            + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("87", "01")))));
    /**
     * Its PDOL 9F3303 asks for three bytes of terminal data, which TapTest's GPO command supplies.
     */
    static final String PAYMENT_FCI = tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "43415244") + tlv("9F38", "9F3303")));
    /**
     * Template 77 with AIP 82 = 1980 and AFL 94 = 08010100, which names SFI 1 (08 shifted right
     * three bits), records 1 to 1, and no records for offline authentication.
     */
    static final String GPO = "770A82021980940408010100";
    /**
     * Twelve tag-length pairs, 33 bytes in all, that ask for 42 bytes of terminal data.
     */
    static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F35019F34039F1D089F7E01";
    static final String RECORD = tlv("70", tlv("5A", "5413330089010012") + tlv("5F24", "251231") + tlv("5F34", "01")
            + tlv("8C", CDOL1) + tlv("9F6B", "5678"));
    /**
     * 18 bytes; TapTest takes bytes 3 to 8 of the IAD in the GENERATE AC response as the CVR.
     */
    static final String IAD = "0110A00000000000000000000000000000FF";

    /**
     * Each of these is read when the engine asks, so changing one before building the engine
     * changes what the next transaction sees.
     */
    boolean consent = true;
    boolean authenticated = true;
    boolean contactlessData = true;
    boolean dsrpData = true;
    CdCvmModel cdCvmModel = CdCvmModel.CDCVM_ALWAYS;
    boolean magstripe = true;
    /**
     * Feeds setContext; the value 1 is why the responses carry ATC 0001.
     */
    int atc = 1;
    /**
     * Receives logs, exceptions and abort reasons from the listener methods, in the order the
     * engine reports them.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * Writes tag, a one-byte length and the value in hex; the length is half the number of hex
     * digits, so tlv("87", "01") gives 870101.
     */
    static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    static byte[] hex(String s) {
        return MChipByteArray.of(s).getBytes();
    }

    /** What the fake crypto answers: 8 bytes of SHA-256 over the key type and the data. */
    static byte[] mac(String kind, KeyType keyType, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The kind label and the key type go in before the data, so AC, CVC3, SDAD and SHA1
            // answers differ for the same data, and MD and UMD keys give different values.
            digest.update((kind + keyType).getBytes());
            // Keeps the first 8 of the 32 digest bytes.
            return Arrays.copyOf(digest.digest(data), 8);
        } catch (Exception e) {
            // A missing SHA-256 algorithm is not expected here, so any failure becomes unchecked.
            throw new IllegalStateException(e);
        }
    }

    // MChipEngineProfile

    @Override
    public CommonData getCommonData() {
        return new CommonData() {
            @Override public byte[] getPan() { return hex("5413330089010012"); }
            @Override public ProductType getProductType() { return ProductType.CREDIT; }
            @Override public AccountType getAccountType() { return AccountType.CREDIT; }
            @Override public byte[] getCardCountryCode() { return hex("0250"); }
            @Override public boolean isTransactionIdRequired() { return false; }
        };
    }

    @Override
    public ContactlessPaymentData getContactlessProfileData() {
        // Clearing contactlessData makes the card offer no contactless profile.
        if (!contactlessData) {
            return null;
        }
        return new ContactlessPaymentData() {
            @Override public byte[] getAid() { return hex(AID); }
            @Override public byte[] getPpseFci() { return hex(PPSE_FCI); }
            @Override public byte[] getPaymentFci() { return hex(PAYMENT_FCI); }
            @Override public byte[] getGpoResponse() { return hex(GPO); }
            @Override public List<Record> getRecords() {
                return Collections.singletonList(new Record() {
                    @Override public byte getRecordNumber() { return 1; }
                    @Override public byte getSfi() { return 1; }
                    @Override public byte[] getRecordValue() { return hex(RECORD); }
                });
            }
            @Override public byte[] getCvrMaskAnd() { return hex("FFFFFFFFFFFF"); }
            @Override public byte[] getIssuerApplicationData() { return hex(IAD); }
            @Override public byte[] getDeclineConditions() { return hex("000000"); }
            @Override public byte[] getDeclineConditionsOnPpms() { return hex("0000"); }
            // Becomes the first two bytes of the CVC3 input, which TapTest rebuilds as 1234 +
            // unpredictable number + ATC.
            @Override public byte[] getPinIvCvc3Track2() { return hex("1234"); }
            @Override public TrackConstructionData getTrack1ConstructionData() { return null; }
            @Override public TrackConstructionData getTrack2ConstructionData() { return null; }
            @Override public AlternateContactlessPaymentData getAlternateContactlessPaymentData() { return null; }
            @Override public CdCvmModel getCdCvmModel() { return cdCvmModel; }
            @Override public HostUmdConfig getHostUmdConfig() { return HostUmdConfig.VALIDATED_ON_CDCVM; }
            @Override public boolean isPrimaryAidMchipDataValid() { return true; }
            @Override public boolean isAlternateAidMchipDataValid() { return false; }
            @Override public boolean isMagstripeDataValid() { return magstripe; }
            @Override public boolean isTransitSupported() { return false; }
        };
    }

    @Override
    public DsrpData getDsrpProfileData() {
        // Clearing dsrpData makes the card offer no DSRP profile.
        if (!dsrpData) {
            return null;
        }
        return new DsrpData() {
            @Override public byte[] getAip() { return hex("1980"); }
            @Override public byte[] getIssuerApplicationData() { return hex(IAD); }
            @Override public byte[] getCvrMaskAnd() { return hex("FFFFFFFFFFFF"); }
            @Override public byte[] getDeclineConditions() { return hex("000000"); }
            @Override public byte[] getExpirationDate() { return hex("251231"); }
            @Override public byte[] getPanSequenceNumber() { return hex("01"); }
            @Override public byte[] getTrack2EquivalentData() { return hex("5413330089010012D25122010000000000000F"); }
            @Override public byte[] getPaymentAccountReference() { return null; }
            @Override public CdCvmModel getCdCvmModel() { return cdCvmModel; }
            @Override public HostUmdConfig getHostUmdConfig() { return HostUmdConfig.ALWAYS_VALIDATED; }
            @Override public UcafVersion getUcafVersion() { return UcafVersion.V0; }
        };
    }

    // McbpCrypto2D

    @Override
    public byte[] computeApplicationCryptogram(byte[] data, KeyType keyType) {
        // TapTest recomputes this with mac("AC", ...) over the same input to check 9F26.
        return mac("AC", keyType, data);
    }

    @Override
    public byte[] computeCvc3(byte[] data, KeyType keyType) {
        return mac("CVC3", keyType, data);
    }

    @Override
    public byte[] computeSignedDynamicData(byte[] dek, byte cid, byte[] ac, byte[] pdolData, byte[] response,
                                           byte[] additionalIccData, byte[] un) {
        // Uses only the cryptogram and the MD key; the other arguments do not change the answer.
        return mac("SDAD", KeyType.MD, ac);
    }

    @Override
    public CryptoContext setContext(KeysContext keysContext, CredentialsScope scope) {
        // The ATC as two bytes, high byte first, captured when the context is set: atc = 1 gives
        // 00 01, and atc = 258 gives 01 02.
        final byte[] counter = {(byte) (atc >> 8), (byte) atc};
        return new CryptoContext() {
            @Override public byte[] getAtc() { return counter; }
            @Override public byte[] getProtectedIdn() { return new byte[8]; }
        };
    }

    @Override
    public byte[] sha1(byte[] data) {
        // Answers with the 8-byte fake MAC, not a 20-byte SHA-1 digest.
        return mac("SHA1", KeyType.MD, data);
    }

    @Override
    public byte[] sha256(byte[] data) {
        try {
            // A real SHA-256 digest, unlike sha1.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Wallet state

    @Override public boolean hasValidCredentialsFor(CredentialsScope scope) { return true; }
    /**
     * Credentials are always reported valid, and UMD credentials never depend on a CVM, whatever
     * the range or scope.
     */
    @Override public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange range, CredentialsScope scope) { return false; }
    @Override public boolean isConsentGiven() { return consent; }
    /**
     * Static, so it is shared by every TestCard and keeps rising across tests run in one JVM.
     */
    private static long lastAuthentication;

    /** A fresh authentication on every look, so the engine's CDCVM counter restarts. */
    @Override public long getTimeOfLastAuthentication() {
        // Takes the later of the clock and the last value plus one, so two calls in the same
        // millisecond still get distinct times: a last value of 1000 with the clock at 1000 gives
        // 1001.
        lastAuthentication = Math.max(System.currentTimeMillis(), lastAuthentication + 1);
        // Returns -1 when authenticated is false; the stored time still advances.
        return authenticated ? lastAuthentication : -1;
    }
    @Override public boolean isAuthenticated() { return authenticated; }
    @Override public boolean isCdCvmBlocked() { return false; }
    @Override public boolean isCdCvmEnabled() { return true; }

    // Listener: what the engine reports goes into events

    @Override public void onContactlessTransactionCompleted(ContactlessLog log) { events.add(log); }
    @Override public void onContactlessTransactionIncident(Exception e) { events.add(e); }
    /**
     * Only the reason is queued and the exception is dropped, so TapTest compares the polled
     * object with an AbortReason directly.
     */
    @Override public void onContactlessTransactionAbort(AbortReason reason, Exception e) { events.add(reason); }
}
