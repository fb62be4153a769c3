/*
 * Uploads the current edited picture when the user asks and passes the result back to the UI
 * thread. Tapping upload first disables the button. If isPro returns nonzero, a worker thread runs
 * AshWebUpload.uploadToAshWeb and posts the returned string under "AshWebUrl" to a handler made by
 * NAshWebUpload.createResponseHandler. Otherwise the dialog closes and an upgrade dialog opens.
 * The handler field is set before the thread starts because the worker reads it to send its
 * message.
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.PicOperations;

public class DialogAshWeb extends Dialog {
	
	private Button btnClose;
	private Button btnUpload;
	private ProgressBar progress;
	
	PicOperations mPicOps;
	Context ashContext;
	
	public Handler mThreadCallbackHandler;
	private AppSettings mSettings;	
	
	public DialogAshWeb(Context context, PicOperations mPicOps, AppSettings mSettings)
	{
		super(context);
		ashContext = context;
		this.mSettings = mSettings;
		// Both references are kept for the upload click, where the worker thread reads the edited
		// bitmap and the settings.
		this.mPicOps = mPicOps;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.ash_web_upload_title);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ash_web_upload_dialog);
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_snap_logo);
		
		btnClose = (Button)findViewById(R.id.btn_ash_web_upload_close);
		btnUpload = (Button)findViewById(R.id.btn_ash_web_upload_start);
		progress = (ProgressBar)findViewById(R.id.progressBarUpload);
		setCanceledOnTouchOutside(true);
		
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();				
			}			
		});
		
		btnUpload.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Disabled and grayed before anything else so that repeated taps don't start more
				// uploads or upgrade dialogs.
				btnUpload.setClickable(false);
				btnUpload.setTextColor(Color.GRAY);
				if(0 != GeneralUtils.isPro(ashContext))
        		{
					progress.setVisibility(View.VISIBLE);
					mThreadCallbackHandler = NAshWebUpload.createResponseHandler(ashContext, getInstance());
					new Thread( new Runnable()
					{
						public void run() 
						{
							// Runs off the UI thread because uploadToAshWeb writes a file and then
							// posts it. Per that method, url is "-1" when the bitmap or settings
							// are null or the temp file can't be written.
							String url = AshWebUpload.uploadToAshWeb(mPicOps.getEditedBitmap(), mSettings, ashContext);
							Message msg = mThreadCallbackHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("AshWebUrl", url);
							msg.setData(bundle);
							mThreadCallbackHandler.sendMessage(msg);
						}
					} ).start();				
        		}
				else
				{
					// This dialog is closed first so the upgrade dialog opens on its own.
					dismiss();
					DialogUpgradeToPro dialog = new DialogUpgradeToPro(ashContext, true);
					dialog.show();
				}
			}			
		});
	}
	
	/**
	 * The listeners are anonymous classes in which this means the listener, so they call this
	 * method to pass the dialog itself.
	 */
	public Dialog getInstance()
	{
		return this;
	}

}
