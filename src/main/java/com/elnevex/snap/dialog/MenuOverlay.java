package com.elnevex.snap.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.elnevex.snap.R;

/**
 * The overflow menu over the editor (overflow_menu_layout in activity_main, GONE at first); it
 * holds the menu's buttons, MenuBox wires them.
 */
public class MenuOverlay extends FrameLayout {
	
	public MenuOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void show()
	{
		setVisibility(View.VISIBLE);
		// Runs fade_in again even when the menu is already visible.
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
	}
	
	/**
	 * Does nothing when the menu is already hidden.
	 */
	public void hide()
	{
		if(getVisibility() == View.VISIBLE)
		{
			// Cancels a running fade-in, so it does not finish after the menu is gone.
			clearAnimation();
			setVisibility(View.GONE);
		}
	}
}
