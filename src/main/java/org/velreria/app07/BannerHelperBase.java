package org.velreria.app07;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Base of the banner helpers. A helper inserts its banner into the container a screen gives it.
 */
public abstract class BannerHelperBase extends AdHelper {

    /**
     * Inserts a banner into bannerContainer.
     * return True if a banner was inserted, false if the container was left as it is.
     */
    public abstract boolean insertAd(Activity activity, ViewGroup bannerContainer,
            AdHelper.SlideDirection slideDirection);
}
