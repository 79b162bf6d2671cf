/*
 * Checks AdManager with ads turned off. An interstitial request runs its follow-up action before
 * returning and reports interstitials disabled. A banner request returns false and leaves the slot
 * empty.
 */
package org.velreria.app07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void showInterstitialAndRunRunsTheActionAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ran = {false};
        // The one-element array lets the lambda set a flag; checking it right after the call shows
        // the action ran synchronously, not later.
        AdManager.showInterstitialAndRun(activity, () -> ran[0] = true);
        assertTrue(ran[0]);
        assertFalse(AdManager.areInterstitialAdsEnabled());
    }

    @Test
    public void bannerSlotStaysEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout slot = new LinearLayout(activity);
        // Both the false result and the zero child count are checked, so a banner added despite a
        // false result would still fail.
        assertFalse(AdManager.insertBannerAd(activity, slot, false));
        assertEquals(0, slot.getChildCount());
    }
}
