/*
 * Straight-line tool: ACTION_DOWN sets both endpoints to the touch point, ACTION_MOVE updates the
 * end, and ACTION_UP fixes the end and marks the tool finished. Each draw call paints the line
 * onto the shared canvas, with an optional outline pass first, and passes the endpoints to
 * GeneralUtils.correctRect to update the mask rect. When drawing is finished or the event is null,
 * the canvas is cleared before the line is painted again. init must run before draw, because it
 * creates the paint and PaintUtils.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.utils.GeneralUtils;

public class Line extends DefaultTool implements Tool
{
	// ==========================================================
	// FIELDS
	// ==========================================================

	private Point pLineStart = new Point();
	private Point pLineEnd = new Point();
	public float fOldToolSize = 0;
	private RectF maskRect = new RectF();

	// ==========================================================
	// METHODS
	// ==========================================================

	/**
	 * Creates a new line tool that draws on the given canvas.
	 */
	public Line(Canvas newCanvas, ZoomHandler zoomHandler)
	{
		this.mCanvas = newCanvas;
		setZoomHandler(zoomHandler);
	}
	
	@Override
	public void init(Paint oldPaint)
	{
		this.mPaint = new Paint();
		mPaint.setColor(oldPaint.getColor());
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(oldPaint.getStrokeWidth());
		mPaint.setFilterBitmap(true);
		// PaintUtils is built with the LINE id, and its outline paints are used when outlining is
		// on.
		mPaintUtils = new PaintUtils(getChosenTool(), mPaint);	
	}
	
	@Override
	public Canvas draw(MotionEvent event)
	{
		if (!mFinishedDrawing && event != null)
		{
			// real drawing
			switch (event.getAction())
			{
			// Both points start at the touch location, so the first draw renders a zero-length
			// line.
			case MotionEvent.ACTION_DOWN:
				// set starting point
				pLineStart.set((int) event.getX(), (int) event.getY());
				// set ending point
				pLineEnd.set((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_UP:
				// update ending point
				pLineEnd.set((int) event.getX(), (int) event.getY());
				setFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// update ending point
				pLineEnd.set((int) event.getX(), (int) event.getY());
				break;
			}
		}
		else
		{
			// clean up
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		// after initialization, we can draw the line using drawLine
		if (mOutlineEnabled) {
			// The outline paint goes down first and transInsidePaint over it, then the main paint
			// on top; changing this order changes how the layers show.
			mCanvas.drawLine(pLineStart.x, pLineStart.y, pLineEnd.x, pLineEnd.y, mPaintUtils.outlinePaint);
			mCanvas.drawLine(pLineStart.x, pLineStart.y, pLineEnd.x, pLineEnd.y, mPaintUtils.transInsidePaint);
		}
		mCanvas.drawLine(pLineStart.x, pLineStart.y, pLineEnd.x, pLineEnd.y, mPaint);
		//update the mask rect
		GeneralUtils.correctRect(maskRect, pLineStart.x, pLineStart.y, pLineEnd.x, pLineEnd.y);
		return mCanvas;
	}

	@Override
	public int getFont()
	{
		return 0;
	}

	@Override
	public void setFont(int font)
	{
	}

	@Override
	public int getChosenTool()
	{
		return Tool.LINE;
	}

	@Override
	public PointF getCenter()
	{
		// The zoom handler computes the center from the two endpoints.
		return mZoomHandler.updateCenterPoint(pLineStart, pLineEnd);
	}

	@Override
	public RectF getMaskRect()
	{
		return maskRect;
	}
}
