/*
 * One environment_data_container row: encrypted remote address and its checksum.
 */
package com.sylatix.mpsdk.database.model;

public final class EnvironmentDataRow {
    public byte[] remoteUrl;
    public byte[] checksum;
}
