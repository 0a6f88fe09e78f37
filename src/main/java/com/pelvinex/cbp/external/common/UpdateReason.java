/*
 * Reason code and description pair built through setters; it has no getters.
 */
package com.pelvinex.cbp.external.common;

public class UpdateReason {

    private String reasonCode;
    private String reasonDesc;

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setReasonDesc(String reasonDesc) {
        this.reasonDesc = reasonDesc;
    }
}
