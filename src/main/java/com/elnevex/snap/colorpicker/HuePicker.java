package com.elnevex.snap.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical hue bar, red at the top through the spectrum back to red at the bottom; a touch reports
 * the fully saturated, full value colour of the touched hue.
 */
public class HuePicker extends View implements Picker {

	private Paint barPaint = new Paint();
	private Paint markerPaint = new Paint();
	private Paint colorPaint = new Paint();
	private float hue = 0;
	private OnColorChangedListener listener;

	public HuePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(4);
		markerPaint.setColor(Color.BLACK);
		markerPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// One colour stop every 60 degrees of hue.
		int[] colors = new int[7];
		for (int i = 0; i < colors.length; i++) {
			// Seven stops run from 0 to 360 degrees. i = 6 gives 360 % 360 = 0, so red also closes
			// the bar at the bottom.
			colors[i] = Color.HSVToColor(new float[] { i * 60f % 360, 1f, 1f });
		}
		// Null positions space the stops evenly, stop i at i/6 of the height. This matches the y /
		// height * 360 mapping used on touch.
		barPaint.setShader(new LinearGradient(0, 0, 0, h, colors, null, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
		// For example, hue 180 on a 600 px bar puts the marker at y = 300.
		float y = hue / 360f * getHeight();
		canvas.drawRect(2, y - 4, getWidth() - 2, y + 4, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Falls through on purpose, so the first touch already picks a hue.
		case MotionEvent.ACTION_DOWN:
			// The dialog scrolls; a drag on the bar must stay with the bar.
			getParent().requestDisallowInterceptTouchEvent(true);
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Clamped so that drags past either end stay at red.
			float y = Math.max(0, Math.min(event.getY(), getHeight()));
			hue = getHeight() > 0 ? y / getHeight() * 360f : 0;
			// 360 is the same hue as 0.
			if (hue >= 360) {
				// 359.9 keeps the hue below 360, so it stays inside the bar's range.
				hue = 359.9f;
			}
			invalidate();
			if (listener != null) {
				// The same Paint instance is handed to the listener on every change.
				colorPaint.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
				listener.colorChanged(colorPaint);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Moves the marker to the colour's hue; it reports nothing.
	 */
	@Override
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		invalidate();
	}

	@Override
	public void setOnColorChangedListener(OnColorChangedListener l) {
		listener = l;
	}
}
