/*
 * Shows upgrade_to_pro_dialog without a title. The feature note is shown or hidden once in
 * onCreate from the constructor flag. The buy button opens the store page through GeneralUtils and
 * then closes the dialog; the close button and outside taps only close it.
 */
package com.elnevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.utils.GeneralUtils;

/**
 * Offers the paid edition; buying opens its store page. With isProFeature the dialog also says
 * that the chosen feature needs it.
 */
public class DialogUpgradeToPro extends Dialog {
	
	private Button btnBuy;
	private Button btnClose;
	private TextView tvProFeature;
	private Context upgradeContext;
	private boolean isProFeature;
	
	public DialogUpgradeToPro(Context context, boolean isProFeature)
	{
		super(context);
		upgradeContext = context;
		this.isProFeature = isProFeature;
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upgrade_to_pro_dialog);
		btnBuy = (Button)findViewById(R.id.btn_upgrade_buy);
		btnClose = (Button)findViewById(R.id.btn_upgrade_close);
		tvProFeature = (TextView)findViewById(R.id.tv_upgrade_pro_feature);
		
		// GONE rather than INVISIBLE, so the note takes no space when the dialog is a plain offer.
		if(isProFeature)
			tvProFeature.setVisibility(View.VISIBLE);
		else
			tvProFeature.setVisibility(View.GONE);
		
		btnBuy.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Called with the context saved at construction, before the dialog closes.
				GeneralUtils.linkToPlayStore(upgradeContext);
				dismiss();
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
