/*
 * Draws two circles side by side: on the left the tool's previous color, alpha and size from
 * setUpOldPaint, on the right the pending values from setUpPaint, each with an optional outline
 * ring and the new one with an optional shadow. The dialog calls setUpOldPaint once and setUpPaint
 * after each change, and setUpPaint invalidates so the view redraws.
 */
package com.elnevex.snap.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elnevex.snap.utils.GeneralUtils;

public class SizePreview extends View {
	
	Paint mPaint = new Paint();	
	Paint outlinePaint = new Paint();
	Paint oldOutlinePaint = new Paint();
	Paint transInsidePaint = new Paint();
	Paint oldPaint = new Paint();
	
	RectF ovalRect = new RectF();
	RectF ovalOutlineRect = new RectF();
	float offset = 70;
	float size = 2;
	int alpha = 0;
	boolean wasOutlineEnabled = false;
	boolean outlineEnabled = false;
	boolean shadowEnabled = false;
	
	public SizePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(5);
		mPaint.setAntiAlias(true);
		
		oldPaint.setStrokeCap(Paint.Cap.ROUND);
		oldPaint.setStyle(Paint.Style.FILL);
		oldPaint.setColor(Color.BLACK);
		oldPaint.setAntiAlias(true);
	    
	    outlinePaint.setStrokeCap(Paint.Cap.ROUND);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStrokeWidth(2);

		oldOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		oldOutlinePaint.setStyle(Paint.Style.STROKE);
		oldOutlinePaint.setAntiAlias(true);
		oldOutlinePaint.setStrokeWidth(2);
		
		transInsidePaint.setStrokeCap(Paint.Cap.ROUND);
		transInsidePaint.setStyle(Paint.Style.FILL);
		transInsidePaint.setAntiAlias(true);
		transInsidePaint.setColor(Color.TRANSPARENT);
		transInsidePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		// Until setUpOldPaint runs, the old oval spans (-7, -7) to (2, -5), above and left of the
		// drawing area.
		ovalOutlineRect.set(-7, -7, size, size-7);
		
		// Software rendering lets the shadow layer set on mPaint appear on ovals; hardware
		// rendering draws paint shadows only for text on older Android versions.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Outline rings are stroked before the fills, so each fill covers the inner half of its
		// 2-pixel stroke.
		if(outlineEnabled){
			canvas.drawOval(ovalOutlineRect, oldOutlinePaint);
		}
		canvas.drawOval(ovalOutlineRect, oldPaint);
		
		if(outlineEnabled){
			canvas.drawOval(ovalRect, outlinePaint);
		}
		canvas.drawOval(ovalRect, mPaint);
	}

	protected void setUpOldPaint(int oldColor, float strokeWidth, int paintAlpha) {
		oldPaint.setColor(oldColor);
		oldPaint.setAlpha(paintAlpha);
		// Centers a circle of diameter strokeWidth on (60, 70): a width of 20 gives (50, 60, 70,
		// 80).
		ovalOutlineRect.set(offset-10 - strokeWidth/2, offset - strokeWidth/2, (offset-10) - strokeWidth/2 + strokeWidth,
				offset - strokeWidth/2 + strokeWidth);
	}
	
	
	
	protected void setUpPaint(float size, int color,
			boolean outlineEnabled, boolean shadowEnabled, int newAlpha) {
		
		this.outlineEnabled = outlineEnabled;
		this.shadowEnabled = shadowEnabled;
		this.alpha = newAlpha;
		// A size of 0 keeps the previous circle; otherwise it is centered on (105, 70), so size 30
		// gives (90, 55, 120, 85).
		if(size!=0){
			this.size = size;
			ovalRect.set(offset-size/2 + offset/2, offset - size/2, (offset - size/2) + size + offset/2, (offset - size/2 + size));
        }
		// Color 0 counts as no change and keeps the previous color.
		if (color!=0) {
			mPaint.setColor(color);
		}
		
		// Alpha is applied after setColor because setColor replaces the alpha with the color's
		// own.
		mPaint.setAlpha(alpha);
		
		if(outlineEnabled){
			// Both outline rings take the new alpha, including the one around the old circle.
			oldOutlinePaint.setColor(GeneralUtils.calculateOutlineColor(oldPaint));
			oldOutlinePaint.setAlpha(alpha);
		}
		
		if(outlineEnabled){
			outlinePaint.setColor(GeneralUtils.calculateOutlineColor(mPaint));
			outlinePaint.setAlpha(alpha);
		}
		
		if(shadowEnabled){
			GeneralUtils.enableShadow(mPaint);
			// Shadow of radius 5, offset 2 pixels right and down.
			mPaint.setShadowLayer(5, 2, 2, Color.BLACK);
		}else{
			mPaint.clearShadowLayer();
		}
		
	    invalidate();
	}
	
}
