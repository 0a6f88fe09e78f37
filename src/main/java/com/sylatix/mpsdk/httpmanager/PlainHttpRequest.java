package com.sylatix.mpsdk.httpmanager;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * HTTP Request with no SSL. Extends AbstractHttpRequest
 */
public final class PlainHttpRequest extends AbstractHttpRequest {

    /**
     * Constructor
     * 
     * @param url Url
     * @param method Method
     * @param timeout Timeout
     * @param hostNameListFromWallet List of Host Names
     * @param headers Headers
     * @throws HttpException HttpException
     */
    public PlainHttpRequest(URL url, HttpMethod method, int timeout, List<String> hostNameListFromWallet,
            HashMap<String, String> headers)
            throws HttpException {
        super(url, method, timeout, hostNameListFromWallet, headers);
        this.connection = this.openConnection(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final HttpURLConnection openConnection(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Sets the timeOuts and RequestMethod, and other generic request configurations
            connection = configureConnection(connection);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return connection;
    }
}
