package org.velreria.app07;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network helpers.
 */
public class NetUtils {

    /**
     * A network is constrained when the active one is metered (the user may pay for the data),
     * so that polling should be sparing.
     */
    public static boolean isNetworkConstrained(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }
}
