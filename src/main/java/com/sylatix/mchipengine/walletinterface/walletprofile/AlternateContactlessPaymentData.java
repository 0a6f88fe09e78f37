/*
 * Profile data of the alternate AID: its FCI, GPO response, CVR mask and decline conditions.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

public interface AlternateContactlessPaymentData {

    byte[] getAid();

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    byte[] getDeclineConditionsOnPpms();
}
