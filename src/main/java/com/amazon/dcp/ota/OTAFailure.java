package com.amazon.dcp.ota;

/**
 * The failure an update ended with, as stored in the FailureReason column of the pending updates table.
 */
public enum OTAFailure {
    None(0),
    InvalidUpdate(1),
    BatteryTooLow(2),
    NoUpdateFound(3),
    MalformedUri(4),
    IOFailure(5),
    UnexpectedUpdateError(6),
    DownloadFailure(7),
    InsufficientDiskSpace(8),
    DowngradeOS(9),
    InvalidSignature(10),
    UserInteractionRequired(11),
    Unknown(Integer.MAX_VALUE);

    private final int mValue;

    OTAFailure(final int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static OTAFailure fromValue(final int value) {
        for (final OTAFailure failure : OTAFailure.values()) {
            if (failure.value() == value) {
                return failure;
            }
        }
        return Unknown;
    }
}
