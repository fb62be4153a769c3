/*
 * Shows privacy_dialog without a title. One button opens PrivacyPolicyActivity and leaves the
 * dialog up underneath, so the user comes back to it. The other button stores the acceptance in
 * the shared preferences and dismisses.
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elnevex.snap.PrivacyPolicy.PrivacyPolicyActivity;
import com.elnevex.snap.R;
import com.elnevex.snap.utils.SharedPrefsUtils;

/**
 * Asks on first start to accept the privacy policy. It cannot be cancelled: it only closes by
 * accepting, and the caller starts the app on dismiss.
 */
public class DialogPrivacy extends Dialog {
	
	private Button btnAccept;
	private Button btnShowPolicy;
	private Context privacyContext;
	
	public DialogPrivacy(Context context)
	{
		super(context);
		privacyContext = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_dialog);
		// Back presses and outside taps are both blocked, so the accept button is the only way the
		// dialog closes itself.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		btnAccept = (Button)findViewById(R.id.btn_privacy_accept);
		btnShowPolicy = (Button)findViewById(R.id.btn_privacy_show_policy);
		
		btnShowPolicy.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Uses the constructor's context; the dialog is not dismissed, so it is still
				// waiting when the policy screen is closed.
				Intent intent = new Intent(privacyContext, PrivacyPolicyActivity.class);
				privacyContext.startActivity(intent);
			}
		});
		
		btnAccept.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Stored before dismiss, so a dismiss listener that reads the flag already sees
				// true.
				SharedPrefsUtils.setAcceptedPrivacyPolicy(privacyContext, true);
				dismiss();
			}
		});
	}
}
