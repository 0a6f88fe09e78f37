/*
 * Drives an MChipEngine through contactless taps by sending it command APDUs as hex and comparing
 * the hex responses, with a TestCard acting as the card profile and as each wallet callback. Each
 * test first calls engine(), which stores the engine in a field so that send() and the @After
 * stop() can reach it; send() fails without that call. What the engine reports to the wallet lands
 * in the card's events queue, which event() polls, so a test checks the reported outcome after the
 * APDUs that finish a transaction.
 */
package com.sylatix.mchipengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TapTest {

    static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
    /**
     * SELECT by name with Lc 07, the length of the seven-byte TestCard.AID, and a trailing Le of
     * 00.
     */
    static final String SELECT_AID = "00A4040007" + TestCard.AID + "00";
    /**
     * The 83 template carries three bytes, E0F8C8, which answer the PDOL 9F3303 in the payment
     * FCI; Lc 05 counts the tag, its length byte and those three bytes.
     */
    static final String GPO = "80A8000005" + "8303E0F8C8" + "00";
    /**
     * Reads record 1 of SFI 1: P2 0C is SFI 1 shifted left three bits with 100 in the low bits,
     * which matches the one record TestCard holds.
     */
    static final String READ_RECORD = "00B2010C00";
    /**
     * Values follow the order of TestCard.CDOL1, whose lengths add up to 6+6+2+5+2+3+1+4+1+3+8+1 =
     * 42 bytes, the Lc 2A of GENERATE_AC.
     */
    static final String CDOL1_DATA = "000000001000" + "000000000000" + "0250" + "0000000000" + "0978" + "240517" + "00"
            + "12345678" + "22" + "3F0000" + "0000000000000000" + "00";
    static final String GENERATE_AC = "80AE80002A" + CDOL1_DATA + "00";

    private final TestCard card = new TestCard();
    private MChipEngine engine;

    private MChipEngine engine() throws Exception {
        // The card fills six profile and callback slots; the three DOL entries (9F6A of 4 bytes,
        // 9F7E of 1, 9F1D of 8) come back in the read record under tag 9F69, as the first test
        // checks.
        engine = new MChipEngine(card, card, card, card, card, card, null,
                List.of(new DolEntry(TestCard.hex("9F6A"), (byte) 4), new DolEntry(TestCard.hex("9F7E"), (byte) 1),
                        new DolEntry(TestCard.hex("9F1D"), (byte) 8)), null);
        return engine;
    }

    private String send(String apdu) {
        return MChipByteArray.of(engine.processApdu(TestCard.hex(apdu))).toHexString();
    }

    private Object event() throws InterruptedException {
        // Returns null if nothing arrives within five seconds, so a missing report fails the test
        // instead of hanging it.
        return card.events.poll(5, TimeUnit.SECONDS);
    }

    @After
    public void stop() {
        if (engine != null) {
            engine.stopContactlessTransaction();
        }
    }

    @Test
    public void tapIsAnsweredWithTheCardsCryptogram() throws Exception {
        engine();
        assertEquals(TestCard.PPSE_FCI + "9000", send(SELECT_PPSE));
        assertEquals(TestCard.PAYMENT_FCI + "9000", send(SELECT_AID));
        assertEquals(TestCard.GPO + "9000", send(GPO));
        String record = send(READ_RECORD);
        // 8C21 is the CDOL tag with length 0x21 = 33 bytes, the size of TestCard.CDOL1.
        assertTrue(record, record.startsWith("70") && record.endsWith("9000") && record.contains("9F69099F6A049F7E019F1D08")
                && record.contains("8C21" + TestCard.CDOL1));

        String response = send(GENERATE_AC);
        // Expects cryptogram information 80 and ATC 0001, the two-byte counter that
        // TestCard.setContext builds from atc = 1.
        assertTrue(response, response.startsWith("77") && response.contains("9F2701809F36020001") && response.endsWith("9000"));
        // Skips the 9F1012 tag and length (6 hex digits) and the first two bytes of the 18-byte
        // IAD (4 more digits), then takes 6 bytes (12 digits) as the CVR the engine wrote.
        String cvr = response.substring(response.indexOf("9F1012") + 10, response.indexOf("9F1012") + 22);
        // The first 58 hex digits are the 29 bytes of CDOL1 data up to the unpredictable number
        // 12345678; AIP 1980 from the GPO response, ATC 0001 and the CVR follow, and the fake MAC
        // over that input must equal the 9F26 cryptogram.
        byte[] input = TestCard.hex(CDOL1_DATA.substring(0, 58) + "1980" + "0001" + cvr);
        assertTrue(response.contains("9F2608" + MChipByteArray.of(TestCard.mac("AC", KeyType.UMD, input)).toHexString()));
        ContactlessLog log = (ContactlessLog) event();
        assertEquals(TransactionOutcome.AUTHORIZE_ONLINE, log.getTransactionOutcome());
        assertEquals("000000001000", MChipByteArray.of(log.getTransactionInformation().getAuthorizedAmount()).toHexString());
    }

    @Test
    public void magstripeTapIsAnsweredWithTheCvc3s() throws Exception {
        engine();
        send(SELECT_AID);
        send(GPO);
        // Lc 0D is 13 bytes: unpredictable number 00000042, one byte 00 and eight zero bytes.
        String response = send("802A8E800D" + "00000042" + "00" + "0000000000000000" + "00");
        // The card's getPinIvCvc3Track2 value 1234, then the unpredictable number and the ATC.
        byte[] input = TestCard.hex("1234" + "00000042" + "0001");
        long m = ByteConversion.toLong(TestCard.mac("CVC3", KeyType.MD, input)) & 0xFFFF;
        long c = ByteConversion.toLong(TestCard.mac("CVC3", KeyType.UMD, input)) & 0xFFFF;
        // Both CVC3s take the low 16 bits of the fake MAC modulo 1000, and the UMD one gets 1000
        // added: low bits 0x1234 = 4660 give 660, so 9F61 would carry 1660 = 067C.
        assertEquals(String.format("770F9F6102%04X9F6002%04X9F360200019000", c % 1000 + 1000, m % 1000), response);
        assertEquals(TransactionOutcome.AUTHORIZE_ONLINE, ((ContactlessLog) event()).getTransactionOutcome());
    }

    @Test
    public void commandErrorsGiveTheirStatusWords() throws Exception {
        engine();
        // Expected statuses: unsupported instruction, unsupported class, unknown AID, and a SELECT
        // that carries one data byte more than its Lc of 07.
        assertEquals("6D00", send("00CA9F3600"));
        assertEquals("6E00", send("90A4040007" + TestCard.AID + "00"));
        assertEquals("6A82", send("00A4040007A000000004999900"));
        assertEquals("6700", send("00A4040007" + TestCard.AID + "0000"));
        send(SELECT_AID);
        // Computing checksums after SELECT but before GPO is refused with 6985, and record 2 does
        // not exist.
        assertEquals("6985", send("802A8E800D" + "00".repeat(13) + "00"));
        assertEquals("6A83", send("00B2020C00"));
    }

    @Test
    public void noConsentOrNoCdCvmAsksTheWalletToAct() throws Exception {
        // Run 0 has no consent but an authenticated user, and run 1 has consent without
        // authentication; both must end in cryptogram information 00 and WALLET_ACTION_REQUIRED.
        for (int i = 0; i < 2; i++) {
            card.consent = i == 1;
            card.authenticated = i == 0;
            engine();
            send(SELECT_AID);
            send(GPO);
            send(READ_RECORD);
            assertTrue(send(GENERATE_AC).contains("9F270100"));
            assertEquals(TransactionOutcome.WALLET_ACTION_REQUIRED, ((ContactlessLog) event()).getTransactionOutcome());
            // Stops this engine before the next run replaces the field, because @After only
            // reaches the last one.
            engine.stopContactlessTransaction();
        }
    }

    @Test
    public void stopWhileBusyAbortsWithTheWalletsReason() throws Exception {
        engine();
        send(SELECT_AID);
        // Stopping after only a SELECT, with the transaction still open, makes the engine report
        // an abort whose reason lands in events.
        engine.stopContactlessTransaction();
        assertEquals(AbortReason.WALLET_CANCEL_REQUEST, event());
    }
}
