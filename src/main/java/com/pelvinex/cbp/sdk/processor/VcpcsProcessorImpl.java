/*
 * Keeps one token's contactless session in memory and answers terminal commands against it. The
 * caller first sets up the token with prepareToken, then applyPaywave (data, counter and stored
 * record), then finalizeToken (limited-use key), which is needed before a GPO because the MAC uses
 * that key. processApdu then takes SELECT, GPO and READ RECORD in that order, gated by the
 * aidSelected and cryptogramGenerated flags, and processTransactionComplete clears both flags.
 * Every public method is synchronized on the instance, so commands and setup calls never
 * interleave. Session fields live only in memory, while the counter, TVL entries and the record go
 * through the DAOs.
 */
package com.pelvinex.cbp.sdk.processor;

import android.content.Context;
import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.crypto.CryptoMode;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers a contactless terminal for the selected token: SELECT of the proximity payment system
 * environment and of the token's application, GET PROCESSING OPTIONS with the terminal data the
 * PDOL asks for (answered with an online cryptogram over that data and the token's transaction
 * counter, a MAC under the token's limited-use key), READ RECORD of the token's record.
 */
public class VcpcsProcessorImpl implements VcpcsProcessor {

    /**
     * Status words are returned on their own, except 9000, which ok() appends after response data.
     */
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    /** No usable token: the answer the plugin knows as its invalid-card error. */
    private static final byte[] SW_NO_CARD = {0x69, (byte) 0x86};
    private static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_RECORD_NOT_FOUND = {0x6A, (byte) 0x83};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};

    /**
     * The PPSE name as ASCII bytes, compared byte for byte with the SELECT data.
     */
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Used when the token's static params give no AID. It is a hex string that hex(String)
     * converts to bytes before the comparison.
     */
    private static final String DEFAULT_AID = "A0000000031010";
    /** Terminal data asked for: TTQ, amount, other amount, country, TVR, currency, date, type, unpredictable number. */
    private static final int[][] PDOL = {{0x9F66, 4}, {0x9F02, 6}, {0x9F03, 6}, {0x9F1A, 2}, {0x95, 5},
            {0x5F2A, 2}, {0x9A, 3}, {0x9C, 1}, {0x9F37, 4}};
    /**
     * Returned in the GPO answer and also fed into the MAC input, so changing it changes every
     * cryptogram.
     */
    private static final byte[] AIP = {0x00, (byte) 0x80};
    /** SFI 1, record 1 to 1, none for offline authentication. */
    private static final byte[] AFL = {0x08, 0x01, 0x01, 0x00};
    /**
     * Returned under 9F10 and also part of the MAC input after the ATC.
     */
    private static final byte[] IAD = {0x06, 0x01, 0x0A, 0x03, 0x00, 0x00, 0x00};
    /**
     * Data group name under which applyPaywave stores the record. readRecord builds names in the
     * same form, so SFI 1 record 1 finds it.
     */
    private static final String RECORD_1 = "SFI1_REC1";

    private final VcpcsDependencies deps;

    /**
     * Set only by prepareToken. applyPaywave and finalizeToken use their own tokenKey argument and
     * leave this field unchanged.
     */
    private TokenKey tokenKey;
    /**
     * Null until applyPaywave runs. processApdu treats null as no card.
     */
    private PaywaveData paywaveData;
    /**
     * Set by finalizeToken. retailMac splits it into two 8-byte DES keys.
     */
    private byte[] limitedUseKey;
    /**
     * The last counter used. nextAtc pre-increments it, so the first GPO after applyPaywave uses
     * the atc passed in plus 1.
     */
    private int atc;
    /**
     * Taken from the data in applyPaywave and replaceable by applyCvm. Only OSC lets a GPO go on
     * without a completed CVM.
     */
    private CVMPriority priority;
    /**
     * Set by a SELECT of the token's AID and required by GPO. Any SELECT, prepareToken or
     * processTransactionComplete clears it together with cryptogramGenerated.
     */
    private boolean aidSelected;
    /**
     * Set after a successful GPO and required by READ RECORD.
     */
    private boolean cryptogramGenerated;

    public VcpcsProcessorImpl(VcpcsDependencies deps) {
        this.deps = deps;
    }

    @Override
    public synchronized byte[] processApdu(Context context, byte[] apdu, Bundle extras, boolean fromExternalReader,
                                           CvmMode cvmMode) {
        // The four header bytes CLA, INS, P1 and P2 must be present before any other byte is read.
        if (apdu == null || apdu.length < 4) {
            return SW_WRONG_LENGTH;
        }
        // Answers 6986 when no data has been applied, when the prepared token is no longer the
        // selected one, or when its stored status is not ACTIVE. The status is read from the DAO
        // on every APDU.
        if (paywaveData == null || !tokenKey.equals(deps.settingsDao.getSelectedKey())
                || !TokenStatus.ACTIVE.getValue().equals(deps.tokenDao.getTokenStatusString(tokenKey))) {
            return SW_NO_CARD;
        }
        // Dispatches on INS only; CLA is never checked, and P1 and P2 are read only by READ
        // RECORD.
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return select(apdu);
            case 0xA8:
                return getProcessingOptions(context, apdu, cvmMode);
            case 0xB2:
                return readRecord(apdu);
            default:
                return SW_INS_NOT_SUPPORTED;
        }
    }

    private byte[] select(byte[] apdu) {
        // Lc is the fifth byte, and a bare header gives -1 and is refused. Trailing bytes after
        // the data, such as Le, are allowed. For example, 00 A4 04 00 0E followed by the 14 name
        // bytes selects the PPSE.
        int length = apdu.length > 4 ? apdu[4] & 0xFF : -1;
        if (length < 0 || apdu.length < 5 + length) {
            return SW_WRONG_LENGTH;
        }
        byte[] name = Arrays.copyOfRange(apdu, 5, 5 + length);
        byte[] aid = hex(aid());
        // Only an exact match with the token's AID sets the flag, so a PPSE select clears it and
        // the terminal must select the AID after the PPSE before a GPO.
        aidSelected = Arrays.equals(name, aid);
        // Any SELECT restarts the flow, so READ RECORD needs a fresh GPO afterwards.
        cryptogramGenerated = false;
        if (Arrays.equals(name, PPSE)) {
            // The PPSE FCI holds one directory entry (61) with the token's AID (4F) and
            // application priority 1 (87).
            return ok(tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0xBF0C, tlv(0x61, tlv(0x4F, aid), tlv(0x87, new byte[]{1}))))));
        }
        if (aidSelected) {
            // Each PDOL entry is written as its tag followed by its length byte, e.g. 9F 66 04 or
            // 95 05. The six two-byte tags and three one-byte tags make 6*3 + 3*2 = 24 bytes.
            ByteArrayOutputStream pdol = new ByteArrayOutputStream();
            for (int[] entry : PDOL) {
                pdol.write(tag(entry[0]), 0, tag(entry[0]).length);
                pdol.write(entry[1]);
            }
            return ok(tlv(0x6F, tlv(0x84, aid), tlv(0xA5, tlv(0x9F38, pdol.toByteArray()))));
        }
        // Any other name, including another application's AID, gets 6A82 with aidSelected now
        // false.
        return SW_FILE_NOT_FOUND;
    }

    private byte[] getProcessingOptions(Context context, byte[] apdu, CvmMode cvmMode) {
        if (!aidSelected) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        // Sum of the PDOL lengths: 4+6+6+2+5+2+3+1+4 = 33 bytes.
        int pdolLength = 0;
        for (int[] entry : PDOL) {
            pdolLength += entry[1];
        }
        // Requires Lc 0x23 (35), then tag 83 and length 0x21 (33), as in 80 A8 00 00 23 83 21
        // followed by 33 data bytes. Nothing inside is parsed as TLV, and trailing bytes beyond
        // them are allowed.
        if (apdu.length < 7 + pdolLength || (apdu[4] & 0xFF) != pdolLength + 2 || apdu[5] != (byte) 0x83 || (apdu[6] & 0xFF) != pdolLength) {
            return SW_WRONG_LENGTH;
        }
        byte[][] terminal = new byte[PDOL.length][];
        // Splits the data in PDOL order, so terminal[0] is the TTQ, [1] the amount, [5] the
        // currency, [6] the date, [7] the type and [8] the unpredictable number.
        for (int i = 0, offset = 7; i < PDOL.length; offset += PDOL[i][1], i++) {
            terminal[i] = Arrays.copyOfRange(apdu, offset, offset + PDOL[i][1]);
        }
        byte[] ttq = terminal[0];
        byte[] ctq = new byte[2];
        // TTQ byte 2 bit 0x40 is handled as the terminal asking for a CVM. A CVM done for this
        // payment sets CTQ byte 2 bit 0x80. Otherwise, OSC priority with TTQ byte 1 bit 0x04 sets
        // CTQ byte 1 bit 0x80. Anything else answers 6982 before the counter moves, and the clone
        // keeps callers from altering the shared constant. Without the bit, the CTQ stays 00 00.
        if ((ttq[1] & 0x40) != 0) {
            if (cvmMode != null) {
                ctq[1] |= (byte) 0x80;
            } else if (priority == CVMPriority.OSC && (ttq[0] & 0x04) != 0) {
                ctq[0] |= (byte) 0x80;
            } else {
                return CVM_REQUIRED_RESPONSE.clone();
            }
        }
        // The counter is taken and saved through the DAO before the MAC is computed, so if the MAC
        // throws, that counter value is still used up. Once atc reaches 0xFFFF, every GPO answers
        // 6985.
        int next = nextAtc();
        if (next == -1) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        deps.tokenDao.updateAtc(context, tokenKey, next);
        // The ATC as two big-endian bytes; for example, 300 gives 01 2C.
        byte[] atcBytes = {(byte) (next >> 8), (byte) next};
        // The MAC input is the PDOL data without the TTQ (29 bytes), then AIP, ATC and IAD: 29 + 2
        // + 2 + 7 = 40 bytes, which retailMac pads to 48.
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        for (int i = 1; i < terminal.length; i++) {
            macInput.write(terminal[i], 0, terminal[i].length);
        }
        macInput.write(AIP, 0, AIP.length);
        macInput.write(atcBytes, 0, 2);
        macInput.write(IAD, 0, IAD.length);
        byte[] cryptogram = retailMac(limitedUseKey, macInput.toByteArray());

        // Logs the counter, unpredictable number, amount, currency, date and type. The flag is
        // true only when the device-CVM bit was set in CTQ byte 2.
        deps.tvlDao.addTvlEntry(tokenKey, new TvlEntry(next, hex(terminal[8]), hex(terminal[1]), hex(terminal[5]),
                hex(terminal[6]), hex(terminal[7]), ctq[1] != 0));
        // A negative setting means the default of 100 entries. Trimming is applied only to this
        // token's data.
        int maxTvl = deps.settingsDao.getMaxTvl();
        deps.tvlDao.trimTvlRecords(maxTvl < 0 ? 100 : maxTvl, Collections.singletonList(deps.tokenDao.getTokenData(tokenKey)));
        // Only from this point may READ RECORD answer.
        cryptogramGenerated = true;

        // The format 2 template (77) carries AIP, AFL, track 2, IAD, the cryptogram, CID 80 (an
        // ARQC), the ATC and the CTQ.
        return ok(tlv(0x77, tlv(0x82, AIP), tlv(0x94, AFL), tlv(0x57, track2()), tlv(0x9F10, IAD),
                tlv(0x9F26, cryptogram), tlv(0x9F27, new byte[]{(byte) 0x80}), tlv(0x9F36, atcBytes), tlv(0x9F6C, ctq)));
    }

    private byte[] readRecord(byte[] apdu) {
        if (!cryptogramGenerated) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        // P2 holds the SFI in its top five bits and P1 the record number. For example, P1 01 and
        // P2 0C give SFI1_REC1, the record applyPaywave saved. The low three bits of P2 are
        // ignored.
        byte[] record = deps.dataGroupDao.getDataGroup(tokenKey, "SFI" + ((apdu[3] & 0xFF) >> 3) + "_REC" + (apdu[2] & 0xFF));
        // The stored record is already a complete 70 template, so it is returned unchanged with
        // 9000 appended.
        return record != null ? ok(record) : SW_RECORD_NOT_FOUND;
    }

    @Override
    public synchronized boolean processTransactionComplete(Context context, TokenKey tokenKey) {
        // True only when a GPO succeeded since the last SELECT and the given token is the prepared
        // one. Both flags are cleared either way, so a second call returns false.
        boolean complete = cryptogramGenerated && tokenKey != null && tokenKey.equals(this.tokenKey);
        aidSelected = false;
        cryptogramGenerated = false;
        return complete;
    }

    @Override
    public synchronized void prepareToken(TokenKey tokenKey) {
        // Clears every token-specific field except atc and priority, which applyPaywave sets
        // again.
        this.tokenKey = tokenKey;
        paywaveData = null;
        limitedUseKey = null;
        aidSelected = false;
        cryptogramGenerated = false;
    }

    @Override
    public synchronized void finalizeToken(TokenKey tokenKey) {
        // Decrypts key A of the token's stored key material in SDAR mode, using the process-wide
        // context, which is null until ContextHelper.getInstance has run.
        limitedUseKey = deps.cryptoService.decrypt(ContextHelper.getApplicationContext(),
                deps.tokenDao.getTokenKeyMaterial(tokenKey).getKeyA(), CryptoMode.SDAR);
    }

    @Override
    public synchronized void applyPaywave(TokenKey tokenKey, PaywaveData paywaveData, int atc) {
        this.paywaveData = paywaveData;
        this.atc = atc;
        // Replaces any priority set earlier through applyCvm.
        this.priority = paywaveData.getCvmPriorityList();
        TokenInfo.StaticParams staticParams = paywaveData.getStaticParams();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The record holds only the fields present: country code 5F28, token requestor ID 9F19 and
        // PAR 9F24. With none of them present, an empty template 70 00 is saved.
        if (staticParams != null && staticParams.getCountryCode() != null) {
            write(record, tlv(0x5F28, hex(staticParams.getCountryCode())));
        }
        if (paywaveData.getTokenRequestorID() != null) {
            // Left-pads the requestor ID with zeros to 12 characters and packs it, so 12345
            // becomes 000000012345, i.e. 00 00 00 01 23 45. An ID longer than 12 characters is
            // kept whole.
            write(record, tlv(0x9F19, hex(String.format("%12s", paywaveData.getTokenRequestorID()).replace(' ', '0'))));
        }
        if (paywaveData.getPaymentAccountReference() != null) {
            write(record, tlv(0x9F24, paywaveData.getPaymentAccountReference().getBytes(StandardCharsets.US_ASCII)));
        }
        // Saved under the tokenKey argument, while READ RECORD looks the record up with the key
        // from prepareToken.
        deps.dataGroupDao.saveDataGroup(tokenKey, RECORD_1, tlv(0x70, record.toByteArray()));
    }

    @Override
    public synchronized int nextAtc() {
        // Pre-increments: with atc 5 it returns 6 and keeps 6. At 0xFFFF it returns -1 and leaves
        // atc unchanged, so the token stays exhausted.
        return atc >= 0xFFFF ? -1 : ++atc;
    }

    @Override
    public synchronized void processInApp(Context context, TokenKey tokenKey, String keyId, boolean isGoogleChangePin) {
        // Reads the counter from the stored token record rather than this.atc, and does not
        // advance it. The entry has no unpredictable number, amount or currency, puts today's date
        // as yyMMdd in the date slot, and uses IN_APP as the type.
        int counter = deps.tokenDao.getTokenRecord(context, tokenKey).getAtc();
        String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
        deps.tvlDao.addTvlEntry(tokenKey, new TvlEntry(counter, null, null, null, date, "IN_APP", false));
    }

    @Override
    public synchronized void applyCvm(CVMPriority priority) {
        this.priority = priority;
        // The priority is also written into the applied PaywaveData object when one exists. Before
        // applyPaywave, only the field changes, and applyPaywave then overwrites it.
        if (paywaveData != null) {
            paywaveData.setCvmPriorityList(priority);
        }
    }

    private String aid() {
        TokenInfo.StaticParams staticParams = paywaveData.getStaticParams();
        // Falls back to DEFAULT_AID when the static params or their AID are absent. paywaveData
        // must be set, which processApdu checks before any command handler runs.
        return staticParams != null && staticParams.getAid() != null ? staticParams.getAid() : DEFAULT_AID;
    }

    /** Track 2 equivalent data: token, separator, expiry YYMM, service code, discretionary data. */
    private byte[] track2() {
        TokenInfo.ExpirationDate expiry = paywaveData.getExpirationDate();
        String year = expiry.getYear();
        // Zero-pads the month and keeps the year's last two digits. For example, token
        // 1234567890123456, year 2027 and month 3 give 29 characters ending D2703201 00000. The
        // odd length gets an F appended so hex(String) drops nothing.
        String month = expiry.getMonth().length() == 1 ? "0" + expiry.getMonth() : expiry.getMonth();
        String track = paywaveData.getToken() + "D" + year.substring(year.length() - 2) + month + "201" + "00000";
        return hex(track.length() % 2 == 0 ? track : track + "F");
    }

    /** ISO 9797-1 MAC algorithm 3 (DES, padding method 2) under a 16-byte key. */
    static byte[] retailMac(byte[] key, byte[] data) {
        try {
            // Padding method 2 always adds 80 and then zeros, even when the data is already a
            // multiple of 8, so 40 bytes become 48.
            byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
            SecretKeySpec left = new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES");
            SecretKeySpec right = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            // CBC under the left key with a zero IV; only the last block is kept.
            cbc.init(Cipher.ENCRYPT_MODE, left, new IvParameterSpec(new byte[8]));
            byte[] chained = cbc.doFinal(padded);
            byte[] last = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
            Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
            // The last block is decrypted under the right key and encrypted again under the left
            // key, giving the 8-byte MAC.
            ecb.init(Cipher.DECRYPT_MODE, right);
            last = ecb.doFinal(last);
            ecb.init(Cipher.ENCRYPT_MODE, left);
            return ecb.doFinal(last);
        } catch (Exception e) {
            throw new IllegalStateException("Cryptogram failed", e);
        }
    }

    private static byte[] ok(byte[] data) {
        // Copies the data and appends 90 00.
        byte[] response = Arrays.copyOf(data, data.length + 2);
        System.arraycopy(SW_OK, 0, response, data.length, 2);
        return response;
    }

    private static byte[] tag(int tag) {
        // Values above 0xFF take two bytes, so 0x9F38 gives 9F 38 and 0x84 gives 84.
        return tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
    }

    private static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : values) {
            write(value, part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, tag(tag));
        // A value of up to 127 bytes uses one length byte. From 128 to 255 bytes, the length byte
        // follows an 81 prefix, so 200 gives 81 C8.
        if (value.size() > 0x7F) {
            out.write(0x81);
        }
        out.write(value.size());
        write(out, value.toByteArray());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] hex(String hex) {
        // Reads two hex characters per byte, so an odd trailing character is dropped and a non-hex
        // character throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Upper case with two characters per byte, so {0x0A, 0xFF} gives 0AFF.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
