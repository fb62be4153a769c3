/*
 * Builds a freehand stroke from touch events and redraws it on the shared canvas. Each event
 * extends one Path, and the whole path is drawn again in layers: a wide clearing band, then the
 * optional outline ring, then the stroke itself. draw reads the paints from the PaintUtils built
 * in init, so init has to run before drawing. zoomToolSize changes the stroke width, limited to a
 * fixed range.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;

/**
 * Pen / brush tool drawing free paths, optionally with an outline and a
 * transparent inside
 */
public class Pen extends DefaultTool implements Tool {

	private Path pePath = new Path();
	private int nDrawSize = 0;
	private float fLastX = 0;
	private float fLastY = 0;
	private float fFirstX = 0;
	private float fFirstY = 0;
	private long lLastDrawTime = 0;

	private boolean initialized = false;

	private int font = 0;

	/**
	 * Constructor for preparing a pen / brush tool
	 * 
	 * @param newCanvas
	 *            Canvas to draw on
	 * @param zoomHandler
	 *            Zoom handler of the drawing view, zooming gets disabled
	 */
	public Pen(Canvas newCanvas, ZoomHandler zoomHandler) {
		mCanvas = newCanvas;
		mZoomHandler = zoomHandler;
		// Zooming stays off for the zoom handler while this pen is in use, so drags reach draw as
		// strokes.
		mZoomHandler.setZoomAllowed(false);
	}

	/**
	 * Allows setting up an initial paint for following tool usage
	 */
	public void init(Paint oldPaint) {
		// Paint style is set up only on the first call. Later calls just start a new path and
		// rebuild PaintUtils from the current mPaint width and colour.
		if (!initialized) {
			if (oldPaint != null) {
				// The handed-over Paint object itself becomes the pen's paint, so the style
				// settings below also change the caller's paint.
				mPaint = oldPaint;
				mPaint.setColor(oldPaint.getColor());
				mPaint.setStrokeWidth(oldPaint.getStrokeWidth());

			} else {
				mPaint = new Paint();
				mPaint.setColor(Color.rgb(255, 100, 100));
				mPaint.setStrokeWidth(25f);
			}

			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);

			mPaint.setPathEffect(new CornerPathEffect(100));

			setFinished(false);
			initialized = true;
		}

		pePath = new Path();
		mPaintUtils = new PaintUtils(getChosenTool(), mPaint);
	}

	/**
	 * Draws the current path according to the touch event
	 * 
	 * @param event
	 *            Movement events like ACTION_DOWN, ACTION_UP
	 */
	public Canvas draw(MotionEvent event) {

		if (event != null) {
			float fNewX = event.getX();
			float fNewY = event.getY();

			if (!finishedDrawing()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Each touch-down starts a new Path. Earlier strokes stay on the canvas only
					// as pixels that were already drawn.
					pePath = new Path();
					fFirstX = fNewX;
					fFirstY = fNewY;
					pePath.moveTo(fNewX, fNewY);
					pePath.lineTo(fNewX, fNewY);

				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					pePath.lineTo(fNewX, fNewY);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// a tap without movement draws a single point
					if (fNewX == fFirstX && fNewY == fFirstY) {
						if (mOutlineEnabled) {
							mCanvas.drawPoint(fNewX, fNewY,
									mPaintUtils.getOutlinePaint());
							mCanvas.drawPoint(fNewX, fNewY,
									mPaintUtils.getInsideTransPaint());
						}
						mCanvas.drawPoint(fNewX, fNewY, mPaint);
					}
				}

				if (pePath != null) {
					// The transparent paint is 18 px wider than the stroke and uses CLEAR. It
					// wipes a band around the whole path so each redraw starts over empty pixels.
					mCanvas.drawPath(pePath, mPaintUtils.getTransPaint());

					if (mOutlineEnabled) {
						// The outline is 3 px wider than the stroke. The inside clear then empties
						// the stroke's own width, which leaves a 1.5 px ring on each side for
						// mPaint to fill.
						mCanvas.drawPath(pePath, mPaintUtils.getOutlinePaint());
						mCanvas.drawPath(pePath,
								mPaintUtils.getInsideTransPaint());
					}
					mCanvas.drawPath(pePath, mPaint);
				}
			}
		}
		return mCanvas;
	}

	public int getFont() {
		return font;
	}

	@Override
	public void setFont(int font) {
		this.font = font;
	}

	public int getnDrawSize() {
		return nDrawSize;
	}

	public void setnDrawSize(int nDrawSize) {
		this.nDrawSize = nDrawSize;
	}

	public float getfLastX() {
		return fLastX;
	}

	public void setfLastX(float fLastX) {
		this.fLastX = fLastX;
	}

	public float getfLastY() {
		return fLastY;
	}

	public void setfLastY(float fLastY) {
		this.fLastY = fLastY;
	}

	public long getlLastDrawTime() {
		return lLastDrawTime;
	}

	public void setlLastDrawTime(long lLastDrawTime) {
		this.lLastDrawTime = lLastDrawTime;
	}

	@Override
	public int getChosenTool() {
		return Tool.PEN;
	}

	@Override
	public void zoomToolSize(float multiplier) {

		float oldSize = getPaint().getStrokeWidth();
		// The new width is the square root of the product, not the product itself. For example, 25
		// with multiplier 4 gives 10, and 25 with multiplier 1 gives 5, before clamping to 2..120.
		float newSize = (float) Math.sqrt(oldSize * multiplier);

		if (newSize > 120) {
			newSize = 120;
		}

		if (newSize < 2) {
			newSize = 2;
		}

		getPaint().setStrokeWidth(newSize);
		setPaint(getPaint());
	}

}
