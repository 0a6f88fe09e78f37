/*
 * Single-method callback that receives the pressed pad as a String.
 */
package com.mellelix.CBMobile.numpad;

public interface OnNumPadClickListener {
    void onPadClicked(String num);
}
