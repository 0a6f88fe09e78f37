/*
 * The two cryptogram forms a remote payment can request and return.
 */
package com.sylatix.mpsdk.componentinterface;

public enum RemoteCryptogramType {
    DE55, UCAF
}
