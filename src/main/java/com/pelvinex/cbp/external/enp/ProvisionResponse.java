/*
 * Pairs the provisioned token id with its TokenInfo. Both fields are marked, so validation
 * recurses through the whole TokenInfo tree.
 */
package com.pelvinex.cbp.external.enp;

import com.pelvinex.cbp.external.common.NullAndLengthValidator;
import com.pelvinex.cbp.external.common.TokenInfo;

public class ProvisionResponse {

    @NullAndLengthValidator.Required
    private String vProvisionedTokenID;
    @NullAndLengthValidator.Required
    private TokenInfo tokenInfo;

    public String getVProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
}
