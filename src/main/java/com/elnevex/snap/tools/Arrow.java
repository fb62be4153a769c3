/*
 * Draws one straight arrow on mCanvas from touch events. ACTION_DOWN records the start point, MOVE
 * and UP record the end point and rebuild the path, and UP sets mFinishedDrawing so that later
 * calls only redraw the stored arrow. createArrowPath derives the two barb points from the unit
 * direction and stroke width, builds an optional outline path and updates maskRect. init must run
 * before draw because draw uses mPaint and mPaintUtils.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.utils.GeneralUtils;

public class Arrow extends DefaultTool implements Tool
{

	/**
	 * Touch coordinates are truncated to whole pixels when stored here.
	 */
	private Point pStart = new Point(), pEnd = new Point();
	private PointF pOutlineStart = new PointF(), pOutlineLeft = new PointF(), pOutlineRight = new PointF(),
			left = new PointF(), right = new PointF();
	private Path arPath = null, arOutlinePath = null;
	/**
	 * Guards mPaint so that colour and width are copied only on the first init. Later calls keep
	 * the current paint and only rebuild PaintUtils around it.
	 */
	private boolean initialized = false;
	private int nDrawSize = 0;
	private RectF maskRect = new RectF();

	public Arrow(Canvas newCanvas, ZoomHandler zoomHandler)
	{
		mCanvas = newCanvas;
		setZoomHandler(zoomHandler);
	}

	@Override
	public void init(Paint oldPaint)
	{
		if (!initialized)
		{
			mPaint = new Paint();
			mPaint.setColor(oldPaint.getColor());
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.BUTT);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setStrokeWidth(oldPaint.getStrokeWidth());
			mPaint.setFilterBitmap(true);

			initialized = true;
		}

		mPaintUtils = new PaintUtils(getChosenTool(), mPaint);
		mPaintUtils.updatePaint(mPaint);
	}

	@Override
	public Canvas draw(MotionEvent event)
	{

		// Each event clears the canvas. While drawing, it updates the end point; once finished,
		// or when called with a null event, the stored arrow is redrawn.
		if (!mFinishedDrawing && event != null)
		{
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				arPath = new Path();
				pStart.set((int) event.getX(), (int) event.getY());
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				pEnd.set((int) event.getX(), (int) event.getY());
				createArrowPath(pStart, pEnd);
			} else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				pEnd.set((int) event.getX(), (int) event.getY());
				createArrowPath(pStart, pEnd);
				mFinishedDrawing = true;
			}

			// This test also passes on ACTION_DOWN after an earlier arrow, when pEnd still holds
			// the previous end point, so the path briefly runs from the new start to the old end.
			if (pEnd.x != 0)
			{
				createArrowPath(pStart, pEnd);
			}
		} else
		{
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			createArrowPath(pStart, pEnd);
		}

		if (isOutlineEnabled())
		{
			drawPath(arOutlinePath, mPaintUtils.getOutlinePaint());
			drawPath(arPath, mPaintUtils.transInsidePaint);
		}

		// close() adds a segment from the right barb back to end, the point of the last moveTo.
		arPath.close();
		drawPath(arPath, mPaint);
		return mCanvas;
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

	private void drawPath(Path path, Paint paint)
	{
		if (path != null)
			mCanvas.drawPath(path, paint);
	}

	private void createArrowPath(Point start, Point end)
	{

		float ax = end.x - start.x, ay = end.y - start.y;

		// When start and end are the same point, aLen is 0 and the direction stays 0, so the barbs
		// end at the tip.
		float aLen = (float) Math.sqrt(ax * ax + ay * ay);
		if (aLen > 0) {
			ax /= aLen;
			ay /= aLen;
		}

		// Barb geometry scales with stroke width. For width 10 and an arrow from (0,0) to (100,0),
		// the unit direction is (1,0), arLength is 30 and arWidth is 20. That gives left (70,-20)
		// and right (70,20).
		int arLength = 3 * (int) mPaint.getStrokeWidth(), arWidth = 2 * (int) mPaint.getStrokeWidth();

		left.x = end.x - arLength * ax + arWidth * ay;
		left.y = end.y - arLength * ay - arWidth * ax;
		right.x = end.x - arLength * ax - arWidth * ay;
		right.y = end.y - arLength * ay + arWidth * ax;

		// Restart path after reset or if no reset was called before
		if (arPath != null)
			arPath.reset();
		else
			arPath = new Path();

		arPath.moveTo(start.x, start.y);
		arPath.lineTo(start.x, start.y);
		arPath.lineTo(end.x, end.y);
		arPath.moveTo(end.x, end.y);
		arPath.lineTo(left.x, left.y);
		arPath.lineTo(end.x, end.y);
		arPath.lineTo(right.x, right.y);

		// Add an outline (Shadow)
		if (isOutlineEnabled())
			createOutlinePath(start, end);

		// Only the shaft endpoints are passed, not the barb points.
		GeneralUtils.correctRect(maskRect, start.x, start.y, end.x, end.y);
	}

	/**
	 * Builds the shadow copy of the arrow. The start is pushed 1 px and each barb point 0.5 px
	 * away from the tip on each axis, while the tip itself stays put. When the coordinates are
	 * equal, the shift takes the negative branch (start.x or a barb x) or the positive branch
	 * (start.y).
	 */
	private void createOutlinePath(Point start, Point end)
	{
		arOutlinePath = new Path();
		if (start.x > end.x)
			pOutlineStart.x = (float) start.x + 1;
		else
			pOutlineStart.x = (float) start.x - 1;

		if (start.y < end.y)
			pOutlineStart.y = (float) start.y - 1;
		else
			pOutlineStart.y = (float) start.y + 1;

		if (left.x > end.x)
			pOutlineLeft.x = left.x + 0.5f;
		else
			pOutlineLeft.x = left.x - 0.5f;

		if (left.y > end.y)
			pOutlineLeft.y = left.y + 0.5f;
		else
			pOutlineLeft.y = left.y - 0.5f;

		if (right.x > end.x)
			pOutlineRight.x = right.x + 0.5f;
		else
			pOutlineRight.x = right.x - 0.5f;

		if (right.y > end.y)
			pOutlineRight.y = right.y + 0.5f;
		else
			pOutlineRight.y = right.y - 0.5f;

		arOutlinePath.moveTo(pOutlineStart.x, pOutlineStart.y);
		arOutlinePath.lineTo(pOutlineStart.x, pOutlineStart.y);
		arOutlinePath.lineTo(end.x, end.y);
		arOutlinePath.moveTo(end.x, end.y);
		arOutlinePath.lineTo(pOutlineLeft.x, pOutlineLeft.y);
		arOutlinePath.lineTo(end.x, end.y);
		arOutlinePath.lineTo(pOutlineRight.x, pOutlineRight.y);

	}

	@Override
	public void zoomToolSize(float multiplier)
	{
		float oldSize = getPaint().getStrokeWidth();

		// The new width is the square root of multiplier times the old width, clamped to 2..120.
		// For example, multiplier 25 and width 4 give 10.
		float newSize = (float) Math.sqrt(multiplier * oldSize);
		// Prevent weird enormous sizes
		if (newSize > 120)
			newSize = 120;
		// Prevent weird small sizes
		if (newSize < 2)
			newSize = 2;

		getPaint().setStrokeWidth(newSize);
		setPaint(getPaint());

		/* Redraw arrow to ensure to see the change */
		createArrowPath(pStart, pEnd);
	}

	public int getnDrawSize()
	{
		return nDrawSize;
	}

	public void setnDrawSize(int nDrawSize)
	{
		this.nDrawSize = nDrawSize;
	}

	@Override
	public int getChosenTool()
	{
		return Tool.ARROW;
	}

	@Override
	public PointF getCenter()
	{

		// The centre is computed by the zoom handler from the shaft endpoints only.
		return mZoomHandler.updateCenterPoint(pStart, pEnd);
	}

	@Override
	public RectF getMaskRect()
	{
		return this.maskRect;
	}
}
