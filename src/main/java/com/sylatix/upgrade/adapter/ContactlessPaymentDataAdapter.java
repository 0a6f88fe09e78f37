/*
 * Presents a ContactlessDataSource to the SDK as ContactlessPaymentData. Most byte arrays pass
 * straight through. The CDOL1 length is parsed back from its hex byte form. The ICC private key is
 * encrypted with the local DEK through DekEncryptor on each read. Records are wrapped in
 * RecordsAdapter objects. The CVM model, the track construction data and the UMD configuration are
 * fixed at null, while transit and US AIP masking support are fixed at true, whatever the source
 * holds.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.upgrade.card.profile.data.source.AlternateDataSource;
import com.sylatix.upgrade.card.profile.data.source.ContactlessDataSource;
import com.sylatix.upgrade.card.profile.data.source.RecordEntry;
import com.sylatix.upgrade.utils.HexUtils2;

import java.util.ArrayList;
import java.util.List;

final class ContactlessPaymentDataAdapter implements ContactlessPaymentData {
    final DatabaseUpgradeCrypto crypto;
    final ContactlessDataSource source;

    ContactlessPaymentDataAdapter(ContactlessDataSource contactlessDataSource, DatabaseUpgradeCrypto databaseUpgradeCrypto) {
        this.source = contactlessDataSource;
        this.crypto = databaseUpgradeCrypto;
    }

    public final byte[] getAid() {
        return this.source.getAid();
    }

    public final AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
        AlternateDataSource alternateData = this.source.getAlternateContactlessPaymentData();
        if (alternateData == null) {
            return null;
        }
        return new AlternateContactlessPaymentDataAdapter(alternateData);
    }

    /**
     * The source bytes are turned back into text and read as base-16: a string form of "2d" yields
     * 45. Text that is empty or not hex makes Integer.parseInt throw NumberFormatException.
     */
    public final int getCdol1RelatedDataLength() {
        return Integer.parseInt(HexUtils2.bytesToString(this.source.getCdol1RelatedDataLength()), 16);
    }

    public final byte[] getCiacDecline() {
        return this.source.getCiacDecline();
    }

    public final byte[] getCiacDeclineOnPpms() {
        return this.source.getCiacDeclineOnPpms();
    }

    /**
     * This returns a fixed null regardless of the source, as the two track construction getters
     * and getUmdGeneration below also do.
     */
    public final CardCvmModel getCvmModel() {
        return null;
    }

    public final byte[] getCvrMaskAnd() {
        return this.source.getCvrMaskAnd();
    }

    public final byte[] getGpoResponse() {
        return this.source.getGpoResponse();
    }

    /**
     * The key is encrypted again on every call, with no caching. If the crypto layer raises
     * GeneralSecurityException, DekEncryptor returns its fallback value instead of throwing.
     */
    public final LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
        return DekEncryptor.encryptLocalDek(this.source.getIccPrivateKeyCrtComponents(), this.crypto);
    }

    public final byte[] getIssuerApplicationData() {
        return this.source.getIssuerApplicationData();
    }

    public final byte[] getPaymentFci() {
        return this.source.getPaymentFci();
    }

    public final byte[] getPinIvCvc3Track2() {
        return this.source.getPinIvCvc3Track2();
    }

    public final byte[] getPpseFci() {
        return this.source.getPpseFci();
    }

    /**
     * Each call returns a new mutable list with one RecordsAdapter per source record, kept in
     * source order.
     */
    public final List<Records> getRecords() {
        RecordEntry[] records = this.source.getRecords();
        ArrayList arrayList = new ArrayList();
        for (RecordEntry recordEntry : records) {
            arrayList.add(new RecordsAdapter(recordEntry));
        }
        return arrayList;
    }

    public final TrackConstructionData getTrack1ConstructionData() {
        return null;
    }

    public final TrackConstructionData getTrack2ConstructionData() {
        return null;
    }

    public final CardUmdConfig getUmdGeneration() {
        return null;
    }

    public final boolean isTransitSupported() {
        return true;
    }

    public final boolean isUsAipMaskingSupported() {
        return true;
    }
}
