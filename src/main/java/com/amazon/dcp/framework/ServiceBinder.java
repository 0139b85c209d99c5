package com.amazon.dcp.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Binds to a service once and waits for its connection.
 */
public class ServiceBinder {
    private final Context mContext;
    private final Intent mIntent;
    private final int mFlags;
    private final CountDownLatch mConnected = new CountDownLatch(1);
    private volatile IBinder mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mService = service;
            mConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    public ServiceBinder(final Context context, final Intent intent, final int flags) {
        mContext = context;
        mIntent = intent;
        mFlags = flags;
    }

    /**
     * Binds to the service, if not bound yet, and blocks until it is connected.
     *
     * @return the service's binder, or null if no service can be bound for the intent
     * @throws TimeoutException if the service does not connect in time
     */
    public synchronized IBinder bind(final long timeout, final TimeUnit unit)
            throws InterruptedException, TimeoutException {
        if (!mBound) {
            final Intent explicit = toExplicitIntent();
            if (explicit == null || !mContext.bindService(explicit, mConnection, mFlags)) {
                return null;
            }
            mBound = true;
        }
        if (!mConnected.await(timeout, unit)) {
            throw new TimeoutException("Service did not connect within " + timeout + " " + unit);
        }
        return mService;
    }

    /**
     * Releases the connection, if there is one.
     */
    public synchronized void unbind() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
            mService = null;
        }
    }

    // Android refuses implicit service intents: name the component that serves the intent
    private Intent toExplicitIntent() {
        if (mIntent.getComponent() != null) {
            return mIntent;
        }
        final ResolveInfo info = mContext.getPackageManager().resolveService(mIntent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new Intent(mIntent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
}
