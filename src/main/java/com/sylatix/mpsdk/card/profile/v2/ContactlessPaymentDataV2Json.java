package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.RecordJson;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

/** The contactless part of a V2 profile: hex values, lengths and option names. */
public class ContactlessPaymentDataV2Json {
    public String aid;
    public String ppseFci;
    public String paymentFci;
    public String gpoResponse;
    public int cdol1RelatedDataLength;
    public String issuerApplicationData;
    public String pinIvCvc3Track2;
    public String cvmModel;
    public String umdGeneration;
    public boolean isTransitSupported;
    public boolean isUsAipMaskingSupported;
    public RecordJson[] records;
    public TrackConstructionDataV2Json track1ConstructionData;
    public TrackConstructionDataV2Json track2ConstructionData;
    public AlternateContactlessPaymentDataJson alternateContactlessPaymentData;
    public IccPrivateKeyCrtComponentsJson protectedIccPrivateKeyCrtComponents;

    /** One record: SFI, number and value, hex. */
    public static class RecordJson {
        public String sfi;
        public String recordNumber;
        public String recordValue;
    }

    /** The alternate contactless application, hex. */
    public static class AlternateContactlessPaymentDataJson {
        public String aid;
        public String paymentFci;
        public String gpoResponse;
        public String ciacDecline;
        public String cvrMaskAnd;
    }

    /**
     * The ICC private key's CRT components as the server sends them, hex under the ICC KEK; once
     * the profile is built, the whole key under the device's local data key.
     */
    public static class IccPrivateKeyCrtComponentsJson implements IccKekEncryptedKey {
        public String p;
        public String q;
        public String dp;
        public String dq;
        public String u;
        public String localDekEncrypted;

        private static LocalDekEncryptedData of(String hex) {
            return new LocalDekEncryptedData(ByteArray.of(hex).getBytes());
        }

        @Override
        public LocalDekEncryptedData getP() {
            return of(p);
        }

        @Override
        public LocalDekEncryptedData getQ() {
            return of(q);
        }

        @Override
        public LocalDekEncryptedData getDp() {
            return of(dp);
        }

        @Override
        public LocalDekEncryptedData getDq() {
            return of(dq);
        }

        @Override
        public LocalDekEncryptedData getU() {
            return of(u);
        }
    }
}
