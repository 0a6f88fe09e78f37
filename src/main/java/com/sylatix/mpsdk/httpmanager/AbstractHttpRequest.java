package com.sylatix.mpsdk.httpmanager;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Abstract HTTPRequest
 */
public abstract class AbstractHttpRequest {

    /**
     * Error Code - SSL Errors
     */
    private final int sslErrorCode = 1106;

    /**
     * Retry-After header name
     */
    private final String retryAfterHeader = "Retry-After";

    /**
     * HTTPUrlConnection
     */
    protected HttpURLConnection connection;

    /**
     * URL
     */
    protected URL url;

    /**
     * HTTP Method
     */
    protected final HttpMethod method;

    /**
     * Timeout period
     */
    protected final int timeout;

    /**
     * Hostnames
     */
    protected final List<String> hostnames;

    /**
     * Body data
     */
    protected String data;

    /**
     * Headers
     */
    protected HashMap<String, String> headers;

    /**
     * Logging
     */
    protected final McbpLogger logger = McbpLoggerInstance.getInstance();

    /**
     * Content Type
     */
    protected final String contentTypeHeader = "Content-Type";

    /**
     * Accept Type
     */
    protected final String acceptHeader = "Accept";

    /**
     * Constructor
     * 
     * @param url Url
     * @param method Method
     * @param timeout Timeout
     * @param hostNames HostNames
     * @param headers Headers
     * @throws HttpException HttpException
     */
    public AbstractHttpRequest(URL url, HttpMethod method, int timeout, List<String> hostNames, HashMap<String, String> headers)
            throws HttpException {
        this.url = url;
        this.method = method;
        this.timeout = timeout;
        this.hostnames = hostNames;
        this.headers = headers;
    }

    /**
     * Close an output stream
     * 
     * @param os OutputStream
     */
    private static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                new StringBuilder("HTTP_COMMUNICATION;CLOSING INPUT STREAM : ").append(e);
            }
        }
    }

    /**
     * Reads all
     * 
     * @param in InputStream
     * @return Byte array
     * @throws IOException IOException
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final int bufferSize = 2048;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[bufferSize];
        while (true) {
            final int count = in.read(buffer);
            if (count == -1) {
                break;
            }
            if (count == bufferSize) {
                out.write(buffer);
            } else {
                final byte[] copy = new byte[count];
                System.arraycopy(buffer, 0, copy, 0, count);
                out.write(copy);
            }
        }
        return out.toByteArray();
    }

    /**
     * Gets the Retry-After value in seconds
     * 
     * @param conn HttpURLConnection
     * @return int
     * @throws IOException IOException
     * @throws HttpException HttpException
     */
    private static int getRetryAfter(HttpURLConnection conn) throws IOException, HttpException {
        int retryValue = 0;
        if (conn.getHeaderFields() != null && conn.getHeaderFields().containsKey("Retry-After")) {
            final List<String> retryAfterValues = conn.getHeaderFields().get("Retry-After");

            try {
                retryValue = Integer.parseInt(retryAfterValues.get(0));
            } catch (NumberFormatException nfe_integerformat) {
                try {
                    // check if it s a valid date
                    final SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    final Date message_date = formatter.parse(retryAfterValues.get(0));
                    final long diff = message_date.getTime() - System.currentTimeMillis();
                    retryValue = Long.valueOf(diff / 1000).intValue();
                } catch (Exception e) {
                    throw new HttpException(conn.getResponseCode(), Log.getStackTraceString(e));
                }
            }
        }

        return retryValue;
    }

    /**
     * Open a connection
     * 
     * @param url Url
     * @return HttpURLConnection
     * @throws HttpException HttpException
     */
    abstract HttpURLConnection openConnection(URL url) throws HttpException;

    /**
     * Close an InputStream
     * 
     * @param is InputStream
     */
    private static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                new StringBuilder("HTTP_COMMUNICATION;CLOSING OUTPUT STREAM : ").append(e);
            }
        }
    }

    /**
     * Executes the HTTP request and returns the response
     * 
     * @return HttpResponse HTTPResponse Object
     * @throws HttpException Http Exception
     */
    public final HttpResponse execute()
            throws HttpException {

        byte[] response = null;
        int responseCode = 0;
        InputStream is = null;
        int retryAfter = 0;

        try {
            new StringBuilder("HTTP_COMMUNICATION; CONNECTING TO ").append(this.url.toString());
            new StringBuilder("HTTP_COMMUNICATION;HTTP REQUEST METHOD : ").append(this.connection.getRequestMethod());

            if (null != this.data) {
                new StringBuilder("HTTP_COMMUNICATION; SENDING DATA: mData = ").append(this.data);

                OutputStream os = null;
                try {
                    os = this.connection.getOutputStream();
                    os.write(this.data.getBytes());
                } finally {
                    closeOutputStream(os);
                }
            }
            // Connects to the resource and gets the response.
            this.connection.connect();
            responseCode = this.connection.getResponseCode();
            // Gets the retry after value
            retryAfter = getRetryAfter(this.connection);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = this.connection.getInputStream();
                response = readAll(is);
            }

            return new ResponseImpl(responseCode, response, retryAfter);

        } catch (final SocketTimeoutException e) {
            new StringBuilder("HTTP_COMMUNICATION;HTTP SOCKET TIMEOUT : ").append(Log.getStackTraceString(e));
            throw new HttpException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, e.getMessage());
        } catch (final SSLException e) {
            new StringBuilder("HTTP_COMMUNICATION;SSL ERROR : ").append(Log.getStackTraceString(e));
            throw new HttpException(sslErrorCode, e.getMessage());
        } catch (final Exception e) {
            new StringBuilder("HTTP_COMMUNICATION;HTTP ERROR : ").append(Log.getStackTraceString(e));
            throw new HttpException(e.getMessage() + e);
        } finally {
            closeInputStream(is);
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }

    /**
     * Sets the data to send with the request
     * 
     * @param data Data
     * @return AbstractHttpRequest
     */
    public final AbstractHttpRequest withData(String data) {
        this.data = data;
        return this;
    }

    /**
     * Configures the method, headers and timeouts of the connection
     * 
     * @param httpConnection HttpURLConnection
     * @return HttpURLConnection
     * @throws ProtocolException Protocol Exception
     */
    protected final HttpURLConnection configureConnection(HttpURLConnection httpConnection) throws ProtocolException {
        httpConnection.setRequestMethod(this.method.name());
        httpConnection.setDoInput(true);
        if (method == HttpMethod.POST) {
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty(contentTypeHeader, headers.get(contentTypeHeader));
        }

        httpConnection.setRequestProperty(acceptHeader, headers.get(acceptHeader));
        httpConnection.setConnectTimeout(this.timeout);
        httpConnection.setReadTimeout(this.timeout);
        return httpConnection;
    }

    /**
     * Response implementation class
     */
    private final class ResponseImpl implements HttpResponse {

        /**
         * Response code
         */
        private int responseCode;
        /**
         * Content
         */
        private byte[] content;

        /**
         * Retry value
         */
        private int retryAfter;

        /**
         * Constructor
         * 
         * @param responeCode Response code
         * @param content Content
         * @param retryAfter Retry value
         */
        ResponseImpl(int responeCode, byte[] content, int retryAfter) {
            this.responseCode = responeCode;
            this.content = content;
            this.retryAfter = retryAfter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final byte[] getContent() {
            return content;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getResponseCode() {

            return responseCode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getRetryAfterValue() {
            return retryAfter;
        }
    }
}
