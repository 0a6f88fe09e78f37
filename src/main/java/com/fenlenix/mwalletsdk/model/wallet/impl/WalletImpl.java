/*
 * Holds one wallet's user, wallet and device identifiers, its status, an encrypted key string and
 * a name-keyed map of extra properties. The identifiers, status and key are fixed by the
 * constructors, and only the extra-property map changes later, through set and remove. toJSON
 * writes just the three identifiers and the status, turning nulls into JSONObject.NULL, while
 * toString prints every field, including the key and properties.
 */
package com.fenlenix.mwalletsdk.model.wallet.impl;

import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletImpl implements Wallet {

    private String motifUserId;
    private String motifWalletId;
    private String deviceId;

    private WalletStatus walletStatus;

    private String encryptedEnforcingKey;
    private Map<String, ExtProperty> properties;

    public WalletImpl(String userId, String walletId, String deviceId, WalletStatus walletStatus, String encryptedEnforcingKey) {
        this.motifUserId = userId;
        this.motifWalletId = walletId;
        this.deviceId = deviceId;
        this.walletStatus = walletStatus;
        this.encryptedEnforcingKey = encryptedEnforcingKey;
        this.properties = new HashMap<>();
    }

    /**
     * The given map is stored by reference, so later changes by the caller show up here; a null
     * map makes the extra-property methods throw NullPointerException.
     */
    public WalletImpl(String userId, String walletId, String deviceId, WalletStatus walletStatus, String encryptedEnforcingKey, Map<String, ExtProperty> optionalExtras) {
        this.motifUserId = userId;
        this.motifWalletId = walletId;
        this.deviceId = deviceId;
        this.walletStatus = walletStatus;
        this.encryptedEnforcingKey = encryptedEnforcingKey;
        this.properties = optionalExtras;
    }

    @Override
    public String getMotifUserId() {
        return this.motifUserId;
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String getMotifWalletId() {
        return this.motifWalletId;
    }

    @Override
    public WalletStatus getWalletStatus() {
        return this.walletStatus;
    }

    @Override
    public String getEncryptedEnforcingKey() {
        return this.encryptedEnforcingKey;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject wallet = new JSONObject();

        try {
            wallet.put("motifUserId", (this.motifUserId != null) ? this.motifUserId : JSONObject.NULL);
            wallet.put("motifWalletId", (this.motifWalletId != null) ? this.motifWalletId : JSONObject.NULL);
            wallet.put("deviceId", (this.deviceId != null) ? this.deviceId : JSONObject.NULL);
            // The status is written as its toString text, for example WalletRegistered becomes
            // "WalletRegistered".
            wallet.put("walletStatus", (this.walletStatus != null) ? this.walletStatus.toString() : JSONObject.NULL);

            return wallet;
        } catch (JSONException e) {
            // On JSONException the method returns null instead of a partly filled object, so
            // callers must handle null.
            return null;
        }
    }

    @Override
    public ExtProperty getExtraProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setExtraProperty(ExtProperty property) {
        // Properties are keyed by getName(), so adding a second property with the same name
        // replaces the first.
        properties.put(property.getName(), property);
    }

    @Override
    public boolean removeExtraProperty(String name) {
        // True only when a property with that name was present.
        return (properties.remove(name) != null);
    }

    @Override
    public Collection<ExtProperty> getExtraProperties() {
        // HashMap.values() is a live view, so later set or remove calls are visible through the
        // returned collection.
        return properties.values();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Wallet{");
        sb.append("motifUserId='").append(motifUserId).append('\'');
        sb.append(", motifWalletId='").append(motifWalletId).append('\'');
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append(", walletStatus=").append(walletStatus);
        sb.append(", encryptedEnforcingKey='").append(encryptedEnforcingKey).append('\'');
        sb.append(", properties=").append(properties);
        sb.append('}');
        return sb.toString();
    }
}
