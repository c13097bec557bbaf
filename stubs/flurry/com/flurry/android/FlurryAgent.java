/*
 * Stand-in for the Flurry analytics SDK (an analytics service that no registry serves with these
 * members): it keeps the session and the logged events in the log, and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static int sessions;

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions++;
		log("session started (" + sessions + " open)");
	}

	public static synchronized void onEndSession(Context context) {
		sessions = Math.max(0, sessions - 1);
		log("session ended (" + sessions + " open)");
	}

	public static void onPageView() {
		log("page view");
	}

	public static void logEvent(String eventId) {
		log("event " + eventId);
	}

	private static void log(String message) {
		Log.i(TAG, message);
	}
}
