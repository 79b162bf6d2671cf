/*
 * Acts as an interstitial ad helper that never loads or shows an ad. SDK setup, consent, readiness
 * and display each do nothing or return false, so callers always get a consistent "not available"
 * answer.
 */
package org.velreria.app07;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FacebookInterstitialHelper extends InterstitialHelperBase {
	private static final String TAG = "InterstitialHelperBaseBlank";
	protected static final boolean AUDIO_INCLUDED = true;

	/**
	 * Both overloads return false without touching the context, so SDK initialization is never
	 * reported as successful.
	 */
	public static boolean initializeSDK(@NonNull Context context, @NonNull String testDeviceId) {
		return false;
	}

	public static boolean initializeSDK(@NonNull Context context) {
		return false;
	}

	public static void setPersonalizedAdsConsent(@NonNull Context context, boolean isConsentGiven) {
	}

	public FacebookInterstitialHelper(@Nullable String placementId) {
	}

	@Override
	protected boolean shouldShowAds() {
		return false;
	}

	@Override
	protected RunnableTiming getRunnableTiming() {
		return RunnableTiming.HANDLED_BY_SUBCLASS;
	}

	@Override
	protected boolean initializeInterstitial(@NonNull Activity activity) {
		return false;
	}

	@Override
	protected boolean isReadyToShowInterstitial(@NonNull Context context) {
		return false;
	}

	@Override
	protected boolean showInterstitial(@NonNull Activity activity) {
		return false;
	}

	@Override
	protected void hideInterstitial() {
	}

	@Override
	protected void destroyInterstitial() {
	}
}
