/*
 * Read-only view pairing a token's provisioned id with its TokenInfo, as
 * TokenDaoImpl.getTokenDataItem builds it from the stored JSON. Every getter except
 * getVProvisionedTokenId forwards to that TokenInfo. Because the stored JSON has no token number
 * or dynamic parameters, those parts of the TokenInfo are absent here.
 */
package com.pelvinex.cbp.sdk.data.dao.entity;

import com.pelvinex.cbp.external.common.TokenInfo;

/**
 * A token's stored data, without its keys and dynamic parameters.
 */
public class TokenDataItem {

    private final String vProvisionedTokenId;
    private final TokenInfo tokenInfo;

    public TokenDataItem(String vProvisionedTokenId, TokenInfo tokenInfo) {
        this.vProvisionedTokenId = vProvisionedTokenId;
        this.tokenInfo = tokenInfo;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public TokenInfo.StaticParams getStaticParams() {
        // Throws NullPointerException when the TokenInfo has no hceData.
        return tokenInfo.getHceData().getStaticParams();
    }

    public TokenInfo.ExpirationDate getExpirationDate() {
        return tokenInfo.getExpirationDate();
    }

    public String getAppPrgrmID() {
        return tokenInfo.getAppPrgrmID();
    }

    public String getVProvisionedTokenId() {
        return vProvisionedTokenId;
    }

    public String getTokenRequestorId() {
        return tokenInfo.getTokenRequestorID();
    }

    public String getMst() {
        return tokenInfo.getMst();
    }

    public String getPaymentAccountRef() {
        return tokenInfo.getPaymentAccountReference();
    }
}
