/*
 * Callback the engine calls for each cryptographic step of a transaction: cryptograms and CVC3
 * under a chosen key type, signed dynamic data, SHA-1 and SHA-256 hashes, and choosing the key set
 * to use.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.exceptionmanagement.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.exceptions.InvalidContextException;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;

/**
 * The card's cryptography, supplied by the wallet: the engine never holds the keys.
 */
public interface McbpCrypto2D {

    byte[] computeApplicationCryptogram(byte[] data, KeyType keyType);

    byte[] computeCvc3(byte[] data, KeyType keyType);

    byte[] computeSignedDynamicData(byte[] dataEncryptionKey, byte cid, byte[] applicationCryptogram,
                                    byte[] pdolData, byte[] generateAcResponse,
                                    byte[] additionalIccData, byte[] unpredictableNumber)
            throws MchipCrtComponentMissingException;

    /**
     * Selects the valid or random key set for a credentials scope and returns a CryptoContext that
     * exposes that set's ATC and protected IDN; an invalid context raises InvalidContextException.
     */
    CryptoContext setContext(KeysContext keysContext, CredentialsScope scope) throws InvalidContextException;

    byte[] sha1(byte[] data);

    byte[] sha256(byte[] data);
}
