/*
 * Converts a DigitizedCard to and from the V2 profile JSON used for storage. getContent copies
 * each part of the card (common data, wallet data, contactless and DSRP data) into the JSON
 * classes, turning byte arrays into hex strings and enums into their names, and then serializes
 * the result as UTF-8. getCard parses that text with flexjson and hands the tree to
 * DomainProfileBuilderV2, so the field names written here must match the ones the builder reads.
 * Each private helper returns null for a null part, which leaves that JSON field null.
 */
package com.sylatix.mpsdk.card.profile.sdk;

import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.RecordJson;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.card.profile.v2.DsrpDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.TrackConstructionDataV2Json;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.remotemanagement.json.profile.v2.DomainProfileBuilderV2;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import flexjson.JSONDeserializer;

/**
 * The stored form of a card profile: the profile in its V2 JSON form, its ICC private key under
 * the local data key. getCard reads back the DigitizedCard that getContent wrote.
 */
public class DigitizedCardJson {

    public byte[] getContent(DigitizedCard card) {
        DigitizedCardProfileV2Json json = new DigitizedCardProfileV2Json();
        json.mchipCardProfile = new DigitizedCardProfileV2Json.MchipCardProfile();
        DigitizedCardProfileV2Json.CommonData common = new DigitizedCardProfileV2Json.CommonData();
        // Every byte field goes through hex, so a missing value such as a null country code is
        // written as null instead of throwing.
        common.digitizedCardId = hex(card.getDigitizedCardId());
        common.pan = hex(card.getPan());
        common.cardCountryCode = hex(card.getCardCountryCode());
        common.isTransactionIdRequired = card.isTransactionIdRequired();
        json.walletRelatedData = new DigitizedCardProfileV2Json.WalletRelatedData();
        // Wallet fields are filled only when wallet data exists; otherwise accountType,
        // productType and cardholderValidator stay null, while walletRelatedData is still created.
        if (card.getWalletData() != null) {
            // Enum constants are stored by name, for example CREDIT, so the text depends on the
            // constant names.
            common.accountType = card.getWalletData().getAccountType().name();
            common.productType = card.getWalletData().getProductType().name();
            json.walletRelatedData.cardholderValidator = card.getWalletData().getCardholderValidator().name();
        }
        json.mchipCardProfile.commonData = common;
        json.mchipCardProfile.contactlessPaymentData = contactless(card.getContactlessPaymentData());
        json.mchipCardProfile.dsrpData = dsrp(card.getDsrpData());
        // UTF-8, matching the decoding in getCard(byte[]).
        return new JsonUtils<>(DigitizedCardProfileV2Json.class).toJsonString(json).getBytes(StandardCharsets.UTF_8);
    }

    /** Throws when the stored content is no card profile. */
    public DigitizedCard getCard(byte[] content) throws GeneralSecurityException {
        // A RuntimeException from parsing or building, such as one caused by malformed JSON, is
        // rethrown as a GeneralSecurityException that keeps the cause, so callers deal with a
        // single checked type.
        try {
            return getCard(new String(content, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("Unreadable card profile", e);
        }
    }

    /**
     * Unchecked exceptions raised here reach the caller unwrapped unless the call came through
     * getCard(byte[]).
     */
    public DigitizedCard getCard(String content) {
        DigitizedCardProfileV2Json json = new JSONDeserializer<DigitizedCardProfileV2Json>()
                .deserialize(content, DigitizedCardProfileV2Json.class);
        return DomainProfileBuilderV2.buildDigitizedCard(json);
    }

    private static ContactlessPaymentDataV2Json contactless(ContactlessPaymentData data) {
        if (data == null) {
            return null;
        }
        ContactlessPaymentDataV2Json json = new ContactlessPaymentDataV2Json();
        json.aid = hex(data.getAid());
        json.ppseFci = hex(data.getPpseFci());
        json.paymentFci = hex(data.getPaymentFci());
        json.gpoResponse = hex(data.getGpoResponse());
        json.cdol1RelatedDataLength = data.getCdol1RelatedDataLength();
        json.issuerApplicationData = hex(data.getIssuerApplicationData());
        json.pinIvCvc3Track2 = hex(data.getPinIvCvc3Track2());
        json.cvmModel = data.getCvmModel().name();
        json.umdGeneration = data.getUmdGeneration().name();
        json.isTransitSupported = data.isTransitSupported();
        json.isUsAipMaskingSupported = data.isUsAipMaskingSupported();
        List<Records> records = data.getRecords();
        // A null record list gives an empty array, so contactless JSON always carries a records
        // array, and the loop runs zero times.
        json.records = new RecordJson[records == null ? 0 : records.size()];
        for (int i = 0; i < json.records.length; i++) {
            json.records[i] = new RecordJson();
            // SFI and record number are single bytes wrapped in one-byte arrays, so each becomes
            // two hex digits, for example SFI 1 as 01.
            json.records[i].sfi = hex(new byte[]{records.get(i).getSfi()});
            json.records[i].recordNumber = hex(new byte[]{records.get(i).getRecordNumber()});
            json.records[i].recordValue = hex(records.get(i).getRecordValue());
        }
        json.track1ConstructionData = track(data.getTrack1ConstructionData());
        json.track2ConstructionData = track(data.getTrack2ConstructionData());
        // The alternate application is written only when present; ciacDecline comes from
        // getCiacDecline.
        AlternateContactlessPaymentData alternate = data.getAlternateContactlessPaymentData();
        if (alternate != null) {
            json.alternateContactlessPaymentData = new AlternateContactlessPaymentDataJson();
            json.alternateContactlessPaymentData.aid = hex(alternate.getAid());
            json.alternateContactlessPaymentData.paymentFci = hex(alternate.getPaymentFci());
            json.alternateContactlessPaymentData.gpoResponse = hex(alternate.getgpoResponse());
            json.alternateContactlessPaymentData.ciacDecline = hex(alternate.getCiacDecline());
            json.alternateContactlessPaymentData.cvrMaskAnd = hex(alternate.getCvrMaskAnd());
        }
        // Only the key encrypted under the local data key is stored; p, q, dp, dq and u of
        // IccPrivateKeyCrtComponentsJson stay null on this path.
        if (data.getIccPrivateKeyCrtComponents() != null) {
            json.protectedIccPrivateKeyCrtComponents = new IccPrivateKeyCrtComponentsJson();
            json.protectedIccPrivateKeyCrtComponents.localDekEncrypted = hex(data.getIccPrivateKeyCrtComponents().getEncryptedData());
        }
        return json;
    }

    /**
     * Writes the track itself, the CVC3 and UN/ATC position bitmaps and the ATC digit count, all
     * as hex.
     */
    private static TrackConstructionDataV2Json track(TrackConstructionData data) {
        if (data == null) {
            return null;
        }
        TrackConstructionDataV2Json json = new TrackConstructionDataV2Json();
        json.trackData = hex(data.getTrackData());
        json.pCvc3 = hex(data.getPCvc3());
        json.pUnAtc = hex(data.getPUnAtc());
        json.nAtc = hex(data.getNAtc());
        return json;
    }

    /**
     * Expiry and track 2 are written under the JSON names expirationDate and track2Equivalent,
     * which differ from the getter names.
     */
    private static DsrpDataV2Json dsrp(DsrpData data) {
        if (data == null) {
            return null;
        }
        DsrpDataV2Json json = new DsrpDataV2Json();
        json.aip = hex(data.getAip());
        json.par = hex(data.getPar());
        json.panSequenceNumber = hex(data.getPanSequenceNumber());
        json.expirationDate = hex(data.getExpiryDate());
        json.track2Equivalent = hex(data.getTrack2EquivalentData());
        json.issuerApplicationData = hex(data.getIssuerApplicationData());
        json.cvmModel = data.getCvmModel().name();
        json.umdGeneration = data.getUmdGeneration().name();
        json.ucafVersion = data.getUcafVersion().name();
        return json;
    }

    /**
     * Null passes through as null, so ByteArray.of is never called on a missing field.
     */
    private static String hex(byte[] data) {
        return data == null ? null : ByteArray.of(data).toHexString();
    }
}
