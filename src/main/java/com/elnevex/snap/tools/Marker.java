/*
 * Freehand marker tool that maps touch coordinates from screen space into the zoomed drawing
 * space, using dvZoomHandler's offset and scale, and strokes a path with a semi-opaque DARKEN
 * paint. maPaint is the caller's paint, holding the colour and nominal width, while
 * maScaledTransPaint is the drawing paint, whose width is divided by the current scale. setPaint,
 * setPaintColor and zoomToolSize keep the two paints in step. init and draw need dvZoomHandler,
 * which only the three-argument constructor sets, and init must run before draw. Finished paths
 * are collected in maPathArray on ACTION_UP.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;

import java.util.ArrayList;

public class Marker extends DefaultTool implements Tool
{
	private Paint maPaint = null;
	private Paint maScaledTransPaint = null;	
	/**
	 * Each completed stroke is appended here on ACTION_UP.
	 */
	private ArrayList<Path> maPathArray = new ArrayList<Path>();
	private Path maPath;
	private int nDrawSize = 0;
	private float fLastX = 0;
	private float fLastY = 0;
	private long lLastDrawTime = 0;
	private boolean initialized = false;
	/**
	 * Supplies the offset and scale used to map touches and stroke width; it is kept separately
	 * from mZoomHandler, which setZoomHandler sets.
	 */
	private ZoomHandler dvZoomHandler;

	public Marker(Canvas newCanvas)
	{
		this.mCanvas = newCanvas;
	}
	
	public Marker(Canvas newCanvas, ZoomHandler zHandler, ZoomHandler dvZoomHandler)
	{
		//we need the zoom handlers
		setZoomHandler(zHandler);
		this.mCanvas = newCanvas;
		this.dvZoomHandler = dvZoomHandler;
	}
	
	@Override
	public void init(Paint oldPaint)
	{
		// The paints are built only on the first call; later calls only rebuild PaintUtils and the
		// path, keeping the drawing paint's width and colour.
		if (!initialized)
		{
			this.maPaint = oldPaint;
			// The drawing paint is separate from the caller's: alpha 240, DARKEN mode, and the
			// width divided by the scale, so width 20 at scale 2 becomes 10 in canvas units.
			this.maScaledTransPaint = new Paint();
			maScaledTransPaint.setColor(maPaint.getColor());
			maScaledTransPaint.setAlpha(240);
			
			maScaledTransPaint.setAntiAlias(true);
			maScaledTransPaint.setStrokeCap(Paint.Cap.BUTT);
			maScaledTransPaint.setStyle(Paint.Style.STROKE);
			
			/*
			 * Make sure the correct stroke width is used for the actual drawing.
			 */
			maScaledTransPaint.setStrokeWidth(oldPaint.getStrokeWidth() / dvZoomHandler.getZoNewScale());
			// DARKEN keeps the darker colour values of the stroke and what lies under it instead
			// of painting over it.
			maScaledTransPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
			maScaledTransPaint.setStrokeJoin(Paint.Join.ROUND);
			maScaledTransPaint.setStyle(Paint.Style.STROKE);
			maScaledTransPaint.setFilterBitmap(true);

			// Rounds corners between the sampled touch segments with a radius of 60, which smooths
			// the stroke.
			maScaledTransPaint.setPathEffect(new CornerPathEffect(60));
			
			initialized = true;
		}
		mPaintUtils = new PaintUtils(getChosenTool(), maPaint);	
		
		// a path can hold multiple strokes
		maPath = new Path();
	}
	
	@Override
	public Canvas draw(MotionEvent event)
	{
		if(event != null)
		{			
			float fEventX = event.getX();
			float fEventY = event.getY();
			
			// Screen to canvas mapping: for example, touch x 300, offset 100 and scale 2 give (300
			// - 100) / 2 = 100.
			float fNewX = (fEventX - dvZoomHandler.getZoOffsetX()) / dvZoomHandler.getZoNewScale();
			float fNewY = (fEventY - dvZoomHandler.getZoOffsetY()) / dvZoomHandler.getZoNewScale();
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				maPath = new Path();
				maPath.moveTo(fNewX, fNewY);
				maPath.lineTo(fNewX, fNewY);
				
				// The width drops by 1 for the duration of a stroke and is restored on ACTION_UP;
				// this only balances if each down gets a matching up with no setPaint in between.
				maScaledTransPaint.setStrokeWidth(maScaledTransPaint.getStrokeWidth() - 1);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				maPath.lineTo(fNewX, fNewY);
			}
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// A new Path is created on the next down, so the stored path is not extended
				// further.
				maPathArray.add(maPath);
				maScaledTransPaint.setStrokeWidth(maScaledTransPaint.getStrokeWidth() + 1);
			}
			// Every event redraws the whole current path, not just the newest segment.
			mCanvas.drawPath(maPath, maScaledTransPaint);
		}
		
		return mCanvas;
	}
	
	// ==========================================================
	// ACCESSOR METHODS
	// ==========================================================
	
	public int getnDrawSize()
	{
		return nDrawSize;
	}

	public void setnDrawSize(int nDrawSize)
	{
		this.nDrawSize = nDrawSize;
	}

	@Override
	public void setFinished(boolean finished)
	{
		this.mFinishedDrawing = finished;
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
	public Paint getPaint()
	{
		// Returns the caller's paint, not mPaint, so the zoom logic reads and sets maPaint's
		// width.
		return maPaint;
	}

	@Override
	public void setPaint(Paint newPaint)
	{
		// Recomputes the drawing width from the new paint at the current scale, then adopts the
		// new paint object and its colour.
		maScaledTransPaint.setStrokeWidth(newPaint.getStrokeWidth() / dvZoomHandler.getZoNewScale());
		
		maPaint = newPaint;
		maScaledTransPaint.setColor(newPaint.getColor());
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

	public long getlLastDrawTime()
	{
		return lLastDrawTime;
	}

	public void setlLastDrawTime(long lLastDrawTime)
	{
		this.lLastDrawTime = lLastDrawTime;
	}

	@Override
	public int getChosenTool()
	{
		// Reports PEN as its tool id; init builds PaintUtils with this id.
		return Tool.PEN;
	}

	@Override
	public void setPaintColor(Paint newPaintColor)
	{
		// Changes the colour on both paints directly, without going through PaintUtils.
		maPaint.setColor(newPaintColor.getColor());
		maScaledTransPaint.setColor(newPaintColor.getColor());
	}
	
	/**
	 * Overrides the parent so that neither the flag nor any paint changes.
	 */
	@Override
	public void setShadowEnabled(boolean shadowEnabled)
	{
		// shadows are not supported by the marker
	}
	
	
	// ==========================================================
	// OTHER METHODS
	// ==========================================================
		
	@Override
	public PointF getCenter()
	{
		// not implemented
		return null;
	}

	@Override
	public void zoomToolSize(float scale)
	{
		float oldStrokeWidth = getPaint().getStrokeWidth();
		// Same square-root rule as DefaultTool; setPaint then rescales the result, so scale 8 and
		// width 8 give 8, which becomes 4 at zoom scale 2.
		float newStrokeWidth = (float) Math.sqrt(scale * oldStrokeWidth);
		if (newStrokeWidth > 120) newStrokeWidth = 120;
		if (newStrokeWidth < 2) newStrokeWidth = 2;
		getPaint().setStrokeWidth(newStrokeWidth);
		setPaint(getPaint());
	}

}
