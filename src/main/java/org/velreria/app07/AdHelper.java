package org.velreria.app07;

/**
 * Common base of the banner and interstitial helpers. A helper says whether it shows ads at all.
 */
public abstract class AdHelper {

    /**
     * Direction a banner slides in from when it is inserted.
     */
    public enum SlideDirection {
        /** The banner appears in place, without sliding. */
        NONE,
        /** The banner slides up into its container. */
        UP
    }

    /**
     * Returns true if this helper shows ads.
     */
    protected abstract boolean shouldShowAds();
}
