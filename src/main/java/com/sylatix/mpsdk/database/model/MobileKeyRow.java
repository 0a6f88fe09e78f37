/*
 * One mobile_keys row as MobileKeyTable loads it, checksum included.
 */
package com.sylatix.mpsdk.database.model;

public final class MobileKeyRow {
    public String mobileKeySetId;
    public String mobileKeyType;
    public byte[] mobileKeyValue;
    public byte[] checksum;
}
