/*
 * Gates analytics on the user's setting: the constructor picks one of two tracker IDs by whether
 * GeneralUtils.isPro returns nonzero, and each send call checks Settings.isAnalyticsOn first and
 * does nothing when it is off.
 */
package com.elnevex.snap.analytics;

import android.app.Activity;
import android.content.Context;

import com.elnevex.snap.settings.Settings;
import com.elnevex.snap.utils.GeneralUtils;
import com.google.analytics.tracking.android.Tracker;

public class Analytics {

	private Tracker tracker;
	private Settings settings;

	public Analytics(Context context, Settings settings) {
		if (GeneralUtils.isPro(context) != 0) // Pro version
			tracker = NAnalytics.getAnalyticsTracker(context, "UA-PLACEHOLDER-PRO");
		else // Free Version
			tracker = NAnalytics.getAnalyticsTracker(context, "UA-PLACEHOLDER-FREE");
		this.settings = settings;
	}

	/**
	 * Reorders the arguments into NAnalytics' parameter order and always sends an event value of
	 * 0.
	 */
	public void sendEventToAnalytics(String category, String screenName,
			String viewLabel, String actionName) {
		if (settings.isAnalyticsOn())
			NAnalytics.sendEventToAnalyticsTracker(tracker, screenName,
					category, actionName, viewLabel, 0L);
	}

	public void sendStart(Activity activity) {
		if (settings.isAnalyticsOn())
			NAnalytics.sendAppStartToAnalytics(activity);
	}
}
