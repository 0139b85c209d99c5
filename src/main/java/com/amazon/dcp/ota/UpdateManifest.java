/*
 * Collects updates under an id. Manifests built through the public constructor carry -1 and count
 * as not persisted, while the package-private constructor and the parcel creator set a stored id.
 * The parcel holds the id and then the typed update list.
 */
package com.amazon.dcp.ota;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A set of updates that the OTA service handles together. Once the service has stored it, it has an
 * id, which is the ManifestID of its rows in the pending updates table.
 */
public class UpdateManifest implements Parcelable {
    /**
     * isPersisted compares the id with this value, so a manifest counts as stored for any other
     * id, 0 included.
     */
    private static final long NOT_PERSISTED = -1;

    private final long mId;
    private final List<Update> mUpdates = new ArrayList<Update>();

    public UpdateManifest() {
        this(NOT_PERSISTED);
    }

    UpdateManifest(final long id) {
        mId = id;
    }

    public void addUpdates(final Update... updates) {
        // Updates are appended in argument order; duplicates are kept.
        mUpdates.addAll(Arrays.asList(updates));
    }

    public List<Update> getUpdates() {
        // A read-only view: callers cannot modify it, but later addUpdates calls still show
        // through it.
        return Collections.unmodifiableList(mUpdates);
    }

    public long getId() {
        return mId;
    }

    public boolean isPersisted() {
        return mId != NOT_PERSISTED;
    }

    @Override
    public String toString() {
        return "UpdateManifest " + mId + " " + mUpdates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mId);
        dest.writeTypedList(mUpdates);
    }

    public static final Parcelable.Creator<UpdateManifest> CREATOR = new Parcelable.Creator<UpdateManifest>() {
        @Override
        public UpdateManifest createFromParcel(final Parcel source) {
            final UpdateManifest manifest = new UpdateManifest(source.readLong());
            // The list field is final, so the creator fills the new manifest's own list in place
            // instead of assigning a new one.
            source.readTypedList(manifest.mUpdates, Update.CREATOR);
            return manifest;
        }

        @Override
        public UpdateManifest[] newArray(final int size) {
            return new UpdateManifest[size];
        }
    };
}
