/*
 * Switches a DrawView between editing modes named by the int constants below, and restores its
 * bitmaps on undo and redo. All state lives on the DrawView: the current mode in EDIT_MODE, the
 * display bitmap and the shared canvas drawing into it, the background view, the active tool, the
 * settings box and the undo store. setMode builds the tool, settings content and paint for a mode,
 * and finishOldEditMode does the cleanup for the mode in EDIT_MODE. undo and redo fetch a bitmap
 * from the undo store and rebuild the display bitmap and canvas, with separate paths for MARKER
 * and BLUR. emptyRedoList drops redo history when a touch gesture ends.
 */
package com.elnevex.snap.draw;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.elnevex.snap.tools.Arrow;
import com.elnevex.snap.tools.Blur;
import com.elnevex.snap.tools.CropView;
import com.elnevex.snap.tools.Line;
import com.elnevex.snap.tools.Marker;
import com.elnevex.snap.tools.Oval;
import com.elnevex.snap.tools.Pen;
import com.elnevex.snap.tools.Rect;
import com.elnevex.snap.tools.Stamp;
import com.elnevex.snap.tools.StampDialog;
import com.elnevex.snap.tools.Text;
import com.elnevex.snap.tools.Tool;

import java.io.IOException;

public class EditMode {

    /**
     * Mode identifiers compared against the DrawView's EDIT_MODE and passed to setMode; each
     * constant has a distinct value.
     */
    public static final int NONE = 0;
    public static final int ZOOMING = 1;
    public static final int DRAWING = 3;
    public static final int UNDO = 4;
    public static final int REDO = 5;
    public static final int TEXT = 6;
    public static final int ARROW = 7;
    public static final int MARKER = 8;
    public static final int RECT = 9;
    public static final int OVAL = 10;
    public static final int LINE = 11;
    public static final int STAMP = 12;
    public static final int BLUR = 13;
    public static final int CROPPING = 20;
    public static final int RESIZING = 21;
    /**
     * Set to the requested mode before any branch of setMode runs, so it holds that mode even when
     * the branch does nothing, as in CROPPING with a crop view already attached.
     */
    public int lastEditMode = 0;

    private DrawView dv;
    /**
     * Holds the listener added in the most recent TEXT setup, so the next TEXT setup can detach it
     * before adding its own.
     */
    private TextWatcher textWatcher;

    /**
     * Every method reads and replaces state on this DrawView rather than keeping its own copy.
     */
    public EditMode(DrawView dvDrawView) {
        this.dv = dvDrawView;
    }

    /**
     * The TEXT branch builds on the keeper's paint, carrying over the current stroke width and
     * dropping any shadow layer. The last line then runs in every mode, leaving the keeper's paint as
     * the current paint.
     */
    public void applyToolColor() {
        if (dv.EDIT_MODE == TEXT) {
            Paint np = dv.getDvPenPaintKeeper().getPaint();
            np.setStrokeWidth(dv.getCurrentPaint().getStrokeWidth());
            np.clearShadowLayer();
            dv.setCurrentPaint(np);
        }
        dv.setCurrentPaint(dv.getDvPenPaintKeeper().getPaint());
    }

    /**
     * Removes the crop view and the toolbox buttons.
     */
    public void resetViews(int mode, FrameLayout dvMainLayout) {
        // Clearing the reference matters because setMode for CROPPING builds a crop view only when
        // the DrawView holds none.
        if (dv.getDvCropView() != null) {
            dv.getDvCropView().setVisibility(View.GONE);
            dvMainLayout.removeView(dv.getDvCropView());
            dv.setDvCropView(null);
        }
        // The OK button reference tells whether toolbox buttons exist; the OK and Cancel
        // references are nulled together.
        if (dv.getDvToolSettingsBox().getBtnOkToolbox() != null) {
            dv.getDvToolSettingsBox().setBtnOkToolbox(null);
            dv.getDvToolSettingsBox().setBtnCancelToolbox(null);
        }
    }

    /**
     * Creates the state for the given mode. Each tool mode builds a new tool on the shared canvas
     * with a fresh ZoomHandler. After the switch, the settings box's OK and Cancel buttons are
     * hidden, including for NONE and for a value matching no case.
     */
    public void setMode(int mode, Paint oldPaint) {
        lastEditMode = mode;
        switch (mode) {

            case NONE:
                break;

            case ZOOMING:
                // ZOOMING, CROPPING and RESIZING all first take the background's bitmap as the
                // DrawView bitmap, then reset the background.
                dv.setDvBitmap(dv.getDvBackground().getDbBitmap());
                dv.getDvBackground().reset();

                if (dv.getDvToolSettingsBox() != null) {
                    dv.getDvToolSettingsBox().createContent(ZOOMING);
                }
                // Sets fill-and-stroke style, anti-aliasing and bitmap filtering on the current
                // paint in place.
                setUpPaint(dv.getCurrentPaint());
                break;

            case DRAWING:
                // The pen takes its paint, outline flag and shadow flag from the pen paint keeper.
                dv.setDvTool(new Pen(dv.getDvCanvas(), new ZoomHandler(dv.getContext())));

                dv.getDvTool().init(dv.getDvPenPaintKeeper().getPaint());

                dv.getDvTool().setOutlineEnabled(dv.getDvPenPaintKeeper().isOutlineEnabled());
                dv.getDvTool().setShadowEnabled(dv.getDvPenPaintKeeper().isShadowEnabled());

                dv.getDvToolSettingsBox().createContent(dv.getDvTool());

                // Cleared so an undo right after this switch skips the applyChanges call that undo
                // makes while pendingApply is set.
                dv.pendingApply = false;

                break;

            case TEXT:

                // Paint and text size come from the current paint, but font, outline and shadow
                // come from the pen paint keeper. The ZoomHandler given here is replaced by
                // another new one a few lines below.
                final Text dvText = new Text(dv.getDvCanvas(), new ZoomHandler(dv.getContext()),
                    dv.getDvEditText());

                dvText.init(dv.getCurrentPaint());
                dvText.setFinished(false);

                dvText.setPaintColor(dv.getCurrentPaint());
                dvText.setFont(dv.getDvPenPaintKeeper().getFont());
                dvText.setOutlineEnabled(dv.getDvPenPaintKeeper().isOutlineEnabled());
                dvText.setShadowEnabled(dv.getDvPenPaintKeeper().isShadowEnabled());
                dvText.setZoomHandler(new ZoomHandler(dv.getContext()));

                dvText.getPaint().setTextSize(dv.getCurrentPaint().getTextSize());

                dv.setDvText(dvText);

                // Each switch into TEXT replaces the previous text tool's listener. Each text change
                // clears the text canvas to transparent and redraws it, so glyphs from the previous
                // text do not remain.
                dv.getDvEditText().removeTextChangedListener(textWatcher);
                dv.getDvEditText().addTextChangedListener(textWatcher = new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable e) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before,
                        int count) {
                        dvText.getCanvas().drawColor(Color.TRANSPARENT,
                            PorterDuff.Mode.CLEAR);
                        dvText.drawEditText();
                        dv.postInvalidate();
                    }
                });

                dv.getDvToolSettingsBox().createContent(dvText);
                break;

            case STAMP:

                // The stamp's handler is allowed to zoom, and undo recording is turned off;
                // finishOldEditMode turns it back on once the stamp reports finishedDrawing.
                dv.setDvTool(new Stamp(dv.getDvCanvas(), new ZoomHandler(dv.getContext())));

                dv.getDvTool().getZoomHandler().setZoomAllowed(true);

                dv.getDvToolSettingsBox().createContent(dv.getDvTool());

                dv.getDvUndo().putOnUndoListEnabled = false;

                break;

            case ARROW:

                dv.setDvTool(new Arrow(dv.getDvCanvas(), new ZoomHandler(dv.getContext())));
                // ARROW, RECT, OVAL and LINE differ only in the tool class; createShape does the
                // rest of their setup.
                createShape();
                break;

            case MARKER:

                // Marker and Blur get both a fresh ZoomHandler and the DrawView's own zoom
                // handler. The marker paint comes from getMarkerPaint, not from the keeper.
                dv.setDvTool(new Marker(dv.getDvCanvas(), new ZoomHandler(dv.dvContext), dv.getDvZoomHandler()));
                dv.getDvTool().init(dv.getMarkerPaint());

                if (dv.getDvToolSettingsBox() != null) {
                    dv.getDvToolSettingsBox().createContent(dv.getDvTool());
                }

                // Runs after the tool is set because prepareForMarker reads the tool's paint.
                prepareForMarker();
                break;

            case RECT:

                dv.setDvTool(new Rect(dv.getDvCanvas(), new ZoomHandler(dv.getContext())));
                createShape();
                break;

            case OVAL:
                dv.setDvTool(new Oval(dv.getDvCanvas(), new ZoomHandler(dv.getContext())));
                createShape();
                break;

            case LINE:
                dv.setDvTool(new Line(dv.getDvCanvas(), new ZoomHandler(dv.getContext())));
                createShape();
                break;

            case BLUR:
                // Blur is initialised from the current paint. prepareForBlur comes last because it
                // reads this tool's paint.
                dv.setDvTool(new Blur(dv.getDvCanvas(), new ZoomHandler(dv.dvContext), dv.getDvZoomHandler()));
                dv.getDvTool().init(dv.getCurrentPaint());

                if (dv.getDvToolSettingsBox() != null) {
                    dv.getDvToolSettingsBox().createContent(dv.getDvTool());
                }

                prepareForBlur();
                break;

            case CROPPING:
                // A crop view is built only when none is attached, so repeated CROPPING calls keep
                // the existing view and skip all of this setup.
                CropView cropView = dv.getDvCropView();

                if (cropView == null) {
                    cropView = new CropView(dv.getContext());

                    // Sized from the display's pixel dimensions, then laid out to fill the main
                    // layout.
                    cropView.init(dv.getDvDisplay().widthPixels, dv.getDvDisplay().heightPixels);

                    cropView.setVisibility(View.VISIBLE);
                    cropView.setFocusable(true);

                    dv.getDvMainLayout().addView(cropView);

                    LayoutParams cropParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                    cropView.setLayoutParams(cropParams);

                    dv.getDvToolSettingsBox().createContent(CROPPING, cropView);
                    dv.setDvBitmap(dv.getDvBackground().getDbBitmap());
                    dv.getDvBackground().reset();

                    dv.getDvToolSettingsBox().setDisabledStyleUndo();

                    dv.setDvCropView(cropView);

                    // While cropping, undo is styled disabled and its clicks are turned off;
                    // undo() also keeps the disabled style whenever EDIT_MODE is CROPPING.
                    dv.setUndoClickEnabled(false, false);
                }
                break;

            case RESIZING:

                dv.setDvBitmap(dv.getDvBackground().getDbBitmap());
                dv.getDvBackground().reset();
                if (dv.getDvToolSettingsBox() != null) {
                    dv.getDvToolSettingsBox().createContent(RESIZING);
                }

                setUpPaint(dv.getCurrentPaint());

                // RESIZING repeats the ZOOMING setup and then also changes the undo click state.
                dv.setUndoClickEnabled(false, true);

                break;
        }
        dv.getDvToolSettingsBox().hideBtnOkAndBtnCancel();
    }

    /**
     * Resets the tool's zoom matrix to identity and moves it to the display centre minus 64 px on
     * each axis, using integer division. For example, 1080x1920 gives an offset of (476, 896). The
     * current tool must have a zoom handler, as the Stamp from STAMP mode has.
     */
    public void showStampDialog() {

        dv.getDvTool().getZoomHandler().setZoMatrix(new Matrix());
        dv.getDvTool().getZoomHandler()
            .translate(dv.getDvDisplay().widthPixels / 2 - 64, dv.getDvDisplay().heightPixels / 2 - 64);

        dv.getDvEditMode().showSymbolDialog();
    }

    /**
     * Shared setup for the four shape modes, run after the tool is set. Undo recording stays off
     * until finishOldEditMode sees the shape finished.
     */
    private void createShape() {

        dv.getDvTool().init(dv.getDvPenPaintKeeper().getPaint());
        dv.getDvTool().setOutlineEnabled(dv.getDvPenPaintKeeper().isOutlineEnabled());
        dv.getDvTool().setShadowEnabled(dv.getDvPenPaintKeeper().isShadowEnabled());
        dv.getDvToolSettingsBox().createContent(dv.getDvTool());

        dv.getDvUndo().putOnUndoListEnabled = false;
    }

    /**
     * Replaces the DrawView bitmap with a mutable ARGB_8888 copy of the background bitmap, points
     * the shared canvas at it, and then has the background prepare itself with the marker tool's
     * paint. The old display bitmap is recycled before the copy is made, and the background bitmap
     * only after it has been copied.
     */
    public void prepareForMarker() {
        Bitmap editBitmap;
        editBitmap = dv.getDvBitmap();
        DrawBgView bg = dv.getDvBackground();
        Tool tool = dv.getDvTool();
        // A background built here is initialised with the DrawView's zoom handler and undo store
        // but is kept only in this local variable.
        if (bg == null) {
            bg = new DrawBgView(dv.dvContext);
            bg.init(dv.getDvZoomHandler(), dv.getDvUndo());
        }
        editBitmap.recycle();
        editBitmap = bg.getDbBitmap().copy(Bitmap.Config.ARGB_8888, true);
        bg.getDbBitmap().recycle();
        dv.getDvCanvas().setBitmap(editBitmap);
        dv.setDvBitmap(editBitmap);
        bg.setIsPreparedForMarker(false);
        bg.prepareForMarker(tool.getPaint());
    }

    /**
     * Same bitmap swap as prepareForMarker, but it needs an existing background, does not recycle
     * the background bitmap, and prepares the background for blur before the canvas is pointed at
     * the copy.
     */
    public void prepareForBlur() {
        Bitmap editBitmap;
        editBitmap = dv.getDvBitmap();
        DrawBgView bg = dv.getDvBackground();
        Tool tool = dv.getDvTool();

        editBitmap.recycle();
        editBitmap = bg.getDbBitmap().copy(Bitmap.Config.ARGB_8888, true);
        bg.prepareForBlur(tool.getPaint());
        dv.getDvCanvas().setBitmap(editBitmap);
        dv.setDvBitmap(editBitmap);
    }

    /**
     * rotate the picture 90 degree
     */
    public void rotatePic() {
        Bitmap rotatedBitmap;
        Bitmap editBit;

        editBit = dv.getBitmap();

        // Returns before any mode change when there is no usable bitmap.
        if (editBit == null || editBit.isRecycled()) {
            return;
        }

        dv.setEditMode(ZOOMING, true);
        Matrix matrix = new Matrix();
        // A positive angle turns clockwise on screen. createBitmap with this matrix returns a
        // bitmap with width and height swapped, for example 800x600 becomes 600x800.
        matrix.postRotate(90);
        rotatedBitmap = Bitmap.createBitmap(editBit, 0, 0, editBit.getWidth(), editBit.getHeight(), matrix, true);
        dv.setDvBitmap(rotatedBitmap);
        dv.postInvalidate();
        dv.setEditMode(ZOOMING, true);
    }

    /**
     * Cleanup for the mode still in EDIT_MODE. Because && binds tighter than ||, undo is
     * re-enabled in two cases: a shape or stamp whose tool has finishedDrawing, or TEXT while the
     * settings box's OK button exists and is visible.
     */
    public void finishOldEditMode() {
        if ((EditMode.isShape(dv.EDIT_MODE) || dv.EDIT_MODE == EditMode.STAMP) && dv.getDvTool().finishedDrawing() ||
                dv.EDIT_MODE == EditMode.TEXT &&
                (dv.getDvToolSettingsBox().getBtnOk() != null &&
                        dv.getDvToolSettingsBox().getBtnOk().getVisibility() == View.VISIBLE)) {
            dv.getDvUndo().putOnUndoListEnabled = true;
            dv.getDvToolSettingsBox().setEnabledStyleUndo();
        }
        // Hides the crop view and clears the reference, so the next CROPPING setMode builds a new
        // crop view.
        if (dv.EDIT_MODE == EditMode.CROPPING) {
            dv.getDvCropView().setVisibility(View.GONE);
            dv.setDvCropView(null);
        }

        // Commits the blur result to the background. The background gets a mutable copy of the
        // display bitmap as its own bitmap, and its canvas is redirected to that copy.
        // preparedForBlur is cleared first.
        if (dv.EDIT_MODE == EditMode.BLUR) {
            dv.dvBackground.preparedForBlur = false;
            dv.dvBackground.dbBitmap = dv.getDvBitmap().copy(Bitmap.Config.ARGB_8888, true);
            dv.dvBackground.setImageBitmap(dv.getDvBitmap(), dv.getDvCanvas(), null, null);
            dv.dvBackground.getDbCanvas().setBitmap(dv.dvBackground.dbBitmap);
        }
    }

    public void writeText(Text dvText, boolean finishedEdit) {
        // Clears the entire display bitmap to transparent before the text tool draws, so only the
        // current text remains on it.
        dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
        dvText.draw(null);
    }

    public void showSymbolDialog() {
        // Each call creates a new StampDialog, replacing the one stored on the DrawView.
        dv.setDvStampDialog(new StampDialog(dv.getContext(), dv));
        dv.getDvStampDialog().show();
    }

    /**
     * Called, if the picture shall be disposed and reset.
     */
    public void clear() {
        try {
            // Remembers the mode, goes through ZOOMING to load the undo store's original bitmap,
            // then re-enters the remembered mode. If an IOException interrupts this, it is printed
            // and the remembered mode is not restored.
            int veryLastEditMode = dv.EDIT_MODE;

            dv.setEditMode(EditMode.ZOOMING, false);

            if (dv.getDvUndo().getOriginalBitmap() != null) {
                dv.updateBitmapAndScale(dv.getDvUndo().getOriginalBitmap());
            }

            dv.setEditMode(veryLastEditMode, true);
            // Checks the mode after re-entry, so the colour icon is left alone when the restored
            // mode is ZOOMING.
            if (dv.EDIT_MODE != EditMode.ZOOMING) {
                dv.getDvToolSettingsBox().setColorIconFromEditMode(veryLastEditMode);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the previous bitmap from the undo list.
     */
    public void undo() {
        Bitmap bmp = null;
        // if the undo button is whitened, prevent undo
        if (dv.isUndoClickEnabled()) {
            // if there are other actions to apply, apply first
            if (dv.pendingApply) {
                dv.applyChanges();
                dv.pendingApply = false;
            }
            // Undo recording is turned off only when there is something to undo.
            if (dv.getDvUndo().isUndoAble()) {

                // Prevent the undone bitmap to get reingest
                // to putOutList
                dv.getDvUndo().putOnUndoListEnabled = false;

                try {
                    bmp = dv.getDvUndo().undo();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // A null result, from an empty list or a read failure, leaves the view unchanged.
                if (bmp != null) {

                    // delete latest dvBitmap
                    if (dv.getDvBitmap() != null && !dv.getDvBitmap().isRecycled()) {
                        // The current bitmap is recycled once the undo list has been read; from
                        // here on only the returned bitmap is usable.
                        dv.getDvBitmap().recycle();
                    }

                    // if not marker or blur mode
                    if (dv.EDIT_MODE != EditMode.MARKER && dv.EDIT_MODE != EditMode.BLUR) {

                        // prepare the undone bitmap for painting
                        dv.getDvBackground().reset();
                        dv.getDvBackground().setImageBitmap(bmp, dv.getDvCanvas(), null, null);

                        // set the dvBitmap and its canvas
                        dv.setDvBitmap(Bitmap.createBitmap(dv.getDvDisplay().widthPixels,
                            dv.getDvDisplay().heightPixels, Config.ARGB_8888));
                        // The display-sized bitmap is cleared before the canvas is pointed at it,
                        // so drawing resumes on a transparent layer above the background that now
                        // holds the undone image.
                        dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
                        dv.getDvCanvas().setBitmap(dv.getDvBitmap());

                        // initate the background and
                        // apply any drawing actions
                        dv.applyChanges();

                        // in some modes... the undo means to reprompe the EDIT_MODE
                        if (dv.EDIT_MODE == EditMode.ZOOMING) {
                            dv.setEditMode(EditMode.ZOOMING, false);

                        } else if (dv.EDIT_MODE == EditMode.RESIZING) {
                            dv.setEditMode(EditMode.RESIZING, false);
                        }
                        // make known to the tool the
                        // new canvas and zohandler
                        // whilst any modification
                        // on the canvas isnt known
                        // else.
                        else if (EditMode.isShape(dv.EDIT_MODE)) {
                            // Shape tools keep references to the old canvas and zoom state, so
                            // they are given the new ones.
                            dv.getDvTool().setCanvas(dv.getDvCanvas());
                            dv.getDvTool().setZoomHandler(new ZoomHandler(dv.getContext()));
                        }

                        dv.getDvToolSettingsBox().setEnabledStyleRedo();

                        dv.postInvalidate();

                    } else {
                        // In MARKER and BLUR the undone bitmap itself becomes the display bitmap
                        // and canvas target, without going through the background.
                        dv.setDvBitmap(bmp);
                        dv.getDvCanvas().setBitmap(dv.getDvBitmap());
                        dv.getDvToolSettingsBox().setEnabledStyleRedo();
                        dv.postInvalidate();
                    }
                }
            }
        }
        // undo is whitened...
        else {
            dv.getDvToolSettingsBox().setDisabledStyleUndo();
        }
        // if theres no undo action possible
        // while undo or there is crop mode ...
        if (!(dv.getDvUndo().isUndoAble()) || dv.EDIT_MODE == EditMode.CROPPING) {
            dv.getDvToolSettingsBox().setDisabledStyleUndo();
        }
    }

    /**
     * Mirrors undo with three restore paths. MARKER draws straight on the redone bitmap. BLUR
     * loads it into the background and draws onto a transparent bitmap the size of the redone
     * image. Every other mode uses a transparent bitmap the size of the display. The current
     * bitmap is recycled before the redo list is read.
     */
    public void redo() {

        if (dv.getDvUndo().isRedoAble()) {
            dv.getDvBitmap().recycle();

            Bitmap bmp = null;

            try {
                bmp = dv.getDvUndo().redo();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }

            if (bmp != null && !bmp.isRecycled()) {
                dv.getDvBackground().reset();
                // Turns off recording in these modes so the redone bitmap is not put back on the
                // undo list, the same reason undo gives.
                if (dv.EDIT_MODE == EditMode.MARKER || dv.EDIT_MODE == EditMode.ZOOMING ||
                        dv.EDIT_MODE == EditMode.RESIZING) {
                    dv.getDvUndo().putOnUndoListEnabled = false;
                }
                if (dv.EDIT_MODE == EditMode.MARKER) {
                    dv.setDvBitmap(bmp);
                    dv.getDvCanvas().setBitmap(bmp);
                } else if (dv.EDIT_MODE == EditMode.BLUR) {
                    dv.getDvBackground().setImageBitmap(bmp, dv.getDvCanvas(), null, null);
                    dv.setDvBitmap(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888));
                    dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
                    dv.getDvCanvas().setBitmap(dv.getDvBitmap());

                    dv.applyChanges();
                } else {

                    // prepare the redone bitmap for painting
                    dv.getDvBackground().setImageBitmap(bmp, dv.getDvCanvas(), null, null);

                    // set the dvBitmap and its canvas
                    dv.setDvBitmap(Bitmap.createBitmap(dv.getDvDisplay().widthPixels,
                        dv.getDvDisplay().heightPixels, Config.ARGB_8888));
                    dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
                    dv.getDvCanvas().setBitmap(dv.getDvBitmap());

                    // initate the background and apply any drawing actions
                    dv.applyChanges();

                    // set canvas and zoomhandler of the tool
                    if (EditMode.isShape(dv.EDIT_MODE)) {
                        dv.getDvTool().setCanvas(dv.getDvCanvas());
                        dv.getDvTool().setZoomHandler(new ZoomHandler(dv.getContext()));
                    }
                }
            } else if (dv.EDIT_MODE != EditMode.ZOOMING && dv.EDIT_MODE != EditMode.RESIZING) {
                dv.setDvBitmap(Bitmap.createBitmap(dv.getDvDisplay().widthPixels,
                    dv.getDvDisplay().heightPixels, Config.ARGB_8888));
                dv.getDvBitmap().eraseColor(Color.TRANSPARENT);
                dv.getDvCanvas().setBitmap(dv.getDvBitmap());
            }
        }
        // The redo style is disabled once nothing remains to redo. ZOOMING and RESIZING are
        // re-entered with the same false flag that undo uses.
        if (!(dv.getDvUndo().isRedoAble())) {
            dv.getDvToolSettingsBox().setDisabledStyleRedo();
        }
        if (dv.EDIT_MODE == EditMode.ZOOMING) {
            dv.setEditMode(EditMode.ZOOMING, false);
        }
        if (dv.EDIT_MODE == EditMode.RESIZING) {
            dv.setEditMode(EditMode.RESIZING, false);
        }
        dv.postInvalidate();
    }

    /**
     * Takes a touch event and, only on ACTION_UP outside ZOOMING with a non-empty un-redo stack,
     * clears the redo list and disables the redo style. A new gesture therefore discards redo
     * history once it ends.
     */
    public void emptyRedoList(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (dv.EDIT_MODE != EditMode.ZOOMING) {
                if (!dv.getDvUndo().getUnRedoStack().isEmpty()) {
                    // empty Redo-List
                    dv.getDvUndo().clearRedoList();
                    dv.getDvToolSettingsBox().setDisabledStyleRedo();
                }
            }
        }
    }

    /**
     * Changes the given paint in place; setMode applies it to the current paint in ZOOMING and
     * RESIZING.
     */
    public static void setUpPaint(Paint paint) {
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    /**
     * True only for ARROW, RECT, OVAL and LINE. STAMP, TEXT, MARKER and BLUR are tested separately
     * wherever they need the same handling.
     */
    public static boolean isShape(int editMode) {
        return editMode == EditMode.ARROW || editMode == EditMode.RECT ||
                editMode == EditMode.OVAL || editMode == EditMode.LINE;
    }
}
