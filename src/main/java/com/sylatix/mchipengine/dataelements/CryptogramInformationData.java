/*
 * Keeps a single-byte data element that starts at zero, is set to 0x80 by update and returned to
 * zero by wipe. It encodes as a one-byte TLV element under tag 9F27.
 */
package com.sylatix.mchipengine.dataelements;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.data.exception.ElementParseException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.Wipeable;

public final class CryptogramInformationData extends DataElement<Byte> implements Wipeable {
  private static final MChipByteArray tag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x27});

  public CryptogramInformationData() {
    this.value = (byte) 0;
  }

  /**
   * Wraps the current byte for callers that need an array rather than a TLV element.
   */
  public final MChipByteArray toBytes() {
    return MChipByteArray.of(this.value.byteValue());
  }

  public final TlvElement encode() throws ElementParseException, ElementBuildException, EmptyException {
    return new TlvElement(tag, MChipByteArray.of(this.value.byteValue()));
  }

  public final void update() {
    // (byte) -128 is the bit pattern 0x80: only the top bit is set.
    this.value = (byte) -128;
  }

  @Override
  public final void wipe() {
    this.value = (byte) 0;
  }
}
