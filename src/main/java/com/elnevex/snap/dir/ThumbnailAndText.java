/*
 * Holds one list row's label and icon. The icon can be swapped later, which postLoad in
 * DirectoryChooser does to replace a placeholder with a thumbnail. Rows compare by their label
 * text.
 */
package com.elnevex.snap.dir;

import android.graphics.drawable.Drawable;

public class ThumbnailAndText implements Comparable<ThumbnailAndText> {
	private String sText = "";
	private Drawable icIcon;
	private boolean isSelectable = true;

	/**
	 * Dithering is enabled on the passed icon, so it must not be null.
	 */
	public ThumbnailAndText(String text, Drawable thumbnail) {
		this.icIcon = thumbnail;
		icIcon.setDither(true);
		this.sText = text;
	}

	public int compareTo(ThumbnailAndText other) {
		if (this.sText != null)
			return this.sText.compareTo(other.getText());
		else
			throw new IllegalArgumentException();
	}

	public boolean isSelectable() {
		return isSelectable;
	}

	public void setSelectable(boolean selectable) {
		isSelectable = selectable;
	}

	public String getText() {
		return sText;
	}

	public void setText(String text) {
		sText = text;
	}

	public void setIcon(Drawable icon) {
		icIcon = icon;
	}

	public Drawable getIcon() {
		return icIcon;
	}
}
