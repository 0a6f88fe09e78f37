package com.pelvinex.cbp.external.common;

/**
 * Device personalisation data from the server: the wallet account, the device id and the issuer's
 * certificates (Base64Url DER).
 */
public class EncDevicePersoData {

    @NullAndLengthValidator.Required(maxLength = 48)
    private String walletAccountId;
    @NullAndLengthValidator.Required(maxLength = 48)
    private String deviceId;
    @NullAndLengthValidator.Required
    private String encCert;
    private String signCert;

    public String getWalletAccountId() {
        return walletAccountId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEncCert() {
        return encCert;
    }

    public String getSignCert() {
        return signCert;
    }
}
