package com.pelvinex.cbp.sdk.facade.data;

/**
 * OSC: online signature/PIN first; COS: consumer device CVM first.
 */
public enum CVMPriority {
    OSC,
    COS
}
