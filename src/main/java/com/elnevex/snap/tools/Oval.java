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
 * Oval drawing tool - uses custom paints to draw an optional outline with a
 * transparent inside
 */
public class Oval extends DefaultTool implements Tool {

	private Point pLineStart = new Point();
	private Point pLineEnd = new Point();
	private RectF rectF = new RectF();

	public float fOldToolSize = 0;

	/**
	 * Constructor for preparing an oval tool
	 * 
	 * @param newCanvas
	 *            Canvas to draw all stuff on
	 * @param zoomHandler
	 *            Zoom handler of the drawing view
	 */
	public Oval(Canvas newCanvas, ZoomHandler zoomHandler) {

		mCanvas = newCanvas;
		setZoomHandler(zoomHandler);

	}

	/**
	 * Sets up paint for following tool usage and colour from currently used and
	 * handed over paint
	 */
	public void init(Paint oldPaint) {
		// A fresh Paint is built so later changes to this tool's stroke do not touch the paint
		// handed over; only colour and stroke width are taken from it.
		mPaint = new Paint();
		mPaint.setColor(oldPaint.getColor());
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(oldPaint.getStrokeWidth());
		mPaint.setFilterBitmap(true);
		// The helper paints must be built after mPaint is set up, since their widths are derived
		// from its stroke width.
		mPaintUtils = new PaintUtils(getChosenTool(), mPaint);
	}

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
			// Reached once the gesture has ended or no event is given: the whole layer is wiped to
			// transparent and the final oval is painted again below.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}

		GeneralUtils.correctLines(pLineStart, pLineEnd);
		// The rectangle is rebuilt from the two corner points on every call, so a canvas cleared
		// because the event is null still gets the last oval redrawn.
		rectF.set(pLineStart.x, pLineStart.y, pLineEnd.x, pLineEnd.y);
		GeneralUtils.correctRect(rectF, pLineStart.x, pLineStart.y,
				pLineEnd.x, pLineEnd.y);

		if (mOutlineEnabled) {
			// Order matters: the wider outline goes first, the clearing paint then removes its
			// middle, and the tool paint lands on top, leaving only a rim around the stroke.
			mCanvas.drawOval(rectF, mPaintUtils.outlinePaint);
			mCanvas.drawOval(rectF, mPaintUtils.transInsidePaint);
		}
		mCanvas.drawOval(rectF, mPaint);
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
		return Tool.OVAL;
	}

	@Override
	public PointF getCenter() {
		// A new PointF on every call, so callers may change the result without moving the oval.
		PointF center = new PointF();
		center.set(rectF.centerX(), rectF.centerY());

		return center;
	}

	@Override
	public RectF getMaskRect() {
		return rectF;
	}

}
