package com.pelvinex.cbp.sdk.keys;

/**
 * A token's stored keys: A the limited-use key under SDAR, B the token number under DAR, C the
 * offline data authentication data under SDAR (may be absent).
 */
public class TokenKeyMaterial {

    private byte[] keyA;
    private byte[] keyB;
    private byte[] keyC;

    public TokenKeyMaterial(byte[] keyA, byte[] keyB, byte[] keyC) {
        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
    }

    public byte[] getKeyA() {
        return keyA;
    }

    public void setKeyA(byte[] keyA) {
        this.keyA = keyA;
    }

    public byte[] getKeyB() {
        return keyB;
    }

    public void setKeyB(byte[] keyB) {
        this.keyB = keyB;
    }

    public byte[] getKeyC() {
        return keyC;
    }

    public void setKeyC(byte[] keyC) {
        this.keyC = keyC;
    }
}
