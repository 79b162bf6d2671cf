/*
 * Provides a banner helper that shows nothing. The SDK setup and consent calls do nothing, and
 * every query returns false, zero or null. Requests to insert an ad or fill a view stub report
 * that no ad was placed.
 */
package org.velreria.app07;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StartAppHelper extends BannerHelperBase
{
    private static final String TAG = "BannerHelperBaseBlank";

    public static boolean initializeSDK(Context appContext) {
        return false;
    }

    public static boolean initializeSDK(Context appContext, String appID) {
        return false;
    }

    public static void setPersonalizedAdsConsent(Context appContext, boolean hasConsent) {

    }

    public View getAdViewHolder(LayoutInflater inflater) {
        return null;
    }

    /**
     * Zero is never a valid Android resource id, so neither the stub id nor the ad layout id
     * refers to a real resource.
     */
    protected int getAdStubID() {
        return 0;
    }

    protected int getAdResourceID() {
        return 0;
    }

    protected boolean initializeAdView(Activity activity, View adView) {
        return false;
    }

    public StartAppHelper(String contentDirectory) {}

    protected boolean shouldShowAds() { return false; }

    public boolean insertAd(Activity activity, ViewGroup bannerContainer, AdHelper.SlideDirection slideDirection) {
        return false;
    }

    public boolean showAdInViewStub(Activity activity) {
        return false;
    }


}
