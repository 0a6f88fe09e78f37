/*
 * Its one method sends a GET or POST with body and headers, or throws HttpException.
 */
package com.sylatix.mpsdk.componentinterface.http;

import java.util.HashMap;

/**
 * Sends the library's HTTP requests.
 */
public interface HttpManager {
    HttpResponse execute(HttpMethod method, String url, String body, HashMap<String, String> headers) throws HttpException;
}
