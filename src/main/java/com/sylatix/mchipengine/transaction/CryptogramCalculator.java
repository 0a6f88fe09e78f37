/*
 * Computes SHA-256 digests over transaction data, using the supplied McbpCrypto2D for the hashing
 * itself. Each of the three public methods returns an empty array when the calculator is disabled
 * and turns the failures it catches into an empty array as well. computeDsrpHash reads the first
 * record of the contactless profile, takes tags 56 and 9F6B, and builds two text blocks through
 * CryptogramEncoder. It then joins the last 16 bytes of each block's hash. The other two methods
 * hash a prefix after F-padding normalisation, followed by further data.
 */
package com.sylatix.mchipengine.transaction;

import android.util.Base64;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.profile.TrackTemplate;
import com.sylatix.mchipengine.transactiondata.CryptogramEncoder;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;

import java.util.LinkedHashMap;

public final class CryptogramCalculator {
    /**
     * When false, every compute method returns an empty array without hashing anything.
     */
    public boolean enabled;
    private MChipLogger logger = DebugLog.getLogger();

    public CryptogramCalculator(boolean enabled) {
        this.enabled = enabled;
    }

    // Removes all 'F' nibbles and re-pads to even length, unless the hex is already even with at most one 'F'
    private static byte[] normalizeFPadding(MChipByteArray input) {
        String hex = input.toHexString();
        // Example: hex 12F34F has two F nibbles, so it becomes 1234. Hex 12F4 has even length and
        // a single F, so it is returned unchanged.
        if (hex.length() % 2 != 0 || hex.split("F", -1).length - 1 > 1) {
            String cleaned = hex.replaceAll("F", "");
            return MChipByteArray.of(cleaned.length() % 2 != 0 ? cleaned + "F" : cleaned).getBytes();
        }
        return input.getBytes();
    }

    public final MChipByteArray computeDsrpHash(
            ProfileConfig profileConfig,
            McbpCrypto2D crypto,
            TrackTemplate cvr,
            TrackTemplate cvrReported,
            MChipByteArray unpredictableNumber,
            MChipByteArray amount,
            MChipByteArray secondaryAmount,
            boolean completeTemplate) {
        if (!enabled) return MChipByteArray.get(0);
        MChipByteArray cbdc;
        MChipByteArray iccKcv;
        try {
            // A SimpleErrorException from the record read yields an empty result instead of a
            // hash.
            LinkedHashMap<MChipByteArray, TlvElement> elements = profileConfig.contactless.readRecord((byte) 1, (byte) 1).content;
            cbdc = elements.get(MChipByteArray.of("56")).value;
            iccKcv = elements.get(MChipByteArray.of("9F6B")).value;
        } catch (SimpleErrorException ignored) {
            return MChipByteArray.get(0);
        }
        CryptogramEncoder encoder;
        byte[] block1;
        byte[] block2;
        try {
            encoder = new CryptogramEncoder(cbdc, cvr, iccKcv, cvrReported, unpredictableNumber, amount, secondaryAmount, completeTemplate);
            // Split after the last '^' separator plus 8 characters
            int i = encoder.mask.toUtf8String().lastIndexOf(94) + 8;
            MChipByteArray maskPrefix = MChipByteArray.of(encoder.mask.toUtf8String().substring(0, i).getBytes());
            // The mask tail after the split is encoded with the template, and the output replaces
            // that tail after the unchanged prefix.
            MChipByteArray mod = MChipByteArray.of(encoder.mask.toUtf8String().substring(encoder.mask.toUtf8String().lastIndexOf(94) + 8).getBytes());
            MChipByteArray scatterReverse = encoder.encodeField(encoder.template, mod);
            MChipByteArray joined = MChipByteArray.of(maskPrefix).appendBytes(scatterReverse);
            block1 = MChipByteArray.of(joined.toUtf8String().getBytes()).getBytes();
            // Split after the 'D' separator plus 8 characters
            int i2 = encoder.pad.toHexString().indexOf('D') + 8;
            // The hex tail of the pad after the split loses its F nibbles before being encoded
            // with the reference.
            mod = MChipByteArray.of(encoder.pad.toHexString().substring(i2).replaceAll("F", "").getBytes());
            i2 = encoder.pad.toHexString().indexOf('D') + 8;
            byte[] track2Bytes = MChipByteArray.of(MChipByteArray.of(encoder.pad.toHexString().substring(0, i2).getBytes())).appendBytes(encoder.encodeField(encoder.reference, mod)).getBytes();
            i2 = track2Bytes.length;
            // An odd-length result gets a trailing F so block2 has an even character count; for
            // example, 37 characters become 38.
            block2 = MChipByteArray.of(i2 % 2 != 0 ? MChipByteArray.of(track2Bytes).toUtf8String() + "F" : MChipByteArray.of(track2Bytes).toUtf8String()).getBytes();
        } catch (RuntimeException ignored) {
            // Only runtime failures while building the blocks are caught; the hashing below sits
            // outside this try.
            return MChipByteArray.get(0);
        }
        byte[] hash1 = crypto.sha256(block1);
        byte[] hash2 = crypto.sha256(block2);
        // Last 16 bytes of each hash
        byte[] result = new byte[32];
        // SHA-256 gives 32 bytes, so bytes 16 to 31 of hash1 fill the first half of the result and
        // those of hash2 fill the second half.
        System.arraycopy(hash1, hash1.length - 16, result, 0, 16);
        System.arraycopy(hash2, hash2.length - 16, result, 16, 16);
        return MChipByteArray.of(result);
    }

    public final MChipByteArray computeBase64Hash(McbpCrypto2D crypto, MChipByteArray prefix, MChipByteArray dataB64) {
        if (!enabled) return MChipByteArray.get(0);
        try {
            byte[] dHex = normalizeFPadding(prefix);
            // Flag value 2 is Base64.NO_WRAP. Invalid Base64 throws IllegalArgumentException,
            // which the catch below turns into an empty result.
            MChipByteArray duHex = MChipByteArray.of(Base64.decode(dataB64.getBytes(), 2));
            // The decoded bytes are rendered as hex text, and those characters, not the raw bytes,
            // are hashed after the prefix.
            byte[] duHexHex = MChipByteArray.of(duHex.toHexString()).getBytes();
            byte[] combined = new byte[dHex.length + duHexHex.length];
            System.arraycopy(dHex, 0, combined, 0, dHex.length);
            System.arraycopy(duHexHex, 0, combined, dHex.length, duHexHex.length);
            return MChipByteArray.of(crypto.sha256(combined));
        } catch (RuntimeException ignored) {
            return MChipByteArray.get(0);
        }
    }

    public final MChipByteArray computeConcatHash(McbpCrypto2D crypto, MChipByteArray part1, MChipByteArray part2, MChipByteArray part3) {
        if (!enabled) return MChipByteArray.get(0);
        try {
            // Only part1 gets F-padding normalisation; part2 and part3 are appended unchanged, in
            // that order.
            return MChipByteArray.of(crypto.sha256(MChipByteArray.of(normalizeFPadding(part1)).appendBytes(part2).appendBytes(part3).getBytes()));
        } catch (RuntimeException ignored) {
            return MChipByteArray.get(0);
        }
    }
}
