/*
 * No-credentials error that reaches MChipEngineException's NO_VALID_CREDENTIALS code through
 * InvalidContextException and adds nothing.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.exceptions.NoCredentialsException;

public class MchipEngineNoValidCredentialsException extends NoCredentialsException {

    public MchipEngineNoValidCredentialsException() {
        super();
    }
}
