/*
 * Static helpers that set an ImageButton's alpha, on the 0–255 integer scale of
 * ImageView.setAlpha(int), and its X/Y scale to show it as pressed, normal or disabled.
 * highlightButton and resetHighlightButton do nothing below Honeycomb, and setAlphaAndScaleButton
 * changes scale only from Honeycomb on. setDisabled and setEnabled change alpha only and return
 * false for a null button.
 */
package com.elnevex.snap.toolboxes;

import android.os.Build;
import android.widget.ImageButton;

// This class is a wrapper for the highlighting animations of buttons (the alpha and scaleX/Y values)
public class ButtonHighlighting {
	ImageButton imgBtn;

	public static boolean highlightButton(ImageButton imgBtn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Alpha 80 with scale 0.7 dims and shrinks the button; resetHighlightButton undoes
			// this with 204 and 1.0.
			imgBtn.setAlpha(80);
			imgBtn.setScaleX(0.7f);
			imgBtn.setScaleY(0.7f);
		}
		return true;
	}

	public static boolean resetHighlightButton(ImageButton imgBtn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			imgBtn.setAlpha(204);
			imgBtn.setScaleX(1.0f);
			imgBtn.setScaleY(1.0f);
		}
		return true;
	}

	public static boolean setAlphaAndScaleButton(ImageButton imgBtn, int alpha, float scale) {
		imgBtn.setAlpha(alpha);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (imgBtn != null) {
				imgBtn.setScaleX(scale);
				imgBtn.setScaleY(scale);
			}
		}
		return true;
	}

	public static boolean  setDisabled(ImageButton imgBtn) {
		if (imgBtn != null) {
			imgBtn.setAlpha(20);
			return true;
		}
		return false;
	}

	public static boolean setEnabled(ImageButton imgBtn) {
		if (imgBtn != null) {
			imgBtn.setAlpha(204);
			return true;
		}
		return false;
	}
	
}
