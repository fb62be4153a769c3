package com.elnevex.snap.colorpicker;

import android.graphics.Paint;

/**
 * Superclass for picker items
 *
 */
public interface Picker {

	/**
	 * Sets the current color
	 * 
	 * @param color The color to set
	 */
	public void setColor(int color);
	
	/**
	 * Sets the OnColorChangedListener to which color changes will be reported
	 * 
	 * @param l The listener
	 */
	public void setOnColorChangedListener(OnColorChangedListener l);
	
	/**
	 * Interface to be implemented to receive color changes
	 *
	 */
	public static interface OnColorChangedListener {
	    public void colorChanged(Paint newPaint);
	}
	/**
	 * Interface to be implemented to receive anything changes
	 *
	 */
	
	public interface  OnAnythingChangedListener{
		/**
		 * Gets every setting chosen in the dialog at once when the user accepts.
		 */
		public void anythingChanged(Paint newPaint, boolean outlineEnabled, boolean shadowEnabled, int newAlpha, float newSize, int fontPosition);
	}
	
}
