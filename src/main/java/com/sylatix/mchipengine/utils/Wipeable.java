/*
 * Contract for objects that can erase the data they hold on request.
 */
package com.sylatix.mchipengine.utils;

public interface Wipeable {

    void wipe();
}
