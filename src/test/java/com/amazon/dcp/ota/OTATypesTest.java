/*
 * Checks that the OTA enums map integer values, server strings and collections to constants, and
 * how UpdateState picks one state for a set. It also checks that the Parcelable types keep their
 * contents across a Parcel. Most lookups fall back to an Unknown constant for values outside their
 * range, while OTAConstants.UpdateError.fromValue throws instead. roundTrip writes a value into a
 * fresh Parcel, rewinds it and reads it back with this class's class loader.
 */
package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** The OTA value types, from values, server strings and collections, and across a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class OTATypesTest {
    @Test
    public void valuesAndServerStringsMapToConstantsOrUnknown() {
        assertEquals(NetworkType.WAN, NetworkType.fromValue(2));
        // Server strings must match exactly: "WiFi" maps to LAN, but "LAN" itself is Unknown.
        assertEquals(NetworkType.LAN, NetworkType.fromServerString("WiFi"));
        assertEquals(NetworkType.Unknown, NetworkType.fromServerString("LAN"));
        // Given Roaming and WAN, the collection lookup picks WAN.
        assertEquals(NetworkType.WAN, NetworkType.fromCollection(Arrays.asList(NetworkType.Roaming, NetworkType.WAN)));
        assertEquals(UpdateType.App, UpdateType.fromServerString("APPLICATION"));
        // Likewise "APPLICATION" gives App while the constant's own name "App" gives Unknown.
        assertEquals(UpdateType.Unknown, UpdateType.fromServerString("App"));
        assertEquals(UpdateType.OS, UpdateType.fromValue(0));
        assertEquals(UpdateCheckReason.UserInitiated, UpdateCheckReason.fromValue(3));
        assertEquals(OTASideloadException.ErrorType.Downgrade, OTASideloadException.ErrorType.fromValue(4));
        assertEquals(OTAConstants.UpdateError.DOWNGRADE_OS, OTAConstants.UpdateError.fromValue(8));
        // Both -1 and 42 lie outside every enum's values here, so each lookup falls back to
        // Unknown.
        for (final int value : new int[] { -1, 42 }) {
            assertEquals(NetworkType.Unknown, NetworkType.fromValue(value));
            assertEquals(UpdateType.Unknown, UpdateType.fromValue(value));
            assertEquals(UpdateCheckReason.Unknown, UpdateCheckReason.fromValue(value));
            assertEquals(OTASideloadException.ErrorType.Unknown, OTASideloadException.ErrorType.fromValue(value));
            assertEquals(UpdateState.Unknown, UpdateState.fromValue(value));
            assertEquals(OTAFailure.Unknown, OTAFailure.fromValue(value));
        }
        try {
            // UpdateError has no Unknown fallback; 11 throws IndexOutOfBoundsException instead.
            OTAConstants.UpdateError.fromValue(11);
            fail();
        } catch (final IndexOutOfBoundsException expected) {
            // no such error
        }
    }

    @Test
    public void manifestStateFollowsFailureThenProgressThenCompletion() {
        // Failed wins whenever present. Otherwise an in-progress state wins over Complete, with
        // Downloading chosen over Installing. Complete wins over Deduped, Deduped alone stays
        // Deduped, and an empty set gives Unknown.
        assertEquals(UpdateState.Failed, UpdateState.fromCollection(
                EnumSet.of(UpdateState.Queued, UpdateState.Complete, UpdateState.Failed)));
        assertEquals(UpdateState.Downloading, UpdateState.fromCollection(
                EnumSet.of(UpdateState.Installing, UpdateState.Downloading, UpdateState.Complete)));
        assertEquals(UpdateState.Complete, UpdateState.fromCollection(
                EnumSet.of(UpdateState.Complete, UpdateState.Deduped)));
        assertEquals(UpdateState.Deduped, UpdateState.fromCollection(EnumSet.of(UpdateState.Deduped)));
        assertEquals(UpdateState.Unknown, UpdateState.fromCollection(EnumSet.noneOf(UpdateState.class)));
    }

    @Test
    public void parcelableTypesSurviveAParcel() {
        for (final Parcelable value : new Parcelable[] { NetworkType.Roaming, UpdateType.App,
                UpdateCheckReason.Scheduled, OTAInstallWaitReason.NotEnoughDiskSpace }) {
            // Each enum constant comes back equal to itself after the round trip.
            assertEquals(value, roundTrip(value));
        }

        // A manifest with id 7 and two updates keeps both its id and its text form through the
        // parcel.
        final UpdateManifest manifest = new UpdateManifest(7);
        manifest.addUpdates(new Update(UpdateType.OS, "os", 3), new Update(UpdateType.App, "com.example", 4));
        final UpdateManifest manifestCopy = roundTrip(manifest);
        assertEquals(7, manifestCopy.getId());
        assertEquals(manifest.toString(), manifestCopy.toString());
        // A manifest built without an id is not persisted, and it stays so after a round trip.
        assertFalse(roundTrip(new UpdateManifest()).isPersisted());

        final Map<String, String> properties = new HashMap<String, String>();
        properties.put(BuildProperties.VERSION_NUMBER, "12");
        properties.put(BuildProperties.PRODUCT_MODEL, "Tablet");
        // The sideload keeps its file and parses the version property as 12. Properties that were
        // never set, such as the version name, come back null.
        final Sideload sideload = roundTrip(new Sideload(new File("/sdcard/update.bin"), new BuildProperties(properties)));
        assertEquals(new File("/sdcard/update.bin"), sideload.getFile());
        assertEquals(Integer.valueOf(12), sideload.getVersionNumber());
        assertEquals("Tablet", sideload.getProductModel());
        assertNull(sideload.getVersionName());
        // A non-numeric version such as "twelve" yields null rather than throwing.
        assertTrue(new Sideload(new File("x"), new BuildProperties(Collections.singletonMap(
                BuildProperties.VERSION_NUMBER, "twelve"))).getVersionNumber() == null);
    }

    @Test
    public void sideloadRefusesAnotherParcelVersion() {
        final Parcel parcel = Parcel.obtain();
        // The first int written is 2, which CREATOR reads as an unsupported parcel version and
        // refuses with a message naming "v2".
        parcel.writeInt(2);
        parcel.setDataPosition(0);
        try {
            Sideload.CREATOR.createFromParcel(parcel);
            fail();
        } catch (final IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("v2"));
        } finally {
            parcel.recycle();
        }
    }

    /**
     * readParcelable's result is cast back to the caller's type, hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(final T value) {
        final Parcel parcel = Parcel.obtain();
        try {
            // Rewinding to position 0 makes the read start where the write began. The finally
            // recycles the parcel even if reading throws.
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            return (T) parcel.readParcelable(OTATypesTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
