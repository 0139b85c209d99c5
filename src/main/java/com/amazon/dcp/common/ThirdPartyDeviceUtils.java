package com.amazon.dcp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Helpers to deal with DCP 3rd party serial and other pieces
 */
@Deprecated
public final class ThirdPartyDeviceUtils {
    private static final String TAG = ThirdPartyDeviceUtils.class.getName();

    /**
     * SharedPreference file to store things like the DCP.serial.number
     */
    private static final String THIRD_PARTY_DEVICE_STATE_PREFS = "dcp.third.party.device.state";

    /**
     * Key in THIRD_PARTY_DEVICE_STATE_PREFS file for the DCP generated serial number
     */
    private static final String SERIAL_NUMBER_NAME = "serial.number";

    private ThirdPartyDeviceUtils() {
    }

    private static String sSerialNumber = null;

    /**
     * Return the cached 3P DCP Serial number. If it doesn't exist, it will be generated and cached
     * @param context Context used for SharedPreferences
     * @return the cached 3P DCP Serial number or a newly generated one
     */
    public static synchronized String getSerialNumber(final Context context) {
        // The method is synchronized, so concurrent first calls read or create the stored serial
        // only once per process.
        if (sSerialNumber == null) {
            sSerialNumber = generateSerialNumber(context);
        }

        Log.d(TAG, "DCP generated third party serial number is " + sSerialNumber);
        return sSerialNumber;
    }

    /**
     * update shared preferences and return the generated serial number.
     * @param context Context used for SharedPreferences
     * @return the cached 3P DCP Serial number or a newly generated one
     */
    static String generateSerialNumber(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(THIRD_PARTY_DEVICE_STATE_PREFS,
                Context.MODE_PRIVATE);
        // A stored value wins over a new one, so the serial stays the same across process restarts
        // and only changes if the preferences file is cleared.
        sSerialNumber = prefs.getString(SERIAL_NUMBER_NAME, null);
        if (sSerialNumber == null) {
            // A 36-character UUID minus its 4 dashes gives 32 hex characters.
            sSerialNumber = UUID.randomUUID().toString().replace("-", "");
            // apply() writes asynchronously; the in-memory value is returned without waiting for
            // the disk write.
            prefs.edit().putString(SERIAL_NUMBER_NAME, sSerialNumber).apply();
        }
        return sSerialNumber;
    }

}
