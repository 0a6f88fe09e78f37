/*
 * Checks the remote-management JSON message classes and the byte, hex, time and currency helpers
 * on their own, with no library instance or server. Each test builds or parses one message and
 * checks how byte fields map to hex, how nulls and absent fields are handled, how an error code
 * decides success, and the exact field order of a replenish request.
 */
package com.sylatix.mpsdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDResponse;
import com.sylatix.mpsdk.remotemanagement.json.request.ReplenishRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.ProvisionResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ReplenishResponse;
import com.sylatix.mpsdk.remotemanagement.json.session.CmsDSessionData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The byte/hex and JSON helpers on the values of the remote-management messages. */
@RunWith(RobolectricTestRunner.class)
public class RemoteManagementJsonTest {

    @Test
    public void requestWritesBytesAsHexAndLeavesNullsOut() {
        // Byte arrays are written as upper-case hex ({01, AB, 7F} becomes "01AB7F"), and the unset
        // encryptedData field is left out of the JSON entirely.
        String json = new CmsDRequest().setMobileKeysetId("KS1")
                .setAuthenticationCode(new byte[]{0x01, (byte) 0xAB, 0x7F}).buildAsJson();
        assertTrue(json, json.contains("\"authenticationCode\":\"01AB7F\""));
        assertFalse(json, json.contains("encryptedData"));
        CmsDRequest read = CmsDRequest.valueOf(json);
        assertArrayEquals(new byte[]{0x01, (byte) 0xAB, 0x7F}, read.getAuthenticationCode());
        assertEquals("KS1", read.getMobileKeysetId());
    }

    @Test
    public void responseErrorCodeDecidesSuccess() {
        // Success depends on the error code: a response with only encryptedData succeeds, one with
        // errorCode fails, and the failed one serialises back to its input exactly.
        assertTrue(CmsDResponse.valueOf("{\"encryptedData\":\"AAEC\"}".getBytes()).isSuccess());
        CmsDResponse failed = CmsDResponse.valueOf("{\"errorCode\":\"INVALID_SESSION\"}".getBytes());
        assertFalse(failed.isSuccess());
        assertEquals("{\"errorCode\":\"INVALID_SESSION\"}", failed.toJsonString());
    }

    @Test
    public void credentialsRoundTripThroughJsonUtils() {
        TransactionCredentialData credential = new TransactionCredentialData();
        credential.setAtc(7);
        credential.setIdn(ByteArray.of("00FF10").getBytes());
        // Written from lower-case "0a0b" and read back as "0A0B": parsing accepts lower case,
        // output is upper case, and toString gives the same form as toHexString. The unset
        // contactless key reads back as null.
        credential.setDsrpMdSessionKey(ByteArray.of("0a0b").getBytes());
        String json = new JsonUtils<>(TransactionCredentialData.class).toJsonString(credential);
        TransactionCredentialData read = TransactionCredentialData.valueOf(json);
        assertEquals(7, read.getAtc());
        assertEquals("00FF10", ByteArray.of(read.getIdn()).toHexString());
        assertEquals("0A0B", ByteArray.of(read.getDsrpMdSessionKey()).toString());
        assertNull(read.getContactlessMdSessionKey());
    }

    @Test
    public void serverMessagesReadHexIntoBytes() {
        // The second credential carries only atc; "FF" is read as the byte −1.
        ReplenishResponse replenish = ReplenishResponse.valueOf(("{\"transactionCredentials\":[{\"atc\":3,"
                + "\"idn\":\"0102\",\"dsrpUmdSessionKey\":\"FF\"},{\"atc\":4}]}").getBytes());
        assertEquals(2, replenish.getTransactionCredentials().length);
        assertArrayEquals(new byte[]{1, 2}, replenish.getTransactionCredentials()[0].getIdn());
        assertArrayEquals(new byte[]{-1}, replenish.getTransactionCredentials()[0].getDsrpUmdSessionKey());
        assertEquals(4, replenish.getTransactionCredentials()[1].getAtc());
        CmsDSessionData session = CmsDSessionData.valueOf(("{\"sessionCode\":\"A1B2\",\"pendingAction\":"
                + "\"PROVISION\",\"tokenUniqueReference\":\"T1\",\"validForSeconds\":60}").getBytes());
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, session.getSessionCode());
        assertEquals("PROVISION", session.getPendingAction());
        // Reading goes through nested objects, a boolean field and an array of records.
        ProvisionResponse provision = ProvisionResponse.valueOf(("{\"iccKek\":\"00\",\"cardProfile\":{"
                + "\"mchipCardProfile\":{\"commonData\":{\"pan\":\"5413\",\"isTransactionIdRequired\":true},"
                + "\"contactlessPaymentData\":{\"records\":[{\"sfi\":\"0C\"}]}}}}").getBytes());
        assertEquals("5413", provision.getCardProfile().mchipCardProfile.commonData.pan);
        assertTrue(provision.getCardProfile().mchipCardProfile.commonData.isTransactionIdRequired);
        assertEquals("0C", provision.getCardProfile().mchipCardProfile.contactlessPaymentData.records[0].sfi);
    }

    @Test
    public void replenishRequestListsTheCredentialStatuses() {
        SingleUseKeyStatus used = new SingleUseKeyStatus() {
            public int getAtc() {
                return 9;
            }

            public String getStatus() {
                return "USED_FOR_CONTACTLESS";
            }

            public String getTimestamp() {
                return "2026-01-01T00:00:00Z";
            }
        };
        // The expected string fixes the field order, both of the request and within each
        // credential status.
        assertEquals("{\"requestId\":\"R1\",\"tokenUniqueReference\":\"T1\",\"transactionCredentialsStatus\":"
                        + "[{\"atc\":9,\"status\":\"USED_FOR_CONTACTLESS\",\"timestamp\":\"2026-01-01T00:00:00Z\"}]}",
                new ReplenishRequest("R1", "T1", new SingleUseKeyStatus[]{used}).buildAsJson());
    }

    @Test
    public void bytesTimesAndCodes() {
        // The char 0x6985 is written as its two bytes, 69 then 85.
        assertEquals("6985", ByteArray.of((char) 0x6985).toHexString());
        // {0, 1, 0x0A} gives "00010A", which is 256 + 10 = 266.
        assertEquals(266, Integer.parseInt(ByteArray.of(new byte[]{0, 1, 0x0A}).toHexString(), 16));
        assertArrayEquals(new byte[]{1, 2}, Utils.decodeBase64("AQI=".getBytes()));
        // Here the device PAN is the first 16 characters of the 24-character id.
        assertEquals("5413339000001513", Utils.retrieveDevicePanFromDigitizedCardId("5413339000001513FFFF0001"));
        // isBefore is true for a time one minute ahead and false for one a second past, so it
        // tests whether now is earlier than the given time.
        assertTrue(TimeUtils.isBefore(TimeUtils.getFormattedDate(new Date(System.currentTimeMillis() + 60000))));
        assertFalse(TimeUtils.isBefore(TimeUtils.getFormattedDate(new Date(System.currentTimeMillis() - 1000))));
        // Numeric code 978 maps to the alphabetic code EUR.
        assertEquals("EUR", com.sylatix.mpsdk.utils.currency.Iso4217CurrencyUtils.getCodeFromNumericValue("978"));
    }
}
