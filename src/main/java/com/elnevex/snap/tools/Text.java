/*
 * Text tool that takes typing in an overlay EditText and paints the typed lines onto the tool
 * canvas with its own Paint, with an optional outline pass underneath. setUpEditText shows the
 * field at the touch point, shifted through the ZoomHandler, and makes its glyphs fully
 * transparent, so the user sees the text drawn by drawEditText on each draw call. init must run
 * before the setters, because it creates mPaint and mPaintUtils and stores oldPaint, which
 * setTextSize writes into. Text size is kept equal, in pixels, in mPaint, oldPaint and the
 * EditText, so drawn lines line up with the field's own lines.
 */
package com.elnevex.snap.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.utils.GeneralUtils;

public class Text extends DefaultTool implements Tool {

	private String text = "";
	private boolean initialized = false;
	private Paint oldPaint;

	private int nDrawSize = 0;

	public int typeface = 0;
	public int typestyle = 0;
	public int typesize = 5;
	public int progress = 0;

	private int font = 0;

	private EditText editText;

	private int editTextOffsetY = 40;
	private int editTextOffsetX = 20;

	RectF maskRect = new RectF();

	private Context context;

	public Text(Canvas newCanvas, ZoomHandler zoomHandler, EditText dvEditText) {

		this.mCanvas = newCanvas;
		this.mZoomHandler = zoomHandler;

		editText = dvEditText;

		context = dvEditText.getContext();
	}

	@Override
	public void init(Paint oldPaint) {

		this.oldPaint = oldPaint;

		// Only the first call builds the paint from oldPaint; later calls keep the current paint
		// and push its size into the new oldPaint through setTextSize.
		if (!initialized) {
			mPaint = new Paint();
			mPaint.setColor(oldPaint.getColor());
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setFilterBitmap(true);
			mPaint.setTypeface(oldPaint.getTypeface());

			float size = oldPaint.getTextSize();
			// Sizes under 8 are raised to 10, so an inherited 6 px becomes 10 px.
			if (size < 8) {
				size = 10;
			}

			mPaint.setTextSize(size);

			mPaintUtils = new PaintUtils(getChosenTool(), mPaint);
			mPaintUtils.updatePaint(mPaint);

			initialized = true;
		}

		setTextSize(mPaint.getTextSize());
	}

	public void drawMultilineText(String str, float x, float y, Paint paint, Canvas canvas) {
		int lineHeight = 0;
		int yoffset = 0;
		String[] lines = str.split("\n");

		// One more than the drawn line count; split drops trailing empty strings, so "ab\n" gives
		// one line and a limit of 2, while an empty string gives one empty line.
		editText.setMaxLines(lines.length + 1);
		// Lines are spaced by the field's line height, not the paint's, so they stay aligned with
		// the field.
		lineHeight = editText.getLineHeight();

		// each line is drawn one EditText line height below the previous one
		for (int i = 0; i < lines.length; ++i) {
			canvas.drawText(lines[i], x, (yoffset + y), paint);
			yoffset = yoffset + lineHeight;
		}
	}

	public void drawEditText() {

		// Measure size of EditText
		String[] textList = editText.getText().toString().split("\n");
		// The floor is the width of "WWW", and each line is measured with "WWW" appended, so the
		// field stays three wide letters longer than its longest line.
		int maxWidth = (int) mPaint.measureText("WWW");

		for (int i = 0; i < textList.length; i++) {

			int newWidth = (int) mPaint.measureText(textList[i] + "WWW");
			if (newWidth > maxWidth) {
				maxWidth = newWidth;
			}
		}

		// The cap is the parent's width minus the field's left edge; for example, 1080 - 200 gives
		// 880 px, which ends the field at the parent's right edge.
		float screenwidth = ((View) editText.getParent()).getWidth() - editText.getX();

		if (maxWidth > screenwidth) {
			maxWidth = (int) screenwidth;
		}

		editText.setWidth(maxWidth);
		editText.setCursorVisible(false);

		editTextOffsetX = editText.getPaddingLeft();
		// First baseline: one line height below the top padding, less 6 px.
		editTextOffsetY = editText.getLineHeight() + (editText.getPaddingTop() - 6);

		// The outline goes first so that the fill pass lands on top of it.
		if (isOutlineEnabled()) {
			drawMultilineText(editText.getText().toString(), editTextOffsetX + getZoomHandler().getZoOffsetX(), editTextOffsetY + getZoomHandler().getZoOffsetY(), mPaintUtils.getOutlinePaint(), mCanvas);
		}

		drawMultilineText(editText.getText().toString(), editTextOffsetX + getZoomHandler().getZoOffsetX(), editTextOffsetY + getZoomHandler().getZoOffsetY(), mPaint, mCanvas);
	}

	@Override
	public Canvas draw(MotionEvent event) {

		// The touch event is not used; each call redraws the whole field text at the zoom offset.
		drawEditText();

		return mCanvas;
	}

	public void zoomTextSize(float size) {

		float oldSize = getPaint().getTextSize();
		// The new size is the geometric mean of the requested and current sizes; for example, a
		// current 20 and a request of 80 give 40.
		setTextSize((float) Math.sqrt(size * oldSize));

		mPaintUtils.updatePaint(getPaint());
	}

	public void setUpEditText(float x, float y) {

		// Prepare EditText
		editText.setVisibility(View.VISIBLE);
		editText.requestFocus();
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		setTextSize(getPaint().getTextSize());
		// Alpha 0 hides the field's own glyphs; the visible text is what drawEditText paints.
		editText.setTextColor(0x00000000);

		// Translate by current view offset

		// X or Y need to be translated back later
		getZoomHandler().getZoMatrix().preTranslate(x, y);

		// Translate absolute
		getZoomHandler().setZoTranslationX(x);
		getZoomHandler().setZoTranslationY(y);

		// The field sits at the handler's offsets, which drawEditText also adds to its text
		// origin.
		editText.setX(getZoomHandler().getZoOffsetX());
		editText.setY(getZoomHandler().getZoOffsetY());

		// Clearing the text makes each new placement start empty.
		editText.setText("");

		editTextOffsetX = editText.getPaddingLeft();
		editTextOffsetY = editText.getLineHeight() + (editText.getPaddingTop() - 6);
	}

	public int getnDrawSize() {
		return nDrawSize;
	}

	public void updatePaintUtils() {
		mPaintUtils.updatePaint(getPaint());
	}

	public void setnDrawSize(int nDrawSize) {
		this.nDrawSize = nDrawSize;
	}

	@Override
	public Paint getPaint() {

		return this.mPaint;
	}

	@Override
	public void setPaint(Paint colour) {

		mPaint.setColor(colour.getColor());

		// The outline colour is derived from the fill colour and its stroke is 3 wider, so a fill
		// stroke of 2 gives an outline of 5.
		mPaintUtils.getOutlinePaint().setColor(GeneralUtils.calculateOutlineColor(mPaint));
		mPaintUtils.getOutlinePaint().setStrokeWidth(mPaint.getStrokeWidth() + 3);
	}

	@Override
	public void setZoomHandler(ZoomHandler zoomHandler) {

		mZoomHandler = zoomHandler;
		// Zooming is switched off on the handler passed in.
		mZoomHandler.setZoomAllowed(false);
	}

	@Override
	public int getChosenTool() {

		return Tool.TEXT;
	}

	@Override
	public void setPaintColor(Paint newPaintColour) {

		mPaint.setColor(newPaintColour.getColor());
		// SRC_IN keeps the background's shape and alpha but replaces its colour with the text
		// colour.
		editText.getBackground().setColorFilter(mPaint.getColor(), PorterDuff.Mode.SRC_IN);

		mPaintUtils.updatePaint(mPaint);
	}

	@Override
	public void zoomToolSize(float scale) {
	}

	@Override
	public String getText() {
		return this.text;
	}

	@Override
	public void setText(String newText) {
		this.text = newText;
	}

	public void setTextSize(float paintSize) {

		mPaint.setTextSize(paintSize);

		oldPaint.setTextSize(paintSize);
		// Pixels rather than sp, so the field's line height follows the same size the paint draws
		// with.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, paintSize);

		mPaintUtils.updatePaint(mPaint);
	}

	public void saveShadowSeekbarProgress(int progress) {
		this.progress = progress;
	}

	public int getShadowSeekbarProgress() {
		return this.progress;
	}

	@Override
	public PointF getCenter() {

		PointF center = new PointF();
		center.set(getX(), getY());

		return center;
	}

	@Override
	public RectF getMaskRect() {
		// The same RectF is reused, so a caller holding an earlier result sees it change; the rect
		// starts at the origin and adds the right padding and one extra line height to the field's
		// size.
		maskRect.set(0, 0, editText.getWidth() + editText.getPaddingRight(), editText.getHeight() + editText.getLineHeight());
		return maskRect;
	}

	public EditText getEditText() {
		return editText;
	}

	@Override
	public void setFont(int font) {
		this.font = font;

		// Before init there is no paint, so the font is only stored; init does not read it, so it
		// takes effect only on a later setFont.
		if (mPaint != null) {
			if (editText != null) {
				mPaint.setTypeface(Fonts.getTypeface(context, font));
			}
		}
	}

	@Override
	public int getFont() {
		return font;
	}
}
