/*
 * Shows a grid of stamp images and, when one is tapped, renders that image into a new bitmap on
 * the DrawView and marks the current tool finished. The pro flag is read once in the constructor
 * and handed to StampImageAdapter, which dims the same locked positions that the click handler
 * refuses.
 */
package com.elnevex.snap.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogUpgradeToPro;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.utils.GeneralUtils;

public class StampDialog extends Dialog {

	Context sdContext;
	DrawView sdDv;
	/**
	 * Highest free position: with 17, positions 0 through 17 work without pro, and any later tap
	 * opens the upgrade dialog instead.
	 */
	public static int FREE_STAMPS_COUNT = 17;
	boolean isPro = false;

	public StampDialog(Context context, DrawView dv) {

		super(context);
		sdContext = context;
		sdDv = dv;

		// Any nonzero result counts as pro.
		isPro = (GeneralUtils.isPro(context) != 0);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// stamp_dia.xml
		this.setContentView(R.layout.stamp_dia);
		this.setTitle(R.string.choose_btn_txt);
		this.setCanceledOnTouchOutside(true);

		final GridView gridview = (GridView) findViewById(R.id.stamp_view);
		gridview.setAdapter(new StampImageAdapter(sdContext, isPro));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!isPro && position > FREE_STAMPS_COUNT) {
					DialogUpgradeToPro dialog = new DialogUpgradeToPro(sdContext, true);
					dialog.show();
					return;
				}

				ImageView img = (ImageView) v;
				Drawable drawable = img.getDrawable();
				drawable.setDither(true);
				drawable.setFilterBitmap(true);

				// The bitmap takes the drawable's minimum width and height, and ARGB_8888 keeps
				// the transparent area around the stamp.
				sdDv.setDvBitmap(Bitmap.createBitmap(drawable.getMinimumWidth(), drawable.getMinimumHeight(), Bitmap.Config.ARGB_8888));
				Canvas canvas = new Canvas(sdDv.getDvBitmap());
				drawable.draw(canvas);

				sdDv.postInvalidate();
				// Showing OK and Cancel lets the user confirm or drop the placed stamp.
				sdDv.getDvToolSettingsBox().getBtnOk().setVisibility(View.VISIBLE);
				sdDv.getDvToolSettingsBox().getBtnCancel().setVisibility(View.VISIBLE);
				sdDv.getDvTool().setFinished(true);

				// Inside the anonymous listener, this refers to the listener, so getInstance is
				// used to reach the dialog.
				getInstance().cancel();
			}
		});
	}

	protected StampDialog getInstance() {

		return this;
	}

}
