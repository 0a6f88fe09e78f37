package com.sylatix.mchipengine.tlv;

/**
 * Makes an empty field of one tag, to be filled by {@link TlvField#parse}.
 */
public abstract class FieldBuilder<T> {

    public abstract TlvField<T> build();
}
