package com.elnevex.snap.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.tools.Fonts;

import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter for the font names; each row shows its name in its own font (the position is
 * the font id of tools/Fonts) and the selected font is highlighted in the drop-down.
 */
public class SpecialFontAdapter extends ArrayAdapter<CharSequence> {

	/**
	 * -1 marks no row.
	 */
	private int selectedPosition = -1;

	public SpecialFontAdapter(Context context, int resource, List<CharSequence> objects) {
		// A field id of 0 makes the whole row layout the TextView; getView and getDropDownView
		// cast it as one.
		super(context, resource, 0, objects);
	}

	public static SpecialFontAdapter createFromResource(Context context, int textArrayResId, int layoutResId) {
		CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
		return new SpecialFontAdapter(context, layoutResId, Arrays.asList(strings));
	}

	/**
	 * Remembers the chosen font so the drop-down marks it.
	 */
	public void selected(int position) {
		// Redraws the rows so the highlight moves to the new font.
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		// The position doubles as the font id, so the string array must follow Fonts' id order.
		Fonts.setTypeface(tv, position);
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
		Fonts.setTypeface(tv, position);
		// A recycled row may have been the selected one, so the colour is set on every call.
		if (position == selectedPosition) {
			tv.setBackgroundColor(getContext().getResources().getColor(R.color.holo_blue_light));
		} else {
			tv.setBackgroundColor(Color.WHITE);
		}
		return tv;
	}
}
