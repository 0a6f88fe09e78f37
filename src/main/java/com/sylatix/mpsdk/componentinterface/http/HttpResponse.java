package com.sylatix.mpsdk.componentinterface.http;

public interface HttpResponse {
    int getResponseCode();

    byte[] getContent();

    /** Seconds the server asked to wait before a retry, or 0. */
    int getRetryAfterValue();
}
