/*
 * Routes each touch event on the drawing view to a handler for the current edit mode. Each handler
 * either feeds the event to the active tool or text object, or, once that object is marked
 * finished, sends it to the object's zoom handler to scale, move and rotate the result. All shared
 * state is reached through the DrawView: its bitmap, canvas, undo list, settings box and
 * per-object zoom handlers. The scale field keeps tool or text size in step with pinch zoom by
 * multiplying the size saved when the gesture began. Drawing and blur strokes are committed
 * through a delayed applyChanges, while marker strokes and crops go straight onto the undo list.
 */
package com.elnevex.snap.draw;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elnevex.snap.tools.Crop;

public class OnTouchHandler {
	private DrawView dv;
	/**
	 * Last zoom scale applied, shared by every mode; size is recomputed only when the zoom handler
	 * reports a different scale.
	 */
	private float scale = 1;
	/**
	 * True while the current gesture drags the resize mask, false after any event that misses the
	 * resize area.
	 */
	public boolean isResizing = false;
	private static long SAVE_DELAY = 100;

	public OnTouchHandler(DrawView dv) {
		this.dv = dv;
	}

	/**
	 * Edit modes that are not listed here are ignored.
	 */
	public void handleTouch(MotionEvent event, int editMode) {
		// The whole event is passed on; ARROW, RECT, OVAL and LINE all share handleShapes.
		switch (editMode) {
		case EditMode.ZOOMING:
			handleZooming(event);
			break;
		case EditMode.RESIZING:
			handleResizing(event);
			break;
		case EditMode.ARROW:
			handleShapes(event);
			break;
		case EditMode.RECT:
			handleShapes(event);
			break;
		case EditMode.OVAL:
			handleShapes(event);
			break;
		case EditMode.LINE:
			handleShapes(event);
			break;
		case EditMode.DRAWING:
			handleDrawing(event);
			break;
		case EditMode.TEXT:
			handleText(event);
			break;
		case EditMode.MARKER:
			handleMarker(event);
			break;
		case EditMode.STAMP:
			handleStamp(event);
			break;
		case EditMode.BLUR:
			handleBlur(event);
			break;
		}
	}

	public void handleZooming(MotionEvent event) {
		zoomAndCheckMask(event);
	}

	/**
	 * Resets the picture-size spinner to its first entry once the user has zoomed to a scale other
	 * than 1, unless it is already there.
	 */
	public void handleResizing(MotionEvent event) {
		zoomAndCheckMask(event);
		if (dv.getDvZoomHandler().hasZoomChanged
				&& dv.getDvToolSettingsBox().getTsSpinnerResizePicSize()
						.getSelectedItemPosition() != 0
				&& dv.getDvZoomHandler().getZoNewScale() != 1) {
			dv.getDvToolSettingsBox().getTsSpinnerResizePicSize()
					.setSelection(0, true);
		}
	}

	/**
	 * The first up event while unfinished places the stamp with a fresh matrix, e.g. a touch at
	 * (200, 300) translates by (136, 236), then opens the symbol dialog. Once finished, gestures
	 * zoom and rotate the stamp around the tool's centre.
	 */
	private void handleStamp(MotionEvent event) {
		if (!dv.getDvTool().finishedDrawing()
				&& event.getAction() == MotionEvent.ACTION_UP) {
			dv.getDvTool().getZoomHandler().setZoMatrix(new Matrix());
			// centre the stamp on the touch point
			dv.getDvTool()
					.getZoomHandler()
					.translate(event.getX() - 64.0F,
							event.getY() - 64.0F);
			dv.getDvEditMode().showSymbolDialog();
			dv.getDvToolSettingsBox().hideUndoAndRedoButtons();
		} else if (dv.getDvTool().finishedDrawing()) {
			if (dv.getDvToolSettingsBox().getBtnToolboxRedo().getVisibility() == View.VISIBLE)
				dv.getDvToolSettingsBox().hideUndoAndRedoButtons();
			dv.getDvTool().getZoomHandler()
					.zoom(event, false, dv.getDvTool().getCenter());
			dv.getDvTool()
					.getZoomHandler()
					.rotate(event, dv.getDvTool().getCenter(), true);
		}
	}

	/**
	 * A down event outside the resize area tests the resize rectangle against the bitmap size and
	 * view zoom, so later events of the gesture can take the mask branch. Otherwise the whole view
	 * zooms.
	 */
	private void zoomAndCheckMask(MotionEvent event) {
		if (dv.getDvResizeCanvas().isClickedOnResizeArea()) {
			isResizing = true;
			dv.getDvResizeCanvas().changeMask(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// On release, crops to the mask rectangle at its left and top offsets, then pushes
				// the cropped bitmap onto the undo list.
				Crop.doCrop(dv, (int) dv.getDvResizeCanvas().getfLeft(),
						(int) dv.getDvResizeCanvas().getfUp(), dv
								.getDvResizeCanvas().getMaskRect(),
						dv.getContext());
				dv.getDvResizeCanvas().resetRectColor();
				dv.getDvUndo().putOnUndoListEnabled = true;
				dv.setUndoClickEnabled(true, true);
				dv.getDvUndo().putOnUndoList(dv.getDvBitmap());
				dv.setUndoClickEnabled(true, true);
			}
		} else {
			isResizing = false;
			// Without a bitmap, the hit test is skipped but zooming still runs.
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
				if (dv.getDvBitmap() != null)
					dv.getDvResizeCanvas().clickedOnResizeRect(event,
							dv.getDvBitmap().getWidth(),
							dv.getDvBitmap().getHeight(),
							dv.getDvZoomHandler());
			dv.getDvZoomHandler().zoom(event, false, null);
		}
	}

	/**
	 * ACTION_MASK strips the pointer-index bits, so any second finger going down ends the stroke.
	 * It saves the stroke width as the base size and switches to pinch zoom.
	 */
	public void handleDrawing(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				dv.setOldToolSize(dv.getDvTool().getPaint().getStrokeWidth());
				dv.getDvTool().setFinished(true);
				break;
			}
			if (dv.getDvTool().finishedDrawing()) {
				dv.getDvTool().getZoomHandler().zoom(event, false, null);
				// For example, a base width of 10 and a new scale of 1.5 call zoomToolSize(15).
				if (scale != dv.getDvTool().getZoomHandler().getZoNewScale()) {
					scale = dv.getDvTool().getZoomHandler().getZoNewScale();
					dv.getDvTool().zoomToolSize(dv.getOldToolSize() * scale);
					dv.getDvPenPaintKeeper().setPaint(dv.getDvTool().getPaint());
				}
				// Clears the layer and draws one dot at the pinch midpoint, outline first, so the
				// dot previews the new pen size.
				dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
				if (dv.getDvTool().isOutlineEnabled())
					dv.getDvCanvas().drawPoint(
							dv.getDvTool().getZoomHandler().getpMid().x,
							dv.getDvTool().getZoomHandler().getpMid().y,
							dv.getDvTool().getOutlinePaint());
				dv.getDvCanvas().drawPoint(
						dv.getDvTool().getZoomHandler().getpMid().x,
						dv.getDvTool().getZoomHandler().getpMid().y,
						dv.getDvTool().getPaint());
			} else {
				dv.getDvTool().draw(event);
			}
		} else {
			// On release, a pinch only clears the preview and resets finished so the next touch
			// draws again. A real stroke is drawn with null and saved after SAVE_DELAY.
			dv.getDvTool().draw(event);
			dv.getDvUndo().putOnUndoListEnabled = true;
			if (dv.getDvTool().finishedDrawing()) {
				dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
				dv.getDvTool().setFinished(false);
			} else {
				dv.getDvTool().draw(null);
				Runnable runnable = new Runnable() {
					public void run() {
						dv.applyChanges();
					}
				};
				// Handler() binds to the calling thread's looper and runs applyChanges 100 ms
				// later.
				new Handler().postDelayed(runnable, SAVE_DELAY);
				dv.setUndoClickEnabled(true, true);
			}
		}
	}

	/**
	 * While unfinished, events build the shape and the first up event shows OK and Cancel. Once
	 * finished, gestures resize and move it with undo disabled. Every event clears the layer,
	 * redraws, then sets the canvas to the zoom matrix plus the final rotation.
	 */
	public void handleShapes(MotionEvent event) {
		if (!dv.getDvTool().finishedDrawing()) {
			if (!dv.getDvBitmap().isRecycled()) {
				dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
				dv.setUndoClickEnabled(false, false);
				if (event.getAction() == MotionEvent.ACTION_UP)
					if (dv.getDvToolSettingsBox().getBtnOk().getVisibility() != View.VISIBLE) {
						dv.getDvToolSettingsBox().showBtnOk();
						dv.getDvToolSettingsBox().showBtnCancel();
					}
			}
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Stroke width at gesture start is the base that later scale changes multiply.
				dv.setOldToolSize(dv.getDvTool().getPaint().getStrokeWidth());
				dv.setUndoClickEnabled(false, false);
				
			}
			dv.getDvToolSettingsBox().hideUndoAndRedoButtons();
			dv.getDvTool().getZoomHandler().zoom(event, false, null);
			if (scale != dv.getDvTool().getZoomHandler().getZoNewScale()) {
				scale = dv.getDvTool().getZoomHandler().getZoNewScale();
				dv.getDvTool().zoomToolSize(dv.getOldToolSize() * scale);
				dv.getDvPenPaintKeeper().setPaint(dv.getDvTool().getPaint());
			}
		}
		dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
		dv.getDvTool().draw(event);
		dv.getDvTool().getZoomHandler()
				.rotate(event, dv.getDvTool().getCenter(), false);
		// setMatrix replaces the canvas matrix, and rotate then concatenates onto it; the reverse
		// order would discard the rotation.
		dv.getDvCanvas()
				.setMatrix(dv.getDvTool().getZoomHandler().getZoMatrix());
		dv.getDvCanvas().rotate(
				dv.getDvTool().getZoomHandler().getfFinalRotation(),
				dv.getDvTool().getCenter().x, dv.getDvTool().getCenter().y);
		// Marking the shape finished makes later touches transform it rather than redraw it.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			dv.getDvTool().setFinished(true);
			dv.getDvEditMode().emptyRedoList(event);
		}
	}

	/**
	 * The first down event places the edit box, opens the keyboard and disables undo. Later events
	 * pinch, move and rotate both the box and its drawn copy.
	 */
	public void handleText(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& !dv.getDvText().finishedDrawing()) {
			dv.setOldTextSize(dv.getDvText().getPaint().getTextSize());
			InputMethodManager imm = (InputMethodManager) dv.getContext()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			float x = event.getX();
			float y = event.getY();
			// The edit box is kept in the top third of the view, so the soft keyboard opened just
			// above does not hide it.
			float topThird = dv.getHeight() / 3;
			// Integer division: with height 900, topThird is 300, so a touch at y 500 places the
			// box at y 300.
			if (y > topThird)
				y = topThird;
			dv.getDvText().setUpEditText(x, y);
			dv.getDvText().setCanvas(dv.getDvCanvas());
			dv.setUndoClickEnabled(false, false);
			// Long press opens the colour picker; returning false leaves the long click
			// unconsumed.
			dv.getDvEditText().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					dv.getDvToolSettingsBox().clickedBtnPickColor();
					return false;
				}
			});
			dv.getDvText().setFinished(true);
		} else {
			// The size reached at release becomes the base for the next pinch.
			if (event.getAction() == MotionEvent.ACTION_UP)
				dv.setOldTextSize(dv.getDvText().getPaint().getTextSize());
			dv.getDvText().getZoomHandler().zoom(event, false, null);
			dv.getDvEditText().setX(
					dv.getDvText().getZoomHandler().getZoOffsetX());
			dv.getDvEditText().setY(
					dv.getDvText().getZoomHandler().getZoOffsetY());
			if (scale != dv.getDvText().getZoomHandler().getZoNewScale()) {
				scale = dv.getDvText().getZoomHandler().getZoNewScale();
				dv.getDvText().zoomTextSize(dv.getOldTextSize() * scale);
				dv.getDvEditText().getPaint()
						.setTextSize(dv.getDvText().getPaint().getTextSize());
			}
			dv.getDvText().getZoomHandler()
					.rotate(event, dv.getDvText().getCenter(), false);
			// Resets to identity, then rotates around the edit box's pivot in view coordinates, so
			// the drawn text lines up with the rotated box.
			dv.getDvCanvas().setMatrix(new Matrix());
			dv.getDvCanvas().rotate(
					dv.getDvText().getZoomHandler().getfFinalRotation(),
					dv.getDvEditText().getX() + dv.getDvEditText().getPivotX(),
					dv.getDvEditText().getY() + dv.getDvEditText().getPivotY());
			dv.getDvEditText().setRotation(
					dv.getDvText().getZoomHandler().getfFinalRotation());
			// Redrawing is skipped once the bitmap is recycled.
			if (!dv.getDvBitmap().isRecycled()) {
				dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
				dv.getDvText().drawEditText();
			}
		}
	}

	/**
	 * Same flow as drawing, but a second finger pushes the bitmap onto the undo list before
	 * zooming. A finished stroke is committed to undo at once rather than through a delay.
	 */
	public void handleMarker(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				dv.setOldToolSize(dv.getDvTool().getPaint().getStrokeWidth());
				dv.getDvTool().setFinished(true);
				dv.getDvUndo().putOnUndoListEnabled = true;
				dv.getDvUndo().putOnUndoList(dv.getDvBitmap());
				break;
			}
			if (dv.getDvTool().finishedDrawing()) {
				dv.getDvTool().getZoomHandler().zoom(event, false, null);
				if (scale != dv.getDvTool().getZoomHandler().getZoNewScale()) {
					scale = dv.getDvTool().getZoomHandler().getZoNewScale();
					dv.getDvTool().zoomToolSize(dv.getOldToolSize() * scale);
					dv.setMarkerPaint(dv.getDvTool().getPaint());
				}
			} else {
				dv.getDvTool().draw(event);
			}
		} else if (dv.getDvTool().finishedDrawing())
			dv.getDvTool().setFinished(false);
		else {
			dv.getDvTool().draw(event);
			dv.getDvUndo().putOnUndoListEnabled = true;
			dv.setUndoClickEnabled(true, true);
			dv.getDvUndo().putOnUndoList(dv.getDvBitmap());
			dv.setUndoClickEnabled(true, true);
		}
	}

	/**
	 * Same flow as drawing, with no preview dot. Zoom changes only copy the new stroke width into
	 * the pen paint keeper's paint.
	 */
	public void handleBlur(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				dv.setOldToolSize(dv.getDvTool().getPaint().getStrokeWidth());
				dv.getDvTool().setFinished(true);
				break;
			}
			if (dv.getDvTool().finishedDrawing()) {
				dv.getDvTool().getZoomHandler().zoom(event, false, null);
				if (scale != dv.getDvTool().getZoomHandler().getZoNewScale()) {
					scale = dv.getDvTool().getZoomHandler().getZoNewScale();
					dv.getDvTool().zoomToolSize(dv.getOldToolSize() * scale);
					dv.getDvPenPaintKeeper().getPaint()
							.setStrokeWidth(dv.getDvTool().getPaint().getStrokeWidth());
				}
			} else {
				dv.getDvTool().draw(event);
			}
		} else {
			if (dv.getDvTool().finishedDrawing())
				dv.getDvTool().setFinished(false);
			else {
				// The stroke is saved through the same delayed applyChanges as drawing.
				dv.getDvTool().draw(event);
				dv.getDvUndo().putOnUndoListEnabled = true;
				Runnable runnable = new Runnable() {
					public void run() {
						dv.applyChanges();
					}
				};
				new Handler().postDelayed(runnable, SAVE_DELAY);
				dv.setUndoClickEnabled(true, true);
			}
		}
	}
}
