/*
 * Binds the session JSON that a push carries to the SessionData getters. valueOf decodes the bytes
 * as UTF-8, reads the sessionCode hex into bytes with NativeByteArrayObjectFactory and fills the
 * public fields, and each getter returns its field unchanged.
 */
package com.sylatix.mpsdk.remotemanagement.json.session;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;

import flexjson.JSONDeserializer;

import java.nio.charset.StandardCharsets;

/**
 * The session a push opens: its code, how long it lasts and what the server has pending.
 */
public class CmsDSessionData implements SessionData {
    public byte[] sessionCode;
    public String expiryTimestamp;
    public int validForSeconds;
    public String pendingAction;
    public String tokenUniqueReference;

    @Override
    public byte[] getSessionCode() {
        // Returns the held array itself, so a caller that wipes it also clears the session code
        // stored here.
        return sessionCode;
    }

    @Override
    public String getExpiryTimestamp() {
        return expiryTimestamp;
    }

    @Override
    public int getValidForSeconds() {
        return validForSeconds;
    }

    @Override
    public String getPendingAction() {
        return pendingAction;
    }

    @Override
    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    /**
     * Only sessionCode is mapped to bytes. Every other field keeps its JSON type, and a field
     * missing from the JSON stays null, or zero for validForSeconds.
     */
    public static CmsDSessionData valueOf(byte[] json) {
        return new JSONDeserializer<CmsDSessionData>().use(new NativeByteArrayObjectFactory(), "sessionCode")
                .deserialize(new String(json, StandardCharsets.UTF_8), CmsDSessionData.class);
    }
}
