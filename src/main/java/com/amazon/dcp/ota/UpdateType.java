/*
 * Converts update kinds between an integer code used for parceling and a string used with the
 * server. An instance crosses a Parcel as its integer alone, and reading it back resolves that
 * integer through fromValue, so any unrecognized code becomes Unknown instead of failing.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

public enum UpdateType implements Parcelable {
    OS(0, "OS"),
    App(1, "APPLICATION"),
    /**
     * Unknown is the fallback for both lookups.
     */
    Unknown(Integer.MAX_VALUE, "UNKNOWN");

    private final int mValue;
    private final String mServerString;

    private UpdateType(int value, String serverString) {
        this.mValue = value;
        this.mServerString = serverString;
    }

    public int value() {
        return this.mValue;
    }

    /**
     * Linear scan over values(); for example 1 returns App and 5 returns Unknown.
     */
    public static UpdateType fromValue(int value) {
        UpdateType[] types = values();
        int length = types.length;

        UpdateType updateType;
        for(int i = 0; i < length; ++i) {
            updateType = types[i];
            if(updateType.value() == value) {
                return updateType;
            }
        }

        return Unknown;
    }

    /**
     * Matching is exact and case-sensitive: "APPLICATION" gives App, while "application" or null
     * gives Unknown.
     */
    public static UpdateType fromServerString(String serverString) {
        UpdateType[] types = values();
        int length = types.length;

        UpdateType updateType;
        for(int i = 0; i < length; ++i) {
            updateType = types[i];
            if(updateType.mServerString.equals(serverString)) {
                return updateType;
            }
        }

        return Unknown;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the integer is written, so createFromParcel must read exactly one int.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mValue);
    }

    /**
     * Returns the server string, so fromServerString(t.toString()) gives back t.
     */
    public String toString() {
        return this.mServerString;
    }

    public static final Creator<UpdateType> CREATOR = new Creator<UpdateType>() {
        public UpdateType createFromParcel(Parcel source) {
            return UpdateType.fromValue(source.readInt());
        }

        public UpdateType[] newArray(int size) {
            return new UpdateType[size];
        }
    };
}
