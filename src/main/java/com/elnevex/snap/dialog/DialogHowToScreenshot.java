/*
 * A title-less dialog from how_to_screenshot_dialog whose single button only dismisses it; a tap
 * outside closes it too.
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
 * Tells how to take a screenshot; shown after the first-start help overlay is closed.
 */
public class DialogHowToScreenshot extends Dialog {
	
	private Button btnClose;
	
	public DialogHowToScreenshot(Context context)
	{
		super(context);
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		// Kept before setContentView, because the window refuses feature requests after its
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.how_to_screenshot_dialog);
		btnClose = (Button)findViewById(R.id.btn_how_to_screenshot_close);
		
		btnClose.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				dismiss();
			}
		});
	}
}
