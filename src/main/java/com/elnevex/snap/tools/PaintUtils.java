package com.elnevex.snap.tools;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.elnevex.snap.utils.GeneralUtils;

/**
 * Helps to provide all required Paint configs at one place - outline paint and
 * transparent paints for holes and erasing
 */

public class PaintUtils {
	Paint transInsidePaint = new Paint();
	Paint transPaint = new Paint();
	Paint outlinePaint = new Paint();
	int chosenTool = 0;

	static final int transAdder = 18;

	/**
	 * Constructor for creating all Paints for the given tool
	 * 
	 * @param toolChosenTool
	 *            Id of the tool the paints are made for
	 * @param toolPaint
	 *            Paint currently used
	 */

	public PaintUtils(int toolChosenTool, Paint toolPaint) {

		// per default transparent inside and outline paint
		transInsidePaint.setStrokeCap(Paint.Cap.ROUND);
		transInsidePaint.setStyle(Paint.Style.STROKE);
		transInsidePaint.setAntiAlias(true);
		transInsidePaint.setPathEffect(new CornerPathEffect(80));
		transInsidePaint.setColor(0);
		transInsidePaint.setStrokeWidth(toolPaint.getStrokeWidth());
		transInsidePaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.CLEAR));

		transPaint = new Paint();
		transPaint.setStrokeCap(Paint.Cap.ROUND);
		transPaint.setStrokeJoin(Paint.Join.ROUND);
		transPaint.setStyle(Paint.Style.STROKE);
		transPaint.setAntiAlias(true);
		transPaint.setColor(0);
		// The clearing stroke is wider than the tool stroke, e.g. 25 plus 18 gives 43, so wiping
		// the previous path also removes its anti-aliased edge and outline.
		transPaint.setStrokeWidth(toolPaint.getStrokeWidth() + transAdder);
		transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		outlinePaint = new Paint();
		outlinePaint.setColor(GeneralUtils.calculateOutlineColor(toolPaint));
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);

		// Only tool 1 gets round joins; every other tool keeps mitred corners on its outline.
		if (toolChosenTool == Tool.PEN) {
			outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		} else {
			outlinePaint.setStrokeJoin(Paint.Join.MITER);
		}

		outlinePaint.setStyle(Paint.Style.STROKE);
		// The outline is 3 wider than the stroke, e.g. 25 becomes 28, so 1.5 px of it shows on
		// each side once the inside is cleared.
		outlinePaint.setStrokeWidth(toolPaint.getStrokeWidth() + 3f);
		outlinePaint.setFilterBitmap(true);
		outlinePaint.setDither(true);

		chosenTool = toolChosenTool;

		// Set all missing individual settings
		switch (chosenTool) {
		// pen paint
		case Tool.PEN:
			outlinePaint.setPathEffect(new CornerPathEffect(80));
			transPaint.setPathEffect(new CornerPathEffect(80));
			transInsidePaint.setStrokeJoin(Paint.Join.ROUND);
			break;
		// rectangle paint
		case Tool.RECT:
			transInsidePaint.setPathEffect(null);
			transInsidePaint.setStrokeCap(Paint.Cap.SQUARE);
			break;
		case Tool.ARROW:
			outlinePaint.setStrokeCap(Paint.Cap.BUTT);
			transInsidePaint.setPathEffect(null);
			transInsidePaint.setStrokeCap(Paint.Cap.BUTT);
			break;
		case Tool.LINE:
			outlinePaint.setStrokeCap(Paint.Cap.SQUARE);
			transInsidePaint.setPathEffect(null);
			transInsidePaint.setStrokeCap(Paint.Cap.SQUARE);

			break;
		// text paint
		case Tool.TEXT:
			// Tool 5 keeps the outline as a stroke here, but updatePaint switches it to
			// fill-and-stroke and widens it by 2 rather than 3.
			outlinePaint.setStyle(Paint.Style.STROKE);

			outlinePaint.setTextSize(toolPaint.getTextSize());
			outlinePaint.setTypeface(toolPaint.getTypeface());
			outlinePaint.setStrokeWidth(toolPaint.getStrokeWidth());
			break;
		}

		// Repeats the corner effects already set in case 1, so tool 1 ends up with the same
		// settings either way.
		if (chosenTool == Tool.PEN) {
			outlinePaint.setPathEffect(new CornerPathEffect(80));
			transPaint.setPathEffect(new CornerPathEffect(80));
		}

	}

	/**
	 * Updates current saved paints to allow smoothly drawing with different
	 * size etc.
	 * 
	 * @param toolPaint
	 *            Paint with current stroke properties
	 */
	public void updatePaint(Paint toolPaint) {

		// Only tool 1 resizes the clearing paint; for other tools it keeps the width taken in the
		// constructor.
		if (chosenTool == Tool.PEN) {
			outlinePaint.setStyle(Paint.Style.STROKE);
			transPaint.setStrokeWidth(toolPaint.getStrokeWidth()
					+ transAdder);
		} else if (chosenTool == Tool.TEXT) {
			outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			outlinePaint.setTextSize(toolPaint.getTextSize());
			outlinePaint.setTypeface(toolPaint.getTypeface());
		}
		transInsidePaint.setStrokeWidth(toolPaint.getStrokeWidth());

		// The outline colour is derived again so it follows colour changes of the tool paint.
		outlinePaint.setColor(GeneralUtils.calculateOutlineColor(toolPaint));

		if (chosenTool != Tool.TEXT) {
			outlinePaint.setStrokeWidth(toolPaint.getStrokeWidth() + 3f);
		} else {
			outlinePaint.setStrokeWidth(toolPaint.getStrokeWidth() + 2f);
		}

	}

	/**
	 * Gets the inside transparent paint - for hole and erasing
	 * 
	 * @return Transparent inside paint
	 */
	public Paint getInsideTransPaint() {
		return transInsidePaint;
	}

	/**
	 * Gets the outline paint (colour derived from the currently used colour
	 * for outlining text, shape, path and so on)
	 * 
	 * @return Outline paint
	 */
	public Paint getOutlinePaint() {
		return outlinePaint;
	}

	/**
	 * Gets a completely transparent paint, which can be used to overall remove
	 * path and hole
	 * 
	 * @return Transparent paint
	 */
	public Paint getTransPaint() {
		return transPaint;
	}

}
