package com.fenlenix.mwalletsdk.model;

/**
 * The value types an ExtProperty can hold.
 */
public enum ExtPropertyType {
    STRING, INTEGER, LONG, FLOAT, DOUBLE
}
