/*
 * Static helpers over the Google Analytics Android library: one gets a Tracker for an ID, one sets
 * the screen field and sends an event on a given tracker, and one reports an activity start
 * through EasyTracker, which uses its own configured tracker rather than a passed one.
 */
package com.elnevex.snap.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class NAnalytics {

	public static Tracker getAnalyticsTracker(final Context context,
			final String trackerID) {
		return GoogleAnalytics.getInstance(context).getTracker(trackerID);
	}

	public static void sendEventToAnalyticsTracker(final Tracker tracker,
			final String screenName, final String category,
			final String actionName, final String viewLabel, final long value) {
		// "&cd" is the screen-name field; set() keeps it on the tracker, so later hits also carry
		// this screen until it is set again.
		tracker.set("&cd", screenName); // Set screen
		tracker.send(MapBuilder.createEvent(category, // Event Category
				actionName, // Action
				viewLabel, // Label
				value) // Value
				.build());
	}

	public static void sendAppStartToAnalytics(Activity activity) {
		EasyTracker.getInstance(activity).activityStart(activity);
	}
}
