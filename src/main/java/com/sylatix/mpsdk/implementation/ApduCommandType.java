/*
 * Kinds of APDU command: SELECT, READ RECORD, GET DATA, or other.
 */
package com.sylatix.mpsdk.implementation;

enum ApduCommandType {
    SELECT, READ_RECORD, GET_DATA, OTHER
}
