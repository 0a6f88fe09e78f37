/*
 * One stored card record, addressed by its SFI and record number.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

public interface Record {

    byte getRecordNumber();

    byte getSfi();

    byte[] getRecordValue();
}
