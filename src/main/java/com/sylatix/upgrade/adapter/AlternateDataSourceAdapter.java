/*
 * Turns the profile model's AlternateContactlessPaymentData into the AlternateDataSource shape by
 * calling getBytes() on each profile value. ContactlessDataSourceAdapter builds it only when the
 * profile holds alternate data.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.AlternateDataSource;
import com.sylatix.upgrade.profile.AlternateContactlessPaymentData;

final class AlternateDataSourceAdapter implements AlternateDataSource {
    final AlternateContactlessPaymentData data;

    AlternateDataSourceAdapter(AlternateContactlessPaymentData alternateContactlessPaymentData) {
        this.data = alternateContactlessPaymentData;
    }

    /**
     * None of the getters guards against null. A profile value that is absent raises
     * NullPointerException at read time.
     */
    public final byte[] getAid() {
        return this.data.getAid().getBytes();
    }

    public final byte[] getPaymentFci() {
        return this.data.getPaymentFci().getBytes();
    }

    public final byte[] getGpoResponse() {
        return this.data.getGpoResponse().getBytes();
    }

    public final byte[] getCiacDecline() {
        return this.data.getCiacDecline().getBytes();
    }

    public final byte[] getCvrMaskAnd() {
        return this.data.getCvrMaskAnd().getBytes();
    }
}
