package org.velreria.app07;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Joins the screens to the ad helpers. Ad networks are not rebuilt here: the helpers are plain
 * stand-ins that answer that no ad shows, so no banner is ever inserted and every action given to
 * showInterstitialAndRun runs straight away.
 */
public class AdManager {
    private static BannerHelperBase sBannerHelper;
    private static InterstitialHelperBase[] sInterstitialHelpers;

    private static synchronized BannerHelperBase getBannerHelper() {
        if (sBannerHelper == null) {
            // No ad network ids are configured.
            sBannerHelper = new StartAppHelper(null);
        }
        return sBannerHelper;
    }

    private static synchronized InterstitialHelperBase[] getInterstitialHelpers() {
        if (sInterstitialHelpers == null) {
            // No ad network ids are configured.
            sInterstitialHelpers = new InterstitialHelperBase[] {
                    new StartAppInterstitialHelper(null),
                    new FacebookInterstitialHelper(null)
            };
        }
        return sInterstitialHelpers;
    }

    /**
     * Inserts a banner into bannerContainer (the screen's R.id.contentAdLayout).
     * parameter slide true to slide the banner up into place.
     * return True if a banner was inserted.
     */
    public static boolean insertBannerAd(Activity activity, ViewGroup bannerContainer, boolean slide) {
        BannerHelperBase helper = getBannerHelper();
        if (!helper.shouldShowAds()) {
            return false;
        }
        return helper.insertAd(activity, bannerContainer,
                slide ? AdHelper.SlideDirection.UP : AdHelper.SlideDirection.NONE);
    }

    /**
     * Returns true if any interstitial helper shows ads.
     */
    public static boolean areInterstitialAdsEnabled() {
        for (InterstitialHelperBase helper : getInterstitialHelpers()) {
            if (helper.shouldShowAds()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an interstitial before runnable runs. When no helper shows one, runnable runs now.
     */
    public static void showInterstitialAndRun(Activity activity, Runnable runnable) {
        for (InterstitialHelperBase helper : getInterstitialHelpers()) {
            if (helper.showInterstitialAndRun(activity, runnable)) {
                return;
            }
        }
        runnable.run();
    }
}
