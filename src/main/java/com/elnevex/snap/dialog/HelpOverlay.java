package com.elnevex.snap.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Help texts laid over the editor (help_overlay_layout in activity_main, GONE at first). A tap
 * anywhere closes it and then runs callback, if one is set.
 */
public class HelpOverlay extends FrameLayout {
	
	/**
	 * Set by the editor. When it is null, a tap only hides the overlay.
	 */
	public Runnable callback;
	
	public HelpOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Hidden before the callback runs, so the callback may show the next dialog over
				// the editor.
				setVisibility(View.GONE);
				if(callback != null)
					callback.run();
			}
		});
	}
}
