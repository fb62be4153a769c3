package com.elnevex.snap.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elnevex.snap.settings.AppSettings;
import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles images that are loaded outside of this app but are sent
 * to it to edit them.
 *
 */
class ImageLoader
{
	
	
	/**
	 * Loads the image from the extra intent.
	 * @return the path where the image can be read.
	 */
	public static String getPathFromIntent(Intent mIntent, AppSettings mSettings, ContentResolver contentResolver)
	{
		// Stays empty when the intent is neither a send with a stream nor carries data, so callers
		// must treat an empty string as nothing to load.
		String path = "";
		
		if (Intent.ACTION_SEND.equals(mIntent.getAction()))
		{
			Bundle extras = mIntent.getExtras();
		    if (extras.containsKey(Intent.EXTRA_STREAM))
		    {
		        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
		        String scheme = uri.getScheme();
		        path = uri.getPath();
		        
		        //If the Uri is something like "content://blablabla" we have to do some more stuff.
		        if (scheme.equals(ContentResolver.SCHEME_CONTENT))
				{
		        	//First we need an InputStream.
		        	InputStream input = null;
		        	try
					{
		        		input = contentResolver.openInputStream(uri);
						
		        		// Every shared content URI is copied to this same file name, so each share
		        		// overwrites the previous copy.
		        		path = mSettings.getAppPath()+File.separator +"shared_snap.jpg";
		        		OutputStream output = new FileOutputStream(path);
		        		// Both streams are closed by the copy, also when it fails part way.
		        		IOUtils.copyStream(input, output, true, 1024);
		        		input.close();
		        		output.close();
					} catch (IOException e)
					{
						e.printStackTrace();
						// A failed copy gives nothing to load.
						path = "";
					}
				}
		        else
		        {
		        	//It is already a file:// URI
		        	path = uri.getPath();
		        }
		    }
		}
		//User clicked on an image.
		else if (mIntent.getData() != null)
		{
			// Only a URI path is used here; the scheme of the data URI is not checked.
			if(mIntent.getData().getPath()!=null)
				path = mIntent.getData().getPath();
		}
		return path;
	}
}
