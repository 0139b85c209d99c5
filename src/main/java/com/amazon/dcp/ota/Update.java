/*
 * An immutable value of update type, package name and version. It parcels as type code, name and
 * version, in that order, and createFromParcel reads them back in the same order, so the two must
 * change together.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One update: its type, the package it updates and the version it brings.
 */
public class Update implements Parcelable {
    private final UpdateType mType;
    private final String mPackageName;
    private final int mVersion;

    public Update(final UpdateType type, final String packageName, final int version) {
        mType = type;
        mPackageName = packageName;
        mVersion = version;
    }

    public UpdateType getType() {
        return mType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return mType + " " + mPackageName + " " + mVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The type is written as its int value, so a null type throws NullPointerException here.
        dest.writeInt(mType.value());
        dest.writeString(mPackageName);
        dest.writeInt(mVersion);
    }

    public static final Parcelable.Creator<Update> CREATOR = new Parcelable.Creator<Update>() {
        @Override
        public Update createFromParcel(final Parcel source) {
            // Java evaluates arguments left to right, so the three reads happen in write order:
            // type code, name, version.
            return new Update(UpdateType.fromValue(source.readInt()), source.readString(), source.readInt());
        }

        @Override
        public Update[] newArray(final int size) {
            return new Update[size];
        }
    };
}
