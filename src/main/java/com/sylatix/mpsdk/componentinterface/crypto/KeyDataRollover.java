package com.sylatix.mpsdk.componentinterface.crypto;

import java.security.GeneralSecurityException;

/**
 * Moves data encrypted under one key id to another.
 */
public interface KeyDataRollover {
    byte[] rolloverData(byte[] oldKeyId, byte[] newKeyId, byte[] oldData) throws GeneralSecurityException;
}
