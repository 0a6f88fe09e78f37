/*
 * Enumerates ten digit keys and two custom keys of a pad.
 */
package com.mellelix.CBMobile.numpad;

public enum NumPadButton {
    NUM_0,
    NUM_1,
    NUM_2,
    NUM_3,
    NUM_4,
    NUM_5,
    NUM_6,
    NUM_7,
    NUM_8,
    NUM_9,
    CUSTOM_BUTTON_1,
    CUSTOM_BUTTON_2;
}
