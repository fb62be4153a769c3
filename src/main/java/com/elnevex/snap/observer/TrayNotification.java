/*
 * Shows and removes one ongoing status notification. showNotification picks a watching or
 * not-watching text from mId, titles it with the app name plus " Free" when GeneralUtils.isPro
 * returns 0, and makes a tap bring SnapActivity forward. Both methods use the fixed notification
 * ID 1, so each show replaces the previous notification instead of stacking, and hide removes it
 * whatever mId is passed.
 */
package com.elnevex.snap.observer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.elnevex.snap.R;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.utils.GeneralUtils;

public class TrayNotification {
	public static int OBSERVER_IS_WATCHING = 0;
	public static int OBSERVER_IS_NOT_WATCHING = 1;

	public static void hideNotification(Context context, int mId) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// showNotification always posts with ID 1, whatever its mId.
		mNotificationManager.cancel(1);
	}

	public static void showNotification(Context context, int mId) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Set text which depends on state
		String notificationText;
		// Any mId other than OBSERVER_IS_WATCHING, not only OBSERVER_IS_NOT_WATCHING, selects the
		// not-watching text.
		if (mId == OBSERVER_IS_WATCHING)
			notificationText = context
					.getString(R.string.snap_observing_notification);
		else
			notificationText = context
					.getString(R.string.snap_not_observing_notification);

		// Determine app name
		String appName;
		if (GeneralUtils.isPro(context) != 0)
			appName = context.getString(R.string.app_name);
		else
			appName = context.getString(R.string.app_name) + " Free";

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher_notification))
				.setContentTitle(appName).setContentText(notificationText);

		Intent notificationIntent = new Intent(context, SnapActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses a running SnapActivity and drops any activities above
		// it instead of starting a second copy.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT cancels the earlier pending intent with request code 0 and makes a
		// fresh one.
		PendingIntent pendingContentIntent = PendingIntent.getActivity(
				context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(pendingContentIntent);
		Notification notification = mBuilder.build();
		// Plain assignment clears any flags the builder set; an ongoing notification cannot be
		// swiped away by the user.
		notification.flags = Notification.FLAG_ONGOING_EVENT; // Keep it
																// ongoing
		// Send notification to the notification center(a.k.a. systray)
		mNotificationManager.notify(1, notification);
	}
}
