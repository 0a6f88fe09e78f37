/*
 * Holds a three-byte mask data element that callers build up bit by bit and encode as a TLV
 * element under tag DF4B.
 */
package com.sylatix.mchipengine.dataelements;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.data.exception.ElementParseException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.SecureWipe;
import com.sylatix.mchipengine.utils.Wipeable;

public final class CvrMask extends DataElement<MChipByteArray> implements Wipeable {
  private static final MChipByteArray tag = MChipByteArray.of(new byte[]{(byte) 0xDF, (byte) 0x4B});

  public CvrMask() {
    this.value = MChipByteArray.get(3);
    this.value.toBinaryString();
  }

  public final TlvElement encode() throws ElementParseException, ElementBuildException, EmptyException {
    return new TlvElement(tag, MChipByteArray.of(this.value));
  }

  /**
   * ORs byteMask into the byte at index, so bits only accumulate. For example, if byte 0 starts at
   * zero, setBits(0, 0x01) then setBits(0, 0x04) leaves 0x05.
   */
  public final void setBits(int index, byte byteMask) {
    this.value.setByte(index, (byte) (byteMask | this.value.getByte(index)));
  }

  @Override
  public final void wipe() {
    // Passes the value array to SecureWipe. Bits set through setBits remain until this call.
    SecureWipe.wipe(this.value);
  }
}
