package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Represents a generic TLV field with value T.
 *
 * @param <T> the generic type
 */
public abstract class TlvField<T> {

    /**
     * The value.
     */
    protected T value;

    /**
     * The raw.
     */
    protected MChipByteArray raw;

    /**
     * Parses the TLV field, setting the raw property to a copy of the value array.
     *
     * @param value the value
     * @throws ParseException2 the field exception
     */
    public void parse(final MChipByteArray value) throws ParseException2 {
        // Only raw is set here. Overrides decide the value, and a subclass that skips this call
        // leaves raw null.
        this.raw = MChipByteArray.of(value);
    }

    /**
     * Sets the value.
     *
     * @param value the new value
     */
    protected final void setValue(final T value) {
        this.value = value;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public final T getValue() {
        return this.value;
    }

    /**
     * Gets the raw.
     *
     * @return the raw
     */
    public final MChipByteArray getRaw() {
        return this.raw;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Only the class name is printed, never the value or raw bytes.
        return getClass().getSimpleName();
    }
}
