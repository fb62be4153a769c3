package com.elnevex.snap.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.elnevex.snap.utils.GeneralUtils;

/*
 * Responsible for zooming and scaling
 */
public class ZoomHandler {
	
	// Zoom mode
	public static int NONE = 0;
	public static int DRAG = 1;
	public static int ZOOM = 2;
	public static int ROTATE = 3;
	private static int CLOCKWISE = 1;
	private static int C_CLOCKWISE = 2;

	private MotionEvent event;
	// Mid point between two given points
	private PointF centerPoint;
	
	// Point that defines the mid point of the zoom
	private PointF pMid = new PointF();

	// Rotation / Zoom
	// Points that represent the last position of the zoom (Used /
	// Needed for rotation)
	private PointF pLastRotation = new PointF();
	private PointF startPoint0 = new PointF();
	private PointF startPoint1 = new PointF();

	private Matrix zoSavedMatrix = new Matrix();
	private Matrix zoMatrix = new Matrix();
	private Matrix zoNoRotateMatrix = new Matrix();
	private int nZoMode = NONE;
	private int nDirection = NONE;

	public boolean hasZoomChanged = false;
	private boolean zoomAllowed = true;
	private boolean pointer0IsPivot = true;
	private float minZoomScale = 0.2f;
	private float maxZoomScale = 10f;
	private float fLastX = 0;
	private float fLastY = 0;
	private float fBeginOffsetX = 0;
	private float fBeginOffsetY = 0;
	private float fOffsetX = 0;
	private float fOffsetY = 0;
	private float fNewScale = 1;
	private float fOldDistance = 0;
	private float fScale = 1;
	private float fRotation = 0;
	private float fFinalRotation = 0;
	private float fDistanceBuffer = 6.0f;
	private float fRotationBuffer = 3.0f;

	private Context zoContext;

	public ZoomHandler(Context context) {
		this.zoContext = context;
		if (context != null) {
			// Pinch jitter tolerance is 5 dp in pixels. Without a context, the default of 6 px
			// applies.
			fDistanceBuffer = GeneralUtils.getDpSize(5, this.zoContext
					.getResources().getDisplayMetrics());
		}
	}
	
	
	/**
	 * Zoom logic
	 * @param event Motion event 
	 * @param zoomOutOnly True if zoom out only is allowed - false, zoom in and out is possible
	 * @param pivot - Specific zoom start point (Otherwise zoom in middle of your fingers) 
	 */
	public boolean zoom(MotionEvent event, boolean zoomOutOnly, PointF pivot) {
		
		this.event = event;

		if (getZoMode() != ROTATE) {
			// Masks the action to test what kind of motion has been made
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// Touch down one pointer
			case MotionEvent.ACTION_DOWN:
				// The drag is applied to a copy of the matrix saved at touch-down. Each move then
				// replaces the previous translation rather than adding to it.
				zoSavedMatrix.set(zoMatrix);
				fLastX = event.getX();
				fLastY = event.getY();
				startPoint0.set(event.getX(), event.getY());
				nZoMode = DRAG;
				break;

			// Another pointer touches down
			case MotionEvent.ACTION_POINTER_DOWN:

				fOldDistance = spacing(event);
				startPoint0.set(event.getX(0), event.getY(0));
				startPoint1.set(event.getX(1), event.getY(1));
				// If the distance is greater than 5px -> do a zoom
				if (fOldDistance > 5f && nZoMode != ROTATE) {
					zoSavedMatrix.set(zoMatrix);
					midPoint(pMid, event);
					nZoMode = ZOOM;
					fBeginOffsetX = fOffsetX;
					fBeginOffsetY = fOffsetY;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				float[] mv = new float[9];

				if (nZoMode == DRAG) {
					zoMatrix.set(zoSavedMatrix);
					fOffsetX = event.getX() - fLastX;
					fOffsetY = event.getY() - fLastY;
					zoMatrix.postTranslate(fOffsetX, fOffsetY);
					zoMatrix.getValues(mv);
					// The offsets are read back as the matrix's absolute translation, not the
					// per-move delta.
					fOffsetX = mv[Matrix.MTRANS_X];
					fOffsetY = mv[Matrix.MTRANS_Y];
				} else if (nZoMode == ZOOM) {
					hasZoomChanged = false;
					float fNewDistance = spacing(event);

					// Spacing changes smaller than fDistanceBuffer are ignored. This keeps finger
					// jitter from rescaling the picture.
					if (fNewDistance > (fOldDistance + fDistanceBuffer)
							|| fNewDistance < (fOldDistance - fDistanceBuffer)) {
						// The scale is relative to the spacing when the second finger went down,
						// and it is applied to zoSavedMatrix, so repeated moves do not compound.
						// For example, 200 px growing to 300 px gives 1.5.
						fScale = fNewDistance / fOldDistance;
						zoMatrix.getValues(mv);
						// The scale is the length of the matrix's x axis, so a turned matrix reads
						// its true scale and not scale times cos(angle).
						fNewScale = (float) Math.hypot(mv[Matrix.MSCALE_X], mv[Matrix.MSKEW_Y]);

						// minZoomScale is the smallest scale from which shrinking is still
						// allowed, and maxZoomScale is the largest from which enlarging is still
						// allowed. Past either limit, the move leaves the matrix unchanged.
						if (!zoomAllowed
								|| (minZoomScale > fNewScale && fScale < 1f)
								|| (maxZoomScale < fNewScale && fScale > 1f)) {
							if (!zoomAllowed) {
								fNewScale = fScale;
							}
							break;
						}

						zoMatrix.set(zoSavedMatrix);
						
						if(pivot != null){
							// A given pivot replaces pMid for later callers. The scale centre is
							// the pivot shifted by the offset captured when the second finger went
							// down.
							pMid = pivot;
							zoMatrix.postScale(fScale, fScale, pivot.x
									+ fBeginOffsetX, pivot.y
									+ fBeginOffsetY);
						}else {
							zoMatrix.postScale(fScale, fScale, pMid.x, pMid.y);
						}

						zoMatrix.getValues(mv);
						
						// Allows zoom out only
						if (zoomOutOnly && fScale > 1f && mv[Matrix.MSCALE_X] > 1) {
							zoMatrix.setScale(1f, 1f);
							zoMatrix.preTranslate(fOffsetX * fNewScale, fOffsetY
									* fNewScale);
							fNewScale = 1f;
						} else {
							fNewScale = (float) Math.hypot(mv[Matrix.MSCALE_X], mv[Matrix.MSKEW_Y]);
							fOffsetX = mv[Matrix.MTRANS_X];
							fOffsetY = mv[Matrix.MTRANS_Y];
							hasZoomChanged = true;
						}
					}
				}

				break;

			case MotionEvent.ACTION_UP:
				break;

			// Lifting either of two fingers ends the zoom. The remaining finger does not resume
			// dragging until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				nZoMode = NONE;
				nDirection = NONE;
				break;
			}
		}
		
		return true;
	}

	public void rotate(MotionEvent event, PointF pivot, boolean applyToMatrix) {
			
		int action = event.getAction() & event.getActionMasked();

		if (action == MotionEvent.ACTION_POINTER_DOWN
				|| action == MotionEvent.ACTION_POINTER_UP) {
			// Re-seeds the reference for pointer 1 whenever a second finger goes down or up, so
			// the first angle after that is measured from a fresh point.
			startPoint1.set(event.getX(1), event.getY(1));
		}

		// Set rotate mode if distance relative to start point has buffer width
		if (nZoMode == ZOOM) {
			float angle = getAngle(event);

			if (nDirection == CLOCKWISE) {
				angle *= -1;
			}

			// Rotation takes over from zooming only after the fingers have turned more than
			// fRotationBuffer degrees. While the mode is ROTATE, zoom() ignores every event until
			// the mode is reset.
			if (angle < -fRotationBuffer || angle > fRotationBuffer) {
				nZoMode = ROTATE;
			} else {
				// The call above replaced startPoint1, so this second measurement starts from the
				// updated reference point and can give a different angle.
				float angle2 = getAngle(event);

				if (nDirection == CLOCKWISE) {
					angle2 *= -1;
				}

				if (angle2 < -fRotationBuffer || angle2 > fRotationBuffer) {
					nZoMode = ROTATE;
				}
			}
		}

		// ACTION_UP always ends the gesture. ACTION_POINTER_UP ends it only while rotating. Both
		// reset the direction as well.
		if ((nZoMode == ROTATE && action == MotionEvent.ACTION_POINTER_UP)
				|| event.getAction() == MotionEvent.ACTION_UP) {
			nDirection = NONE;
			nZoMode = NONE;
		} else if (nZoMode == ROTATE && action == MotionEvent.ACTION_MOVE
				&& event.getPointerCount() > 1) {

			float angle = getAngle(event);
			if (nDirection == CLOCKWISE) {
				angle = -1 * angle;
			}

			// fFinalRotation accumulates the total angle, kept within (-360, 360) by the
			// remainder. fRotation then keeps only this step's delta, which is what preRotate
			// applies to the matrix.
			fRotation = (fFinalRotation - angle);
			setfFinalRotation(fRotation % 360);

			// Stop old rotation before starting new rotation
			fRotation = angle;
			pLastRotation.set(event.getX(1), event.getY(1));

			if (applyToMatrix) {
				// pivot is dereferenced only when applyToMatrix is true, so callers may pass null
				// otherwise.
				zoMatrix.preRotate(-fRotation, pivot.x, pivot.y);
			}
		}
	}

	/*
	 * Get rotation angle
	 */
	private float getAngle(MotionEvent event) {
		// Update rotation direction
		updateDirection();
		// The previous Rotation Point
		PointF pointJustRight = new PointF();
		PointF pointRight = new PointF();
		PointF pointLeft = new PointF();

		pointer0IsPivot = true;

		// Set points relative to MotionEvent
		pointJustRight = startPoint1;
		pointRight.set(event.getX(1), event.getY(1));
		pointLeft.set(event.getX(0), event.getY(0));

		// Calculate angle at the pivot finger
		float sideA, sideB, sideC, gamma;
		double cosGamma;
		sideA = (float) Math.sqrt((pointRight.x - pointJustRight.x)
				* (pointRight.x - pointJustRight.x)
				+ (pointRight.y - pointJustRight.y)
				* (pointRight.y - pointJustRight.y));
		sideB = (float) Math.sqrt((pointRight.x - pointLeft.x)
				* (pointRight.x - pointLeft.x)
				+ (pointRight.y - pointLeft.y)
				* (pointRight.y - pointLeft.y));
		sideC = (float) Math.sqrt((pointLeft.x - pointJustRight.x)
				* (pointLeft.x - pointJustRight.x)
				+ (pointLeft.y - pointJustRight.y)
				* (pointLeft.y - pointJustRight.y));
		// Law of cosines: this is the cosine of the angle at pointer 0 between the stored
		// startPoint1 and pointer 1's current position. For example, with pointer 0 at (0,0),
		// startPoint1 at (10,0) and pointer 1 at (0,10), B = C = 10 and A = 14.14, so the cosine
		// is 0 and gamma is 90 degrees.
		cosGamma = (-Math.pow(sideA, 2) + Math.pow(sideC, 2) + Math
				.pow(sideB, 2)) / (2 * sideC * sideB);
		gamma = (float) Math.toDegrees(Math.acos(cosGamma));

		// When both pointers coincide, C or B is 0 and the division gives NaN. Rounding can also
		// push the cosine just outside [-1, 1], which makes acos return NaN. Either case counts as
		// no rotation.
		if (Float.isNaN(gamma)) {
			gamma = 0;
		}

		// The angle is measured only against the previous sample, so startPoint1 is replaced by
		// the current pointer 1 position. Each call returns the change since the last call, not
		// since the gesture began.
		if (pointer0IsPivot) {
			startPoint1 = pointRight;
		} else {
			startPoint0 = pointRight;
		}

		return gamma;
	}

	/*
	 * Checks current movement direction to allow the motion
	 */
	private void updateDirection() {

		PointF pointFingerRight = new PointF();
		PointF pointFingerLeft = new PointF();

		// Direction is set only when pointer 0 is the pivot. It depends on where pointer 1 is
		// relative to pointer 0 vertically and on whether pLastRotation lies left of pointer 1.
		if (pointer0IsPivot) {
			pointFingerLeft.set(event.getX(0), event.getY(0));
			pointFingerRight.set(event.getX(1), event.getY(1));
			if (pointFingerRight.y < pointFingerLeft.y) {
				if ((pLastRotation.x < pointFingerRight.x && pLastRotation.y > pointFingerRight.y)
						|| (pLastRotation.x < pointFingerRight.x && pLastRotation.y < pointFingerRight.y)) {
					nDirection = CLOCKWISE;
				} else {
					nDirection = C_CLOCKWISE;
				}
			} else {
				if ((pLastRotation.x < pointFingerRight.x && pLastRotation.y > pointFingerRight.y)
						|| (pLastRotation.x < pointFingerRight.x && pLastRotation.y < pointFingerRight.y)) {
					nDirection = C_CLOCKWISE;
				} else {
					nDirection = CLOCKWISE;
				}
			}
		}
	}

	/*
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/*
	 * Calculate the mid point of the first two fingers
	*/
private void midPoint(PointF point, MotionEvent event) {
float x = event.getX(0) + event.getX(1);
float y = event.getY(0) + event.getY(1);
point.set(x / 2, y / 2);
}


/**
Calculates and stores the mid point between the two given points.
*/
public PointF updateCenterPoint(Point top, Point bottom) {
	centerPoint = new PointF();
	float x = top.x + bottom.x;
	float y = top.y + bottom.y;
	centerPoint.set(x / 2, y / 2);
	return centerPoint;
}
	
	public void scaleToDisplaySize(DisplayMetrics metrics, Bitmap displayBitmap){
		Point size = new Point();
		size.x = metrics.widthPixels;
		size.y = metrics.heightPixels;
		float picX = displayBitmap.getWidth();
		float picY = displayBitmap.getHeight();
		// The smaller of the two ratios fits the whole bitmap inside the display. For example, a
		// 2000×1000 bitmap on 1080×1920 gives 0.54.
		float fSc1 = size.x / picX;
		float fSc2 = size.y / picY;
		if(fSc1 > fSc2){
			fNewScale = fSc2;
		} else {
			fNewScale = fSc1;
		}
		zoMatrix = new Matrix();
		zoMatrix.postScale(fNewScale, fNewScale);
		setZoomChanged(true);
		centerPic(size.x, size.y, displayBitmap);
	}
	
	// Place the picture in the middle of the view
	public void centerPic(int dvWidth, int dvHeight, Bitmap displayBitmap) {
		float picWidth = displayBitmap.getWidth() * fNewScale;
		float picHeight = displayBitmap.getHeight() * fNewScale;
		// Centering offset in screen pixels, truncated to int. For example, a width of 1080 and a
		// scaled width of 1080 give 0.
		int translateDiffX = (int) ((dvWidth / 2) - (picWidth / 2));
		int translateDiffY = (int) ((dvHeight / 2) - (picHeight / 2));
		
		translateManually(translateDiffX, translateDiffY);
	}
	
	// Sets the translation of the matrix to the given offset at the current scale
	public void translateManually(int newTranslationX, int newTranslationY){
		
		float[] mvalues = new float[9];
		zoSavedMatrix.set(zoMatrix);
		fOffsetX = newTranslationX;
		fOffsetY = newTranslationY;
		zoMatrix.getValues(mvalues);
		
		// Reset Translation
		mvalues[Matrix.MTRANS_X] = 0;
		mvalues[Matrix.MTRANS_Y] = 0;
		zoMatrix.setValues(mvalues);
		
		// Set Translation
		zoMatrix.preTranslate(fOffsetX / fNewScale, fOffsetY / fNewScale);
		zoMatrix.getValues(mvalues);
		fOffsetX = mvalues[Matrix.MTRANS_X];
		fOffsetY = mvalues[Matrix.MTRANS_Y];
	}
	
	public void translate(float x, float y){
		
		zoMatrix.preTranslate(x, y);
		zoNoRotateMatrix.preTranslate(x, y);
		
		// These record only the last step passed in, not the matrix's total translation.
		fOffsetX = x;
		fOffsetY = y;
		
	}
	
	// Copies the values from the old zoomHandler into the new Handler
	public ZoomHandler copyZoomHandler(ZoomHandler oldZoomHandler, ZoomHandler newZoomHandler){
			
		// The matrix object is shared, not copied, so later changes in either handler affect both.
		newZoomHandler.setZoMatrix(oldZoomHandler.getZoMatrix());
		newZoomHandler.setZoScale(oldZoomHandler.getZoScale());
		newZoomHandler.setZoNewScale(oldZoomHandler.getZoNewScale());
		newZoomHandler.fOffsetX = oldZoomHandler.fOffsetX;
		newZoomHandler.fOffsetY = oldZoomHandler.fOffsetY;
		
	
		return newZoomHandler;
	}
	

public float getZoScale() {
	return fScale;
}

public void setZoScale(float zoScale) {
	this.fScale = zoScale;
}

public Matrix getZoSavedMatrix() {
	return zoSavedMatrix;
}

public void setZoSavedMatrix(Matrix zoSavedMatrix) {
	this.zoSavedMatrix = zoSavedMatrix;
}

public Matrix getZoMatrix() {
	return zoMatrix;
}

public void setZoMatrix(Matrix zoMatrix) {
	this.zoMatrix = zoMatrix;
}

public float getRotationFromMatrix(Matrix matrix){
	// getValues needs at least 9 entries. The tenth is never filled.
	float[] values = new float[10];
	matrix.getValues(values);
	
	// The angle in degrees of the matrix's x axis, as preRotate takes it.
	return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
}

public float getScaleFromMatrix(Matrix matrix){
	float[] values = new float[10];
	matrix.getValues(values);
	
	return values[Matrix.MSCALE_X];
}

public PointF getOffsetFromMatrix(Matrix matrix){
	float[] values = new float[10];
	matrix.getValues(values);
	return new PointF(values[Matrix.MTRANS_X],values[Matrix.MTRANS_Y]);
}

public float getZoLastX() {
	return fLastX;
}

public void setZoLastX(float zoLastX) {
	this.fLastX = zoLastX;
}

public float getZoLastY() {
	return fLastY;
}

public void setZoLastY(float zoLastY) {
	this.fLastY = zoLastY;
}

public int getZoMode() {
	return nZoMode;
}

public void setZoMode(int zoMode) {
	this.nZoMode = zoMode;
}

public float getZoOffsetX() {
	return fOffsetX;
}

public void setZoTranslationX(float zoNewX) {
	this.fOffsetX = zoNewX;
}

public float getZoNewScale() {
	return fNewScale;
}

public void setZoNewScale(float scale) {
	this.fNewScale = scale;
}

public float getZoOffsetY() {
	return fOffsetY;
}

public void setZoTranslationY(float zoNewY) {
	this.fOffsetY = zoNewY;
}

public boolean hasZoomChanged() {
	return hasZoomChanged;
}

public void setZoomChanged(boolean newZoomChanged) {
	this.hasZoomChanged = newZoomChanged;
}

public boolean isZoomAllowed() {
	return zoomAllowed;
}

public void setZoomAllowed(boolean zoomAllowed) {
	this.zoomAllowed = zoomAllowed;
}

public void setMinZoomScale(float minZoomScale) {
	this.minZoomScale = minZoomScale;
}

public void setMaxZoomScale(float maxZoomScale) {
	this.maxZoomScale = maxZoomScale;
}

public float getLimitedZoom() {
	return minZoomScale;
}

public float getfRotation() {
	return fRotation;
}

public void setfRotation(float fRotation) {
	this.fRotation = fRotation;
}

public float getfFinalRotation() {
	return fFinalRotation;
}

public void setfFinalRotation(float fFinalRotation) {
	this.fFinalRotation = fFinalRotation;
}

public PointF getpMid() {
	return pMid;
}

public void setpMid(PointF pMid) {
	this.pMid = pMid;
}
	
}
