package com.sylatix.mpsdk.componentinterface.http;

/**
 * The HTTP exchange failed; the code is an HTTP status or one of the library's own (1106 SSL).
 */
public class HttpException extends Exception {
    private final int errorCode;

    public HttpException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public HttpException(String message) {
        this(0, message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
