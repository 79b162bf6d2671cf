/*
 * Stand-in for the support library's local broadcast manager under its shortened name
 * (android.support.v4.content.f). Written from its callers; every call is handed on to the
 * real android.support.v4.content.LocalBroadcastManager, so broadcasts sent through either
 * name reach receivers registered through the other.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class f {
    private static final Object sLock = new Object();
    private static f sInstance;

    private final LocalBroadcastManager mManager;

    private f(LocalBroadcastManager manager) {
        mManager = manager;
    }

    /**
     * Returns the process-wide instance.
     */
    public static f a(Context context) {
        synchronized (sLock) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            if (sInstance == null || sInstance.mManager != manager) {
                sInstance = new f(manager);
            }
            return sInstance;
        }
    }

    /**
     * Registers a receiver for the intents matching the filter.
     */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters a receiver registered before.
     */
    public void a(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }

    /**
     * Sends the intent to the matching local receivers. Returns true if any matched.
     */
    public boolean a(Intent intent) {
        return mManager.sendBroadcast(intent);
    }
}
