package com.elnevex.snap.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.utils.GeneralUtils;

/**
 * This class handles the resizing mask
 */


public class CanvasResizer {

	// border positions
	private static final int UPPER_BORDER = 1;
	private static final int LEFT_BORDER = 2;
	private static final int RIGHT_BORDER = 3;
	private static final int LOWER_BORDER = 4;

	/**
	 * Shared by every instance because it is static, so a drag started on one resizer moves the
	 * same border on all of them. 0 means no border is selected.
	 */
	private static int POSITION = 0;

	private static final String TAG = "Snap4Andorid (CR)"; // debug name

	// paint of the selectedArea
	private Paint rectPaint;

	// offset coordinates;
	private float fOffsetX = 0;
	private float fOffsetY = 0;
	private float fLastX = 0;
	private float fLastY = 0;

	private float fLeft = 0;
	private float fUp = 0;
	private float fRight = 0;
	private float fDown = 0;

	private PointF posCancel = new PointF();
	private PointF posOk = new PointF();

	private RectF maskRect;

	/**
	 * Touch tolerance in raw pixels on each side of a border line. It is not scaled by zoom or
	 * density, so it is 60 px wide at any zoom level.
	 */
	private static final int RESIZE_AREA_WIDTH = 30;
	private boolean clickedOnResizeArea = false;
	private DisplayMetrics dm;

	/*
	 *  Constructor
	 */
	public CanvasResizer(DisplayMetrics dm) {
		this.rectPaint = new Paint();
		rectPaint.setColor(Color.argb(200, 0, 221, 255));
		rectPaint.setStrokeWidth(4);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setPathEffect(new DashPathEffect(new float[] { 4, 6 }, 0));
		this.dm = dm;
		maskRect = new RectF();
	}

	/*
	 *  Draw Resizing MASK
	 */
	public void drawMask(Canvas canvas, ZoomHandler dvZoomHandler, float width,
			float height) {

		// Rebuilt from the zoom state on every draw, so a border offset only lasts while a drag is
		// in progress. Once ACTION_UP clears the offsets, the mask snaps back to the picture
		// bounds.
		fLeft = dvZoomHandler.getZoOffsetX();
		fUp = dvZoomHandler.getZoOffsetY();
		fRight = dvZoomHandler.getZoOffsetX() + (dvZoomHandler.getZoNewScale() * width);
		fDown = dvZoomHandler.getZoOffsetY() + (dvZoomHandler.getZoNewScale() * height);
		
		
		// Only the grabbed border moves. For example, with the picture at x 100..500 and fOffsetX
		// = -40 on the right border, the mask spans 100..460.
		switch (POSITION) {
		case UPPER_BORDER:
			fUp += fOffsetY;
			break;
		case LOWER_BORDER:
			fDown += fOffsetY;
			break;
		case LEFT_BORDER:
			fLeft += fOffsetX;
			break;
		case RIGHT_BORDER:
			fRight += fOffsetX;
			break;
		}
		
		setMaskRect();
		canvas.drawRect(maskRect, rectPaint);
	}
	
	/*
	 * Sets the maskrectangle
	 */
	private void setMaskRect() {
		// Keeps the rectangle at least 1 px wide and tall when a border is dragged past its
		// opposite one, so width() and height() stay positive.
		if (fRight < fLeft)
			fRight = fLeft + 1;

		if (fDown < fUp)
			fDown = fUp + 1;

		
		maskRect.set(fLeft, fUp, fRight, fDown);
	}
	
	/*
	 *  Draws the Mask for Text
	 */
	public void drawSpecialMaskText(float toolSettingsBoxY, Canvas canvas, Text tool) {
		if (tool.getEditText() != null){
			// Replaces the field with the tool's own rectangle, so later drawMask or crop calls
			// work on the object shared with the tool.
			maskRect = tool.getMaskRect();
			// reset scale - the text tool uses translate and rotate - the scale is not needed
			canvas.setMatrix(new Matrix());
			
			// Rotation is zeroed only while the position is read and then restored, so the edit
			// text itself is left unrotated afterwards.
			float rotSave = tool.getEditText().getRotation();
			tool.getEditText().setRotation(0);
			canvas.translate(tool.getEditText().getX(), tool.getEditText().getY());

			canvas.rotate(tool.getZoomHandler().getfFinalRotation(), tool.getEditText().getPivotX(),
					tool.getEditText().getPivotY());
			
			tool.getEditText().setRotation(rotSave);
			
			
			// 48 dp converted to pixels is the button size and gap used for the OK and cancel
			// placement. On a density 2.0 screen it is 96 px.
			float offset = GeneralUtils.getDpSize(48, dm);
			posCancel.set(tool.getEditText().getX() - offset, tool.getEditText().getY()
					+ tool.getEditText().getHeight());
			
			posOk.set(tool.getEditText().getX() + tool.getEditText().getWidth(),
					tool.getEditText().getY() + tool.getEditText().getHeight());


			checkButtonPosition(offset, toolSettingsBoxY);

		}
	}

	/*
	 *  Draws the mask of the last selected tool
	 */
	public void drawSpecialMask(float toolSettingsBoxY, Canvas canvas, Tool tool) {

		// formates the Rect, so nothing is cut off
		maskRect = tool.getMaskRect();
		// Grows the rectangle by the stroke width on every side so thick strokes are not clipped.
		// This writes into the tool's rectangle as well.
		fLeft = maskRect.left - tool.getPaint().getStrokeWidth();
		fUp = maskRect.top - tool.getPaint().getStrokeWidth();
		fRight = maskRect.right + tool.getPaint().getStrokeWidth();
		fDown = maskRect.bottom + tool.getPaint().getStrokeWidth();
		
		maskRect.set(fLeft, fUp, fRight, fDown);
		canvas.setMatrix(tool.getZoomHandler().getZoMatrix());
		// rotate the mask around the tool center
		if (tool.getCenter() != null){
			canvas.rotate(tool.getZoomHandler().getfFinalRotation(), tool.getCenter().x, tool.getCenter().y);
		}

		/* computes position of checkmarks / X */
		float offset = GeneralUtils.getDpSize(48, dm);
		// Button positions are in screen space, so the zoom offset is added to the mask corners.
		// Cancel sits one offset left of the mask, and OK sits at the right edge.
		float scale = tool.getZoomHandler().getZoNewScale();
		posCancel.set(fLeft * scale - offset + tool.getZoomHandler().getZoOffsetX(), fDown * scale + tool.getZoomHandler().getZoOffsetY());
		posOk.set(fRight * scale + tool.getZoomHandler().getZoOffsetX(), fDown * scale + tool.getZoomHandler().getZoOffsetY());

		// check position of "ok" and "cancel"
		checkButtonPosition(offset, toolSettingsBoxY);

		canvas.drawRect(maskRect, rectPaint);
	}
	
	/*
	 *  Draws the mask for the given width and height using the zoom matrix
	 */
	public void drawSpecialMask(float toolSettingsBoxY, Canvas canvas,
			ZoomHandler dvZoomHandler, float width, float height) {


		fLeft = 0;
		fUp = 0;
		fRight = width;
		fDown = height;

		switch (POSITION) {
		case UPPER_BORDER:
			fUp += fOffsetY / dvZoomHandler.getZoNewScale();
			break;
		case LOWER_BORDER:
			fDown += fOffsetY / dvZoomHandler.getZoNewScale();
			break;
		case LEFT_BORDER:
			fLeft += fOffsetX / dvZoomHandler.getZoNewScale();
			break;
		case RIGHT_BORDER:
			fRight += fOffsetX / dvZoomHandler.getZoNewScale();
			break;
		}

		
		// The drag offsets are screen pixels, so they are divided by the scale for the picture
		// coordinates that the zoom matrix draws. Truncating to whole pixels keeps the drawn mask
		// on the same integer grid that Crop later uses to size the bitmap.
		maskRect.set((int)fLeft, (int)fUp,
				(int)fRight, (int)fDown);
		
		canvas.setMatrix(dvZoomHandler.getZoMatrix());		
		canvas.drawRect(maskRect, rectPaint);

		/* computes position of checkmarks / X */
		float offset = GeneralUtils.getDpSize(48, dm);
		PointF center = dvZoomHandler.getpMid();
		// undo the rotation temporarily to read the unrotated offset and scale
		dvZoomHandler.getZoMatrix().preRotate(-dvZoomHandler.getfFinalRotation(), 
				center.x +fOffsetX, center.y +fOffsetY);
		PointF origin = dvZoomHandler.getOffsetFromMatrix(dvZoomHandler.getZoMatrix());
		float scale = dvZoomHandler.getScaleFromMatrix(dvZoomHandler.getZoMatrix());
		
		// Screen position equals picture coordinate times scale plus origin. For example, height
		// 300, scale 2, and origin y 50 place the buttons at y 650.
		posCancel.set(-offset*scale+origin.x ,  height*scale+ origin.y);
		

		posOk.set(width*scale+origin.x, height*scale+ origin.y);
			
		dvZoomHandler.getZoMatrix().preRotate(dvZoomHandler.getfFinalRotation(),
				center.x + fOffsetX , center.y + fOffsetY);
		// check position of "ok" and "cancel"
		checkButtonPosition(offset, toolSettingsBoxY);

	}
	
	// small helper function that ensures checkmarks and cancel x don't get
	// offScreen
	private void checkButtonPosition(float offset, float toolSettingsBoxY) {

		// Clamps to the screen width taken from DisplayMetrics. The rules are applied in order:
		// horizontal first, then vertical, then the OK-button corner case.
		if (posCancel.x < 0)
			posCancel.x = 0;
		else if (posCancel.x > dm.widthPixels)
			posCancel.x = dm.widthPixels - (2 * offset);

		if (posOk.x < offset)
			posOk.x = offset + 10;
		else if (posOk.x > dm.widthPixels - offset) {
			posOk.x = dm.widthPixels - offset;
			// When OK is pushed to the right edge and would overlap cancel, cancel moves one
			// button width further left.
			if (posOk.x - posCancel.x < offset) {
				posCancel.x = dm.widthPixels - (2 * offset);
			}

		}

		// Both buttons are lifted to stay above the tool settings box.
		if (posCancel.y > toolSettingsBoxY - offset) {
			posCancel.y = toolSettingsBoxY - offset;
			posOk.y = toolSettingsBoxY - offset;
		}

		// When OK is near the right edge just above the settings box, it is lifted one more button
		// height.
		if (posOk.y > toolSettingsBoxY - 2 * offset && posOk.x > dm.widthPixels - 2*offset)
			posOk.y = toolSettingsBoxY - (2 * offset);
	}

	/*
	 *  Checks whether the onTouchEvent was on an resizableRect and which side this MotionEvent was on.
	 */
	public boolean clickedOnResizeRect(MotionEvent event, float width,
			float height, ZoomHandler dvZoomHandler) {
		// Borders are tested left, right, upper, lower, and the first match wins, so a touch near
		// a corner selects the vertical border.
		boolean wasOnResizeRect = true;
		float resizeArea = RESIZE_AREA_WIDTH;

		float scale = dvZoomHandler.getZoNewScale();

		if (event.getX() <= dvZoomHandler.getZoOffsetX() + resizeArea
				&& event.getX() >= dvZoomHandler.getZoOffsetX()
						- resizeArea
				&& event.getY() >= dvZoomHandler.getZoOffsetY()
				&& event.getY() <= dvZoomHandler.getZoOffsetY() + (height * scale)) {

			POSITION = LEFT_BORDER;
			updateClick(event);

		}

		else if (event.getX() >= (dvZoomHandler.getZoOffsetX() + (dvZoomHandler
				.getZoNewScale() * width)) - resizeArea
				&& event.getX() <= dvZoomHandler.getZoOffsetX()
						+ (dvZoomHandler.getZoNewScale() * width)
						+ resizeArea
				&& event.getY() >= dvZoomHandler.getZoOffsetY()
				&& event.getY() <= dvZoomHandler.getZoOffsetY() + (height * scale)) {

			POSITION = RIGHT_BORDER;
			updateClick(event);
		}

		else if (event.getY() <= dvZoomHandler.getZoOffsetY() + resizeArea
				&& event.getY() >= dvZoomHandler.getZoOffsetY()
						- resizeArea
				&& event.getX() >= dvZoomHandler.getZoOffsetX()
				&& event.getX() <= dvZoomHandler.getZoOffsetX() + (width * scale)) {

			POSITION = UPPER_BORDER;
			updateClick(event);

		}

		else if (event.getY() >= (dvZoomHandler.getZoOffsetY() + (dvZoomHandler
				.getZoNewScale() * height)) - resizeArea
				&& event.getY() <= dvZoomHandler.getZoOffsetY()
						+ (dvZoomHandler.getZoNewScale() * height)
						+ resizeArea
				&& event.getX() >= dvZoomHandler.getZoOffsetX()
				&& event.getX() <= dvZoomHandler.getZoOffsetX() + (width * scale)) {

			POSITION = LOWER_BORDER;
			updateClick(event);

		} else {

			// A touch outside every band also clears any border already selected.
			wasOnResizeRect = false;
			clickedOnResizeArea = false;
			POSITION = 0;

		}

		return wasOnResizeRect;
	}

	// Reset the color and style of the selectionArea
	public void resetRectColor() {
		rectPaint.setStrokeWidth(4);
		rectPaint.setColor(Color.argb(200, 0, 221, 255));
		rectPaint.setPathEffect(new DashPathEffect(new float[] { 4, 6 }, 0));
	}

	// helper method - setting values, that are changed if a click only happend
	// on the resizeArea
	private void updateClick(MotionEvent event) {
		clickedOnResizeArea = true;

		// change color and width so the user knows the MASK will be changed
		rectPaint.setStrokeWidth(6);
		rectPaint.setColor(Color.argb(255, 51, 181, 229));
		rectPaint.setPathEffect(new DashPathEffect(new float[] { 5, 8 }, 0));

		fLastX = event.getX();
		fLastY = event.getY();

	}

	/*
	 *  Changes the Mask based on the received MotionEvent
	 */
	public void changeMask(MotionEvent event) {
		// check which status of the MotionEvent we have
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// update both axis
			fLastX = event.getX();
			fLastY = event.getY();


		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// calculate how much the MASK has changed since the last XY
			float fDiffX = event.getX() - fLastX;
			float fDiffY = event.getY() - fLastY;

			// set offsets
			fOffsetX = fDiffX;
			fOffsetY = fDiffY;


		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			POSITION = 0;
			clickedOnResizeArea = false;

			// Offsets reset on release, so the next drawMask shows the picture bounds again.
			fOffsetX = 0;
			fOffsetY = 0;
		}
	}
	
	/*
	 * Clears the offsets and resets the mask bounds to the zoomed picture
	 */
	public void resetMask(ZoomHandler dvZoomHandler, float width, float height){
		fOffsetX = 0;
		fOffsetY = 0;
		fLeft = (dvZoomHandler.getZoOffsetX());
		fUp = (dvZoomHandler.getZoOffsetY());
		fRight = (dvZoomHandler.getZoOffsetX() + (dvZoomHandler.getZoNewScale() * width));
		fDown = (dvZoomHandler.getZoOffsetY() + (dvZoomHandler.getZoNewScale() * height));
		
	}
	

	public boolean isClickedOnResizeArea() {
		return clickedOnResizeArea;
	}

	public void setClickedOnResizeArea(boolean clickedOnResizeArea) {
		this.clickedOnResizeArea = clickedOnResizeArea;
	}

	public float getfOffsetX() {
		return fOffsetX;
	}

	public void setfOffsetX(float fOffsetX) {
		this.fOffsetX = fOffsetX;
	}

	public float getfOffsetY() {
		return fOffsetY;
	}

	public void setfOffsetY(float fOffsetY) {
		this.fOffsetY = fOffsetY;
	}

	public RectF getMaskRect() {
		return maskRect;
	}

	public void setMaskRect(RectF maskRect) {
		this.maskRect = maskRect;
	}

	public float getfLeft() {
		return fLeft;
	}

	public void setfLeft(float fLeft) {
		this.fLeft = fLeft;
	}

	public float getfUp() {
		return fUp;
	}

	public void setfUp(float fUp) {
		this.fUp = fUp;
	}

	public PointF getPosCancel() {
		return posCancel;
	}

	public void setPosCancel(PointF posCancel) {
		this.posCancel = posCancel;
	}

	public PointF getPosOk() {
		return posOk;
	}

	public void setPosOk(PointF posOk) {
		this.posOk = posOk;
	}

}
