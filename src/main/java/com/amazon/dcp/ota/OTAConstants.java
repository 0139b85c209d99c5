/*
 * Collects the string names that OTA components share: permissions, intent actions, intent extra
 * keys, a shared-preferences file name and key, a log tag, and a content provider authority with
 * its "limit" query parameter name. UpdateError gives each update failure a fixed integer code
 * from 0 to 10 so the failure can travel as an int, for example under EXTRA_UPDATE_ERROR, and be
 * mapped back with fromValue. Unlike NetworkType.fromValue, which falls back to Unknown,
 * UpdateError.fromValue throws for any code it doesn't know, so callers decoding received ints
 * must expect that exception. The private constructor keeps the class from being instantiated.
 */
package com.amazon.dcp.ota;

public final class OTAConstants {
    public static final String PERMISSION_MONITOR_OTA_UPDATES = "com.amazon.dcp.ota.permission.MONITOR_OTA_UPDATES";
    public static final String ACTION_UPDATES_STATE_CHANGED = "com.amazon.dcp.ota.action.UPDATE_STATE_CHANGED";
    public static final String ACTION_OTA_CONTROLLER = "com.amazon.dcp.ota.action.CONTROLLER";
    public static final String ACTION_OTA_UPDATE_INSTALLABLE = "com.amazon.dcp.ota.action.OTA_UPDATE_INSTALLABLE";
    public static final String ACTION_OTA_READY_TO_INSTALL = "com.amazon.dcp.ota.action.OTA_READY_TO_INSTALL";
    public static final String ACTION_AMAZON_PACKAGE_MANAGER_INTENT = "com.android.amazon.dcp.ota.IAmazonPackageManager";
    public static final String ACTION_OTA_INSTALLED = "com.amazon.dcp.ota.action.OTA_INSTALLED";
    public static final String ACTION_UPDATE_ERROR = "com.amazon.dcp.ota.action.UPDATE_ERROR";
    public static final String ACTION_OTA_INSTALL_ERROR = "com.amazon.dcp.ota.action.OTA_INSTALL_ERROR";
    public static final String ACTION_OTA_MONITOR_APP_STATE = "com.amazon.dcp.ota.action.MONITOR_APP_STATE";
    public static final String ACTION_DO_UPDATE = "com.amazon.dcp.ota.action.DO_UPDATES";
    public static final String EXTRA_OTA_INSTALL_ERROR = "com.amazon.dcp.ota.OTA_INSTALL_ERROR_CODE";
    public static final String EXTRA_OTA_INSTALLABLE_MANIFEST_ID = "com.amazon.dcp.ota.OTA_INSTALLABLE_MANIFEST_ID";
    public static final String EXTRA_OTA_INSTALLED = "com.amazon.dcp.ota.OTA_INSTALLED_PACKAGE";
    public static final String EXTRA_OTA_APPS_TO_KILL = "com.amazon.dcp.ota.APPS_TO_KILL";
    public static final String EXTRA_UPDATES_FOUND = "com.amazon.ota.UPDATES_FOUND";
    public static final String EXTRA_UPDATE_ERROR = "com.amazon.dcp.ota.UPDATE_ERROR_CODE";
    /**
     * This is the name of the preferences file that holds the key below.
     */
    public static final String SHARED_PREFERENCE_INVENTORY_NAME = "inventory_upload";
    public static final String SHARED_PREFERENCE_KEY_INVENTORY_HEX = "ota.inventory.id";
    public static final String LOG_TAG = "OTA";
    public static final String PERMISSION_OTA_CONTROLLER = "com.amazon.dcp.ota.permission.CONTROLLER";
    public static final String ACTION_PROCESS_UPDATES = "com.amazon.dcp.ota.action.PROCESS_UPDATES";
    /**
     * Intent signalling that the OTA startup logic has been performed.
     */
    public static final String OTA_STARTUP_LOGIC_PERFORMED_INTENT = "com.amazon.dcp.ota.startup_logic_performed_intent";

    public static final String OTA_STATUS_PRODUCTION_AUTHORITY = "com.amazon.dcp.ota.otastatusprovider";
    /**
     * This is the name of a query parameter appended to URIs under the authority above.
     */
    public static final String OTA_STATUS_PRODUCTION_AUTHORITY_LIMIT_PARAM = "limit";

    public enum UpdateError {

        /**
         * Codes are assigned by hand rather than taken from ordinal(), so reordering constants
         * keeps each code, but a new constant needs a code no other constant uses.
         */
        INVALID_UPDATE(0),
        BATTERY_TOO_LOW(1),
        NO_UPDATE_FOUND(2),
        MALFORMED_URI(3),
        IO_FAILURE(4),
        UNEXPECTED_UPDATE_ERROR(5),
        DOWNLOAD_FAILURE(6),
        INSUFFICIENT_DISK_SPACE(7),
        DOWNGRADE_OS(8),
        INVALID_SIGNATURE(9),
        USER_INTERACTION_REQUIRED(10);

        private final int mValue;

        UpdateError(final int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    
        /**
         * Scans every constant and returns the first whose code matches. For example, 7 gives
         * INSUFFICIENT_DISK_SPACE, while 11 or -1 reaches the throw.
         */
        public static UpdateError fromValue(final int value) {
            for (final UpdateError k : UpdateError.values()) {
                if (k.value() == value) {
                    return k;
                }
            }
            throw new IndexOutOfBoundsException();
        }

    }

    /**
     * No instances are needed, because every member is static.
     */
    private OTAConstants() { };
}
