package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ServiceBinder;
import com.amazon.dcp.framework.ThreadHelpers;
import com.amazon.dcp.provider.PendingUpdatesContract;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller interface for OTA. Contains methods to perform update checks and retrieve statistical information
 * for OS, App and Sideload updates.
 *
 * <p>Most methods of this class block and throw an IllegalStateException if they are called on the main thread.
 *
 * <p>OTAController must be constructed before usage and closed prior to going out of scope.
 */
public class OTAController {

    private static final String TAG = OTAController.class.getName();

    /**
     * Time in seconds before binding to the OTA controller service times out
     */
    private static final SettingInteger BIND_TIMEOUT_SECONDS = new SettingInteger("com.amazon.dcp.ota.bindtimeoutseconds",
            OTAController.DEFAULT_BIND_TIMEOUT_SECONDS);

    /**
     * The default number of seconds to wait before timing out on bind
     */
    private static final int DEFAULT_BIND_TIMEOUT_SECONDS = 30;

    /**
     * The service connection is the conduit to the OTA system service
     */
    private IOTAControlService mService;

    /**
     * Records where the service connection was opened; logged if this object is finalized without being closed
     */
    private ServiceNotClosedException mOpenedTrace;

    /**
     * The map of status listeners to their ContentObservers
     */
    private final Map<UpdateStatusListener, UpdateStatusContentObserver> mRegisteredUpdateStatusListeners
            = new ConcurrentHashMap<UpdateStatusListener, UpdateStatusContentObserver>();
    
    /**
     * The map of sideload listeners to their SideloadCallbacks
     */
    private final Map<SideloadListener, SideloadCallback> mRegisteredSideloadListeners
            = new ConcurrentHashMap<SideloadListener, SideloadCallback>();
    
    /**
     * The handler that will call our status listener
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    
    /**
     * The thread that will be used for processing our ContentObserver callbacks. We use a single thread to ensure
     * that, eg, a callback for final state never occurs in a separate blocking thread before a callback for 99% progress
     */
    private ExecutorService mThreadQueue = Executors.newSingleThreadExecutor();
    
    /**
     * Our context, provided in our ctor
     */
    private Context mContext;
    
    /**
     * The resolver to use in listeners, this is derived from the context
     */
    private ContentResolver mResolver;

    /**
     * True if mContext can read settings, so the bind timeout setting can be used
     */
    private boolean mCanReadSettings = true;

    /**
     * Binds to the OTA controller service
     */
    private ServiceBinder mBinder;

    /**
     * Builds a new OTAController in the given context
     *
     * @param context The context with which to bind to the service. This context must have permission to bind to
     * the OTA controller or this object's methods will throw a SecurityException if they are ever called.
     */
    public OTAController(final Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
        mBinder = new ServiceBinder(mContext, new Intent(OTAConstants.ACTION_OTA_CONTROLLER), Context.BIND_AUTO_CREATE);
        try {
            SettingsCache.setContext(mContext);
        } catch (SecurityException e) {
            Log.e(TAG, "DCP clients using OTAController must declare READ_SETTINGS permission in their manifest", e);
            mCanReadSettings = false;
        }
    }

    @Override
    protected void finalize() {
        // catch all because finalizers swallow everything anyway
        try {
            super.finalize();
            if (mOpenedTrace != null) {
                Log.w(TAG,
                        "Releasing service connection in finalizer. "
                                + "Please ensure that you explicitly call close() on your OTAController",
                        mOpenedTrace);
                close();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Finalizer threw", e);
        }
    }
    
    /**
     * Checks for updates from the service. This is a blocking call.
     *
     * @param reason The reason this update is occurring. Must be non-null and non-{@link UpdateCheckReason#Unknown}
     *
     * @param types The types of updates to check for. May be empty, in which case App and OS updates are checked for.
     *
     * @throws IllegalArgumentException If reason is null, Unknown, or types contains null or Unknown values
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error performing the check
     *
     * @return The update manifests returned by the service
     */
    @SuppressWarnings("javadoc")
    public List<UpdateManifest> checkForUpdates(final UpdateCheckReason reason, final UpdateType... types)
            throws OTAUnavailableException {

        Checks.checkNotNull(reason, IllegalArgumentException.class, "Null reason is not permitted");
        Checks.checkNotEquals(UpdateCheckReason.Unknown, reason, IllegalArgumentException.class, "Invalid Reason: %s",
                reason);
        
        final List<UpdateType> updateTypes = createUpdateTypeList(types);
        
        ensureNotRunningOnMainThread();
        ensureServiceConnected();
        
        try {
            return mService.checkForUpdates(reason, updateTypes);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Gets the last time that a update check successfully executed
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return A date representing the last time a successful check was executed, or null if
     * a successful check has never been executed on this device.
     */
    public Date getLastCheckDate() throws OTAUnavailableException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();
        
        try {
            final long millis = mService.getLastCheckTimeInMillis();
            if (millis <= 0) {
                return null;
            }
            return new Date(millis);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Gets the last time that the OS was installed
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return A date representing the last time the OS was installed, or null if the OS update has never been
     * installed on this device
     */
    public Date getLastOSInstallationDate() throws OTAUnavailableException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();
        
        try {
            final long millis = mService.getLastOSInstallationTime();
            if (millis <= 0) {
                return null;
            }
            return new Date(millis);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Gets the last installation date of the package with the given name
     *
     * @param packageName The package name of the app to check for installation
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return The date the package was last installed, or null if the service reports no installation time
     */
    Date getLastInstallationDate(final String packageName) throws OTAUnavailableException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();
        try {
            final long millis = mService.getLastInstallationTime(packageName);
            if (millis <= 0) {
                return null;
            }
            
            return new Date(millis);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Gets the active updates of the types provided. The update types must not contain nulls or unknowns;
     * if no types are given, App and OS updates are used.
     *
     * @param updateTypes The update types to get updates for, must not contain unknowns.
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return The active update manifests for the requested update types.
     */
    public List<UpdateManifest> getActiveUpdates(final UpdateType...updateTypes) throws OTAUnavailableException {
        final List<UpdateType> actualUpdates = createUpdateTypeList(updateTypes);
        ensureNotRunningOnMainThread();
        ensureServiceConnected();

        try {
            return mService.getActiveUpdates(actualUpdates);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    private List<UpdateType> createUpdateTypeList(final UpdateType...updateTypes) {
        final List<UpdateType> actualUpdates = new ArrayList<UpdateType>(Arrays.asList(updateTypes));
        if (actualUpdates.isEmpty()) {
            actualUpdates.add(UpdateType.App);
            actualUpdates.add(UpdateType.OS);
        }
        for (final UpdateType type : actualUpdates) {
            Checks.checkNotNull(type, IllegalArgumentException.class, "Null Update Type is not permitted");
            Checks.checkNotEquals(UpdateType.Unknown, type, IllegalArgumentException.class, "Invalid Update Type: %s",
                    type);
        }
        
        return actualUpdates;
    }
    
    /**
     * Gets the next scheduled update check time in millis
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return The time of the next automatic update check in milliseconds, as reported by the service
     */
    public long getNextCheckTimeInMillis() throws OTAUnavailableException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();
        
        try {
            return mService.getNextCheckTimeInMillis();
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }

    /**
     * Processes a number of updates, see {@link #processManifest(UpdateManifest)}
     *
     * @param updates The updates to process
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return An updated manifest which reflects the status of the provided updates
     */
    UpdateManifest processUpdates(final Update... updates) throws OTAUnavailableException {
        final UpdateManifest updateManifest = new UpdateManifest();
        updateManifest.addUpdates(updates);
        return processManifest(updateManifest);
    }
    
    /**
     * Hands the manifest to the OTA service for processing. This is a blocking call.
     *
     * @param manifest The manifest for which to process updates
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return The manifest returned by the service
     */
    UpdateManifest processManifest(final UpdateManifest manifest) throws OTAUnavailableException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();

        try {
            return mService.processManifest(manifest);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Registers our status listener for the manifest
     *
     * @param manifest must be non-null and persisted to the database
     *
     * @param listener must be non-null and not already registered to any manifest
     *
     * @throws SecurityException if the client lacks the QUERY_PENDING_UPDATES permission
     *
     * @throws IllegalArgumentException if the manifest or listener are invalid
     *
     * @throws IllegalStateException if this object is closed, called on the main thread or the listener is
     * already registered
     */
    public void registerUpdateStatusListener(final UpdateManifest manifest, final UpdateStatusListener listener) {
        ensureHasPermission("com.amazon.dcp.ota.permission.QUERY_PENDING_UPDATES");
        ensureNotRunningOnMainThread();
        ensureNotClosed();

        Checks.checkNotNull(manifest, IllegalArgumentException.class, "A null manifest is not permitted");
        Checks.checkTrue(manifest.isPersisted(), IllegalArgumentException.class,
                "Manifest must be persisted to the database before registering a status listener");
        Checks.checkNotNull(listener, IllegalArgumentException.class, "A null listener is not permitted");
        Checks.checkFalse(mRegisteredUpdateStatusListeners.containsKey(listener), IllegalStateException.class,
                "Attempted to register the same listener to more than one manifest");
        
        mRegisteredUpdateStatusListeners.put(listener, new UpdateStatusContentObserver(manifest, listener));
    }
    
    /**
     * Unregisters a status listener from the manifest it was registered against
     *
     * @param listener the listener to unregister
     *
     * @throws IllegalStateException if this object is closed or if the listener was not registered to any manifest
     */
    public void unregisterStatusListener(final UpdateStatusListener listener) {
        ensureNotClosed();

        final UpdateStatusContentObserver observer = mRegisteredUpdateStatusListeners.get(listener);
        
        Checks.checkNotNull(observer, IllegalStateException.class,
                "Attempted to unregister a listener that was never registered");

        observer.shutdown();
        mRegisteredUpdateStatusListeners.remove(listener);
    }
    
    /**
     * Gets the reasons the service gives for not installing the updates of the manifest
     *
     * @param manifest Must be non-null
     *
     * @return A list of {@link OTAInstallWaitReason}s
     *
     * @throws IllegalArgumentException if the manifest is null
     *
     * @throws IllegalStateException if this object is closed
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     */
    public List<OTAInstallWaitReason> getReasonsNotToInstallUpdates(final UpdateManifest manifest)
            throws OTAUnavailableException {
        ensureServiceConnected();

        Checks.checkNotNull(manifest, IllegalArgumentException.class, "A null manifest is not permitted");
        
        try {
            return mService.getReasonsNotToInstallUpdates(manifest);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Asks the service to start installing the updates in the provided manifest.
     *
     * @param manifest non-null manifest
     *
     * @throws IllegalArgumentException if the manifest is null
     *
     * @throws IllegalStateException if this object is closed
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     */
    public void startInstallUpdates(final UpdateManifest manifest) throws OTAUnavailableException {
        ensureServiceConnected();

        Checks.checkNotNull(manifest, IllegalArgumentException.class, "A null manifest is not permitted");
        
        try {
            mService.startInstallUpdates(manifest);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Cancels the updates in the given manifest.
     *
     * @param manifest The manifest to cancel
     *
     * @throws IllegalStateException if this method is called on the main thread
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @return the result reported by the service
     */
    public boolean cancelUpdates(final UpdateManifest manifest) throws OTAUnavailableException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();
        
        try {
            return mService.cancelUpdates(manifest);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }

    /**
     * Registers a sideload listener to receive events regarding sideloads. Events will be posted to the
     * provided sideload listener for as long as it is registered.
     *
     * @param listener the listener to use, must not be null
     *
     * @throws IllegalArgumentException if listener is null
     *
     * @throws IllegalStateException if this object is closed
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     */
    public void registerSideloadListener(final SideloadListener listener) throws OTAUnavailableException {
        ensureServiceConnected();
        Checks.checkNotNull(listener, IllegalArgumentException.class, "listener may not be null");
        
        try {
            final SideloadCallback callback = new SideloadCallback(listener);
            mService.registerSideloadCallback(callback);
            mRegisteredSideloadListeners.put(listener, callback);
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }

    /**
     * Unregisters a sideload listener from receiving callbacks
     *
     * @param listener the listener to unregister
     *
     * @throws IllegalStateException if this object is closed or if the listener was not registered
     */
    public void unregisterSideloadListener(final SideloadListener listener) throws OTAUnavailableException {
        ensureNotClosed();

        final SideloadCallback callback = mRegisteredSideloadListeners.get(listener);
        
        Checks.checkNotNull(callback, IllegalStateException.class,
                "Attempted to unregister a listener that was never registered");

        callback.shutdown();
        mRegisteredSideloadListeners.remove(listener);
    }
    
    /**
     * Performs checks to determine if the sideload is safe to install
     *
     * @param sideload The sideload for checking
     *
     * @throws IllegalStateException if this method is called on the main thread or this object is closed
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @throws OTASideloadException if the sideload cannot be installed due to low battery, insufficient space,
     * an invalid signature or any number of other circumstances
     */
    public void ensureSideloadCanBeInstalled(final Sideload sideload)
            throws OTAUnavailableException, OTASideloadException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();

        Checks.checkNotNull(sideload, IllegalArgumentException.class, "sideload may not be null");
        
        try {
            throwExceptionOnError(OTASideloadException.ErrorType.fromValue(mService.ensureSideloadCanBeInstalled(sideload)));
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }
    
    /**
     * Installs the provided sideload.
     *
     * @param sideload The sideload file to install
     *
     * @throws IllegalStateException if this method is called on the main thread or this object is closed
     *
     * @throws OTAUnavailableException if there is an error communicating with the service
     *
     * @throws OTASideloadException if the sideload cannot be installed due to low battery, insufficient space,
     * an invalid signature or any number of other circumstances
     */
    public void installSideload(final Sideload sideload) throws OTAUnavailableException, OTASideloadException {
        ensureNotRunningOnMainThread();
        ensureServiceConnected();

        Checks.checkNotNull(sideload, IllegalArgumentException.class, "sideload may not be null");
        
        try {
            throwExceptionOnError(OTASideloadException.ErrorType.fromValue(mService.installSideload(sideload)));
        } catch (RemoteException e) {
            throw new OTAUnavailableException(e);
        }
    }

    private void throwExceptionOnError(final OTASideloadException.ErrorType rawError) throws OTASideloadException {
        switch (rawError) {
        case None:
            return;
        case LowBatt:
            throw new OTASideloadExceptionLowBatt();
        case NotEnoughDiskSpace:
            throw new OTASideloadExceptionNotEnoughDiskSpace();
        case Downgrade:
        case InvalidFile:
        case InvalidSignature:
        case Unknown:
        case FileNotFound:
            // use generic for constructor and message
            throw new OTASideloadExceptionUnrecoverable(rawError);
        }
        throw new IllegalStateException(String.format("Invalid Error Type: %s", rawError));
    }
    
    /**
     * Closes down the OTA controller, this controller is invalid for use once this has been called
     */
    public void close() {
        if (!isClosed()) {
            mThreadQueue.shutdownNow();

            for (final Map.Entry<UpdateStatusListener, UpdateStatusContentObserver> entry : mRegisteredUpdateStatusListeners
                    .entrySet()) {
                entry.getValue().shutdown();
            }
            
            mRegisteredUpdateStatusListeners.clear();
            for (final SideloadCallback callback : mRegisteredSideloadListeners.values()) {
                callback.shutdown();
            }
            mRegisteredSideloadListeners.clear();
            
            mBinder.unbind();
            mOpenedTrace = null;
        }
    }

    /**
     * Returns whether the controller is closed
     *
     * @return true if closed, false otherwise
     */
    public boolean isClosed() {
        return mThreadQueue.isShutdown();
    }

    /**
     * Queries the current status of the updates of the given manifest
     *
     * @param manifest The manifest to get the status for
     *
     * @return A new Status representing the manifest's updates
     */
    public UpdateStatusListener.Status getUpdateStatus(final UpdateManifest manifest) {
        final Cursor cursor = queryStatusFields(manifest);
        try {
            return constructStatusAfterQuery(cursor, manifest);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Implements listening for status changes against the PendingUpdateProvider in OTA
     */
    private class UpdateStatusContentObserver extends ContentObserver {
        
        private final UpdateManifest mManifest;
        private final UpdateStatusListener mListener;
        private final Cursor mUpdateCursor;
        private final Object[] mLocker = new Object[0];
        private float mLastReportedDownloadProgress = -1;
        private UpdateState mLastReportedManifestState = UpdateState.Unknown;
        
        @SuppressWarnings("deprecation")
        public UpdateStatusContentObserver(final UpdateManifest manifest, final UpdateStatusListener listener) {
            super(mHandler);
            
            mManifest = manifest;
            mListener = listener;
            mUpdateCursor = queryStatusFields(manifest);
            mUpdateCursor.registerContentObserver(this);
            
            onChange(true);
        }
        
        @Override
        public void onChange(final boolean selfChange) {
            try {
                mThreadQueue.execute(new Runnable() {

                    @Override
                    public void run() {
                        onChangeImpl();
                    }
                });
            } catch (final RejectedExecutionException reek) {
                // this may occur if we call close() at the same time as an update occurs, unlikely but possible.
                // the fail out result should be the same as if we just returned, since we're already trying
                // to shutdown
                shutdown();
                if (!mThreadQueue.isShutdown()) {
                    throw reek;
                }
            }
        }
        
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("FE_FLOATING_POINT_EQUALITY")
        private void onChangeImpl() {
            final UpdateStatusListener.Status status;
            // requery and read under the lock so that shutdown() cannot close the cursor in between
            synchronized (mLocker) {
                if (mUpdateCursor.isClosed()) {
                    return;
                }
                mUpdateCursor.requery();
                status = constructStatusAfterQuery(mUpdateCursor, mManifest);
            }

            final UpdateState currentState = status.getState();
            final float currentProgress = status.getDownloadProgress();

            if ((currentProgress != mLastReportedDownloadProgress) || (currentState != mLastReportedManifestState)) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onStatusUpdate(status);
                    }
                });
                mLastReportedDownloadProgress = currentProgress;
                mLastReportedManifestState = currentState;
            }
            
            // the following cases represent the terminal cases for our observer. If any of these are met,
            // we no longer have resources that need to be maintained in order to handle status change requests
            if (UpdateState.Failed == currentState
                    || UpdateState.Deduped == currentState
                    || UpdateState.Complete == currentState) {
                shutdown();
            }
        }
        
        public void shutdown() {
            synchronized (mLocker) {
                if (!mUpdateCursor.isClosed()) {
                    mUpdateCursor.unregisterContentObserver(this);
                    mUpdateCursor.close();
                }
            }
        }
    }
    
    /**
     * Constructs a status update from all rows of the given cursor
     *
     * @param cursor The cursor that contains update information
     *
     * @param manifest The manifest to construct this status for
     *
     * @return A new Status representing the cursor's set of updates
     */
    private UpdateStatusListener.Status constructStatusAfterQuery(final Cursor cursor, final UpdateManifest manifest) {
        int index = 0;
        float totalPercent = 0f;
        OTAFailure manifestFailure = OTAFailure.None;
        final Set<UpdateState> states = new HashSet<UpdateState>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            index = cursor.getColumnIndex("State");
            final int stateValue = cursor.getInt(index);
            final UpdateState state = UpdateState.fromValue(stateValue);
            states.add(state);
            
            index = cursor.getColumnIndex("FailureReason");
            final int failureReasonValue = cursor.getInt(index);
            final OTAFailure failure = OTAFailure.fromValue(failureReasonValue);
            if (failure != OTAFailure.None) {
                manifestFailure = failure;
            }
            
            index = cursor.getColumnIndex("DownloadProgress");
            final float downloadProgress = cursor.getFloat(index);
            totalPercent += downloadProgress;
            
            cursor.moveToNext();
        }
        
        final UpdateState state = UpdateState.fromCollection(states);
        final float downloadProgress = totalPercent / cursor.getCount();
        
        return new UpdateStatusListener.Status(manifest, state, manifestFailure, downloadProgress);
    }
    
    /**
     * Queries the status update fields that we care about when this manifest is updated
     *
     * @param manifest The manifest to query for status updates
     *
     * @return A cursor pointing to the fields in the updates table which contain status update information
     */
    private Cursor queryStatusFields(final UpdateManifest manifest) {
        return mResolver.query(PendingUpdatesContract.Updates.CONTENT_URI,
                new String[] {
                        "DownloadProgress", "State", "FailureReason"
                },
                "ManifestID = ?", new String[] {
                    String.valueOf(manifest.getId())
                },
                null);
    }
    
    /**
     * Listener for status changes of a manifest's updates
     */
    public interface UpdateStatusListener {

        /**
         * Instances of Status are passed to a listener registered via
         * {@link OTAController#registerUpdateStatusListener(UpdateManifest, UpdateStatusListener)}
         * to convey the current status of an active OTA update.
         */
        public final class Status {
            private final UpdateManifest mManifest;
            private final UpdateState mState;
            private final OTAFailure mFailure;
            private final float mDownloadProgress;
            
            private Status(final UpdateManifest manifest, final UpdateState state,
                    final OTAFailure failure, final float downloadProgress) {
                mManifest = manifest;
                mState = state;
                mFailure = failure;
                mDownloadProgress = downloadProgress;
            }

            /**
             * Returns the update manifest that this status is for
             *
             * @return The update manifest
             */
            public UpdateManifest getManifest() {
                return mManifest;
            }

            /**
             * Returns the combined state of the updates which reference the manifest in this status.
             *
             * @return The state of the update
             */
            public UpdateState getState() {
                return mState;
            }

            /**
             * Returns the download progress of the current update
             *
             * @return The average download progress of the manifest's updates
             */
            public float getDownloadProgress() {
                return mDownloadProgress;
            }

            /**
             * Returns the failure reason for an update
             *
             * @return The current failure for this update. If none of the updates report a failure,
             * this value will be set to {@link OTAFailure#None}
             */
            public OTAFailure getFailure() {
                return mFailure;
            }
        }

        /**
         * Called on the main thread when the state or download progress of the registered manifest changes.
         */
        void onStatusUpdate(Status status);
    }
    
    /**
     * Listener interface for sideload listeners. Note that this listener will be called on the
     * main thread.
     */
    public interface SideloadListener {
        
        /**
         * Called when a sideload has been found. Note that this method is called on the main thread
         */
        public void onSideloadFound(final Sideload sideload);

        /**
         * Called when a sideload is lost but was previously found. Note that this method is called on
         * the main thread.
         */
        public void onSideloadLost();
    }
    
    /**
     * Dispatcher for incoming sideload events. The sideload events are posted to the main thread
     */
    private class SideloadCallback extends ISideloadCallback.Stub {
        
        private final AtomicBoolean mIsActive = new AtomicBoolean(true);
        private final SideloadListener mListener;
        
        public SideloadCallback(final SideloadListener listener) {
            mListener = listener;
        }

        /**
         * Callbacks will only be received for as long as this object is active. This
         * is used to indicate to this object that it should no longer dispatch messages to
         * its registrar. It is typically used when a listener unregisters from an
         * {@link OTAController}
         */
        private void shutdown() {
            mIsActive.set(false);
        }

        @Override
        public void onSideloadFound(final Sideload sideload) throws RemoteException {
            if (mIsActive.get()) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mListener.onSideloadFound(sideload);
                    }
                });
            }
        }

        @Override
        public void onSideloadLost() throws RemoteException {
            if (mIsActive.get()) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mListener.onSideloadLost();
                    }
                });
            }
        }
        
    }
    
    /**
     * Ensures that the client has the provided permission
     */
    private void ensureHasPermission(final String permission) {
        Checks.checkEquals(PackageManager.PERMISSION_GRANTED, checkPermission(permission), SecurityException.class,
                "Missing required permission: " + permission);
    }

    /**
     * Checks whether this package has been granted the given permission
     */
    private int checkPermission(final String permission) {
        return mContext.getPackageManager().checkPermission(permission, mContext.getPackageName());
    }
    
    private void ensureNotRunningOnMainThread() {
        Checks.checkFalse(ThreadHelpers.isRunningOnMainThread(), IllegalStateException.class,
                "Cannot call this method on the main thread.");
    }
    
    private void ensureNotClosed() {
        Checks.checkFalse(isClosed(), IllegalStateException.class,
                "Cannot reuse this object once it's been closed");
    }
    
    /**
     * This method ensures that we are bound to the OTA service, or returns immediately
     * if this object already has a bound service
     *
     * @throws SecurityException if this object is not permitted to connect to the
     * OTA controller service
     */
    private void ensureServiceConnected() throws OTAUnavailableException {
        ensureHasPermission(OTAConstants.PERMISSION_OTA_CONTROLLER);
        ensureNotClosed();
        
        if (mOpenedTrace == null) {
            try {
                // fall back to the default timeout if the setting cannot be read
                final int timeout = mCanReadSettings ? BIND_TIMEOUT_SECONDS.getValue() : DEFAULT_BIND_TIMEOUT_SECONDS;
                mService = IOTAControlService.Stub.asInterface(mBinder.bind(
                    timeout, TimeUnit.SECONDS));
                Checks.checkNotNull(mService, OTAUnavailableException.class, "Failed to bind to the OTA service");
                mOpenedTrace = new ServiceNotClosedException();
            } catch (InterruptedException e) {
                throw new OTAUnavailableException(e);
            } catch (TimeoutException e) {
                throw new OTAUnavailableException(e);
            }
        }
    }
    
    /*
     * Records where the service connection was opened; logged when an instance of this
     * class is finalized without close() having been called on it
     */
    private static class ServiceNotClosedException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Builds the exception
         */
        public ServiceNotClosedException() {
            super("Application did not close service connection that was opened here");
        }
    }
}
