/*
 * A delegating AlternateDataSource that forwards each of the five getters to the wrapped source
 * and returns its arrays unchanged. WrappedContactlessDataSource creates it only when the
 * alternate data is non-null.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.AlternateDataSource;

final class WrappedAlternateDataSource implements AlternateDataSource {
    final AlternateDataSource source;

    WrappedAlternateDataSource(AlternateDataSource alternateDataSource) {
        this.source = alternateDataSource;
    }

    public final byte[] getAid() {
        return this.source.getAid();
    }

    public final byte[] getPaymentFci() {
        return this.source.getPaymentFci();
    }

    public final byte[] getGpoResponse() {
        return this.source.getGpoResponse();
    }

    public final byte[] getCiacDecline() {
        return this.source.getCiacDecline();
    }

    public final byte[] getCvrMaskAnd() {
        return this.source.getCvrMaskAnd();
    }
}
