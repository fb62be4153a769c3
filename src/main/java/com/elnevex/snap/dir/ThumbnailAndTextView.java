/*
 * Builds one list row as a horizontal layout, a padded 96x96 icon followed by a vertically centred
 * label, filled from a ThumbnailAndText.
 */
package com.elnevex.snap.dir;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnevex.snap.R;

public class ThumbnailAndTextView extends LinearLayout {
	private ImageView icon;
	private TextView textView;
	
	public ThumbnailAndTextView(Context context, ThumbnailAndText item) {
		super(context);
		
		this.setOrientation(HORIZONTAL);
		
		// An item without an icon makes the row GONE; placeholder views are added first, and the
		// normal icon and label are still appended after them.
		if (item.getIcon() == null) {
			icon = new ImageView(context);
			addView(icon, new LinearLayout.LayoutParams(96, 96));
	
			textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			addView(textView, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
			this.setVisibility(GONE);
		}
		
		// set icon
		icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		icon.setPadding(20, 10, 20, 10);
		icon.setLeft(10);
		addView(icon, new LinearLayout.LayoutParams(96, 96));
		
		// set text
		textView = new TextView(context);
		textView.setTextColor(getResources().getColor(R.color.dark_text_color));
		textView.setPadding(10, 10, 10, 10);
		textView.setText(item.getText());
		textView.setGravity(Gravity.CENTER_VERTICAL);
		
		addView(textView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
	}

	public void setText(String words) {
		textView.setText(words);
	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}
}
