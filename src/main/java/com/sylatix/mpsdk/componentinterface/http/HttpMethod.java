/*
 * The two HTTP methods HttpManager.execute accepts.
 */
package com.sylatix.mpsdk.componentinterface.http;

public enum HttpMethod {
    GET, POST
}
