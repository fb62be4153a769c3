package com.elnevex.snap.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.elnevex.snap.utils.GeneralUtils;

/**
 * Crop selector drawn as a dimmed overlay bitmap with a cleared window; the rectangle is kept in
 * local coordinates and shifted on screen by fOffsetX/fOffsetY.
 */
public class CropView extends View implements View.OnTouchListener
{
	// canvas variables //
	Canvas crCanvas;
	Paint crCanvasPaint;
	Paint crRectPaint;
	Paint crRectInsidePaint;
	Paint crTouchCirclePaint;
	Paint crClickAreaRectPaint;
	Bitmap crCropOverlayBitmap;
	int crOverlayColor = Color.argb(120, 100, 100, 100);
	final int nClickAreaLineWidth = 22;
	// event handling //
	float fLastX = 0;
	float fLastY = 0;
	float fOffsetX = 0;
	float fOffsetY = 0;
	// position variables //
	static int POSITION;
	static final int OUTSIDE_RECT = 1;
	static final int INSIDE_RECT = 2;
	static final int OVER_UPPER_BORDER = 3;
	static final int OVER_LEFT_BORDER = 4;
	static final int OVER_RIGHT_BORDER = 5;
	static final int OVER_LOWER_BORDER = 6;
	// geometric variables //
	int nDragBuffer = 40;		// needed to prevent user from scrolling selection off-screen with drag
	int nMoveBorderBuffer = 60; // needed to make sure that the clicking area of the border doesn't get out of bound when resizing
	private RectF crRect = new RectF(); // outer rectangle
	private RectF crInsideRect = new RectF(); // inner rectangle for clicking
	/**
	 * Ten dip converted to pixels, so the handle circles keep the same physical size on every
	 * screen density.
	 */
	float fTouchCircleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	// matrix variables //
	private Matrix crMatrix = new Matrix();

	/**
	 * Must be called before the view is touched or drawn, since the overlay bitmap, canvas and
	 * paints are only created here; width and height must be positive for createBitmap.
	 */
	public void init(int width, int height)
	{
		// draw 'clicking area' for the rect //
		crClickAreaRectPaint = new Paint();
		crClickAreaRectPaint.setColor(Color.TRANSPARENT);
		crClickAreaRectPaint.setAlpha(0);
		crClickAreaRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// draw rectangle //
		crRectPaint = new Paint();
		crRectPaint.setColor(Color.argb(170, 51, 181, 229));
		crRectPaint.setStrokeWidth(4);
		crRectPaint.setShadowLayer(2, 0, 0, Color.BLACK);
		crRectPaint.setStyle(Paint.Style.STROKE);
		// use clear mode so the inside of the rectangle shows through the overlay
		crRectInsidePaint = new Paint();
		crRectInsidePaint.setColor(Color.TRANSPARENT);
		crRectInsidePaint.setStyle(Paint.Style.FILL);
		crRectInsidePaint.setAlpha(0xFF);
		crRectInsidePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// make the little circles //
		crTouchCirclePaint = new Paint();
		crTouchCirclePaint.setColor(Color.WHITE);
		crTouchCirclePaint.setStyle(Paint.Style.FILL);
		crTouchCirclePaint.setAlpha(0xFF);
		crTouchCirclePaint.setAntiAlias(true);
		crTouchCirclePaint.setShadowLayer(4, 0, 0, Color.BLACK);
		
		
		crCropOverlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		crCropOverlayBitmap.eraseColor(crOverlayColor);
		crCanvas = new Canvas(crCropOverlayBitmap);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);

		float size = GeneralUtils.getDpSize(getContext(), 100);
		float rectOffsetX = GeneralUtils.getDpSize(getContext(), 300);
		float rectOffsetY = GeneralUtils.getDpSize(getContext(), 200);
		
		// The first translate sets the on-screen offset: with 100dp as size, the rectangle starts
		// 50dp right and 200dp down.
		translate(crMatrix, size/2, size*2);
		drawRects(0, 0, rectOffsetX, rectOffsetY);
		
		invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN: // starting to touch the rectangle
		{	
			// The touched region is fixed once at ACTION_DOWN and kept for the whole gesture, so a
			// fast move cannot switch from resizing to dragging.
			checkPosition(event); // check current motion event position
			fLastX = event.getX();
			fLastY = event.getY();
		}
			break;
		case MotionEvent.ACTION_UP: // ending touch gesture
		{
			POSITION = OUTSIDE_RECT;
		}
			break;
		// This case has no break, so it falls through into the default case, which only breaks.
		case MotionEvent.ACTION_MOVE: // moving event
		{
			switch (POSITION)
			{
			case OUTSIDE_RECT:
				// do nothing
				break;
			case INSIDE_RECT:
				// drag the rectangle
				drag(event);				
				break;
			default:
				// anything else constitutes pulling the border to change the rectangle's size //
				moveBorder(event);
				
				// Resizing takes the new last point on every move, even when moveBorder refused
				// the change.
				fLastX = event.getX();
				fLastY = event.getY();
				break;
			}
		}

		default:
		{
			break;
		}
		}
		// Redraw after every event; returning true keeps this listener receiving the rest of the
		// gesture.
		invalidate();
		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		canvas.drawBitmap(crCropOverlayBitmap, 0, 0, crCanvasPaint);
	}
	
	/**
	 * Determines which border of the crop rectangle has been touched for resizing and performs it.
	 * @param event	 - The onTouch event.
	 * @return false if the border could not be moved any further, true otherwise.
	 */
	private boolean moveBorder(MotionEvent event)
	{
		boolean changedSize = true;
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Touch point in rectangle coordinates, since the rectangle is stored without the drag
			// offset.
			int newPosX = (int) (event.getX() - fOffsetX);
			int newPosY = (int) (event.getY() - fOffsetY);
			int difX = (int) (event.getX() - fLastX);
			int difY = (int) (event.getY() - fLastY);
			
			switch (POSITION)
			{
			case OVER_UPPER_BORDER: {
				// Refuse the move if the top would come within nMoveBorderBuffer pixels of the
				// bottom.
				if (!(newPosY + nMoveBorderBuffer > crRect.bottom)) {
					// The top edge moves through the offset, so the bottom is pulled back by difY
					// to keep it still on screen.
					translate(crMatrix, 0, difY);
					drawRects(crRect.left, crRect.top, crRect.right, (crRect.bottom - difY));
				} else {
					return false;
				}
				break;
			}
			case OVER_LEFT_BORDER: {
				if (!(newPosX + nMoveBorderBuffer > crRect.right)) {
					translate(crMatrix, difX, 0);
					drawRects(crRect.left, crRect.top, (crRect.right - difX), crRect.bottom);
				} else {
					return false;
				}
				break;
			}
			case OVER_LOWER_BORDER: {
				// Keeps at least 60 pixels between the bottom and the top, the same as
				// nMoveBorderBuffer.
				if (!(newPosY - nMoveBorderBuffer < (crRect.top))) {
					drawRects(crRect.left, crRect.top, crRect.right, newPosY);
				} else {
					return false;
				}				
				break;
			}
			case OVER_RIGHT_BORDER: {
				if (!(newPosX - nMoveBorderBuffer < crRect.left)) {
					drawRects(crRect.left, crRect.top, newPosX, crRect.bottom);
				} else {
					return false;
				}
				break;
			}
			default:
				break;
			}
			
			
		}
		return changedSize;
	}
	
	/**
	 * Check whether the user is dragging the rectangle beyond the screen's borders and prevent it if necessary.
	 * Scrolls it back as far as it's needed and then sets corresponding drag values to 0.
	 * 
	 * @param motionEvent - The dragging motion event.
	 */
	private void drag(MotionEvent motionEvent)
	{
		float difX = motionEvent.getX() - fLastX;
		float difY = motionEvent.getY() - fLastY;

		// Clamping happens before the move, so the rectangle stops at the edge instead of being
		// pushed back afterwards.
		if (isDraggedOffScreen(crRect, difX, difY)) {				
			Point stayPoint = stayOnScreen(difX, difY);
			difX = stayPoint.x;
			difY = stayPoint.y;
		}
		switch (motionEvent.getAction())
		{
		case MotionEvent.ACTION_MOVE:
		{
			translate(crMatrix, difX, difY);
			drawRects(crRect.left, crRect.top, crRect.right, crRect.bottom);
			// set the last values (are needed to determine the difference of
			// x/y values)
			fLastX = motionEvent.getX();
			fLastY = motionEvent.getY();
		}
			break;
		}
	}

	/**
	 * Drops whichever axis would leave the screen, keeping the other so the rectangle can still
	 * slide along an edge; drops both if each alone goes off.
	 */
	private Point stayOnScreen(float difX, float difY)
	{

		if (isDraggedOffScreen(crRect, difX, difY)) {
			if (!isDraggedOffScreen(crRect, 0, difY)) {
				difX = 0;
			} else if (!isDraggedOffScreen(crRect, difX, 0)) {
				difY = 0;
			} else {
				difX = 0;
				difY = 0;
			}
		}
		Point returnPoint = new Point();
		returnPoint.set((int) difX, (int) difY);
		return returnPoint;
	}

	private boolean isDraggedOffScreen(RectF rect, float difX, float difY)
	{
		// Left and right may reach the view edges, while top and bottom must stay nDragBuffer
		// pixels inside them.
		return rect.left + fOffsetX + difX < 0 || rect.right + fOffsetX + difX > this.getWidth()
				|| rect.top + fOffsetY + difY < nDragBuffer || rect.bottom + fOffsetY + difY > this.getHeight() - nDragBuffer;
	}

	/**
	 * Detects the touched area when the user starts moving his finger.
	 * 
	 * @param motionEvent
	 */
	private void checkPosition(MotionEvent motionEvent)
	{
		int x = (int) (motionEvent.getX() - fOffsetX);
		int y = (int) (motionEvent.getY() - fOffsetY);
		// Border zones are checked in order left, top, right, bottom, so at a corner the left or
		// upper border wins.
		if (crRect.contains(x, y))
		{
			if (x < crRect.left + nClickAreaLineWidth * 2 && x > crRect.left - nClickAreaLineWidth)
				POSITION = OVER_LEFT_BORDER;
			else if (y < crRect.top + nClickAreaLineWidth * 2 && y > crRect.top - nClickAreaLineWidth)
				POSITION = OVER_UPPER_BORDER;
			else if (x < crRect.right + nClickAreaLineWidth && x > crRect.right - nClickAreaLineWidth * 1.5)
				POSITION = OVER_RIGHT_BORDER;
			else if (y < crRect.bottom + nClickAreaLineWidth && y > crRect.bottom - nClickAreaLineWidth * 2)
				POSITION = OVER_LOWER_BORDER;
			else
				POSITION = INSIDE_RECT;
		}
		else
			POSITION = OUTSIDE_RECT;
	}
	
	/**
	 * Arguments are in rectangle coordinates; crRect keeps them unshifted while everything drawn
	 * is shifted by the truncated offset.
	 */
	private void drawRects(float x, float y, float right, float bottom) 
	{
		// clear all
		crCropOverlayBitmap.eraseColor(crOverlayColor);
		// draw clicking area rects
		int nOffsetX = (int) fOffsetX;
		int nOffsetY = (int) fOffsetY;
		crRect.set(x, y, right, bottom);
		crCanvas.drawRect(crRect, crClickAreaRectPaint);
		// draw inside, touchable area of rect //
		x = x + nOffsetX;
		y = y + nOffsetY;
		right = right + nOffsetX;
		bottom = bottom + nOffsetY;
		
		// The cleared window is inset by nClickAreaLineWidth on each side, so the border grab zone
		// lies inside the visible frame.
		crInsideRect.set(x + nClickAreaLineWidth, y + nClickAreaLineWidth, right - nClickAreaLineWidth, bottom - nClickAreaLineWidth);		
		crCanvas.drawRect(crInsideRect, crRectInsidePaint);
		
		// draw the border and the little border-indicator circles //
		RectF crOutsideRect = new RectF(x + nClickAreaLineWidth, y + nClickAreaLineWidth, right - nClickAreaLineWidth, bottom - nClickAreaLineWidth);
		crCanvas.drawRect(crOutsideRect, crRectPaint);
		crCanvas.drawCircle(((right - x) / 2) + x, y + nClickAreaLineWidth, fTouchCircleRadius, crTouchCirclePaint);
		crCanvas.drawCircle(((right - x) / 2) + x, bottom - nClickAreaLineWidth, fTouchCircleRadius, crTouchCirclePaint);
		crCanvas.drawCircle(x + nClickAreaLineWidth, ((bottom - y) / 2) + y, fTouchCircleRadius, crTouchCirclePaint);
		crCanvas.drawCircle(right - nClickAreaLineWidth, ((bottom - y) / 2) + y, fTouchCircleRadius, crTouchCirclePaint);
		invalidate();
	}
	
	/**
	 * Set the x and y offset for a given matrix
	 */
	public void translate(Matrix mat, float translateX, float translateY)
	{
		// The matrix and the offset fields must move together; code that reads either expects the
		// other to match.
		mat.postTranslate(translateX, translateY);
		// apply offset
		fOffsetX += translateX;
		fOffsetY += translateY;
	}

	public RectF getCrRect() {
		return crRect;
	}

	public void setCrRect(RectF crRect) {
		this.crRect = crRect;
	}

	public RectF getCrInsideRect() {
		return crInsideRect;
	}

	public void setCrInsideRect(RectF crInsideRect) {
		this.crInsideRect = crInsideRect;
	}

	public Matrix getCrMatrix() {
		return crMatrix;
	}

	public void setCrMatrix(Matrix crMatrix) {
		this.crMatrix = crMatrix;
	}
	
	// returns the x offset of the inside rectangle
	public float getInsideRectOffsX() {
		return fOffsetX + nClickAreaLineWidth;
	}
	
	// returns the y offset of the inside rectangle
	public float getInsideRectOffsY() {
		return fOffsetY + nClickAreaLineWidth;
	}

	public CropView(Context context) {
		super(context);
	}

}
