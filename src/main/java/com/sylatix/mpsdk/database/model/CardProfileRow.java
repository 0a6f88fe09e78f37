/*
 * One card_profiles_lists row as CardProfileTable reads it, checksum included.
 */
package com.sylatix.mpsdk.database.model;

public final class CardProfileRow {
    public String cardId;
    public int cardState;
    public byte[] profileData;
    public String profileDataVersion;
    public byte[] checksum;
}
