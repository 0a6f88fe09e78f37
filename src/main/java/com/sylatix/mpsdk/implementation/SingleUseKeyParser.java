/*
 * Holds one single use key's data in public fields and converts it to and from UTF-8 JSON bytes.
 * parse decodes the bytes to a string and hands it to fromJson, which deserializes with flexjson.
 * serialize copies any SingleUseKey through its getters into a new instance and writes that with
 * JsonUtils. The constructor and getters pass the arrays by reference, so wipe zeroes them in
 * place for every holder of those arrays.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import flexjson.JSONDeserializer;

/**
 * A transaction credential as stored: JSON with its keys (under the local data key) as hex.
 */
public class SingleUseKeyParser implements SingleUseKey {
    /**
     * These JSON property names are bound to NativeByteArrayObjectFactory, so their values are
     * read into byte arrays. id, atc, status and timestamp are not listed, so flexjson reads them
     * in its default way.
     */
    private static final String[] KEYS = {"info", "sukContactlessUmd", "sukRemotePaymentUmd", "sessionKeyContactlessMd",
            "sessionKeyRemotePaymentMd", "sessionKeyContactlessUmd", "sessionKeyRemotePaymentUmd", "idn", "hash"};

    public String id;
    public byte[] info;
    public byte[] sukContactlessUmd;
    public byte[] sukRemotePaymentUmd;
    public byte[] sessionKeyContactlessMd;
    public byte[] sessionKeyRemotePaymentMd;
    public byte[] sessionKeyContactlessUmd;
    public byte[] sessionKeyRemotePaymentUmd;
    public byte[] idn;
    public int atc;
    public byte[] hash;
    public int status;
    public String timestamp;

    public SingleUseKeyParser() {
    }

    /**
     * Stores the given arrays by reference, without copying. Status and timestamp are not set
     * here, so they keep 0 and null.
     */
    public SingleUseKeyParser(String id, byte[] info, byte[] sukContactlessUmd, byte[] sukRemotePaymentUmd,
            byte[] sessionKeyContactlessMd, byte[] sessionKeyRemotePaymentMd, byte[] sessionKeyContactlessUmd,
            byte[] sessionKeyRemotePaymentUmd, byte[] idn, int atc, byte[] hash) {
        this.id = id;
        this.info = info;
        this.sukContactlessUmd = sukContactlessUmd;
        this.sukRemotePaymentUmd = sukRemotePaymentUmd;
        this.sessionKeyContactlessMd = sessionKeyContactlessMd;
        this.sessionKeyRemotePaymentMd = sessionKeyRemotePaymentMd;
        this.sessionKeyContactlessUmd = sessionKeyContactlessUmd;
        this.sessionKeyRemotePaymentUmd = sessionKeyRemotePaymentUmd;
        this.idn = idn;
        this.atc = atc;
        this.hash = hash;
    }

    /**
     * Each loop pass binds one property path from KEYS to its own factory instance. A byte field
     * left out of KEYS would not go through the factory.
     */
    public static SingleUseKey fromJson(String json) {
        JSONDeserializer<SingleUseKeyParser> deserializer = new JSONDeserializer<>();
        for (String key : KEYS) {
            deserializer.use(new NativeByteArrayObjectFactory(), key);
        }
        return deserializer.deserialize(json, SingleUseKeyParser.class);
    }

    public static String toJson(SingleUseKeyParser key) {
        return new JsonUtils<>(SingleUseKeyParser.class).toJsonString(key);
    }

    /**
     * The bytes must be UTF-8 JSON text, which is the encoding serialize writes. So
     * parse(serialize(k)) reads back the fields that serialize copies.
     */
    public static SingleUseKey parse(byte[] data) {
        return fromJson(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Works from any SingleUseKey by copying its getter values into a new parser. getTimestamp is
     * not called and no status is passed, so the object written has status 0 and a null timestamp.
     */
    public static byte[] serialize(SingleUseKey key) {
        return toJson(new SingleUseKeyParser(key.getId(), key.getInfo(), key.getSukContactlessUmd(),
                key.getSukRemotePaymentUmd(), key.getSessionKeyContactlessMd(), key.getSessionKeyRemotePaymentMd(),
                key.getSessionKeyContactlessUmd(), key.getSessionKeyRemotePaymentUmd(), key.getIdn(), key.getAtc(),
                key.getHash())).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getAtc() {
        return atc;
    }

    @Override
    public byte[] getIdn() {
        return idn;
    }

    @Override
    public byte[] getInfo() {
        return info;
    }

    @Override
    public byte[] getHash() {
        return hash;
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public byte[] getSukContactlessUmd() {
        return sukContactlessUmd;
    }

    @Override
    public byte[] getSukRemotePaymentUmd() {
        return sukRemotePaymentUmd;
    }

    @Override
    public byte[] getSessionKeyContactlessMd() {
        return sessionKeyContactlessMd;
    }

    @Override
    public byte[] getSessionKeyContactlessUmd() {
        return sessionKeyContactlessUmd;
    }

    @Override
    public byte[] getSessionKeyRemotePaymentMd() {
        return sessionKeyRemotePaymentMd;
    }

    @Override
    public byte[] getSessionKeyRemotePaymentUmd() {
        return sessionKeyRemotePaymentUmd;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Overwrites the six key arrays and idn with zeros in place. info and hash are left as they
     * are. The fields keep pointing at the zeroed arrays and are not set to null.
     */
    @Override
    public void wipe() {
        for (byte[] key : new byte[][]{sukContactlessUmd, sukRemotePaymentUmd, sessionKeyContactlessMd,
                sessionKeyRemotePaymentMd, sessionKeyContactlessUmd, sessionKeyRemotePaymentUmd, idn}) {
            // An absent key is null and is skipped, for example a field missing from the parsed
            // JSON.
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }
}
