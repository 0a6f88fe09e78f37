/*
 * Presents an AlternateDataSource to the SDK as its AlternateContactlessPaymentData interface.
 * Each of the five getters hands back the source's byte array unchanged, with no copying or
 * conversion. ContactlessPaymentDataAdapter creates it only when alternate data is present.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.upgrade.card.profile.data.source.AlternateDataSource;

final class AlternateContactlessPaymentDataAdapter implements AlternateContactlessPaymentData {
    final AlternateDataSource source;

    AlternateContactlessPaymentDataAdapter(AlternateDataSource alternateDataSource) {
        this.source = alternateDataSource;
    }

    public final byte[] getAid() {
        return this.source.getAid();
    }

    public final byte[] getCiacDecline() {
        return this.source.getCiacDecline();
    }

    public final byte[] getCvrMaskAnd() {
        return this.source.getCvrMaskAnd();
    }

    public final byte[] getPaymentFci() {
        return this.source.getPaymentFci();
    }

    /**
     * The SDK interface spells this getter with a lowercase g in "gpo". It reads the source's
     * getGpoResponse.
     */
    public final byte[] getgpoResponse() {
        return this.source.getGpoResponse();
    }
}
