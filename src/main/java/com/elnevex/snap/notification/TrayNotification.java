/*
 * Builds and posts the app's status-bar notifications: one for the screenshot observer, watching
 * or not, and an ongoing one while the floating screenshot button is shown. The int constants act
 * both as mode selectors for getNotification and as the id handed to cancel. showNotification
 * posts under id 1, and only when the app has no active notification as reported on API 23 and up.
 * On API 26 and up each notification is tied to a channel created on demand. hideNotification
 * deletes the observer channel again after cancelling everything, so the next show recreates it.
 */
package com.elnevex.snap.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.elnevex.snap.R;
import com.elnevex.snap.ScreenshotCapturer.ScreenCaptureActivity;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.utils.GeneralUtils;

public class TrayNotification
{
	public static final String NOTIFICATION_NAME = "Screenshot Observer";
	public static final String NOTIFICATION_FLOATER_NAME = "Screenshot Floater";
	public static final String OVERLAY_BUTTON = "Screenshot Button";
	public static final String NOTIFICATION_CHANNEL_ID = "com.elnevex.snap";
	public static final String NOTIFICATION_CHANNEL_FLOATER_ID = "com.elnevex.snap.floater";
	
	/**
	 * These are not final, and each value is both the mode passed to getNotification and the id
	 * passed to cancel.
	 */
	public static int OBSERVER_IS_WATCHING = 0;
	public static int OBSERVER_IS_NOT_WATCHING = 1;
	public static int OVERLAY_BUTTON_IS_SHOWN = 2;
	
	/**
	 * cancelAll already removes every notification of the app, so mId matters only for the cancel
	 * after it. On API 26 and up the observer channel is deleted as well, and
	 * getObserverNotification recreates it on the next show.
	 */
	public static void hideNotification(Context context, int mId)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		mNotificationManager.cancel(mId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
		}
	}
	
	/**
	 * Posts under id 1 whatever mId is, and only when showsNotification reports no active
	 * notification. Below API 23 that check is always false, so every call replaces the id 1
	 * entry.
	 */
	public static void showNotification(Context context, int mId)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(!showsNotification(context))
		{
			mNotificationManager.notify(1, getNotification(context, mId));
		}
	}
	
	/**
	 * OVERLAY_BUTTON_IS_SHOWN selects the floating-button notification, and every other value,
	 * unknown ones included, gives the observer notification.
	 */
	public static Notification getNotification(Context context, int mId)
	{
		if(mId==OVERLAY_BUTTON_IS_SHOWN)
		{
			return getFloatingNotification(context);
		}
		else
		{
			return getObserverNotification(context, mId);
		}
	}
	
	public static Notification getObserverNotification(Context context, int mId)
	{
		String notificationText;
		
		// Any mId other than OBSERVER_IS_WATCHING gets the not-observing text and no action
		// buttons.
		if(mId==OBSERVER_IS_WATCHING)
		{
			notificationText = context.getString(R.string.snap_observing_notification);
		}
		else
		{
			notificationText = context.getString(R.string.snap_not_observing_notification);
		}
		String s;
		// A non-zero isPro result shows the plain app name, while zero appends " Free".
		if (GeneralUtils.isPro(context) != 0)
			s = context.getString(R.string.app_name);
		else
			s = context.getString(R.string.app_name)+" Free";
				
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_notification))
		        .setContentTitle(s)
		        .setContentText(notificationText);
		

		if(mId==OBSERVER_IS_WATCHING)
		{			
			// Both actions are added only on API 21 and up and only while watching. Each
			// setContentIntent here is replaced by the one set at the end, so only the action
			// buttons keep these intents.
			if (Build.VERSION.SDK_INT >= 21)
			{

				Intent intentScreenshot = new Intent(context,ScreenCaptureActivity.class);
				intentScreenshot.putExtra("observer_screenshot", true);
				intentScreenshot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// FLAG_CANCEL_CURRENT with request code 111 cancels any earlier matching
				// PendingIntent. Extras and flags are ignored in that match, so the one
				// getFloatingNotification builds for the same activity is replaced too.
				PendingIntent pendingContentIntent2 = PendingIntent.getActivity(context, 111, intentScreenshot, PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(pendingContentIntent2);			
				mBuilder.addAction(R.drawable.ic_launcher_notification, context.getString(R.string.screenshot), pendingContentIntent2);
		
		
			Intent intent = new Intent(context, SnapActivity.class);
			intent.setAction("get_last_screenshot");
			intent.putExtra("get_last_screenshot", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingContentIntent3 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pendingContentIntent3);			
			mBuilder.addAction(R.drawable.ic_menu_open, context.getString(R.string.edit), pendingContentIntent3);
			}	


		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME);
			mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		Intent notificationIntent = new Intent(context, SnapActivity.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		        Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
	
		// This content intent is the one that remains: a tap brings SnapActivity forward, reusing
		// it when it is already on top.
		PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(pendingContentIntent);
		Notification notification = mBuilder.build();
		// Assignment replaces whatever flags build() set with FLAG_ONLY_ALERT_ONCE, so reposting
		// under the same id does not alert again.
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		
		return notification;
	}
	
	public static Notification getFloatingNotification(Context context)
	{
		String notificationText;
		notificationText = context.getString(R.string.screenshot_button_active);

		
		String s;
		if (GeneralUtils.isPro(context) != 0)
			s = context.getString(R.string.app_name);
		else
			s = context.getString(R.string.app_name)+" Free";
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_notification))
		        .setContentTitle(s)
		        .setContentText(notificationText);
		
		// The stop, share and discard actions all broadcast the action "capture" and differ only
		// in extras. Since extras are ignored when PendingIntents are matched, the distinct
		// request codes 110, 112 and 113 are what keep them apart; with flag 0 a shared code would
		// reuse the first one's extras.
		Intent intent = new Intent("capture");
		intent.putExtra("remove", true);
		PendingIntent pendingContentIntent = PendingIntent.getBroadcast(context, 110, intent, 0);
		mBuilder.setContentIntent(pendingContentIntent);			
		mBuilder.addAction(R.drawable.ic_menu_exit, context.getString(R.string.stop_capturing), pendingContentIntent);
		
		Intent intentStart = new Intent(context,ScreenCaptureActivity.class);
		intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingContentIntent2 = PendingIntent.getActivity(context, 111, intentStart, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(pendingContentIntent2);			
		mBuilder.addAction(R.drawable.elements4, context.getString(R.string.how_to_screenshot_title_title), pendingContentIntent2);
		
		//-- Share
		Intent intentShare = new Intent("capture");
		intentShare.putExtra("share", true);
		PendingIntent pendingContentIntent3 = PendingIntent.getBroadcast(context, 112, intentShare, 0);
		mBuilder.setContentIntent(pendingContentIntent3);			
		mBuilder.addAction(R.drawable.ic_menu_share, context.getString(R.string.share), pendingContentIntent3);
		
		//-- Delete
		Intent intentDelete = new Intent("capture");
		intentDelete.putExtra("delete", true);
		
		PendingIntent pendingContentIntent4 = PendingIntent.getBroadcast(context, 113, intentDelete, 0);
		mBuilder.setContentIntent(pendingContentIntent4);			
		mBuilder.addAction(R.drawable.ic_bin, context.getString(R.string.discard), pendingContentIntent4);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createNotificationChannel(context, NOTIFICATION_CHANNEL_FLOATER_ID, NOTIFICATION_FLOATER_NAME);
			mBuilder.setChannelId(NOTIFICATION_CHANNEL_FLOATER_ID);
		}

		// As in the observer notification, only this last content intent stays, and the earlier
		// calls only supply the action buttons.
		Intent backToActivityIntent = new Intent(context, ScreenCaptureActivity.class);
		backToActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent backToActivtyPending = PendingIntent.getActivity(context, 0, backToActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		mBuilder.setContentIntent(backToActivtyPending);
		Notification notification = mBuilder.build();
		// FLAG_ONGOING_EVENT replaces the other flags and keeps the notification from being swiped
		// away while the button is shown.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
					
		return notification;
	}
	
	/**
	 * Called each time a notification is built, and creating a channel whose id already exists
	 * does not add a second channel.
	 */
	private static void createNotificationChannel(Context context, String channelId, String channelName){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setShowBadge(true);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(notificationChannel);
		}
	}
	
	/**
	 * getActiveNotifications lists only this app's notifications, so any of them, including the
	 * floating one, counts. Below API 23 the call is unavailable and the method reports false.
	 */
	public static boolean showsNotification(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            return notifications.length > 0;
        }
        return false;
    }
}
