/*
 * Checks that ThirdPartyDeviceUtils generates a serial number once and gives it back each time.
 * After the in-memory copy is cleared it comes from shared preferences. Before each test,
 * reflection resets the static field so a serial from one test never carries into the next.
 */
package com.amazon.dcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The third-party serial number. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyDeviceUtilsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheSerialInMemory() throws Exception {
        // Sets the static sSerialNumber back to null; the test below also calls this part-way
        // through to force a read from storage.
        final java.lang.reflect.Field serial = ThirdPartyDeviceUtils.class.getDeclaredField("sSerialNumber");
        serial.setAccessible(true);
        serial.set(null, null);
    }

    @Test
    public void generatesAndKeepsASerial() {
        final String serial = ThirdPartyDeviceUtils.getSerialNumber(mApp);
        // A generated serial is exactly 32 lowercase hexadecimal characters, and a second call
        // returns the same one.
        assertTrue(serial.matches("[0-9a-f]{32}"));
        assertEquals(serial, ThirdPartyDeviceUtils.getSerialNumber(mApp));
    }

    @Test
    public void readsTheStoredSerialBackWhenTheInMemoryOneIsGone() throws Exception {
        final String serial = ThirdPartyDeviceUtils.getSerialNumber(mApp);
        forgetTheSerialInMemory();
        assertEquals(serial, ThirdPartyDeviceUtils.getSerialNumber(mApp));

        // Writes "stored" into the preference file and key the class reads, so once memory is
        // cleared the stored value is returned instead of the earlier serial.
        mApp.getSharedPreferences("dcp.third.party.device.state", Context.MODE_PRIVATE).edit()
                .putString("serial.number", "stored").commit();
        forgetTheSerialInMemory();
        assertEquals("stored", ThirdPartyDeviceUtils.getSerialNumber(mApp));
    }
}
