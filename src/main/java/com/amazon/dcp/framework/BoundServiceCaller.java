package com.amazon.dcp.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds to a service and, once it is connected, hands its binder to {@link #useService(IBinder)}.
 * The subclass calls {@link #unbind()} when it is done with the service.
 */
public abstract class BoundServiceCaller {
    private static final String TAG = BoundServiceCaller.class.getName();

    private final Context mContext;
    private final Intent mIntent;
    private final int mFlags;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                useService(service);
            } catch (final RemoteException e) {
                Log.e(TAG, "Calling " + name + " failed", e);
                unbind();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    public BoundServiceCaller(final Context context, final Intent intent, final int flags) {
        mContext = context;
        mIntent = intent;
        mFlags = flags;
    }

    /**
     * Binds to the service; {@link #useService(IBinder)} is called once it is connected.
     *
     * @return false if the service could not be bound
     */
    public boolean call() {
        if (!mContext.bindService(mIntent, mConnection, mFlags)) {
            Log.e(TAG, "Could not bind to " + mIntent);
            return false;
        }
        return true;
    }

    protected abstract void useService(IBinder service) throws RemoteException;

    /**
     * Releases the connection to the service.
     */
    public void unbind() {
        mContext.unbindService(mConnection);
    }
}
