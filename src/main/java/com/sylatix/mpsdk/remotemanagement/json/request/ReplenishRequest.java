/*
 * Builds the replenish request body. The constructor copies each SingleUseKeyStatus into a
 * CredentialStatus that keeps only its atc, status and timestamp, and buildAsJson serializes the
 * request with that nested array through JsonUtils. DeleteTokenRequest uses the same nested type
 * and conversion.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.utils.json.JsonUtils;

/**
 * Asks for new credentials for a card, telling what became of the ones it has.
 */
public class ReplenishRequest {
    public final String requestId;
    public final String tokenUniqueReference;
    public final CredentialStatus[] transactionCredentialsStatus;

    public ReplenishRequest(String requestId, String tokenUniqueReference, SingleUseKeyStatus[] statuses) {
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        this.transactionCredentialsStatus = CredentialStatus.of(statuses);
    }

    public String buildAsJson() {
        return new JsonUtils<>(ReplenishRequest.class).toJsonString(this);
    }

    /** One credential's state as the server reads it. */
    public static final class CredentialStatus {
        public final int atc;
        public final String status;
        public final String timestamp;

        /**
         * The three values are read once, so the entry is a snapshot of the key status at
         * construction time.
         */
        CredentialStatus(SingleUseKeyStatus status) {
            this.atc = status.getAtc();
            this.status = status.getStatus();
            this.timestamp = status.getTimestamp();
        }

        static CredentialStatus[] of(SingleUseKeyStatus[] statuses) {
            // A null input gives an empty array rather than null; every element of a non-null
            // input must be non-null, since the constructor calls its getters.
            CredentialStatus[] out = new CredentialStatus[statuses == null ? 0 : statuses.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = new CredentialStatus(statuses[i]);
            }
            return out;
        }
    }
}
