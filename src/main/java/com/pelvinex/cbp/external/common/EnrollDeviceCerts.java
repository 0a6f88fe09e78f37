package com.pelvinex.cbp.external.common;

/**
 * The issuer certificates stored at device on-boarding (Base64Url DER).
 */
public class EnrollDeviceCerts {

    private final String encCert;
    private final String signCert;

    public EnrollDeviceCerts(String encCert, String signCert) {
        this.encCert = encCert;
        this.signCert = signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public String getSignCert() {
        return signCert;
    }
}
