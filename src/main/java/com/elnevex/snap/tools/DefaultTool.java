/*
 * Provides the shared state and default behaviour for drawing tools: a paint, a target canvas, a
 * zoom handler, a PaintUtils helper, finished/shadow/outline flags and an integer position.
 * Subclasses supply init and draw. setPaint forwards the new paint to mPaintUtils only when one
 * exists, so a subclass should create mPaintUtils in init before paint changes must reach the
 * outline paints. The center, text and drawOnCanvas members are empty or return null here, leaving
 * subclasses to override them.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.utils.GeneralUtils;

public abstract class DefaultTool implements Tool 
{
	protected Paint mPaint;
	protected Canvas mCanvas;
	public abstract void init(Paint oldPaint) ;
	public abstract Canvas draw(MotionEvent event) ;
	/**
	 * Position set through setX/setY; the default getMaskRect uses it as the far corner of a
	 * rectangle anchored at the origin.
	 */
	private int posX = 0;
	private int posY = 0;
	protected ZoomHandler mZoomHandler;
	protected boolean mFinishedDrawing;
	protected PaintUtils mPaintUtils;
	protected boolean mShadowEnabled;
	protected boolean mOutlineEnabled;
	
	// ==========================================================
	// GETTER / SETTER METHODS
	// ==========================================================
	
	@Override
	public Canvas getCanvas()
	{
		return mCanvas;
	}
	
	@Override
	public void setCanvas(Canvas canvas)
	{
		mCanvas = canvas;
	}
	
	@Override
	public Paint getPaint() 
	{
		return mPaint;
	}
	
	@Override
	public void setPaint(Paint newPaint)
	{
		mPaint = newPaint;
		// update the tool's paint //
		if (mPaintUtils != null) mPaintUtils.updatePaint(mPaint);
	}
	
	/**
	 * A ZoomHandler is assigned to this object so we can access the handler's translation-functions.
	 * This tool also sets the handler's zoom-function to DISABLED.
	 * @param zoomHandler
	 */
	@Override
	public void setZoomHandler(ZoomHandler zoomHandler)
	{
		mZoomHandler = zoomHandler;
		// Assigning a handler also switches its zooming off, so the handler must not be null.
		mZoomHandler.setZoomAllowed(false);
	}
	
	@Override
	public ZoomHandler getZoomHandler()
	{
		return mZoomHandler;
	}
	
	@Override
	public Paint getOutlinePaint()
	{
		// Needs mPaintUtils, which only exists after a subclass's init has created it.
		return mPaintUtils.getOutlinePaint();	
	}
	
	// ==========================================================
	// EXTRA METHODS
	// ==========================================================

	@Override
	public PointF getCenter()
	{
		return null;
	}

	@Override
	public void setCenter(PointF center)
	{

	}

	@Override
	public void setFinished(boolean finished)
	{
		mFinishedDrawing = finished;
	}

	@Override
	public boolean finishedDrawing() 
	{
		return mFinishedDrawing;
	}
	
	@Override
	public void drawOnCanvas(Canvas canvas)
	{

	}
	
	@Override
	public void setText(String newText)
	{
	}
	
	@Override
	public String getText()
	{
		return null;
	}
	
	@Override
	public void setPaintColor(Paint paintColor)
	{
		// Copies only the colour from the argument, so the tool's stroke width and style stay as
		// they were; mPaint and mPaintUtils must already exist.
		mPaint.setColor(paintColor.getColor());
		mPaintUtils.updatePaint(mPaint);
		setPaint(mPaint);
	}
	



	@Override
	public RectF getMaskRect()
	{
		RectF maskRect = new RectF();
		// For example, posX 200 and posY 150 give the rectangle (0, 0, 200, 150).
		maskRect.set(0, 0, posX, posY);
		return maskRect;
	}
	
	// ==========================================================
	// ZOOMING-METHODS
	// ==========================================================
	
	@Override
	public void zoomToolSize(float scale)
	{
		float oldStrokeWidth = getPaint().getStrokeWidth();
		// Uses the square root of scale times the old width, then clamps the result to 2..120; for
		// example, scale 4 and width 9 give sqrt(36) = 6. setPaint then lets PaintUtils pick up
		// the new width.
		float newStrokeWidth = (float) Math.sqrt(scale * oldStrokeWidth);
		if (newStrokeWidth > 120) newStrokeWidth = 120;
		if (newStrokeWidth < 2) newStrokeWidth = 2;
		getPaint().setStrokeWidth(newStrokeWidth);
		setPaint(getPaint());
	}

	@Override
	public void setX(int x)
	{
		posX = x;
	}
	
	@Override
	public int getX()
	{
		return posX;
	}

	@Override
	public void setY(int y) 
	{
		posY = y;
	}
	
	@Override
	public int getY()
	{
		return posY;
	}
	
	// ==========================================================
	// UTILITY METHODS
	// ==========================================================
	
	@Override
	public boolean isShadowEnabled()
	{
		return mShadowEnabled;
	}

	@Override
	public void setShadowEnabled(boolean shadowEnabled)
	{
		mShadowEnabled = shadowEnabled;
		// The flag is recorded even without a paint; only an existing paint has its shadow layer
		// added or cleared.
		if (mPaint != null)
		{
			if (shadowEnabled)
			{
				GeneralUtils.enableShadow(mPaint);
			}
			else
			{
				mPaint.clearShadowLayer();
			}
		}
	}
	
	@Override
	public boolean isOutlineEnabled()
	{
		return mOutlineEnabled;
	}
	
	@Override
	public void setOutlineEnabled(boolean outlineEnabled)
	{
		// Only stores the flag; a tool's draw method reads it to decide whether to paint an
		// outline pass.
		mOutlineEnabled = outlineEnabled;
	}
}
