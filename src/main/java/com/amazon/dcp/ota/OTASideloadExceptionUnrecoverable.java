package com.amazon.dcp.ota;

/**
 * The sideload can never be installed; {@link #getErrorType()} says why.
 */
public class OTASideloadExceptionUnrecoverable extends OTASideloadException {
    private static final long serialVersionUID = 1L;

    public OTASideloadExceptionUnrecoverable(final ErrorType errorType) {
        super(errorType);
    }
}
