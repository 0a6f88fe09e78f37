/*
 * Card-side UMD setting: the options of the engine's HostUmdConfig plus UNKNOWN.
 */
package com.sylatix.mpsdk.componentinterface;

public enum CardUmdConfig {
    ALWAYS_GENERATE_RANDOM_UMD, ALWAYS_VALIDATED, UNKNOWN, VALIDATED_ON_CDCVM
}
