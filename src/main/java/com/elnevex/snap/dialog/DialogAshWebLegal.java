/*
 * Shows a consent dialog before the upload dialog. Accepting stores the checkbox state as the
 * don't-ask-again setting, opens a DialogAshWeb with the same context, picture operations and
 * settings, and closes this dialog. Tapping the privacy text opens the policy page in a browser,
 * with the current locale appended to the base address.
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.PicOperations;

public class DialogAshWebLegal extends Dialog {
	
	private Button btnAccept;
	private CheckBox chkBox;
	private AppSettings ashSettings;
	private Context ashContext;
	private PicOperations ashPicOps;
	private TextView tvPrivacy;
	/**
	 * Ends with lang= so the string from GeneralUtils.getLocale can be appended directly at click
	 * time.
	 */
	private String privacyUrl = "http://linktarget.vendor.example/linktarget/?target=privacypolicy&lang=";
	
	
	public DialogAshWebLegal(Context context, AppSettings settings, PicOperations mPicOps)
	{
		super(context);
		ashSettings = settings;
		ashContext = context;
		ashPicOps = mPicOps;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ash_web_upload_dialog_legal);
		btnAccept = (Button)findViewById(R.id.btn_ok_ash_web_legal);
		chkBox = (CheckBox)findViewById(R.id.checkbox_dont_ask_again);
		tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
		
		btnAccept.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View arg0) 
            {
                // The boolean is written whether or not the box is checked, so an unchecked box
                // stores false.
                ashSettings.setAshWebLegalDontAskAgain(chkBox.isChecked());
                DialogAshWeb ashWebDialog = new DialogAshWeb(ashContext,
						ashPicOps, ashSettings);
				ashWebDialog.show();
				// Dismissed after the upload dialog is shown, so the user moves straight from
				// consent to upload.
				dismiss();
            }
        });
		
		tvPrivacy.setOnClickListener(new View.OnClickListener() 
		{
           public void onClick(View arg0) 
           {
        	   String url = privacyUrl + GeneralUtils.getLocale();
        	   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	   // ACTION_VIEW on a parsed web address lets the system choose a browser, started
        	   // from the dialog's context.
        	   ashContext.startActivity(browserIntent);
           }
       });
	}
}
