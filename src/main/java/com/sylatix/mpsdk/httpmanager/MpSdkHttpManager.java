/*
 * Parses the URL, picks a plain or TLS request by its scheme, attaches the body and runs it.
 */
package com.sylatix.mpsdk.httpmanager;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * The library's HTTP client: https goes through SslHttpRequest, pinned to the given certificate,
 * host names and protocols; plain http (such as a server on this machine) through PlainHttpRequest.
 */
public final class MpSdkHttpManager implements HttpManager {

    /**
     * Thirty seconds, passed to both request kinds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final List<String> hostNames;
    private final byte[] certificate;
    private final String[] protocols;

    public MpSdkHttpManager(List<String> hostNames, byte[] certificate, String[] protocols) {
        this.hostNames = hostNames;
        this.certificate = certificate;
        this.protocols = protocols;
    }

    @Override
    public HttpResponse execute(HttpMethod method, String url, String body, HashMap<String, String> headers)
            throws HttpException {
        URL address;
        try {
            // A URL that java.net.URL cannot parse becomes an HttpException naming it, before any
            // request is built.
            address = new URL(url);
        } catch (MalformedURLException e) {
            throw new HttpException("Invalid URL: " + url);
        }
        // Only the exact scheme http goes plain; https or any other scheme java.net.URL accepts,
        // such as ftp, goes to SslHttpRequest with the pinned certificate and protocols.
        AbstractHttpRequest request = "http".equals(address.getProtocol())
                ? new PlainHttpRequest(address, method, TIMEOUT_MILLIS, hostNames, headers)
                : new SslHttpRequest(address, method, TIMEOUT_MILLIS, certificate, hostNames, protocols, headers);
        // The body is set before execute runs the request.
        return request.withData(body).execute();
    }
}
