package com.amazon.dcp.settings;

/**
 * An integer setting of the Central Service, with the value to use when none is stored.
 */
public class SettingInteger {
    private final String mKey;
    private final int mDefaultValue;

    public SettingInteger(final String key, final int defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    /**
     * @return the stored value, or the default when none is stored or it is not a number
     */
    public int getValue() {
        final String value = SettingsCache.getValue(mKey);
        try {
            return value == null ? mDefaultValue : Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return mDefaultValue;
        }
    }
}
