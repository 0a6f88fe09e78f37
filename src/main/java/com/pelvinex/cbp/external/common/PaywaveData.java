/*
 * Mutable holder of the selected token's contactless data, filled field by field through setters.
 * It takes parts of TokenInfo (dynamic and static params, expiry) plus the counter and
 * identifiers. Nothing checks completeness, so an unset field stays null, or 0 for atc. odaData,
 * appPrgrmID, api, vProvisionedTokenId, atc and mst have setters but no getters.
 */
package com.pelvinex.cbp.external.common;

import com.pelvinex.cbp.sdk.facade.data.CVMPriority;

/**
 * Everything the contactless processor needs of the selected token.
 */
public class PaywaveData {

    /**
     * The setters store the given objects themselves, so later changes to the source TokenInfo
     * parts show here too.
     */
    private TokenInfo.DynParams dynParams;
    private String odaData;
    private TokenInfo.StaticParams staticParams;
    private TokenInfo.ExpirationDate expirationDate;
    private String appPrgrmID;
    private String api;
    private CVMPriority cvmPriorityList;
    private String token;
    private String vProvisionedTokenId;
    private String tokenRequestorID;
    /**
     * Primitive int, so an unset counter reads as 0 rather than null, unlike the boxed counters in
     * TokenInfo.DynParams.
     */
    private int atc;
    private String mst;
    private String paymentAccountReference;

    public TokenInfo.DynParams getDynParams() {
        return dynParams;
    }

    public void setDynParams(TokenInfo.DynParams dynParams) {
        this.dynParams = dynParams;
    }

    /**
     * The setter is spelled setODAData while the field is odaData.
     */
    public void setODAData(String odaData) {
        this.odaData = odaData;
    }

    public TokenInfo.StaticParams getStaticParams() {
        return staticParams;
    }

    public void setStaticParams(TokenInfo.StaticParams staticParams) {
        this.staticParams = staticParams;
    }

    public TokenInfo.ExpirationDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(TokenInfo.ExpirationDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setAppPrgrmID(String appPrgrmID) {
        this.appPrgrmID = appPrgrmID;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public CVMPriority getCvmPriorityList() {
        return cvmPriorityList;
    }

    public void setCvmPriorityList(CVMPriority cvmPriorityList) {
        this.cvmPriorityList = cvmPriorityList;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setvProvisionedTokenId(String vProvisionedTokenId) {
        this.vProvisionedTokenId = vProvisionedTokenId;
    }

    public String getTokenRequestorID() {
        return tokenRequestorID;
    }

    public void setTokenRequestorID(String tokenRequestorID) {
        this.tokenRequestorID = tokenRequestorID;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }

    public void setMst(String mst) {
        this.mst = mst;
    }

    public String getPaymentAccountReference() {
        return paymentAccountReference;
    }

    public void setPaymentAccountReference(String paymentAccountReference) {
        this.paymentAccountReference = paymentAccountReference;
    }
}
