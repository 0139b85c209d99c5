/*
 * Defines the network kinds an update can use, each with an integer code for parcelling and a
 * server-facing string that toString returns. Lookups by code or by string return Unknown when
 * nothing matches. fromCollection reduces several allowed networks to one, preferring LAN, then
 * WAN, then Roaming. A Parcel holds only the integer code, and CREATOR turns it back into a
 * constant through fromValue.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum NetworkType implements Parcelable {
    /**
     * The server string for LAN is "WiFi", so fromServerString("LAN") gives Unknown.
     */
    LAN(1, "WiFi"),
    WAN(2, "WAN"),
    Roaming(3, "Roaming"),
    /**
     * Unknown's code is Integer.MAX_VALUE, so reading that code from a Parcel gives Unknown again.
     */
    Unknown(Integer.MAX_VALUE, "Unknown");

    private final int mValue;
    private final String mServerString;

    NetworkType(final int value, final String serverString) {
        mValue = value;
        mServerString = serverString;
    }

    public int value() {
        return mValue;
    }

    public static NetworkType fromValue(final int value) {
        for (final NetworkType id : NetworkType.values()) {
            if (id.value() == value) {
                return id;
            }
        }
        return Unknown;
    }

    public static NetworkType fromServerString(final String serverString) {
        for (final NetworkType id : NetworkType.values()) {
            // A null argument never equals a stored string, so it falls through to Unknown.
            if (id.mServerString.equals(serverString)) {
                return id;
            }
        }
        return Unknown;
    }

    public static NetworkType fromCollection(final Collection<NetworkType> networkTypes) {
        // Copying into a HashSet merges duplicates, and a null collection makes the constructor
        // throw NullPointerException.
        return fromCollection(new HashSet<NetworkType>(networkTypes));
    }

    private static NetworkType fromCollection(final Set<NetworkType> networkTypes) {
        if (networkTypes.contains(LAN)) {
            return LAN;
        } else if (networkTypes.contains(WAN)) {
            return WAN;
        } else if (networkTypes.contains(Roaming)) {
            return Roaming;
        }
        // The assert only fires when assertions are enabled. Otherwise an empty set, or one
        // holding only Unknown, returns Unknown.
        assert(false);
        return Unknown;
    }

    @Override
    public String toString() {
        return mServerString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the code is written, and it must match the single readInt in CREATOR.
        dest.writeInt(mValue);
    }

    public static final Parcelable.Creator<NetworkType> CREATOR = new Parcelable.Creator<NetworkType>() {
        @Override
        public NetworkType createFromParcel(final Parcel source) {
            return NetworkType.fromValue(source.readInt());
        }

        @Override
        public NetworkType[] newArray(final int size) {
            return new NetworkType[size];
        }
    };
}
