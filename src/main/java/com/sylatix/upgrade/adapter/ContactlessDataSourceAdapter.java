/*
 * Adapts the profile's ContactlessPaymentData to a ContactlessDataSource. Most values are turned
 * into byte arrays through their getBytes() method. The CDOL1 length is an int in the profile, so
 * it is rendered as a hex string first. Nested parts are wrapped in their own adapters: ICC key
 * components, optional alternate data and each record. Every call builds fresh wrappers from the
 * underlying data.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.AlternateDataSource;
import com.sylatix.upgrade.card.profile.data.source.ContactlessDataSource;
import com.sylatix.upgrade.card.profile.data.source.IccKeyComponents;
import com.sylatix.upgrade.card.profile.data.source.RecordEntry;
import com.sylatix.upgrade.profile.AlternateContactlessPaymentData;
import com.sylatix.upgrade.profile.ContactlessPaymentData;
import com.sylatix.upgrade.profile.Record;
import com.sylatix.upgrade.utils.HexUtils2;

final class ContactlessDataSourceAdapter implements ContactlessDataSource {
    final ContactlessPaymentData data;

    ContactlessDataSourceAdapter(ContactlessPaymentData contactlessPaymentData) {
        this.data = contactlessPaymentData;
    }

    public final byte[] getAid() {
        return this.data.getAid().getBytes();
    }

    public final byte[] getPpseFci() {
        return this.data.getPpseFci().getBytes();
    }

    public final byte[] getPaymentFci() {
        return this.data.getPaymentFci().getBytes();
    }

    public final byte[] getGpoResponse() {
        return this.data.getGpoResponse().getBytes();
    }

    /**
     * The int is turned into lowercase hex with no padding before HexUtils2.stringToBytes runs;
     * for example, 45 becomes "2d" and 5 becomes "5".
     * ContactlessPaymentDataAdapter.getCdol1RelatedDataLength reverses this by parsing
     * HexUtils2.bytesToString in base 16.
     */
    public final byte[] getCdol1RelatedDataLength() {
        return HexUtils2.stringToBytes(Integer.toHexString(this.data.getCdol1RelatedDataLength()));
    }

    public final byte[] getCiacDecline() {
        return this.data.getCiacDecline().getBytes();
    }

    public final byte[] getCvrMaskAnd() {
        return this.data.getCvrMaskAnd().getBytes();
    }

    public final byte[] getIssuerApplicationData() {
        return this.data.getIssuerApplicationData().getBytes();
    }

    /**
     * IccKeyComponentsAdapter reads all five CRT components in its constructor, so the profile's
     * key data is touched as soon as this getter runs.
     */
    public final IccKeyComponents getIccPrivateKeyCrtComponents() {
        return new IccKeyComponentsAdapter(this.data.getIccPrivateKeyCrtComponents());
    }

    public final byte[] getPinIvCvc3Track2() {
        return this.data.getPinIvCvc3Track2().getBytes();
    }

    public final byte[] getCiacDeclineOnPpms() {
        return this.data.getCiacDeclineOnPpms().getBytes();
    }

    public final AlternateDataSource getAlternateContactlessPaymentData() {
        AlternateContactlessPaymentData alternateContactlessPaymentData = this.data.getAlternateContactlessPaymentData();
        if (alternateContactlessPaymentData == null) {
            return null;
        }
        return new AlternateDataSourceAdapter(alternateContactlessPaymentData);
    }

    /**
     * Builds one RecordEntryAdapter per profile record, in the same order. An empty profile array
     * gives an empty result, and a null array throws NullPointerException at records.length.
     */
    public final RecordEntry[] getRecords() {
        Record[] records = this.data.getRecords();
        RecordEntry[] recordEntryArr = new RecordEntry[records.length];
        int i = 0;
        for (Record record : records) {
            recordEntryArr[i] = new RecordEntryAdapter(record);
            i++;
        }
        return recordEntryArr;
    }
}
