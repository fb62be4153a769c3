/*
 * A title-less dialog built in onCreate from help_dialog. One button hands over to the HelpOverlay
 * given to the constructor, the other button only dismisses, and a tap outside closes it as well.
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.elnevex.snap.R;

/**
 * Short help text; its button closes the dialog and shows the help overlay on the editor.
 */
public class DialogHelp extends Dialog {
	
	private Button btnShowOverlay;
	private Button btnClose;
	private HelpOverlay helpOverlay;
	
	public DialogHelp(Context context, HelpOverlay helpOverlay)
	{
		super(context);
		this.helpOverlay = helpOverlay;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		// Must come before setContentView, because a window feature can't be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_dialog);
		btnShowOverlay = (Button)findViewById(R.id.btn_help_show_overlay);
		btnClose = (Button)findViewById(R.id.btn_help_close);
		
		btnShowOverlay.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// The dialog goes first so the overlay shows over the bare editor; helpOverlay
				// must not be null or this click throws.
				dismiss();
				helpOverlay.setVisibility(View.VISIBLE);
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				dismiss();
			}
		});
	}
}
