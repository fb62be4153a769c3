/*
 * Common contract for the drawing tools, each identified by one of the integer ids below and
 * returning it from getChosenTool; for example, Text returns TEXT. Implementations hold a Paint, a
 * Canvas and a ZoomHandler, init receives an existing Paint to copy settings from, as Text does,
 * and draw turns a touch event into marks on the canvas it returns.
 */
package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;

public interface Tool {

	public static final int PEN = 1;
	public static final int RECT = 2;
	public static final int MARKER = 3;
	public static final int ARROW = 4;
	public static final int TEXT = 5;
	public static final int OVAL = 6;
	public static final int LINE = 7;
	public static final int STAMP = 8;
	public static final int BLUR = 9;

	/**
	 * Interface fields are implicitly static and final; 0 is none of the ids 1 to 9.
	 */
	public static final int chosenTool = 0;

	public void init(Paint oldPaint);

	public void drawOnCanvas(Canvas canvas);

	public boolean finishedDrawing();

	public void setCanvas(Canvas canvas);

	public Canvas getCanvas();

	public int getX();

	public int getY();

	public void setX(int newX);

	public void setY(int newY);

	public Paint getPaint();

	public void setPaint(Paint newPaint);

	public void zoomToolSize(float scale);

	public Canvas draw(MotionEvent event);

	public void setZoomHandler(ZoomHandler zoomHandler);

	public int getChosenTool();

	public void setPaintColor(Paint newPaintColour);

	public void setText(String newText);

	public String getText();

	public void setCenter(PointF point);

	public PointF getCenter();

	public RectF getMaskRect();

	/**
	 * StampDialog sets this to true once a stamp has been drawn into the view's bitmap.
	 */
	public void setFinished(boolean finished);

	public Paint getOutlinePaint();

	public void setOutlineEnabled(boolean outlineEnabled);

	public boolean isOutlineEnabled();

	public void setShadowEnabled(boolean shadowEnabled);

	public boolean isShadowEnabled();

	public void setFont(int font);

	public int getFont();

	public ZoomHandler getZoomHandler();

}
