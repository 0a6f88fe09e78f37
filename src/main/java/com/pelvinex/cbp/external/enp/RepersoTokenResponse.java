package com.pelvinex.cbp.external.enp;

import com.pelvinex.cbp.external.common.NullAndLengthValidator;
import com.pelvinex.cbp.external.common.TokenInfo;

/**
 * A token personalised anew: its data replaces the stored one.
 */
public class RepersoTokenResponse {

    @NullAndLengthValidator.Required
    private TokenInfo tokenInfo;

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
}
