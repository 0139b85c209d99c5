/*
 * Lists why installing is held back, each reason with a fixed int code. It parcels as that code
 * and unparcels through fromValue, so the code, not the ordinal, is what crosses the parcel.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The reasons the OTA service gives for not installing updates yet.
 */
public enum OTAInstallWaitReason implements Parcelable {
    LowBattery(1),
    NotEnoughDiskSpace(2),
    /**
     * Unknown parcels as Integer.MAX_VALUE, which fromValue maps back to Unknown.
     */
    Unknown(Integer.MAX_VALUE);

    private final int mValue;

    OTAInstallWaitReason(final int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Scans every constant; a code that none carries, such as 3, gives Unknown instead of
     * throwing.
     */
    public static OTAInstallWaitReason fromValue(final int value) {
        for (final OTAInstallWaitReason reason : OTAInstallWaitReason.values()) {
            if (reason.value() == value) {
                return reason;
            }
        }
        return Unknown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes only the code; createFromParcel reads this one int back.
        dest.writeInt(mValue);
    }

    public static final Parcelable.Creator<OTAInstallWaitReason> CREATOR =
            new Parcelable.Creator<OTAInstallWaitReason>() {
        @Override
        public OTAInstallWaitReason createFromParcel(final Parcel source) {
            return OTAInstallWaitReason.fromValue(source.readInt());
        }

        @Override
        public OTAInstallWaitReason[] newArray(final int size) {
            return new OTAInstallWaitReason[size];
        }
    };
}
