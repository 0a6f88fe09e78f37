package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;

/**
 * A provisioned card: its profile and, hex under the DEK, the KEK of its ICC private key.
 */
public class ProvisionResponse extends CmsDBaseResponse {
    public DigitizedCardProfileV2Json cardProfile;
    public String iccKek;

    public DigitizedCardProfileV2Json getCardProfile() {
        return cardProfile;
    }

    public String getIccKek() {
        return iccKek;
    }

    public static ProvisionResponse valueOf(byte[] json) {
        return parse(json, ProvisionResponse.class);
    }
}
