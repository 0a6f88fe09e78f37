/*
 * Turns a network callback into certificate delivery. On success it reads the pkCertificate string
 * from the response header, Base64-decodes it and hands the bytes to the wrapped listener. Any
 * exception raised along the way, and any network error, is converted with WalletErrorBuilder and
 * passed to the listener's onError.
 */
package com.fenlenix.mcv2.paymentprovider.internal.adapters;

import android.util.Base64;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.CertificateDownloadListener;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.network.INetworkListener;

import org.json.JSONException;

public class CertificateListenerAdapter implements INetworkListener {
    private CertificateDownloadListener listener;

    public CertificateListenerAdapter(CertificateDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
        try {
            byte[] certificateData = readCertificateData(response);

            listener.onCertificateAvailable(certificateData);
        } catch (Exception e) {
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    private byte[] readCertificateData(DEMotifResponse response) throws JSONException {
        // A missing pkCertificate key throws JSONException and malformed Base64 throws
        // IllegalArgumentException; onSuccess catches both and reports them through onError.
        String pkCertificate = response.getHeader().getString("pkCertificate");
        return Base64.decode(pkCertificate, Base64.DEFAULT);
    }

    @Override
    public void onError(IDEError ideError) {
        listener.onError(WalletErrorBuilder.fromIDEError(ideError));
    }
}
