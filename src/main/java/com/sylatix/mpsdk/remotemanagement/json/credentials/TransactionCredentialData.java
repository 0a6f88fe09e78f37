/*
 * Holds one transaction credential read from JSON: an integer counter atc plus seven byte-array
 * fields, an identifier and six keys. valueOf encodes the input string to bytes, reads them back
 * through an InputStreamReader and lets flexjson fill a new instance. It registers
 * NativeByteArrayObjectFactory on each byte-array property so those JSON values become byte
 * arrays. Getters and setters pass the arrays by reference, without copying, and toString reports
 * only the class name.
 */
package com.sylatix.mpsdk.remotemanagement.json.credentials;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Transaction credential data.
 */
public class TransactionCredentialData {

    /** Application Transaction Counter. */
    @JSON(name = "atc")
    private int atc;

    /** Identifier pertaining to this credential. */
    @JSON(name = "idn")
    private byte[] idn;

    /** Contactless MD session key. */
    @JSON(name = "contactlessMdSessionKey")
    private byte[] contactlessMdSessionKey;

    /** Contactless UMD single use key. */
    @JSON(name = "contactlessUmdSingleUseKey")
    private byte[] contactlessUmdSingleUseKey;

    /**
     * Read from JSON key dsrpMdSessionKey and turned into a byte array by the factory registered
     * for that path in valueOf.
     */
    @JSON(name = "dsrpMdSessionKey")
    private byte[] dsrpMdSessionKey;

    @JSON(name = "dsrpUmdSingleUseKey")
    private byte[] dsrpUmdSingleUseKey;

    @JSON(name = "dsrpUmdSessionKey")
    private byte[] dsrpUmdSessionKey;

    /**
     * This field is converted by NativeByteArrayObjectFactory only because valueOf names
     * contactlessUmdSessionKey in its own use call.
     */
    @JSON(name = "contactlessUmdSessionKey")
    private byte[] contactlessUmdSessionKey;

    /**
     * Deserialise a TransactionCredentialData from given input.
     *
     * @param input the input string
     * @return the deserialised object
     */
    public static TransactionCredentialData valueOf(final String input) {
        // getBytes and InputStreamReader both use the platform default charset, so the text is
        // decoded the same way it was encoded; a null input throws NullPointerException here.
        InputStreamReader isr =
                new InputStreamReader(new ByteArrayInputStream(input.getBytes()));
        // Each use call binds a fresh factory to one property path, and those path strings must
        // match the property names above, which equal their @JSON names. atc gets no factory and
        // is read as a plain number.
        return new JSONDeserializer<TransactionCredentialData>()
                .use(new NativeByteArrayObjectFactory(),
                        "idn")
                .use(new NativeByteArrayObjectFactory(),
                        "contactlessMdSessionKey")
                .use(new NativeByteArrayObjectFactory(),
                        "contactlessUmdSingleUseKey")
                .use(new NativeByteArrayObjectFactory(),
                        "dsrpMdSessionKey")
                .use(new NativeByteArrayObjectFactory(),
                        "dsrpUmdSingleUseKey")
                .use(new NativeByteArrayObjectFactory(),
                        "dsrpUmdSessionKey")
                .use(new NativeByteArrayObjectFactory(),
                        "contactlessUmdSessionKey").deserialize(isr, TransactionCredentialData.class);
    }

    public int getAtc() {
        return atc;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it alter this credential's
     * key.
     */
    public byte[] getContactlessMdSessionKey() {
        return contactlessMdSessionKey;
    }

    public byte[] getContactlessUmdSessionKey() {
        return contactlessUmdSessionKey;
    }

    public byte[] getContactlessUmdSingleUseKey() {
        return contactlessUmdSingleUseKey;
    }

    public byte[] getDsrpMdSessionKey() {
        return dsrpMdSessionKey;
    }

    public byte[] getDsrpUmdSessionKey() {
        return dsrpUmdSessionKey;
    }

    public byte[] getDsrpUmdSingleUseKey() {
        return dsrpUmdSingleUseKey;
    }

    public byte[] getIdn() {
        return idn;
    }

    public void setAtc(final int atc) {
        this.atc = atc;
    }

    /**
     * Keeps the caller's array without copying, so later changes to that array show up here.
     */
    public void setContactlessMdSessionKey(final byte[] contactlessMdSessionKey) {
        this.contactlessMdSessionKey = contactlessMdSessionKey;
    }

    public void setContactlessUmdSessionKey(final byte[] contactlessUmdSessionKey) {
        this.contactlessUmdSessionKey = contactlessUmdSessionKey;
    }

    public void setContactlessUmdSingleUseKey(final byte[] contactlessUmdSingleUseKey) {
        this.contactlessUmdSingleUseKey = contactlessUmdSingleUseKey;
    }

    public void setDsrpMdSessionKey(final byte[] dsrpMdSessionKey) {
        this.dsrpMdSessionKey = dsrpMdSessionKey;
    }

    public void setDsrpUmdSessionKey(final byte[] dsrpUmdSessionKey) {
        this.dsrpUmdSessionKey = dsrpUmdSessionKey;
    }

    public void setDsrpUmdSingleUseKey(final byte[] dsrpUmdSingleUseKey) {
        this.dsrpUmdSingleUseKey = dsrpUmdSingleUseKey;
    }

    public void setIdn(final byte[] idn) {
        this.idn = idn;
    }

    @Override
    public String toString() {
        LogUtils.getInstance("REMOTE MANAGEMENT");
        // The detailed text is built but not returned; only the class name is exposed
        new StringBuilder("TransactionCredentialData{atc=").append(atc).append(", idn=")
                .append(Arrays.toString(idn)).append(", contactlessMdSessionKey=")
                .append(Arrays.toString(contactlessMdSessionKey))
                .append(", contactlessUmdSingleUseKey=")
                .append(Arrays.toString(contactlessUmdSingleUseKey))
                .append(", dsrpMdSessionKey=")
                .append(Arrays.toString(dsrpMdSessionKey))
                .append(", dsrpUmdSingleUseKey=")
                .append(Arrays.toString(dsrpUmdSingleUseKey)).append('}');
        // The result is always the fixed text TransactionCredentialData, whatever the fields hold,
        // so logging an instance never prints the counter, identifier or keys.
        return TransactionCredentialData.class.getSimpleName();
    }

}
