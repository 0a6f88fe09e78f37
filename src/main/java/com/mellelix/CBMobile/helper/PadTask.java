/*
 * An empty class with no fields or methods.
 */
package com.mellelix.CBMobile.helper;

public class PadTask {
}
