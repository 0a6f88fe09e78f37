/*
 * Declares no members beyond those of TransactionEventListener2.
 */
package com.sylatix.mchipengine;

public interface TransactionEventListener extends TransactionEventListener2 {
}
