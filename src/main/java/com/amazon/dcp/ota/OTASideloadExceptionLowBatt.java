package com.amazon.dcp.ota;

/**
 * The sideload cannot be installed while the battery is low.
 */
public class OTASideloadExceptionLowBatt extends OTASideloadException {
    private static final long serialVersionUID = 1L;

    public OTASideloadExceptionLowBatt() {
        super(ErrorType.LowBatt);
    }
}
