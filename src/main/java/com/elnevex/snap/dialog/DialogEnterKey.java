/*
 * Lets the user enter a license key and checks it. OK is enabled only while the text has the key
 * shape. A paste button cleans clipboard text into the field, and other buttons open purchase or
 * trial-request pages in a browser. On OK, if phone-state permission is granted, a worker thread
 * calls LicenseKey.isNewKeyValid and posts its int result to a handler on the UI thread. The
 * handler reports the result by toast; on success it clears the ad layout, refreshes the tray
 * notification and closes the dialog. It always ends by hiding the progress bar and re-enabling
 * OK.
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.notification.TrayNotification;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.LicenseKey;
import com.elnevex.snap.utils.PermissionUtils;

public class DialogEnterKey extends Dialog{
	
	/**
	 * Ad container from the caller; its views are removed once a key is accepted.
	 */
	private LinearLayout adMobLayout;
	private EditText editEnterKey;
	private ImageButton btnEnterKeyClipboardPaste;
	private Button btnOk;
	private Button btnCancel;
	private Button btnEnterKeyNew;
	private Button btnRequestKey;
	private TextView tvEnterKeyActive;
	private ProgressBar progressBar;
	/**
	 * The current locale is appended to this base when the request-key button opens it.
	 */
	private final String ASH_URL_REQUEST_LICENSE = "http://linktarget.vendor.example/linktarget/?product=1324&target=trial&edition=eid=18867&lang=";
	private Context keyContext;
	private String TAG = "Snap4Android (dkey)";
	/**
	 * Replaced on each OK tap before the worker starts; the worker reads it to post its result.
	 */
	public Handler mThreadCallbackHandler;
	
	public DialogEnterKey(Context context, LinearLayout adMobLayout)
	{
		super(context);
		this.adMobLayout = adMobLayout;
		keyContext = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enter_key_dialog);
		editEnterKey = (EditText)findViewById(R.id.edit_enter_key);
		btnOk = (Button)findViewById(R.id.btn_enter_key_enter);
		btnCancel = (Button)findViewById(R.id.btn_enter_key_close);
		tvEnterKeyActive = (TextView)findViewById(R.id.tv_enter_key_active);
		btnEnterKeyNew =  (Button)findViewById(R.id.btn_enter_key_new);
		btnEnterKeyClipboardPaste = (ImageButton)findViewById(R.id.btn_enter_key_clipboard_paste);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar_enter_key);
		btnRequestKey = (Button)findViewById(R.id.btn_request_key);
		// A valid stored key shows the active label and fills the field with that key; otherwise
		// the label is removed from the layout.
		boolean keyIsValid = LicenseKey.isExistingKeyFileValidCheck(keyContext);
		if(keyIsValid)
		{
			tvEnterKeyActive.setVisibility(View.VISIBLE);
			editEnterKey.setText(LicenseKey.getRegKey(keyContext));
		}
		else
		{
			tvEnterKeyActive.setVisibility(View.GONE);
		}

		// The prefill above happens before this watcher exists, so it does not change OK's enabled
		// state.
		createEnteredKeyChecker(btnOk, editEnterKey);

		// The paste button is wired only when the clipboard holds text at creation time and is
		// hidden otherwise.
		if(GeneralUtils.hasClipboardText(keyContext))
		{
			btnEnterKeyClipboardPaste.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					pasteTextFromClipboard(editEnterKey);
				}
			});
		}
		else
			btnEnterKeyClipboardPaste.setVisibility(View.GONE);
		
		btnEnterKeyNew.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.vendor.example/de/eur/pin/1324/Apps/Snap-for-Android"));
				keyContext.startActivity(intent);
			}
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Without phone-state permission only a toast appears and no check starts.
				if(PermissionUtils.hasPermissionsPhoneStateOnly(keyContext))
				{
					progressBar.setVisibility(View.VISIBLE);
					btnOk.setEnabled(false);
					// Created here on the UI thread, so the no-argument Handler binds to the main
					// looper and handleMessage may update views.
					mThreadCallbackHandler = createResponseHandler(keyContext, getInstance());
					if(editEnterKey.getText().toString().equals(R.string.enter_key) 
							|| editEnterKey.getText().toString().equals("")
							|| editEnterKey.getText().toString().contains(" ")
								)
					{
						// no usable key entered: nothing to check
					}
					else
					{	
						// The key check runs on a worker thread and returns its int code under
						// "keyAccepted".
						new Thread( new Runnable()
						{
							public void run() 
							{
								int keyAccepted = LicenseKey.isNewKeyValid(editEnterKey.getText().toString(), keyContext);
								Message msg = mThreadCallbackHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putInt("keyAccepted", keyAccepted);
								msg.setData(bundle);
								mThreadCallbackHandler.sendMessage(msg);
							}
						} ).start();
					}				
				}
				else
				{
					Toast.makeText(getContext(), getContext().getString(R.string.permission_needed_id), Toast.LENGTH_LONG).show();
				}
			}
		});	
		
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				getInstance().dismiss();
			}
		});

		btnRequestKey.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ASH_URL_REQUEST_LICENSE + GeneralUtils.getLocale()));
				keyContext.startActivity(browserIntent);
			}
		});			
	}
	private void createEnteredKeyChecker(final Button okButton, final EditText editEnterKey)
	{
		editEnterKey.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String keyText = editEnterKey.getText().toString();
				// The whole uppercased text must be AS followed by exactly six letters or digits.
				// For example, "as12ab3c" becomes "AS12AB3C" and enables OK, while "AS12AB3"
				// disables it because matches needs the full string.
				if(keyText.toUpperCase().matches("AS[[A-Z][0-9]]{6}"))
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);							
			}
		});
	}
	/**
	 * Replaces the field's text with the clipboard text, drops spaces, and, if AS4A appears after
	 * the start, cuts the text so it begins there.
	 */
	protected void pasteTextFromClipboard(EditText pasteIntoView)
	{
		pasteIntoView.setText(GeneralUtils.getTextFromClipboard(keyContext));
		// remove spaces from the pasted text
		String text = pasteIntoView.getText().toString();
		for(int n = 0; n < text.length(); n++)
		{
			if (text.charAt(n) != ' ')
				continue;
			 // A space at index 0 is dropped by keeping the rest of the text; elsewhere the text
			 // is rejoined around the space.
			 if (n == 0)
			    text = text.substring(n+1);
			 else if(text.length() > n)
			     text = text.substring(0, n) + text.substring(n+1);
		}
		for(int n = 0; n< text.length(); n++)
		{
			// AS4A already at index 0 ends the scan with the text unchanged. A later match trims
			// the text to start there and keeps at most 20 characters, so "key:AS4A…" is cut from
			// index 4.
			if(text.substring(n).startsWith("AS4A"))
			{
				if (n == 0)
					break;
				text = text.substring(n, Math.min(n+20, text.length()));
			}
		}
		// Setting the text fires the watcher, so OK follows the cleaned text.
		pasteIntoView.setText(text);
	}	
	public DialogEnterKey getInstance()
	{
		return this;
	}	
	/**
	 * Code 0 accepts the key; 160, 157 and 666 each show their own message; any other code only
	 * resets the controls. oldDialog is the dialog closed on success.
	 */
	public Handler createResponseHandler(final Context mContext, final Dialog oldDialog)
	{
        Handler mHandler = new Handler() {
        	
            @Override
            public void handleMessage(Message msg) {
            	int keyAccepted  = msg.getData().getInt("keyAccepted");            	     
            	if(keyAccepted == 0)
            	{            		
            		Toast.makeText(mContext, mContext.getString(R.string.key_accepted), Toast.LENGTH_LONG).show();
            		adMobLayout.removeAllViews();
            		// A fresh AppSettings is loaded from the context to read the current observer
            		// setting.
            		AppSettings settings = new AppSettings();
            		settings.loadSettings(mContext);
            		
            		if(settings.isObserverOn())
    				{
    					// Hiding and then showing again rebuilds the watching notification while
    					// the observer is on.
    					TrayNotification.hideNotification(mContext, TrayNotification.OBSERVER_IS_WATCHING);
    					TrayNotification.showNotification(mContext, TrayNotification.OBSERVER_IS_WATCHING);
    				}
    				else
    					TrayNotification.hideNotification(mContext, TrayNotification.OBSERVER_IS_WATCHING);
    				
            		// and close the dialog
            		
            		oldDialog.dismiss();
            	}
            	else if (keyAccepted == 160)
            	{
            		Toast.makeText(mContext, mContext.getString(R.string.key_not_accepted), Toast.LENGTH_LONG).show();
            		// Focus goes back to the field so the key can be corrected.
            		editEnterKey.requestFocus();
            	}            	
            	else if (keyAccepted == 157)
            	{
            		Toast.makeText(mContext, mContext.getString(R.string.key_counter_too_high), Toast.LENGTH_LONG).show();
            	}
            	else if (keyAccepted == 666)
            	{
            		Toast.makeText(mContext, mContext.getString(R.string.sending_key_failed), Toast.LENGTH_LONG).show();
            	}
            	// Runs for every code and undoes the progress bar and disabled OK set when OK was
            	// tapped.
            	progressBar.setVisibility(View.GONE);
				btnOk.setEnabled(true);
            }
        };
        return mHandler;
	}
}
