/*
 * Supplies an interstitial helper in the same no-op form. Initialization, readiness checks and
 * show calls all return false, while the consent, hide and destroy calls do nothing. The run
 * timing is reported as handled by the subclass.
 */
package org.velreria.app07;

import android.app.Activity;
import android.content.Context;

public class StartAppInterstitialHelper extends InterstitialHelperBase {

    private static final String TAG = "InterstitialHelperBaseBlank";

    protected static final boolean AUDIO_INCLUDED = true;

    public static boolean initializeSDK(Context appContext) {
        return false;
    }

    public static boolean initializeSDK(Context appContext, String appID) {
        return false;
    }


    public static void setPersonalizedAdsConsent(Context appContext, boolean hasConsent) {

    }

    public StartAppInterstitialHelper(String contentDirectory) {}

    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }

    protected boolean shouldShowAds() {
        return false;
    }

    /**
     * Always reports not ready, so a caller that checks readiness before calling showInterstitial
     * never reaches a show.
     */
    protected boolean isReadyToShowInterstitial(Context context) {
        return false;
    }

    protected boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected void hideInterstitial() {

    }

    @Override
    protected void destroyInterstitial() {

    }

}
