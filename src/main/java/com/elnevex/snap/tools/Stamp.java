package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;

/**
 * Stamp tool - drawing is not implemented yet
 */
public class Stamp extends DefaultTool implements Tool {

	private PointF centerPoint = new PointF(64, 64);

	public float fOldToolSize = 0;
	private int nDrawSize = 0;

	/**
	 * Create a new stamp tool
	 * 
	 * @param newCanvas
	 *            Canvas to draw on
	 * @param zoomHandler
	 *            Zoom handler of the drawing view
	 */
	public Stamp(Canvas newCanvas, ZoomHandler zoomHandler) {

		mCanvas = newCanvas;
		mZoomHandler = zoomHandler;

		// The paint is set up here because init does nothing for this tool.
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(70f);
		mPaint.setFilterBitmap(true);

	}

	/**
	 * Not implemented yet
	 */
	public void init(Paint oldPaint) {
	}

	/**
	 * Not implemented yet, returns no canvas
	 */
	public Canvas draw(MotionEvent event) {
		// Callers must handle a null canvas for this tool.
		return null;

	}

	@Override
	public int getFont() {
		return 0;
	}

	@Override
	public void setFont(int font) {

	}

	public int getnDrawSize() {
		return nDrawSize;
	}

	public void setnDrawSize(int nDrawSize) {
		this.nDrawSize = nDrawSize;
	}

	@Override
	public int getChosenTool() {
		return Tool.STAMP;
	}

	@Override
	public void setPaintColor(Paint newPaintColour) {
	}

	@Override
	public void setZoomHandler(ZoomHandler zo) {
		mZoomHandler = zo;
		// Any zoom handler given to the stamp has zooming turned off.
		mZoomHandler.setZoomAllowed(false);
	}

	@Override
	public PointF getCenter() {
		// The centre is reset to 64, 64 on every call, so changes a caller made to the returned
		// shared point do not last.
		centerPoint.set(64, 64);
		return centerPoint;
	}

}
