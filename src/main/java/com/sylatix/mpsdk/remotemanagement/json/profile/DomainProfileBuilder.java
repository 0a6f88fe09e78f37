/*
 * Turns the JSON of a V2 card profile into library objects. build rewrites the profile in place:
 * when contactless data, protected ICC components and an ICC KEK are all present, it converts the
 * ICC private key to the local data key and stores it as a hex string in localDekEncrypted, the
 * field that buildIccComponents reads back. It then hands the profile to DomainProfileBuilderV2.
 * The other helpers wrap JSON records and alternate payment data in anonymous views whose getters
 * decode the JSON fields on each call.
 */
package com.sylatix.mpsdk.remotemanagement.json.profile;

import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.RecordJson;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.remotemanagement.json.profile.v2.DomainProfileBuilderV2;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the card of a provision response: its ICC private key goes from the ICC KEK to the
 * device's local data key, then the V2 profile is read as a DigitizedCard.
 */
public final class DomainProfileBuilder {

    private DomainProfileBuilder() {
    }

    public static DigitizedCard build(DigitizedCardProfileV2Json cardProfile, DekEncryptedData iccKek,
            RMKekEncryptedData encryptedDek, RemoteManagementCrypto crypto) throws GeneralSecurityException {
        ContactlessPaymentDataV2Json contactless = cardProfile.mchipCardProfile.contactlessPaymentData;
        // Without an ICC KEK or protected components, the profile is passed on unchanged and
        // localDekEncrypted keeps whatever it held.
        if (contactless != null && contactless.protectedIccPrivateKeyCrtComponents != null && iccKek != null) {
            IccPrivateKeyCrtComponentsJson components = contactless.protectedIccPrivateKeyCrtComponents;
            // Converts the components from the ICC KEK to the local data key and keeps the result
            // as hex; the profile object stays changed for any later reader.
            components.localDekEncrypted = ByteArray.of(
                    crypto.exchangeIccKekForLocalDek(iccKek, encryptedDek, components).getEncryptedData()).toHexString();
        }
        return DomainProfileBuilderV2.buildDigitizedCard(cardProfile);
    }

    public static List<Records> buildRecords(RecordJson[] records) {
        List<Records> list = new ArrayList<>();
        // Gives an empty list when there are no records, never null.
        if (records == null) {
            return list;
        }
        for (final RecordJson record : records) {
            list.add(new Records() {
                @Override
                public byte getSfi() {
                    // Only the first byte of the decoded value is used, so an empty value makes
                    // the index throw.
                    return ByteArray.of(record.sfi).getBytes()[0];
                }

                @Override
                public byte getRecordNumber() {
                    return ByteArray.of(record.recordNumber).getBytes()[0];
                }

                @Override
                public byte[] getRecordValue() {
                    return ByteArray.of(record.recordValue).getBytes();
                }
            });
        }
        return list;
    }

    public static AlternateContactlessPaymentData buildAlternateContactlessPaymentData(
            final AlternateContactlessPaymentDataJson alternate) {
        // Unlike buildRecords, this gives null when the alternate block is absent.
        if (alternate == null) {
            return null;
        }
        return new AlternateContactlessPaymentData() {
            @Override
            public byte[] getPaymentFci() {
                return ByteArray.of(alternate.paymentFci).getBytes();
            }

            @Override
            public byte[] getAid() {
                return ByteArray.of(alternate.aid).getBytes();
            }

            @Override
            public byte[] getgpoResponse() {
                return ByteArray.of(alternate.gpoResponse).getBytes();
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(alternate.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(alternate.cvrMaskAnd).getBytes();
            }
        };
    }

    /** The ICC private key under the local data key, or null when the profile has none. */
    public static LocalDekEncryptedData buildIccComponents(IccPrivateKeyCrtComponentsJson components) {
        // Stays null until build has stored the converted key.
        if (components == null || components.localDekEncrypted == null) {
            return null;
        }
        return new LocalDekEncryptedData(ByteArray.of(components.localDekEncrypted).getBytes());
    }
}
