/*
 * Wraps a token's local id with value equality, so keys with the same id are equal and hash alike;
 * the selected-card checks rely on this. It is Parcelable so lists of keys can travel in intent
 * extras. The parcel holds only the id as one long, written and read back in that single step.
 */
package com.pelvinex.cbp.sdk.facade.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Local id of a stored token; -1 stands for no token.
 */
public class TokenKey implements Parcelable {

    private final long tokenId;

    public TokenKey(long tokenId) {
        this.tokenId = tokenId;
    }

    public long getTokenId() {
        return tokenId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TokenKey && ((TokenKey) o).tokenId == tokenId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(tokenId);
    }

    @Override
    public String toString() {
        return "TokenKey{" + tokenId + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tokenId);
    }

    public static final Creator<TokenKey> CREATOR = new Creator<TokenKey>() {
        @Override
        public TokenKey createFromParcel(Parcel in) {
            return new TokenKey(in.readLong());
        }

        @Override
        public TokenKey[] newArray(int size) {
            return new TokenKey[size];
        }
    };
}
