/*
 * Wraps the 18-byte IAD block built by CryptogramBuilder as the data element for tag 9F10 and
 * turns it into a TlvElement with that tag on request.
 */
package com.sylatix.mchipengine.cryptogram.elements;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.dataelements.DataElement;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.Wipeable;

/**
 * Issuer Application Data - tag 9F10
 *
 * Built by {@link com.sylatix.mchipengine.cryptogram.CryptogramBuilder#buildIssuerApplicationData}
 */
public final class IssuerApplicationData extends DataElement<MChipByteArray> implements Wipeable {

    /**
     * Shared by all instances as the TLV tag and built once, when the class loads.
     */
    private static final MChipByteArray tag = MChipByteArray.of(new byte[]{(byte) 0x9f, (byte) 0x10});

    public IssuerApplicationData(MChipByteArray data) {
        this.value = data;
    }

    public final TlvElement toTlv() throws InvalidLengthException, ElementBuildException, EmptyException {
        return new TlvElement(tag, MChipByteArray.of(value));
    }

    @Override
    public final void wipe() {
    }
}
