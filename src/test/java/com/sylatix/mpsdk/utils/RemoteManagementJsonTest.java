package com.sylatix.mpsdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDResponse;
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
        credential.setDsrpMdSessionKey(ByteArray.of("0a0b").getBytes());
        String json = new JsonUtils<>(TransactionCredentialData.class).toJsonString(credential);
        TransactionCredentialData read = TransactionCredentialData.valueOf(json);
        assertEquals(7, read.getAtc());
        assertEquals("00FF10", ByteArray.of(read.getIdn()).toHexString());
        assertEquals("0A0B", ByteArray.of(read.getDsrpMdSessionKey()).toString());
        assertNull(read.getContactlessMdSessionKey());
    }

    @Test
    public void bytesTimesAndCodes() {
        assertEquals("6985", ByteArray.of((char) 0x6985).toHexString());
        assertEquals(266, Integer.parseInt(ByteArray.of(new byte[]{0, 1, 0x0A}).toHexString(), 16));
        assertArrayEquals(new byte[]{1, 2}, Utils.decodeBase64("AQI=".getBytes()));
        assertEquals("5413339000001513", Utils.retrieveDevicePanFromDigitizedCardId("5413339000001513FFFF0001"));
        assertTrue(TimeUtils.isBefore(TimeUtils.getFormattedDate(new Date(System.currentTimeMillis() + 60000))));
        assertFalse(TimeUtils.isBefore(TimeUtils.getFormattedDate(new Date(System.currentTimeMillis() - 1000))));
        assertEquals("EUR", com.sylatix.mpsdk.utils.currency.Iso4217CurrencyUtils.getCodeFromNumericValue("978"));
    }
}
