package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.utils.GeneralUtils;

/**
 * Rectangle tool - provides custom paints, which allow an outline with a
 * transparent hole inside
 */
public class Rect extends DefaultTool implements Tool {
	private Point pLineStart = new Point();
	private Point pLineEnd = new Point();
	public float fOldToolSize = 0;

	private RectF rect = new RectF();

	/**
	 * Creates a rectangle tool with customised paint
	 * 
	 * @param newCanvas
	 *            Canvas to draw on
	 * @param zoomHandler
	 *            Zoom handler of the drawing view
	 */
	public Rect(Canvas newCanvas, ZoomHandler zoomHandler) {

		mCanvas = newCanvas;
		setZoomHandler(zoomHandler);

	}

	/**
	 * Sets up paint for following tool usage
	 */
	public void init(Paint oldPaint) {

		// A fresh Paint so later changes here leave the handed-over paint unchanged.
		mPaint = new Paint();
		mPaint.setColor(oldPaint.getColor());
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(oldPaint.getStrokeWidth());
		mPaint.setFilterBitmap(true);

		mPaintUtils = new PaintUtils(getChosenTool(), mPaint);
	}

	/**
	 * Draws the rectangle spanned by the touch events
	 * 
	 * @param event
	 *            Movement events like ACTION_DOWN, ACTION_UP
	 */
	public Canvas draw(MotionEvent event) {

		if (!mFinishedDrawing && event != null) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				pLineStart.set((int) event.getX(), (int) event.getY());
				pLineEnd.set((int) event.getX(), (int) event.getY());
				break;
			}
			case MotionEvent.ACTION_UP: {
				pLineEnd.set((int) event.getX(), (int) event.getY());
				mFinishedDrawing = true;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				pLineEnd.set((int) event.getX(), (int) event.getY());
				break;
			}
			}
		} else {
			// Reached once the gesture has ended or no event is given: the layer is wiped and the
			// last rectangle is painted again.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}

		GeneralUtils.correctLines(pLineStart, pLineEnd);

		rect.set(pLineStart.x, pLineStart.y, pLineEnd.x, pLineEnd.y);
		GeneralUtils.correctRect(rect, pLineStart.x, pLineStart.y, pLineEnd.x,
				pLineEnd.y);

		if (mOutlineEnabled) {
			// Outline first, then the clearing paint cuts its middle, then the tool stroke on top,
			// leaving a rim around it.
			mCanvas.drawRect(rect, mPaintUtils.getOutlinePaint());
			mCanvas.drawRect(rect, mPaintUtils.getInsideTransPaint());
		}
		mCanvas.drawRect(rect, mPaint);
		return mCanvas;
	}

	public int getFont() {
		return 0;
	}

	@Override
	public void setFont(int font) {

	}

	@Override
	public int getChosenTool() {
		return Tool.RECT;
	}

	@Override
	public PointF getCenter() {

		PointF center = new PointF();
		// Integer halving happens before the conversion to float, so odd spans lose half a pixel,
		// e.g. from 10 to 15 gives 12, not 12.5.
		center.set(((pLineEnd.x - pLineStart.x) / 2) + pLineStart.x,
				((pLineEnd.y - pLineStart.y) / 2) + pLineStart.y);
		return center;
	}

	@Override
	public RectF getMaskRect() {

		return rect;
	}

}
