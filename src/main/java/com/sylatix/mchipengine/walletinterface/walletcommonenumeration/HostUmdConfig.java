/*
 * How the host treats the UMD: always validated, validated on CDCVM, random.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

public enum HostUmdConfig {
    ALWAYS_VALIDATED, VALIDATED_ON_CDCVM, ALWAYS_GENERATE_RANDOM_UMD
}
