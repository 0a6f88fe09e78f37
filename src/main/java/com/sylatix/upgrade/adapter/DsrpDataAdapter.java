/*
 * Presents a RemoteDataSource to the SDK as DsrpData. AIP, CIAC decline, CVR mask, expiry, issuer
 * application data, PAN sequence number and track 2 equivalent data pass through unchanged. The
 * CVM model, PAR and UMD configuration are fixed at null, and the UCAF version is always V0.
 * DigitizedCardAdapter creates it only when the card has remote payment data.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUcafVersion;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.upgrade.card.profile.data.source.RemoteDataSource;

final class DsrpDataAdapter implements DsrpData {
    final RemoteDataSource remote;

    DsrpDataAdapter(RemoteDataSource remoteDataSource) {
        this.remote = remoteDataSource;
    }

    public final byte[] getAip() {
        return this.remote.getAip();
    }

    public final byte[] getCiacDecline() {
        return this.remote.getCiacDecline();
    }

    public final CardCvmModel getCvmModel() {
        return null;
    }

    public final byte[] getCvrMaskAnd() {
        return this.remote.getCvrMaskAnd();
    }

    public final byte[] getExpiryDate() {
        return this.remote.getExpiryDate();
    }

    public final byte[] getIssuerApplicationData() {
        return this.remote.getIssuerApplicationData();
    }

    public final byte[] getPanSequenceNumber() {
        return this.remote.getPanSequenceNumber();
    }

    public final byte[] getPar() {
        return null;
    }

    public final byte[] getTrack2EquivalentData() {
        return this.remote.getTrack2EquivalentData();
    }

    /**
     * This value is a constant and does not depend on anything in the remote data source.
     */
    public final CardUcafVersion getUcafVersion() {
        return CardUcafVersion.V0;
    }

    public final CardUmdConfig getUmdGeneration() {
        return null;
    }
}
