package com.amazon.dcp.tph;

/**
 * Constants used in devices and applications using TPH
 */
@Deprecated
public final class TPHConstants {
    /**
     * Private constructor prevents instantiation.
     */
    private TPHConstants() {} //only constants

    /**
     * Intent action for phone-home. Intent filters match action strings exactly, so any manifest
     * declaring it must use this exact value.
     */
    public static final String ACTION_TPH_PHONE_HOME =
            "com.amazon.dcp.tph.action.TPH_PHONE_HOME";

    /**
     * This is the string defined in your AndroidManifest that you specify in
     * your manifest as part of your &lt;IntentFilter&gt; in your TPH Listener
     * or TPH Service
     *
     * e.g.
     * In your manifest you'll have something like:
     *
     * &lt;service android:name=".YourPhoneHomeService"&gt;
     *     &lt;intent-filter&gt;
     *         &lt;action android:name="com.amazon.dcp.tph.action.TPHClientInfoProvider"/&gt;
     *     &lt;/intent-filter&gt;
     * &lt;/service&gt;
     */
    public static final String ACTION_TPH_INFO_PROVIDER =
            "com.amazon.dcp.tph.action.TPHClientInfoProvider";
}
