/*
 * Applies the results that other activities hand back to the app, covering a gallery pick, a
 * camera capture and the settings screen. A camera result is turned into a file path through
 * MediaStore, its EXIF orientation is stored in PicOperations, and it is decoded into the editor
 * bitmap. A settings result copies each extra that is present into AppSettings and saves them. It
 * then stops, or stops and restarts, the screenshot observer service and its tray notification. No
 * state is kept between calls, and everything arrives through parameters.
 */
package com.elnevex.snap.main;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.notification.TrayNotification;
import com.elnevex.snap.observer.ObserveScreenshotService;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.ImageFileDecoder;
import com.elnevex.snap.utils.PicOperations;

/**
 * Handles the results from Intents that have been sent to applications outside of
 * this app.
 *
 */
public class ResultHandler
{
	
	/**
	 * Handles the result of picking a photo from the gallery.
	 *
	 */
	public boolean handleSelectPhoto(Context context, Intent data, PicOperations picOp, ContentResolver cr, DisplayMetrics dm)
	{
		// True when the picked picture was loaded, so the caller resets the editor with it.
		return picOp.loadPicFromGallery(context, data, cr, dm);
	}
	
	/**
	 * Handles the result of taking a photo with the camera.
	 *
	 */
	public boolean handleCameraRequest(Context context, Intent data, PicOperations picOp, 
			AppSettings appSettings, DisplayMetrics dm, ContentResolver cr, long captureTime, Uri photoUri)
	{		
		CursorLoader cursorLoader;
    	Cursor cursor;
		
		try
		{
	    	String path;	
	    	String[] projection = { MediaStore.Images.Media.DATA };
			cursorLoader = new CursorLoader(
	    	        context, 
	    	        photoUri, projection, null, null, null);

	    	// loadInBackground runs the query synchronously on the calling thread, and the single
	    	// projected DATA column gives the file path behind photoUri. A null cursor or a
	    	// missing column throws and ends in the catch below.
	    	cursor = cursorLoader.loadInBackground();
	    	

	    	int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	// The result of moveToFirst is not checked, so with no rows getString throws and the
	    	// catch turns that into the failure toast and false.
	    	cursor.moveToFirst();

	    	String tempPath = cursor.getString(column_index_data);
	    	cursor.close();
	    	path = tempPath;

	        // Orientation is read only when the row has a path, and a missing EXIF tag counts as
	        // ORIENTATION_NORMAL.
	        if (tempPath!=null)
	        {
	        	ExifInterface exif = new ExifInterface(tempPath);
	        	int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        	
	        	picOp.setCurrentPictureOri(ori);
	        	
	        	Cursor myCursor =
	        		 cr.query(photoUri, new String[] {
	        			 MediaStore.Images.ImageColumns.ORIENTATION
	        		 },null,null,null);
	        	if (myCursor.getCount()==1)
	        	{
	        		myCursor.moveToFirst();
	        		myCursor.getInt (0);
	        	}
	        	myCursor.close();
	        } 
	        
	    	ImageFileDecoder imageFileDecoder = new ImageFileDecoder();
	    	int isBigCode = imageFileDecoder.isFileBigPic(path, dm);	
	    	// 2: big picture, 1: small picture, anything else: not loadable
	    	if(isBigCode==2)
	    	{
	    		picOp.setEditedBitmap(imageFileDecoder.decodeFileBigPic(path, dm));
	    	}
			else if(isBigCode==1)
			{
				picOp.setEditedBitmap(imageFileDecoder.decodeFileSmallPic(path));
			}
			else
			{
				Toast.makeText(context, context.getString(R.string.could_not_load_the_pic), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		catch(Exception e)
		{
			// Any failure from the query to the decode gives the same toast and false result as a
			// file that cannot be loaded.
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.could_not_load_the_pic), Toast.LENGTH_LONG).show();
			return false;
		}
			
		return true;
	}
	
	/**
	 * Handles the result of the SETTINGS intent.
	 *
	 */
	public boolean handleSettings(Context context, Intent data, PicOperations picOp, AppSettings appSettings)
	{
		if(data.getExtras()!=null)
		{
			Bundle extras = data.getExtras();
			
			// Set when the screenshot path changes or the observer is switched on, so the service
			// is stopped and started again after saving.
			boolean restartObserver = false;
			
			// Only a path that differs from the stored one is written and triggers a restart.
			if(extras.getString("ScreenshotPath")!=null)
			{
				
				if(appSettings.getScreenshotPath().equals(extras.getString("ScreenshotPath")))
				{
					
				}
				else
				{
					appSettings.setScreenshotPath(data.getStringExtra("ScreenshotPath"));
					restartObserver = true;
				}
				
			}
			
			if(extras.getString("SavePath")!=null)
			{
				appSettings.setSavePath(context, data.getStringExtra("SavePath"));
			}
			
			// getInt returns 0 for a missing key, so 0 means no compression was sent and the
			// stored value stays.
			if(extras.getInt("Compression")!=0)
			{
				appSettings.setCompression(extras.getInt("Compression"));
			}
			
			// Boolean options use containsKey because false is a real value, and getBoolean also
			// returns false when the key is missing.
			if(extras.containsKey("FileFormatIsJpg"))
			{
				appSettings.setFileFormatIsJpg(extras.getBoolean("FileFormatIsJpg"));
			}
			// This comes after ScreenshotPath so that switching the observer off wins: the service
			// is stopped, its notification hidden, and any restart from a path change is dropped.
			if(extras.containsKey("ObserverOn"))
			{
				appSettings.setObserverOn(extras.getBoolean("ObserverOn"));
				
				if(appSettings.isObserverOn())
				{
					restartObserver = true;
				}
				else
				{
					Intent intentObs = new Intent(context, ObserveScreenshotService.class);
					context.stopService(intentObs);
					TrayNotification.hideNotification(context.getApplicationContext(), TrayNotification.OBSERVER_IS_WATCHING);
					restartObserver = false;
				}
			}
			if(extras.containsKey("AnalyticsOn"))
			{
				appSettings.setAnalyticsOn(extras.getBoolean("AnalyticsOn"));
			}
			// With the observer on, hiding and then showing refreshes the entry, because
			// showNotification posts nothing while the app still has an active notification.
			if(extras.containsKey("NotificationOn"))
			{
				appSettings.setNotificationOn(extras.getBoolean("NotificationOn"));
				
				//Showing the notification
				if(extras.getBoolean("NotificationOn"))
				{
				
					if(appSettings.isObserverOn())
					{
						TrayNotification.hideNotification(context.getApplicationContext(), TrayNotification.OBSERVER_IS_WATCHING);
						TrayNotification.showNotification(context.getApplicationContext(), TrayNotification.OBSERVER_IS_WATCHING);
					}
					else
					{
						TrayNotification.hideNotification(context.getApplicationContext(), TrayNotification.OBSERVER_IS_WATCHING);
					}
				}
				else
				{
					TrayNotification.hideNotification(context.getApplicationContext(), TrayNotification.OBSERVER_IS_WATCHING);
				}
			}
			
			if(extras.containsKey("KeepOriginal"))
			{
				appSettings.setKeepOriginal(extras.getBoolean("KeepOriginal"));
			}
			
			if(extras.containsKey("ShowShareMessage"))
			{
				appSettings.setShowShareMessage(extras.getBoolean("ShowShareMessage"));
			}
			
			if(extras.containsKey("ShowLastImage"))
			{
				appSettings.setShowLastImageOnStart(extras.getBoolean("ShowLastImage"));
			}		
			
			// Settings are written before any restart and whether or not anything changed.
			appSettings.saveSettings(context);
			
			if(restartObserver)
			{
				// The service is stopped first and then started through a PendingIntent, and a
				// CanceledException from send is only logged.
				Intent obsService = new Intent(context, ObserveScreenshotService.class);
				context.stopService(obsService);
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, obsService, 0);
				  try {
				      // Perform the operation associated with our pendingIntent
				      pendingIntent.send();
				  } catch (PendingIntent.CanceledException e)
				  {
					e.printStackTrace();
				}
			}
		}
		// Always true, even when the result carried no extras.
		return true;
	}
}
