package org.velreria.app07;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the interstitial helpers. An interstitial is shown before an action (a Runnable) runs;
 * when none is shown the caller runs the action itself.
 */
public abstract class InterstitialHelperBase extends AdHelper {

    /**
     * When the action runs once an interstitial has been shown.
     */
    public enum RunnableTiming {
        /** The subclass runs the action when its interstitial closes. */
        HANDLED_BY_SUBCLASS
    }

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract RunnableTiming getRunnableTiming();

    protected abstract void hideInterstitial();

    protected abstract void destroyInterstitial();

    /**
     * Shows the interstitial if it is ready. An interstitial that is not ready yet is initialized
     * for a later call.
     * return True if an interstitial was shown; false if nothing was shown and runnable has not
     * been run (the caller runs it).
     */
    public boolean showInterstitialAndRun(Activity activity, Runnable runnable) {
        if (!shouldShowAds()) {
            return false;
        }
        if (!isReadyToShowInterstitial(activity)) {
            initializeInterstitial(activity);
            return false;
        }
        return showInterstitial(activity);
    }
}
