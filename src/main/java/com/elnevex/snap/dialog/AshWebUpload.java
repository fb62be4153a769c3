package com.elnevex.snap.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class AshWebUpload{
	
	/**
	 * Compresses the bitmap into a temp file under the app path and posts it, returning the upload
	 * response; stays "-1" when the bitmap or settings are null or the temp file can't be written.
	 */
	public static String uploadToAshWeb(Bitmap sharePic, AppSettings settings, Context context)
	{
		String response = "-1";	// error by default
        
		if(sharePic != null && settings != null)
		{
			// From API 24 on, file URIs handed to other apps throw; this switch is reached only by
			// reflection, and a failure is only logged.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
			{
				try
				{
					Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
					m.invoke(null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	        
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	       	String date = AppSettings.getCurrentDate();
	       	File shareFile;
	        // JPEG uses the configured quality; PNG ignores quality, so 100 is passed.
	        if(settings.isFileFormatJpg())
	        {
	        	sharePic.compress(Bitmap.CompressFormat.JPEG, settings.getCompression(), bytes);
	        	shareFile = new File(settings.getAppPath() + "/temp" + File.separator
						+ context.getString(R.string.shared_pic_placeholder) + date + ".jpg");	
	        }
	        else
	        {
	        	sharePic.compress(Bitmap.CompressFormat.PNG, 100, bytes);
	        	shareFile = new File(settings.getAppPath() + "/temp" + File.separator
						+ context.getString(R.string.shared_pic_placeholder) + date + ".png");	
	        }	        
			// A failed write is logged and returns the error; nothing is uploaded.
			try
			{
				shareFile.createNewFile();
				FileOutputStream fo = new FileOutputStream(shareFile);
				try
				{
					fo.write(bytes.toByteArray());
				}
				finally
				{
					fo.close();
				}
			}
			catch(IOException el)
			{
				el.printStackTrace();
				return response;
			}
			response = NAshWebUpload.createHttpClientAndExecutePost(shareFile);
		}
        return response;
	}

}
