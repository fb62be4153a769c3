/*
 * Turns a layout of drawing-tool buttons into a tool picker. create() wires the buttons to the
 * owning Toolbox, and each touch listener acts only on ACTION_UP. A tap first runs
 * defaultActionUp, which animates the button, moves the tool settings box away, swaps the zoom
 * button icon and hides the toolbox scroll view after a delay. It then switches the draw view's
 * edit mode and the settings box colour icon. create() must run after the child buttons exist in
 * this layout and before any touch reaches them.
 */
package com.elnevex.snap.toolboxes;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elnevex.snap.R;
import com.elnevex.snap.draw.EditMode;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.SnapAnimation;

public class ToolboxContent extends LinearLayout
{
	/**
	 * The zoom button is not looked up in this layout; create() receives it from the caller.
	 */
	public ImageButton btnToolboxArrow, btnToolboxMarker, btnToolboxBlur, btnToolboxPen, btnToolboxStamp,
			btnToolboxText, btnToolboxZoom;
	public ToolboxContent tbContent = this;
	private Toolbox tcToolbox;
	private ButtonHighlighting tcHighlight;
	private Context tcContext;
	/**
	 * The arrow and marker listeners share this counter. It only grows, so the equality test fires
	 * once per instance, on their fourth combined tap.
	 */
	private int usedArrowOrMarker = 0;

	public ToolboxContent(Context context)
	{
		super(context);
		this.tcContext = context;
	}

	public ToolboxContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.tcContext = context;
	}

	/**
	 * If the child views are not yet inflated, findViewById returns null and the first
	 * setOnTouchListener call throws NullPointerException. Every listener dereferences tcToolbox,
	 * so this must finish before any tap.
	 */
	public void create(Toolbox newToolbox, AppSettings settings, ImageButton zoom)
	{
		tcToolbox = newToolbox;
		tcHighlight = new ButtonHighlighting();

		btnToolboxZoom = zoom;

		btnToolboxArrow = (ImageButton) findViewById(R.id.arrow_btn);
		btnToolboxMarker = (ImageButton) findViewById(R.id.marker_btn);
		btnToolboxBlur = (ImageButton) findViewById(R.id.blur_btn);
		btnToolboxPen = (ImageButton) findViewById(R.id.brush_btn);
		btnToolboxText = (ImageButton) findViewById(R.id.text_btn);
		btnToolboxStamp = (ImageButton) findViewById(R.id.stamp_btn);


		// All six tool buttons start with the same values; the zoom button is not given them here.
		ButtonHighlighting.setAlphaAndScaleButton(btnToolboxArrow, 204, 1.0f);
		ButtonHighlighting.setAlphaAndScaleButton(btnToolboxMarker, 204, 1.0f);
		ButtonHighlighting.setAlphaAndScaleButton(btnToolboxBlur, 204, 1.0f);
		ButtonHighlighting.setAlphaAndScaleButton(btnToolboxPen, 204, 1.0f);
		ButtonHighlighting.setAlphaAndScaleButton(btnToolboxText, 204, 1.0f);
		ButtonHighlighting.setAlphaAndScaleButton(btnToolboxStamp, 204, 1.0f);

		// Returning true consumes DOWN and MOVE as well, so the view's own click handling never
		// runs and only the UP branch changes the tool.
		btnToolboxArrow.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					defaultActionUp(btnToolboxArrow);
					tcToolbox.getDrawView().setEditMode(EditMode.ARROW, false);
					tcToolbox.getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_arrow);

					/* Show nag screen on the fourth arrow or marker use */
					usedArrowOrMarker++;
					if (usedArrowOrMarker == 4)
						GeneralUtils.showNag(tcContext);
				}

				return true;
			}
		});

		btnToolboxMarker.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					defaultActionUp(btnToolboxMarker);
					tcToolbox.getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_marker);
					tcToolbox.getDrawView().setEditMode(EditMode.MARKER, false);

					/* Show nag screen on the fourth arrow or marker use */
					usedArrowOrMarker++;
					if (usedArrowOrMarker == 4)
						GeneralUtils.showNag(tcContext);
				}

				return true;
			}
		});

		btnToolboxBlur.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{

					// When isPro returns 0, nothing is animated, the edit mode stays as it was and
					// the toolbox remains visible.
					if (GeneralUtils.isPro(tcContext) != 0)
					{
						defaultActionUp(btnToolboxBlur);
						tcToolbox.getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_blur);
						tcToolbox.getDrawView().setEditMode(13, false);
					} else
						GeneralUtils.showNag(tcContext);

				}

				return true;
			}
		});

		btnToolboxPen.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					defaultActionUp(btnToolboxPen);
					tcToolbox.getDrawView().setEditMode(EditMode.DRAWING, false);
					tcToolbox.getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_pencil);
				}

				return true;
			}
		});

		btnToolboxText.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					defaultActionUp(btnToolboxText);
					tcToolbox.getDrawView().setEditMode(EditMode.TEXT, false);
					// The text tool is marked unfinished only after the mode switch, so the draw
					// view accepts new text input in TEXT mode.
					tcToolbox.getDrawView().getDvText().setFinished(false);
					tcToolbox.getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_text);
				}

				return true;
			}
		});

		btnToolboxStamp.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					defaultActionUp(btnToolboxStamp);
					tcToolbox.getDrawView().setEditMode(EditMode.STAMP, false);
					tcToolbox.getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_stamp);
					// The stamp dialog opens only after the edit mode is already STAMP.
					tcToolbox.getDrawView().getDvEditMode().showStampDialog();
				}

				return true;
			}
		});

	}

	private void animateClick(ImageButton imgBtn)
	{
		Animation toolButtonAnim = SnapAnimation.animFadeOutAndScale(tcContext);
		imgBtn.startAnimation(toolButtonAnim);
	}

	/**
	 * Shared first step of every tool tap. It must come before the mode switch in each listener
	 * because it also hides the toolbox.
	 */
	public void defaultActionUp(ImageButton imgBtn)
	{
		animateClick(imgBtn);
		tcToolbox.getToolSettingsBox().moveToolboxOutOfSight();

		SnapAnimation.moveZoom(btnToolboxZoom, tcContext, R.drawable.ic_menu_hand);

		// The Handler posts to the looper of the calling thread, which is the UI thread for touch
		// callbacks. The scroll view therefore stays visible for 700 ms while the click animation
		// and move play, then becomes GONE.
		Runnable runnable = new Runnable() {

			@Override
			public void run()
			{
				tcToolbox.getToolboxScrollView().setVisibility(View.GONE);
			}
		};

		new Handler().postDelayed(runnable, 700);
	}

	/* Returns instance of the highlighting helping class */
	public ButtonHighlighting getHighlighting()
	{
		return this.tcHighlight;
	}
}
