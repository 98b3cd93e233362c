/*
 * Stand-in for the StartApp ad network's interstitial: an ad service is not rebuilt here, so
 * this shows no ad and lets the screens that hold one run as they would without a network.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
