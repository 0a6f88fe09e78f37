/*
 * The two card profile versions DigitizedCard.getVersion can report.
 */
package com.sylatix.mpsdk.componentinterface;

public enum ProfileVersion {
    V1, V2
}
