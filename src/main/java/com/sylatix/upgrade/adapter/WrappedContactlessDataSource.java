/*
 * A delegating ContactlessDataSource. Its byte-array getters return the source's arrays as they
 * are, with no conversion. The three nested parts are wrapped on each call: ICC key components in
 * WrappedIccKeyComponents, optional alternate data in WrappedAlternateDataSource, and each record
 * in WrappedRecordEntry. This keeps the whole tree of objects behind wrapper types while the data
 * itself stays unchanged.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.AlternateDataSource;
import com.sylatix.upgrade.card.profile.data.source.ContactlessDataSource;
import com.sylatix.upgrade.card.profile.data.source.IccKeyComponents;
import com.sylatix.upgrade.card.profile.data.source.RecordEntry;

final class WrappedContactlessDataSource implements ContactlessDataSource {
    final ContactlessDataSource source;

    WrappedContactlessDataSource(ContactlessDataSource contactlessDataSource) {
        this.source = contactlessDataSource;
    }

    public final byte[] getAid() {
        return this.source.getAid();
    }

    public final byte[] getPpseFci() {
        return this.source.getPpseFci();
    }

    public final byte[] getPaymentFci() {
        return this.source.getPaymentFci();
    }

    public final byte[] getGpoResponse() {
        return this.source.getGpoResponse();
    }

    /**
     * The CDOL1 length is passed on in its existing byte form, unlike
     * ContactlessDataSourceAdapter, which builds it from an int.
     */
    public final byte[] getCdol1RelatedDataLength() {
        return this.source.getCdol1RelatedDataLength();
    }

    public final byte[] getCiacDecline() {
        return this.source.getCiacDecline();
    }

    public final byte[] getCvrMaskAnd() {
        return this.source.getCvrMaskAnd();
    }

    public final byte[] getIssuerApplicationData() {
        return this.source.getIssuerApplicationData();
    }

    /**
     * The key components are wrapped without a null check, unlike the alternate data below.
     */
    public final IccKeyComponents getIccPrivateKeyCrtComponents() {
        return new WrappedIccKeyComponents(this.source.getIccPrivateKeyCrtComponents());
    }

    public final byte[] getPinIvCvc3Track2() {
        return this.source.getPinIvCvc3Track2();
    }

    public final byte[] getCiacDeclineOnPpms() {
        return this.source.getCiacDeclineOnPpms();
    }

    public final AlternateDataSource getAlternateContactlessPaymentData() {
        AlternateDataSource alternateData = this.source.getAlternateContactlessPaymentData();
        if (alternateData == null) {
            return null;
        }
        return new WrappedAlternateDataSource(alternateData);
    }

    /**
     * Returns a new array of the same length with one WrappedRecordEntry per source record, in the
     * same order. An empty source gives an empty array, and a null source array throws
     * NullPointerException.
     */
    public final RecordEntry[] getRecords() {
        RecordEntry[] records = this.source.getRecords();
        RecordEntry[] recordEntryArr = new RecordEntry[records.length];
        int i = 0;
        for (RecordEntry recordEntry : records) {
            recordEntryArr[i] = new WrappedRecordEntry(recordEntry);
            i++;
        }
        return recordEntryArr;
    }
}
