/*
 * Holds a counter data element as its raw bytes plus an int decoded from those bytes. It can
 * encode the raw bytes back into a TLV element under a fixed two-byte tag.
 */
package com.sylatix.mchipengine.dataelements;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.data.exception.ElementParseException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;

public final class ApplicationTransactionCounter extends DataElement<MChipByteArray> {
  /**
   * Tag 9F36, shared by every instance and used only by encode.
   */
  private static final MChipByteArray tag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x36});
  public int counter;

  public ApplicationTransactionCounter(byte[] data) throws ElementParseException {
    this.value = MChipByteArray.of(data);
    // The raw bytes are converted to a long and then narrowed to int. A value beyond the int range
    // keeps only its low 32 bits, so counter can differ from the encoded bytes.
    this.counter = (int) ByteConversion.toLong(this.value.getBytes());
  }

  /**
   * Encodes the stored raw bytes, not the int counter field.
   */
  public final TlvElement encode() throws ElementParseException, ElementBuildException, EmptyException {
    return new TlvElement(tag, MChipByteArray.of(this.value));
  }

  @Override
  public final String toString() {
    DebugLog.isEnabled();
    // The detailed description is built but only the class name is returned.
    new StringBuilder("[ApplicationTransactionCounter=").append(this.counter).append(" (raw bytes=").append(this.value).append(")]");

    // Returns the class name regardless of the counter or raw bytes.
    return "ApplicationTransactionCounter";
  }
}
