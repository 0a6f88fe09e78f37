/*
 * Pairs a Result with the output data; the four values other than OK and DECLINED name errors.
 */
package com.sylatix.mpsdk.componentinterface;

public interface DsrpTransactionOutcome {
    Result getResult();

    DsrpOutputData getDsrpOutputData();

    enum Result {
        OK, DECLINED, ERROR_INCOMPATIBLE_PROFILE, ERROR_INVALID_INPUT, ERROR_WRONG_STATE, INTERNAL_ERROR
    }
}
