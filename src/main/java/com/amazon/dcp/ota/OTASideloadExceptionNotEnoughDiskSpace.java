package com.amazon.dcp.ota;

/**
 * The device has too little free space to install the sideload.
 */
public class OTASideloadExceptionNotEnoughDiskSpace extends OTASideloadException {
    private static final long serialVersionUID = 1L;

    public OTASideloadExceptionNotEnoughDiskSpace() {
        super(ErrorType.NotEnoughDiskSpace);
    }
}
