/*
 * Stand-in for the Google Mobile Ads SDK (an ad service that no registry serves with these members):
 * it serves no ad, and every load reports that no ad was loaded.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(-2);
	public static final AdSize FULL_BANNER = new AdSize(60);
	public static final AdSize LEADERBOARD = new AdSize(90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
