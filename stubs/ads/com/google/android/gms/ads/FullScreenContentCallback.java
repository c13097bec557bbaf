/*
 * Stand-in for the Google Mobile Ads SDK (an ad service that no registry serves with these members):
 * it serves no ad, and every load reports that no ad was loaded.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdClicked() {
	}

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}
}
