/*
 * Stand-in for the support library's context helpers under their shortened name
 * (android.support.v4.content.c). Written from its callers; it hands on to the real
 * android.support.v4.content.ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class c {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Starts a service that will call startForeground, the way the running platform wants it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
