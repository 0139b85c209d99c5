/*
 * Answers OTA calls from device state held in its fields. A check gathers the catalogue updates of
 * the asked types that are newer than the installed OS or app version into one manifest, records
 * the check time, and puts the next check one day later. processManifest numbers manifests from 1
 * and stores each update as a queued row in the pending updates provider. Installing either fails
 * every row with the first wait reason (battery under 20 percent, or under 1 << 20 = 1048576 bytes
 * free), or steps the rows straight to Complete with fixed progress values and raises the
 * installed versions. A manifest is active while its rows, combined by UpdateState.fromCollection,
 * are not Complete, Failed or Deduped. Sideloads are checked in this order: file, properties and
 * version, downgrade, battery, then free space against the file length. sideloadArrived loads the
 * file as properties and passes the result to each registered callback.
 */
package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;

import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN, not part of the library: the Central Service's OTA controller service. It offers the updates of
 * its catalogue that are newer than what the device has installed, keeps one row per update of a manifest in
 * the pending updates provider, and checks and installs sideloads against the device state in its fields.
 */
public class StandInOTAControlService extends IOTAControlService.Stub {
    public static final long CHECK_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);
    public static final int MIN_BATTERY_PERCENT = 20;
    public static final long MIN_FREE_SPACE_BYTES = 1 << 20;
    private static final Set<UpdateState> FINISHED = EnumSet.of(UpdateState.Complete, UpdateState.Failed,
            UpdateState.Deduped);

    /** The updates that a check can find; its user adds to it. */
    public final List<Update> catalogue = new CopyOnWriteArrayList<Update>();
    /** The installed version of each app, by package name. */
    public final Map<String, Integer> appVersions = new ConcurrentHashMap<String, Integer>();
    public volatile int osVersion;
    public volatile int batteryPercent = 100;
    public volatile long freeSpaceBytes = Long.MAX_VALUE;

    private final ContentResolver mResolver;
    private final Map<Long, UpdateManifest> mManifests = new ConcurrentHashMap<Long, UpdateManifest>();
    private final AtomicLong mNextManifestId = new AtomicLong(1);
    private final List<ISideloadCallback> mSideloadCallbacks = new CopyOnWriteArrayList<ISideloadCallback>();
    private final Map<String, Long> mInstallTimes = new ConcurrentHashMap<String, Long>();
    private volatile long mLastCheckTime;
    private volatile long mLastOSInstallationTime;

    public StandInOTAControlService(final ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public List<UpdateManifest> checkForUpdates(final UpdateCheckReason reason, final List<UpdateType> types) {
        final UpdateManifest found = new UpdateManifest();
        for (final Update update : catalogue) {
            final Integer installed = update.getType() == UpdateType.OS ? Integer.valueOf(osVersion)
                    : appVersions.get(update.getPackageName());
            if (types.contains(update.getType()) && (installed == null || installed < update.getVersion())) {
                found.addUpdates(update);
            }
        }
        mLastCheckTime = System.currentTimeMillis();
        return found.getUpdates().isEmpty() ? Collections.<UpdateManifest>emptyList()
                : Collections.singletonList(processManifest(found));
    }

    @Override
    public long getLastCheckTimeInMillis() {
        return mLastCheckTime;
    }

    @Override
    public long getNextCheckTimeInMillis() {
        return mLastCheckTime + CHECK_INTERVAL_MS;
    }

    @Override
    public long getLastOSInstallationTime() {
        return mLastOSInstallationTime;
    }

    @Override
    public long getLastInstallationTime(final String packageName) {
        final Long time = mInstallTimes.get(packageName);
        return time == null ? 0 : time;
    }

    @Override
    public List<UpdateManifest> getActiveUpdates(final List<UpdateType> types) {
        final List<UpdateManifest> active = new ArrayList<UpdateManifest>();
        for (final UpdateManifest manifest : mManifests.values()) {
            boolean ofType = false;
            for (final Update update : manifest.getUpdates()) {
                ofType |= types.contains(update.getType());
            }
            if (ofType && !FINISHED.contains(stateOf(manifest))) {
                active.add(manifest);
            }
        }
        return active;
    }

    /** Stores a manifest that is not stored yet, with one queued row per update. */
    @Override
    public UpdateManifest processManifest(final UpdateManifest manifest) {
        if (manifest.isPersisted()) {
            return manifest;
        }
        final UpdateManifest stored = new UpdateManifest(mNextManifestId.getAndIncrement());
        for (final Update update : manifest.getUpdates()) {
            stored.addUpdates(update);
            final ContentValues row = new ContentValues();
            row.put(Updates.MANIFEST_ID, stored.getId());
            row.put("Type", update.getType().value());
            row.put("Package", update.getPackageName());
            row.put("Version", update.getVersion());
            row.put(Updates.STATE, UpdateState.Queued.value());
            row.put(Updates.FAILURE_REASON, OTAFailure.None.value());
            row.put(Updates.DOWNLOAD_PROGRESS, 0f);
            mResolver.insert(Updates.CONTENT_URI, row);
        }
        mManifests.put(stored.getId(), stored);
        return stored;
    }

    @Override
    public List<OTAInstallWaitReason> getReasonsNotToInstallUpdates(final UpdateManifest manifest) {
        final List<OTAInstallWaitReason> reasons = new ArrayList<OTAInstallWaitReason>();
        if (batteryPercent < MIN_BATTERY_PERCENT) {
            reasons.add(OTAInstallWaitReason.LowBattery);
        }
        if (freeSpaceBytes < MIN_FREE_SPACE_BYTES) {
            reasons.add(OTAInstallWaitReason.NotEnoughDiskSpace);
        }
        return reasons;
    }

    /** Moves the manifest's rows through each state to Complete, or fails them while there is a wait reason. */
    @Override
    public void startInstallUpdates(final UpdateManifest manifest) {
        final List<OTAInstallWaitReason> reasons = getReasonsNotToInstallUpdates(manifest);
        if (!reasons.isEmpty()) {
            setRows(manifest, UpdateState.Failed, reasons.get(0) == OTAInstallWaitReason.LowBattery
                    ? OTAFailure.BatteryTooLow : OTAFailure.InsufficientDiskSpace, 0f);
            return;
        }
        setRows(manifest, UpdateState.Downloading, OTAFailure.None, 50f);
        setRows(manifest, UpdateState.Downloaded, OTAFailure.None, 100f);
        setRows(manifest, UpdateState.Installing, OTAFailure.None, 100f);
        final long now = System.currentTimeMillis();
        for (final Update update : manifest.getUpdates()) {
            if (update.getType() == UpdateType.OS) {
                osVersion = update.getVersion();
                mLastOSInstallationTime = now;
            } else {
                appVersions.put(update.getPackageName(), update.getVersion());
            }
            mInstallTimes.put(update.getPackageName(), now);
        }
        setRows(manifest, UpdateState.Complete, OTAFailure.None, 100f);
    }

    /** Fails the manifest's unfinished rows; true if there was one. */
    @Override
    public boolean cancelUpdates(final UpdateManifest manifest) {
        final ContentValues values = new ContentValues();
        values.put(Updates.STATE, UpdateState.Failed.value());
        return mResolver.update(Updates.CONTENT_URI, values, Updates.MANIFEST_ID + " = ? AND " + Updates.STATE
                + " NOT IN (?, ?, ?)", new String[] { String.valueOf(manifest.getId()),
                    String.valueOf(UpdateState.Complete.value()), String.valueOf(UpdateState.Failed.value()),
                    String.valueOf(UpdateState.Deduped.value()) }) > 0;
    }

    @Override
    public void registerSideloadCallback(final ISideloadCallback callback) {
        mSideloadCallbacks.add(callback);
    }

    @Override
    public int ensureSideloadCanBeInstalled(final Sideload sideload) {
        return check(sideload).value();
    }

    /** Checks the sideload and, if it may be installed, makes it the installed OS. */
    @Override
    public int installSideload(final Sideload sideload) {
        final OTASideloadException.ErrorType error = check(sideload);
        if (error == OTASideloadException.ErrorType.None) {
            osVersion = sideload.getVersionNumber();
            mLastOSInstallationTime = System.currentTimeMillis();
        }
        return error.value();
    }

    /** A sideload file arrived: reads its build properties and tells the registered callbacks. */
    public void sideloadArrived(final File file) throws IOException, RemoteException {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        final Map<String, String> map = new HashMap<String, String>();
        for (final String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        final Sideload sideload = new Sideload(file, new BuildProperties(map));
        for (final ISideloadCallback callback : mSideloadCallbacks) {
            callback.onSideloadFound(sideload);
        }
    }

    /** The sideload file went away: tells the registered callbacks. */
    public void sideloadRemoved() throws RemoteException {
        for (final ISideloadCallback callback : mSideloadCallbacks) {
            callback.onSideloadLost();
        }
    }

    private OTASideloadException.ErrorType check(final Sideload sideload) {
        if (!sideload.getFile().isFile()) {
            return OTASideloadException.ErrorType.FileNotFound;
        } else if (sideload.isPropertiesEmpty() || sideload.getVersionNumber() == null) {
            return OTASideloadException.ErrorType.InvalidFile;
        } else if (sideload.getVersionNumber() < osVersion) {
            return OTASideloadException.ErrorType.Downgrade;
        } else if (batteryPercent < MIN_BATTERY_PERCENT) {
            return OTASideloadException.ErrorType.LowBatt;
        } else if (freeSpaceBytes < sideload.getFile().length()) {
            return OTASideloadException.ErrorType.NotEnoughDiskSpace;
        }
        return OTASideloadException.ErrorType.None;
    }

    private void setRows(final UpdateManifest manifest, final UpdateState state, final OTAFailure failure,
            final float progress) {
        final ContentValues values = new ContentValues();
        values.put(Updates.STATE, state.value());
        values.put(Updates.FAILURE_REASON, failure.value());
        values.put(Updates.DOWNLOAD_PROGRESS, progress);
        mResolver.update(Updates.CONTENT_URI, values, Updates.MANIFEST_ID + " = ?",
                new String[] { String.valueOf(manifest.getId()) });
    }

    private UpdateState stateOf(final UpdateManifest manifest) {
        final Set<UpdateState> states = new HashSet<UpdateState>();
        try (Cursor cursor = mResolver.query(Updates.CONTENT_URI, new String[] { Updates.STATE },
                Updates.MANIFEST_ID + " = ?", new String[] { String.valueOf(manifest.getId()) }, null)) {
            while (cursor.moveToNext()) {
                states.add(UpdateState.fromValue(cursor.getInt(0)));
            }
        }
        return UpdateState.fromCollection(states);
    }
}
