/*
 * Stand-in for the analytics library's tracker, which no registry here serves. An analytics
 * service is not rebuilt: this tracker sends nothing and only logs what the app hands it.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
		Log.i(TAG, "startNewSession " + accountId + ", dispatch every " + dispatchPeriodSeconds + " s");
	}

	public void trackPageView(String page) {
		Log.i(TAG, "trackPageView " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "trackEvent " + category + ", " + action + ", " + label + ", " + value);
	}

	public void stopSession() {
		Log.i(TAG, "stopSession");
	}
}
