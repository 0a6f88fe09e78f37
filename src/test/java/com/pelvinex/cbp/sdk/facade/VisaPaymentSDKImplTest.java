/*
 * Drives the Visa payment SDK facade end to end under Robolectric: each test onboards a device,
 * stores a token from a Gson-parsed provisioning response, then exercises selection, status
 * changes, replenishment, contactless APDU exchanges or merchant QR decoding. The singleton is
 * initialized in setUp and wiped with reset in tearDown, so every test starts from an empty store.
 * Payments go through pay, which selects the token, sets the cardholder-verification state and
 * sends SELECT PPSE, SELECT AID and GPO in that order. The cryptogram in the GPO answer is
 * recomputed independently by expectedCryptogram with javax.crypto and compared byte for byte.
 */
package com.pelvinex.cbp.sdk.facade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.mpqr.facade.MerchantQR;
import com.pelvinex.cbp.mpqr.facade.VisaPaymentMPQRException;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.DeviceIDValidationException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidTokenStateException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The SDK as the plugin's VisaSDK drives it. */
@RunWith(RobolectricTestRunner.class)
public class VisaPaymentSDKImplTest {

    /**
     * 16-byte card key, delivered Base64-encoded as encKeyInfo in PROVISION; expectedCryptogram
     * uses it, and a 2-byte key in its place is refused at provisioning.
     */
    private static final String KEY_1 = "00112233445566778899AABBCCDDEEFF";
    /**
     * Gson parses this single-quoted JSON into ProvisionResponse. The aid reappears in the PPSE
     * answer and countryCode in the first record, and with maxPmts of 1 one completed payment is
     * enough for the token to be listed for replenishment.
     */
    private static final String PROVISION = "{'vProvisionedTokenID':'vpt-1','tokenInfo':{'token':'4000123412341234',"
            + "'last4':'1234','expirationDate':{'month':'12','year':'2029'},'tokenRequestorID':'40010030273',"
            + "'hceData':{'staticParams':{'aid':'A0000000031010','countryCode':'0634'},"
            + "'dynParams':{'api':'api-1','sc':1,'encKeyInfo':'" + b64(KEY_1) + "','maxPmts':1}}}}";
    /** TTQ asking for a cardholder verification, amount 15.00, country and currency 0634, 2026-12-16. */
    private static final String GPO = "80A8000023" + "8321" + "32404000" + "000000001500" + "000000000000" + "0634"
            + "0000000000" + "0634" + "261216" + "00" + "12345678" + "00";

    /**
     * SELECT for the payment directory: the first command of every tap in pay, and the command a
     * suspended token answers with 6986.
     */
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";

    private final Gson gson = new Gson();
    private Context context;
    private VisaPaymentSDK sdk;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // initialize has to run before getInstance; the reset test repeats it after wiping the
        // store before it queries again.
        VisaPaymentSDKImpl.initialize(context);
        sdk = VisaPaymentSDKImpl.getInstance();
    }

    @After
    public void tearDown() {
        // reset clears the stored device and tokens, so the singleton carries nothing into the
        // next test.
        sdk.reset(context);
    }

    private void onBoard(String deviceId) {
        // encCert is the Base64 of two bytes, and the onboarding test reads it back unchanged
        // through getCerts.
        sdk.onBoardDevicePerso(gson.fromJson("{'walletAccountId':'wallet-1','deviceId':'" + deviceId
                + "','encCert':'" + b64("3082") + "'}", EncDevicePersoData.class));
    }

    private TokenKey provision(String json) {
        return sdk.storeProvisionedToken(gson.fromJson(json, ProvisionResponse.class), "enrollment-1");
    }

    private byte[] send(String apdu) {
        // Passes the SDK's current verification flag, so the state set by verifyCardholder reaches
        // each command; the second argument is null for every command sent here.
        ApduResponse response = sdk.processCommandApdu(hex(apdu), null, sdk.isCvmVerified());
        return response.getApduData();
    }

    private void verifyCardholder(boolean verified) {
        // A verified cardholder gets the COS priority list and an unverified one OSC; the
        // verification mode is the same mobile-device pair either way.
        sdk.setCVMPriorityList(verified ? CVMPriority.COS : CVMPriority.OSC);
        sdk.setCvmVerified(verified);
        sdk.setCvmVerificationMode(new CvmMode(VerifyingEntity.VERIFIED_MOBILE_DEVICE, VerifyingType.MOBILE_DEVICE));
    }

    @Test
    public void onBoardingKeepsTheDeviceAndRotatesKeysForTheSameDevice() {
        onBoard("device-1");
        assertEquals("device-1", sdk.getDeviceId());
        assertEquals(b64("3082"), sdk.getCerts().getEncCert());
        TokenKey key = provision(PROVISION);

        // Onboarding again with the same device id is accepted and leaves the stored token
        // selectable; a different id is rejected.
        onBoard("device-1");
        sdk.selectCard(key);
        assertEquals(key, sdk.getSelectedCard());
        assertThrows(InvalidInputException.class, () -> onBoard("device-2"));
    }

    @Test
    public void provisionedTokenIsStoredAndReadBack() {
        onBoard("device-1");
        TokenKey key = provision(PROVISION);

        assertEquals("1234", sdk.getTokenData(key).getTokenLast4());
        assertEquals("ACTIVE", sdk.getTokenData(key).getTokenStatus());
        assertEquals(key, sdk.getAllTokenData().get(0).getTokenKey());
        assertEquals(key, sdk.getTokenKeyForProvisionedToken("vpt-1"));
        // The provisioning acknowledgement carries the api value from dynParams.
        assertEquals("api-1", sdk.constructProvisionAck(key).getApi());
        assertEquals("SUCCESS", sdk.constructProvisionAck(key).getProvisioningStatus());
    }

    @Test
    public void replenishmentRaisesTheKeySetOfAUsedToken() {
        onBoard("device-1");
        TokenKey key = provision(PROVISION);
        // A freshly provisioned token, with its single allowed payment unspent, is not yet listed.
        assertTrue(sdk.getListOfTokensForReplenishment(context).isEmpty());
        pay(key, true);
        assertTrue(sdk.processTransactionComplete(key));
        // processTransactionComplete started a service; running ReplenishmentCheckService on that
        // intent must in turn start a replenish action that lists this token under TOKENS.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ReplenishmentCheckService.class, check).create().startCommand(0, 1);
        Intent replenish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReplenishmentCheckService.ACTION_REPLENISH, replenish.getAction());
        assertEquals(Arrays.asList(key), replenish.getParcelableArrayListExtra("TOKENS"));

        TokenInfo.DynParams request = sdk.constructReplenishRequest(key).getTokenInfo().getHceData().getDynParams();
        assertEquals("api-1", request.getApi());
        // One tvls entry, logged by the single payment, travels with the replenish request.
        assertEquals(1, request.getTvls().size());
        // New key material, sc 2 and maxPmts 5 replace the provisioned values.
        TokenInfo replenished = gson.fromJson("{'hceData':{'dynParams':{'api':'api-2','sc':2,'encKeyInfo':'"
                + b64("0F0E0D0C0B0A09080706050403020100") + "','maxPmts':5}}}", TokenInfo.class);
        assertTrue(sdk.processReplenishmentResponse(key, replenished));

        TokenInfo.DynParams ack = sdk.constructReplenishAcknowledgementRequest(key).getTokenInfo().getHceData().getDynParams();
        assertEquals("api-2", ack.getApi());
        assertEquals(Integer.valueOf(2), ack.getSc());
        assertTrue(sdk.getListOfTokensForReplenishment(context).isEmpty());
        // After replenishment the cryptogram is checked with the new key and an ATC of 2, matching
        // the sc just delivered, as the first payment was checked with KEY_1 and sc 1.
        assertArrayEquals(expectedCryptogram("0F0E0D0C0B0A09080706050403020100", 2), cryptogram(pay(key, true)));
    }

    @Test
    public void statusChangesAndResetWipeTheStore() {
        onBoard("device-1");
        TokenKey key = provision(PROVISION);
        sdk.selectCard(key);

        assertTrue(sdk.updateTokenStatus(key, TokenStatus.SUSPENDED));
        assertEquals("SUSPENDED", sdk.getTokenStatus(key));
        // Suspending the selected token clears the selection, which is then reported as token id
        // -1.
        assertEquals(-1, sdk.getSelectedCard().getTokenId());
        assertThrows(InvalidTokenStateException.class, () -> sdk.selectCard(key));
        // A suspended token answers SELECT PPSE with 6986 and no SDK error, whereas the unverified
        // case gives 6982 together with an error code.
        ApduResponse refused = sdk.processCommandApdu(hex(PPSE), null, false);
        assertEquals("6986", hex(refused.getApduData()));
        assertNull(refused.getCbpError());
        sdk.updateTokenStatus(key, TokenStatus.RESUME);
        sdk.selectCard(key);
        sdk.updateTokenStatus(key, TokenStatus.DELETED);
        assertEquals("DELETED", sdk.getTokenData(key).getTokenStatus());
        // A DELETED token cannot be resumed.
        assertThrows(InvalidTokenStateException.class, () -> sdk.updateTokenStatus(key, TokenStatus.RESUME));

        sdk.reset(context);
        // After reset the facade is initialized again before use; no tokens remain and the device
        // id is gone, so getDeviceId throws.
        VisaPaymentSDKImpl.initialize(context);
        assertFalse(sdk.tokensExist());
        assertThrows(DeviceIDValidationException.class, () -> sdk.getDeviceId());
    }

    @Test
    public void selectedTokenAnswersTheTerminalWithACryptogram() {
        onBoard("device-1");
        TokenKey key = provision(PROVISION);
        byte[] gpo = pay(key, true);

        // The last 7 bytes are tag 9F6C, length 2, value 0080, then status 9000; the online PIN
        // case in the unverified test expects 8000 there instead.
        assertEquals("9F6C0200809000", hex(Arrays.copyOfRange(gpo, gpo.length - 7, gpo.length)));
        // The first payment is checked with KEY_1 and ATC 1.
        assertArrayEquals(expectedCryptogram(KEY_1, 1), cryptogram(gpo));
        // READ RECORD for record 1 of SFI 1 must return a 70 template whose first element is 5F28
        // holding 0634, the provisioned countryCode, and must end with 9000.
        assertTrue(hex(send("00B2010C00")).matches("70..5F28020634.*9000"));
        assertTrue(sdk.processTransactionComplete(key));
        // The logged amount is the authorised amount field copied from GPO.
        assertEquals("000000001500", sdk.getTvlLog(key).get(0).getAmount());
    }

    @Test
    public void unverifiedCardholderGetsTheCvmRequiredAnswer() {
        onBoard("device-1");
        TokenKey key = provision(PROVISION);
        // pay still gets successful SELECT answers for an unverified cardholder; only its GPO is
        // refused, and that answer is discarded here.
        pay(key, false);

        // GPO is sent again to read the whole ApduResponse, including the SDK error that send
        // drops.
        ApduResponse response = sdk.processCommandApdu(hex(GPO), null, sdk.isCvmVerified());
        assertEquals("6982", hex(response.getApduData()));
        assertEquals(SDKErrorType.CVM_VERIFICATION_REQUIRED.getCode(), response.getCbpError().getErrorCode());
        // A refused GPO leaves no completed transaction to report.
        assertFalse(sdk.processTransactionComplete(key));

        send("00A4040007A000000003101000");
        // Changing the first TTQ byte from 32 to 36 sets bit 0x04; the 9F6C value then becomes
        // 8000 and the answer ends in 9000 although the cardholder is unverified.
        byte[] onlinePin = send(GPO.replace("83213240", "83213640"));
        assertTrue("online PIN asked of a terminal that takes it", hex(onlinePin).endsWith("9F6C0280009000"));
    }

    @Test
    public void unknownKeysAndMalformedProvisioningAreRefused() {
        onBoard("device-1");
        // Id 42 was never provisioned, so it gives TokenInvalidException; -1, the no-selection
        // value, gives TokenKeyInvalidException instead.
        assertThrows(TokenInvalidException.class, () -> sdk.getTokenData(new TokenKey(42)));
        assertThrows(TokenInvalidException.class, () -> sdk.selectCard(new TokenKey(42)));
        assertThrows(TokenKeyInvalidException.class, () -> sdk.selectCard(new TokenKey(-1)));
        assertNull(sdk.getTokenKeyForProvisionedToken("vpt-1"));

        // A response without expirationDate, or with a 2-byte key in place of KEY_1, is rejected,
        // and neither leaves a token behind.
        assertThrows(InvalidInputException.class, () -> provision(PROVISION.replace("'expirationDate':{'month':'12','year':'2029'},", "")));
        assertThrows(InvalidInputException.class, () -> provision(PROVISION.replace(b64(KEY_1), b64("0011"))));
        assertFalse(sdk.tokensExist());
    }

    @Test
    public void merchantQrCodeIsDecodedCheckedAndPriced() {
        // Tag 54 holds 150.00, tag 55 holds 03 and tag 57 holds 10; the expected total of 165.00
        // is 150.00 plus 10 percent of it.
        String code = "0002010102115204581253036345406150.005502035702105802PH5907MERCHNT6006MANILA63045D01";
        MerchantQR[] qr = sdk.decodeMpqrCode(code);

        assertEquals("MERCHNT", sdk.constructTokenPaymentRequest(qr).getMerchantName());
        assertEquals("165.00", sdk.calculateAmountAndTip(sdk.findMerchantTagValue(qr, "55"),
                sdk.findMerchantTagValue(qr, "57"), sdk.findMerchantTagValue(qr, "54")).getTotalAmount());
        // MAKATI has as many letters as MANILA, so every length stays valid and only the tag 63
        // check value at the end stops matching the content.
        assertThrows(VisaPaymentMPQRException.class, () -> sdk.decodeMpqrCode(code.replace("MANILA", "MAKATI")));
    }

    /** Selects the token, runs SELECT PPSE, SELECT AID and GPO; returns the GPO answer. */
    private byte[] pay(TokenKey key, boolean verified) {
        // verifyCardholder runs after selectCard and before the first command; the PPSE answer
        // must list the provisioned aid.
        sdk.selectCard(key);
        verifyCardholder(verified);
        assertTrue(hex(send(PPSE)).contains("4F07A00000000310108701019000"));
        // The SELECT AID answer ends with a 9F38 list of 0x18 = 24 bytes naming nine elements
        // whose lengths 4+6+6+2+5+2+3+1+4 sum to 33 = 0x21, the length after tag 83 in GPO; its Lc
        // of 0x23 adds those two tag and length bytes.
        assertTrue(hex(send("00A4040007A000000003101000")).endsWith("9F38189F66049F02069F03069F1A0295055F2A029A039C019F37049000"));
        return send(GPO);
    }

    private static byte[] cryptogram(byte[] gpo) {
        String answer = hex(gpo);
        // Takes the 8 bytes that follow the first 9F2608 in the hex text of the answer.
        int at = answer.indexOf("9F2608");
        return hex(answer.substring(at + 6, at + 22));
    }

    /** ISO 9797-1 MAC 3 over the terminal data, AIP, ATC and IAD, computed with a triple-DES last step. */
    private static byte[] expectedCryptogram(String key, int atc) {
        try {
            // GPO's first 22 hex characters (header, tag 83 with its length, and the TTQ) and its
            // trailing Le byte are dropped, leaving 29 bytes of terminal data; adding 0080, the
            // ATC as four hex digits and 7 further bytes gives 40 bytes.
            String data = GPO.substring(22, GPO.length() - 2) + "0080" + String.format("%04X", atc) + "06010A03000000";
            // Padding method 2: 0x80, then zeros up to the next 8-byte boundary. Worked through:
            // 80 hex characters give (80 / 16 + 1) * 8 = 48 bytes, made of 40 data bytes, one 0x80
            // and seven zeros; input that already fills whole blocks still gains a full block.
            byte[] padded = Arrays.copyOf(hex(data + "80"), (data.length() / 16 + 1) * 8);
            byte[] k = hex(key);
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            // Single DES with the key's left 8 bytes and a zero IV chains over every block except
            // the last.
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
            byte[] chain = des.doFinal(padded, 0, padded.length - 8);
            // The last block is XORed with the final chaining value before it gets its own
            // encryption.
            byte[] last = Arrays.copyOfRange(padded, padded.length - 8, padded.length);
            for (int i = 0; i < 8; i++) {
                last[i] ^= chain[chain.length - 8 + i];
            }
            Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
            // The key plus its first 16 hex characters forms a 24-byte K1 K2 K1 triple-DES key, so
            // ECB over the last block amounts to encrypting with K1, decrypting with K2 and
            // encrypting with K1.
            tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key + key.substring(0, 16)), "DESede"));
            return tdes.doFinal(last);
        } catch (Exception e) {
            // Any cipher failure fails the test instead of being declared as a checked exception.
            throw new AssertionError(e);
        }
    }

    private static String b64(String hex) {
        // URL-safe alphabet without padding, so 2 bytes become 3 characters and the 16-byte key
        // becomes 22.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hex(hex));
    }

    private static byte[] hex(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            // Bad hex fails the test as an unchecked error, which lets the helper run in static
            // initializers and lambdas.
            throw new AssertionError(e);
        }
    }

    private static String hex(byte[] bytes) {
        // false selects uppercase digits, matching the uppercase literals these tests compare
        // against.
        return Hex.encodeHexString(bytes, false);
    }
}
