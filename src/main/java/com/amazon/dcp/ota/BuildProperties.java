/*
 * Holds a private copy of a sideload's build.prop pairs and reads a few known keys from it. Only
 * the version number is parsed; the other getters return the stored string, or null when the key
 * is absent. Parceling writes the whole map and rebuilds a new instance from the map read back.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The build properties (Android build.prop keys and values) of a sideload file.
 */
public class BuildProperties implements Parcelable {
    public static final String VERSION_NUMBER = "ro.build.version.incremental";
    public static final String VERSION_NAME = "ro.build.display.id";
    public static final String SIGNATURE_TYPE = "ro.build.tags";
    public static final String PRODUCT_MODEL = "ro.product.model";
    public static final String BUILD_TYPE = "ro.build.type";
    public static final String PRODUCT_DEVICE = "ro.product.device";

    private final Map<String, String> mProperties;

    public BuildProperties(final Map<String, String> properties) {
        // Copied, so later changes to the caller's map do not alter these properties.
        mProperties = new HashMap<String, String>(properties);
    }

    /**
     * @return the build's version number, or null if it has none or it is not a number
     */
    public Integer getVersionNumber() {
        try {
            // A missing key gives Integer.valueOf(null), which throws NumberFormatException, so
            // both absent and non-numeric values return null: "1234" gives 1234, "12a" gives null.
            return Integer.valueOf(mProperties.get(VERSION_NUMBER));
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public String getVersionName() {
        return mProperties.get(VERSION_NAME);
    }

    public String getSignatureType() {
        return mProperties.get(SIGNATURE_TYPE);
    }

    public String getProductModel() {
        return mProperties.get(PRODUCT_MODEL);
    }

    public String getBuildType() {
        return mProperties.get(BUILD_TYPE);
    }

    public String getProductDevice() {
        return mProperties.get(PRODUCT_DEVICE);
    }

    public boolean isEmpty() {
        return mProperties.isEmpty();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The parcel is just the map; createFromParcel must read it back with readMap in the same
        // form.
        dest.writeMap(mProperties);
    }

    public static final Parcelable.Creator<BuildProperties> CREATOR = new Parcelable.Creator<BuildProperties>() {
        @Override
        public BuildProperties createFromParcel(final Parcel source) {
            final Map<String, String> properties = new HashMap<String, String>();
            // Fills the fresh HashMap from the parcel, loading values with the class loader of
            // String.
            source.readMap(properties, String.class.getClassLoader());
            return new BuildProperties(properties);
        }

        @Override
        public BuildProperties[] newArray(final int size) {
            return new BuildProperties[size];
        }
    };
}
