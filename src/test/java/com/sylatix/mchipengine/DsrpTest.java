/*
 * Tests the engine's remote (DSRP) payment path. pay fills in a fixed amount, currency, country,
 * date and unpredictable number and runs processDsrp on an engine backed by TestCard. The tests
 * then inspect the returned cryptogram data as DE55 TLV or as Base64 UCAF, or expect a decline
 * once TestCard's consent or DSRP data flag is cleared.
 */
package com.sylatix.mchipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylatix.mchipengine.transactiondata.DsrpInputDataImpl;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

import org.junit.Test;

import java.util.Base64;

public class DsrpTest {

    /**
     * JUnit makes a new instance for each test, so flags changed on card do not carry into other
     * tests.
     */
    private final TestCard card = new TestCard();

    private DsrpOutputData pay(CryptogramDataType type) throws Exception {
        DsrpInputDataImpl input = new DsrpInputDataImpl();
        input.amount = TestCard.hex("000000001000");
        input.currencyCode = TestCard.hex("0978");
        input.countryCode = TestCard.hex("0250");
        input.transactionDate = TestCard.hex("240517");
        input.unpredictableNumber = TestCard.hex("12345678");
        input.cryptogramType = type;
        // TestCard fills all six provider arguments, and each call builds a fresh engine.
        return new MChipEngine(card, card, card, card, card, card, null, null, null).processDsrp(input);
    }

    @Test
    public void de55IsBuiltFromTheProfileAndTheCardKeys() throws Exception {
        String de55 = MChipByteArray.of(pay(CryptogramDataType.DE55).getTransactionCryptogramData()).toHexString();
        // 9F10 with length 0x12 is the 18-byte IAD; adding 6 skips the tag and length hex, and the
        // CVR is read from its bytes 2 to 7.
        int iad = de55.indexOf("9F1012") + 6;
        String cvr = de55.substring(iad + 4, iad + 16);
        // The MAC input repeats pay's values with a zero other amount and TVR, then 1980 (the
        // profile's interchange profile), 0001 and the CVR; the 9F26 cryptogram must equal
        // TestCard.mac over it with the UMD key.
        byte[] input = TestCard.hex("000000001000" + "000000000000" + "0250" + "0000000000" + "0978" + "240517" + "00"
                + "12345678" + "1980" + "0001" + cvr);
        assertTrue(de55, de55.startsWith("9F2608" + MChipByteArray.of(TestCard.mac("AC", KeyType.UMD, input)).toHexString()));
        // DE55 also carries 9F34 = 010002, the PAN under 5A, and 5F34 = 01 from the profile.
        assertTrue(de55.contains("9F3403010002"));
        assertTrue(de55.contains("5A085413330089010012") && de55.contains("5F340101"));
    }

    @Test
    public void ucafIsTheBase64TextOfThePackedFields() throws Exception {
        byte[] ucaf = Base64.getDecoder().decode(pay(CryptogramDataType.UCAF).getTransactionCryptogramData());
        // The decoded UCAF is 19 bytes long; hex characters 18 to 30 are bytes 9 to 14, which hold
        // 0001 followed by pay's unpredictable number.
        assertEquals(19, ucaf.length);
        assertEquals("000112345678", MChipByteArray.of(ucaf).toHexString().substring(18, 30));
    }

    @Test
    public void noConsentOrNoDsrpDataIsRefused() {
        card.consent = false;
        assertThrows(TransactionDeclinedException.class, () -> pay(CryptogramDataType.DE55));
        // Consent is restored so that the second decline comes from the missing DSRP data alone,
        // and that decline carries its own message.
        card.consent = true;
        card.dsrpData = false;
        assertEquals("ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS",
                assertThrows(TransactionDeclinedException.class, () -> pay(CryptogramDataType.DE55)).getMessage());
    }
}
