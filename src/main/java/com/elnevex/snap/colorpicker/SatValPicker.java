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
 * Square of the colours of one hue: saturation grows from left to right, value from bottom to top.
 * A touch reports the colour under the finger.
 */
public class SatValPicker extends View implements Picker {

	private Paint satPaint = new Paint();
	private Paint valPaint = new Paint();
	private Paint markerPaint = new Paint();
	private Paint colorPaint = new Paint();
	/** hue, saturation, value of the current colour */
	private float[] hsv = new float[] { 0f, 1f, 1f };
	private OnColorChangedListener listener;

	public SatValPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(3);
		markerPaint.setColor(Color.WHITE);
		markerPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Darkening from top to bottom, drawn over the saturation gradient.
		valPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		// Rebuilt on every resize, because the gradient spans the current width.
		updateSatShader();
	}

	private void updateSatShader() {
		int hueColor = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		satPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), satPaint);
		canvas.drawRect(0, 0, getWidth(), getHeight(), valPaint);
		// For example, saturation 0.5 and value 0.25 on a 400x400 square put the marker at (200,
		// 300).
		float x = hsv[1] * getWidth();
		float y = (1f - hsv[2]) * getHeight();
		// A dark marker on the light upper left, a white one elsewhere.
		markerPaint.setColor(hsv[2] > 0.5f && hsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(x, y, 10, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Falls through on purpose, so the first touch already picks a colour.
		case MotionEvent.ACTION_DOWN:
			// The dialog scrolls; a drag on the square must stay with the square.
			getParent().requestDisallowInterceptTouchEvent(true);
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// With no size the colour stays as it is, but it is still reported.
			if (getWidth() > 0 && getHeight() > 0) {
				hsv[1] = Math.max(0f, Math.min(event.getX() / getWidth(), 1f));
				hsv[2] = 1f - Math.max(0f, Math.min(event.getY() / getHeight(), 1f));
			}
			invalidate();
			if (listener != null) {
				// The hue reported is the one last given to setColor.
				colorPaint.setColor(Color.HSVToColor(hsv));
				listener.colorChanged(colorPaint);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the colour's hue and puts the marker on its saturation and value; it reports nothing.
	 */
	@Override
	public void setColor(int color) {
		// Overwrites all three components. The hue may change, so the saturation gradient is
		// rebuilt.
		Color.colorToHSV(color, hsv);
		updateSatShader();
		invalidate();
	}

	@Override
	public void setOnColorChangedListener(OnColorChangedListener l) {
		listener = l;
	}
}
