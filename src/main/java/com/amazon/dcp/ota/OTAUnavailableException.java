package com.amazon.dcp.ota;

/**
 * Thrown when the OTA service cannot be reached or fails to answer.
 */
public class OTAUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public OTAUnavailableException(final String message) {
        super(message);
    }

    public OTAUnavailableException(final Throwable cause) {
        super(cause);
    }
}
