/*
 * Builds a six-byte bit field and updates it in place through single-bit setters and byte masks.
 * setBit, update, setAssessmentResult and setDomestic only OR bits in. Only clearFlags and
 * setAdditionalData can turn bits off.
 */
package com.sylatix.mchipengine.dataelements;

import com.sylatix.mchipengine.utils.MChipByteArray;

public final class CardVerificationResultsModel extends DataElement<MChipByteArray> {
  private final int length;

  /**
   * Allocates six bytes, then seeds byte 1 from byte 3 of the input, keeping only its two low
   * bits. For example, an input byte 3 of 0xFF gives byte 1 = 0x03, so the input must have at
   * least four bytes.
   */
  public CardVerificationResultsModel(MChipByteArray data) {
    this.length = 6;
    this.value = MChipByteArray.get(this.length);
    this.value.setByte(1, data.getByte(3));
    this.maskByte(1, (byte) 0x03);
    String description = "[CardVerificationResultsModel=" + value + " bits=" + value.toBinaryString() + "]";
  }

  private void maskByte(int index, byte mask) {
    byte tempValue = this.value.getByte(index);
    tempValue = (byte) (tempValue & mask);
    this.value.setByte(index, tempValue);
  }

  /**
   * A standard result sets byte 0 bit 2 (0x04); a non-standard result sets byte 3 bit 5 (0x20).
   */
  private void setCvrBits(boolean standard) {
    int first;
    int second;
    if (standard) {
      first = 0;
      second = 2;
    } else {
      first = 3;
      second = 5;
    }

    this.setBit(first, second);
    this.value.toBinaryString();
  }

  /**
   * Sets bits 7 and 5 of byte 0, which ORs 0xA0 into it.
   */
  public final void update() {
    this.setBit(0, 7);
    this.setBit(0, 5);
    this.value.toBinaryString();
  }

  /**
   * ORs 1 << offset into the byte at index, so offset must run 0 to 7. For example, setBit(3, 4)
   * ORs 0x10 into byte 3.
   */
  public final void setBit(int index, int offset) {
    int mask = 1 << offset;
    int tempValue = this.value.getByte(index) | mask;
    this.value.setByte(index, (byte) tempValue);
  }

  /**
   * Rule 1 sets byte 3 bit 3 when standard, else byte 3 bit 5. Rule 2 sets byte 0 bit 2 and byte 3
   * bit 4, and rule 3 sets byte 0 bit 2. Rules 4 and 5 set byte 3 bit 5 whatever standard is. Rule
   * 6 sets byte 0 bits 2 and 0, and any other rule changes nothing.
   */
  public final void setAssessmentResult(int rule, boolean standard) {
    switch (rule) {
      case 1:
        if (!standard) {
          this.setCvrBits(false);
          return;
        }
        this.setBit(3, 3);

        this.value.toBinaryString();
        return;
      case 2:
        this.setBit(0, 2);
        this.setBit(3, 4);
        this.value.toBinaryString();
        return;
      case 3:
        this.setBit(0, 2);
        this.value.toBinaryString();
        return;
      case 4:
        this.setCvrBits(false);
        return;
      case 5:
        this.setCvrBits(false);
        return;
      case 6:
        this.setCvrBits(true);
        this.setBit(0, 0);
        this.value.toBinaryString();
        return;
      default:
        return;
    }
  }

  /**
   * ANDs each of the six bytes with the mask byte at the same index, so the mask must supply at
   * least six bytes.
   */
  public final void setAdditionalData(MChipByteArray mask) {
    for (int i = 0; i < this.value.getLength(); ++i) {
      this.maskByte(i, mask.getByte(i));
    }

    this.value.toBinaryString();
  }

  /**
   * Success sets byte 3 bit 1 (0x02); failure sets byte 3 bit 2 (0x04).
   */
  public final void setDomestic(boolean successful) {
    if (successful) {
      this.setBit(3, 1);
    } else {
      this.setBit(3, 2);
    }

    this.value.toBinaryString();
  }

  /**
   * Clears byte 3 bit 0 and byte 5 bit 3, leaving every other bit unchanged.
   */
  public final void clearFlags() {
    this.maskByte(3, (byte) 0xFE);
    this.maskByte(5, (byte) 0xF7);
    this.value.toBinaryString();
  }

  /**
   * Tests 0x40 of byte 1. The constructor clears that bit, so this returns true only after a later
   * setBit(1, 6).
   */
  public final boolean isBit6Set() {
    return (this.value.getByte(1) & 0x40) != 0;
  }

  @Override
  public final String toString() {
    return "CardVerificationResultsModel";
  }
}
