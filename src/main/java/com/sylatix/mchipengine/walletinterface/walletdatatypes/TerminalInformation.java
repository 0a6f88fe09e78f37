/*
 * Terminal side of a transaction: raw PDOL and CDOL values, merchant and location data,
 * discretionary data looked up by a tag string, the terminal's technology and type, and
 * three-valued support flags for CDCVM and two-tap.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;

public interface TerminalInformation {

    byte[] getCdolValues();

    byte[] getDiscretionaryDataByTag(String tag);

    byte[] getMerchantAndLocation();

    byte[] getPdolValues();

    TerminalTechnology getTerminalTechnology();

    TerminalType getTerminalType();

    ExtendedBool isCdCvmSupported();

    ExtendedBool isTwoTapSupported();
}
