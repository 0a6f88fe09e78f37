/*
 * Holds a card's instrument ID and converts it to and from the bytes stored as wallet data.
 * getData serializes it as a one-field JSON object in UTF-8, and fromByteArray parses such bytes
 * back into a new instance. WalletApduListener uses fromByteArray to find which database row a
 * card belongs to.
 */
package com.fenlenix.mcv2.paymentprovider.internal.card;

import com.sylatix.mpsdk.componentinterface.database.WalletData;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which wraps the wallet data stored in the MC SDK for a digital card, serialized as JSON bytes.
 */
public class CardWalletData implements WalletData {
    private static final String WALLET_CARD_DATA_VERSION = "1.0.0";

    private String instrumentId;

    public CardWalletData(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    @Override
    public String getVersion() {
        return WALLET_CARD_DATA_VERSION;
    }

    @Override
    public byte[] getData() {
        return toByteArray();
    }

    private byte[] toByteArray() {
        JSONObject jsonObject = new JSONObject();
        try {
            // An ID of "abc" gives the UTF-8 bytes of {"instrumentId":"abc"}. A null ID leaves the
            // key out, because JSONObject.put with a null value removes the mapping.
            jsonObject.put("instrumentId", instrumentId);
            return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static CardWalletData fromByteArray(byte[] bytes) {
        String json = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws when the key is missing, so bytes without instrumentId yield null
            // rather than an instance.
            return new CardWalletData(jsonObject.getString("instrumentId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
