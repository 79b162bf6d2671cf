package org.velreria.app07;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager.showInterstitialAndRun so the screen opens
 * after any interstitial.
 */
public class ActivityLauncher implements Runnable {
    private final Activity mActivity;
    private final Intent mIntent;

    public ActivityLauncher(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    @Override
    public void run() {
        mActivity.startActivity(mIntent);
    }
}
