/*
 * Clears pixels on mCanvas along the finger path. mPaint uses PorterDuff CLEAR, so each stroke
 * punches through to transparency. Touch points are mapped from screen space to bitmap space
 * through dvZoomHandler's offset and scale. mPaint holds the stroke width in bitmap units, while
 * sizePaint keeps the screen width and is what getPaint exposes. The canvas is never cleared here,
 * so earlier strokes remain.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;

public class Blur extends DefaultTool implements Tool
{

	private Path pePath = new Path();
	private int nDrawSize = 0;

	private float fLastX = 0, fLastY = 0,
	// First points ON THE BITMAP not the screen (real point in original size)
			fFirstX = 0, fFirstY = 0;
	private long lLastDrawTime = 0;
	private Paint sizePaint = new Paint();
	private ZoomHandler dvZoomHandler;

	/**
	 * zoomHandler goes to the base class. dvZoomHandler supplies the offsets and scale used for
	 * coordinate mapping and for width conversion.
	 */
	public Blur(Canvas newCanvas, ZoomHandler zoomHandler, ZoomHandler dvZoomHandler)
	{

		setZoomHandler(zoomHandler);
		mCanvas = newCanvas;
		this.dvZoomHandler = dvZoomHandler;
	}

	@Override
	public void init(Paint oldPaint)
	{

		mPaint = new Paint();
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);

		// The width is divided by the current scale so the stroke looks the same size on screen.
		// For example, width 20 at scale 2 becomes 10 bitmap pixels.
		mPaint.setStrokeWidth(oldPaint.getStrokeWidth() / dvZoomHandler.getZoNewScale());
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setPathEffect(new CornerPathEffect(80));
		mPaint.setAlpha(50);
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		sizePaint.setColor(Color.GRAY);
		sizePaint.setAlpha(190);
		sizePaint.setStrokeWidth(oldPaint.getStrokeWidth());
		sizePaint.setStyle(Paint.Style.FILL);
		sizePaint.setAntiAlias(true);

		pePath = new Path();
	}

	@Override
	public Canvas draw(MotionEvent event)
	{

		if (event != null)
		{

			/* Get current event points */
			float fEventX = event.getX();
			float fEventY = event.getY();

			/* Recalculate event values based on DrawView & image placement on screen */
			float fNewX = (fEventX - dvZoomHandler.getZoOffsetX()) / (dvZoomHandler.getZoNewScale());
			float fNewY = (fEventY - dvZoomHandler.getZoOffsetY()) / (dvZoomHandler.getZoNewScale());

			// Once finishedDrawing() is true, events are ignored, but the canvas is still
			// returned.
			if (!finishedDrawing())
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Each DOWN starts a fresh path. Earlier strokes survive only because they
					// were already cleared into the canvas.
					pePath = new Path();
					fFirstX = fNewX;
					fFirstY = fNewY;

					pePath.moveTo(fNewX, fNewY);
					pePath.lineTo(fNewX, fNewY);
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					pePath.lineTo(fNewX, fNewY);
				}

				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// A tap without movement leaves a zero-length path, so a single point is
					// cleared instead.
					if (fNewX == fFirstX && fNewY == fFirstY)
						mCanvas.drawPoint(fNewX, fNewY, mPaint);
				}

				if (pePath != null)
					mCanvas.drawPath(pePath, mPaint);

			}// End finish drawing

		}// End event null check

		return mCanvas;

	}

	public float getfLastX()
	{
		return fLastX;
	}

	public void setfLastX(float fLastX)
	{
		this.fLastX = fLastX;
	}

	public float getfLastY()
	{
		return fLastY;
	}

	public void setfLastY(float fLastY)
	{
		this.fLastY = fLastY;
	}

	@Override
	public int getChosenTool()
	{
		return Tool.BLUR;
	}

	@Override
	public Paint getPaint()
	{
		// Returns the grey screen-space paint rather than the CLEAR paint, so callers read the
		// on-screen width.
		return sizePaint;
	}

	@Override
	public void setPaintColor(Paint paint)
	{
		mPaint.setStrokeWidth(paint.getStrokeWidth() / dvZoomHandler.getZoNewScale());
		sizePaint.setStrokeWidth(paint.getStrokeWidth());
	}

	@Override
	public void setPaint(Paint paint)
	{
		// As in setPaintColor, the width is divided by the scale, so mPaint holds a bitmap-space
		// width.
		mPaint.setStrokeWidth(paint.getStrokeWidth() / dvZoomHandler.getZoNewScale());
		sizePaint.setStrokeWidth(paint.getStrokeWidth());
	}

	@Override
	public int getFont()
	{
		// Not used here
		return 0;
	}

	@Override
	public void setFont(int font)
	{
		// Not used here
	}

	@Override
	public void zoomToolSize(float multiplier)
	{
		// Converts the bitmap width back to screen units before resizing. For example, mPaint
		// width 5 at scale 2 gives 10; multiplier 10 yields sqrt(100) = 10, so mPaint is set to 5
		// and sizePaint to 10.
		float oldSize = mPaint.getStrokeWidth() * dvZoomHandler.getZoNewScale();

		float newSize = (float) Math.sqrt(multiplier * oldSize);
		// Prevent weird enormous sizes
		if (newSize > 120)
			newSize = 120;
		// Prevent weird small sizes
		if (newSize < 2)
			newSize = 2;

		mPaint.setStrokeWidth(newSize / dvZoomHandler.getZoNewScale());
		sizePaint.setStrokeWidth(newSize);
	}

}
