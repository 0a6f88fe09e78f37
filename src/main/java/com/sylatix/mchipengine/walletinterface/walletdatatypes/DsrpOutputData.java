/*
 * Result of a remote payment: card data (PAN, sequence number, expiry, PAR, track 2 equivalent),
 * cryptogram data in the requested format, and the transaction id.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

public interface DsrpOutputData {

    CryptogramDataType getCryptogramDataType();

    byte[] getExpirationDate();

    byte[] getPan();

    byte[] getPanSequenceNumber();

    byte[] getPar();

    byte[] getTrack2EquivalentData();

    byte[] getTransactionCryptogramData();

    byte[] getTransactionId();
}
