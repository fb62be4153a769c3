/*
 * Robolectric tests in native graphics mode that start the editor, choose tools by touching their
 * buttons and draw by sending synthesized motion events to the DrawView, then read pixels of its
 * bitmap. touch dispatches one event and draws the whole window; tap sends a down and an up to
 * each button in turn; drag sends a down, four moves and an up. draw combines tool taps, a drag
 * and OK. at and pixel map a surface point to a picture pixel through the zoom handler's offset
 * and scale. stored polls Undo's stack and its putOnUndoing flag because the undo save runs on
 * another thread, so undo tests call it between changes.
 */
package com.elnevex.snap.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.colorpicker.PickerDialog;
import com.elnevex.snap.dialog.DialogUpgradeToPro;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.draw.ZoomHandler;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Every tool of the tool box on the editor's picture, driven by buttons and touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditToolsTest {

    /**
     * The assertions compare exact colour ints, so a sample point that is blended, antialiased or
     * lies off the stroke fails the test.
     */
    private static final int PEN = Color.rgb(0, 123, 234); // AppSettings' default paint colour

    /**
     * The controller is kept so a test can drive the activity lifecycle, for example by pausing it
     * to make the settings get stored.
     */
    private ActivityController<SnapActivity> controller;
    private SnapActivity activity;
    private DrawView dv;

    @Before
    public void start() {
        controller = Editor.start(Editor.launcher());
        activity = controller.get();
        dv = Editor.drawView(activity);
    }

    /** Sends one touch event to the view, then draws a frame as the device does after input. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same and the meta state is 0; the event is
        // recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        frame(view);
    }

    /** Draws the view's window, as the device does on each frame (DrawView places OK and Cancel then). */
    private static void frame(View view) {
        View root = view.getRootView();
        // Each call allocates a new window-sized bitmap; Bitmap.createBitmap throws if the root
        // has zero width or height, so this only works once the window is laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the buttons in turn (the tool box's buttons react on ACTION_UP). */
    private void tap(int... ids) {
        for (int id : ids) {
            View button = activity.findViewById(id);
            // Point (1, 1) is in the button's own coordinates, which keeps it inside the button's
            // bounds.
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            Editor.idle();
        }
    }

    private void drag(float x1, float y1, float x2, float y2) {
        drag(dv, x1, y1, x2, y2);
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // The moves land on quarter points: dragging x from 40 to 200 gives moves at 80, 120, 160
        // and 200, and the up then repeats the end point.
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        Editor.idle();
    }

    /** Taps the tool's buttons, drags on the surface and presses OK where the tool shows it. */
    private void draw(int[] tool, float x1, float y1, float x2, float y2) {
        tap(tool);
        drag(x1, y1, x2, y2);
        ok();
    }

    private void ok() {
        // A frame is drawn first because DrawView places OK and Cancel while it draws; tools that
        // show no OK make this method do nothing.
        frame(dv);
        View ok = activity.findViewById(R.id.btnOk);
        if (ok.getVisibility() == View.VISIBLE) {
            ok.performClick();
            Editor.idle();
        }
    }

    /** The picture's pixel under the point (x, y) of the drawing surface. */
    private int at(float x, float y) {
        return pixel(dv.getBitmap(), x, y);
    }

    private int pixel(Bitmap picture, float x, float y) {
        ZoomHandler zoom = dv.getDvZoomHandler();
        // The offset is removed first, then the result is divided by the scale: with offset 10 and
        // scale 0.5, surface x 60 maps to picture x (60 - 10) / 0.5 = 100; the cast truncates.
        return picture.getPixel((int) ((x - zoom.getZoOffsetX()) / zoom.getZoNewScale()),
                (int) ((y - zoom.getZoOffsetY()) / zoom.getZoNewScale()));
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width stores rows one after another, so two bitmaps of the same
        // size compare element by element.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int brightness(int color) {
        // The channel sum runs from 0 to 765, which is enough to compare darker and lighter pixels
        // without weighting the channels.
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returning null for a missing or dismissed dialog makes the callers' instanceof checks
        // fail instead of throwing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for Undo's thread to store the picture as the n-th entry. */
    private void stored(int n) throws InterruptedException {
        // At most 250 waits of 20 ms, about 5 s in all; after that the loop gives up silently and
        // later assertions report the failure. stored(0) waits only for the flag to clear.
        for (int i = 0; i < 250 && (dv.getDvUndo().getUnUndoStack().size() < n
                || ReflectionHelpers.<Boolean>getField(dv.getDvUndo(), "putOnUndoing")); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void penAndMarkerStrokesLand() {
        int picture = at(120, 100);
        // The text tool is chosen first, as the comment says, so the pen stroke is drawn with the
        // shared paint's shadow cleared.
        draw(new int[] {R.id.text_btn, R.id.brush_btn}, 40, 100, 200, 100); // text clears the shared paint's shadow
        assertEquals(PEN, at(120, 100));
        // Row 117 lies 17 px below the centre of the 30 px stroke, just past its lower edge where
        // the shadow falls, and must be darker than before.
        assertTrue(brightness(at(120, 100 + 17)) < brightness(picture)); // the shadow below the 30 px stroke
        assertEquals(picture, at(120, 140));

        int marked = at(120, 300);
        draw(new int[] {R.id.marker_btn}, 40, 300, 200, 300);
        int yellow = at(120, 300);
        // The marker gives a yellowish result: little blue, and red kept within 8 of the value the
        // pixel had before.
        assertTrue(Color.blue(yellow) < 0x40 && Color.red(yellow) >= Color.red(marked) - 8);
        assertEquals(marked, at(120, 340));
    }

    @Test
    public void shapesLandOnOkAndCancelDropsThem() {
        Bitmap picture = dv.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // The rectangle runs from (60, 150) to (200, 250), so the left edge at x 60 and the top
        // edge at y 150 carry pen colour; the centre (130, 200) keeps the picture, so only the
        // outline is drawn.
        draw(new int[] {R.id.shapes_btn, R.id.rect_btn}, 200, 250, 60, 150); // dragged up and left
        assertEquals(PEN, at(60, 200));
        assertEquals(PEN, at(200, 150));
        assertEquals(pixel(picture, 130, 200), at(130, 200));

        // The box spans x 60 to 260 and y 290 to 390; (60, 340) on the left side and (160, 390) at
        // the bottom are on the arc, and the centre (160, 340) stays unchanged.
        draw(new int[] {R.id.shapes_btn, R.id.arc_btn}, 60, 290, 260, 390);
        assertEquals(PEN, at(60, 340));
        assertEquals(PEN, at(160, 390));
        assertEquals(pixel(picture, 160, 340), at(160, 340));

        draw(new int[] {R.id.shapes_btn, R.id.line_btn}, 20, 60, 300, 60);
        assertEquals(PEN, at(160, 60));
        draw(new int[] {R.id.arrow_btn}, 30, 110, 280, 110);
        assertEquals(PEN, at(160, 110));
        // The point (250, 130) is 30 px before the tip at x 280 and 20 px below the shaft, where
        // one barb of the head passes.
        assertEquals(PEN, at(250, 130)); // a barb of the head

        tap(R.id.shapes_btn, R.id.rect_btn);
        drag(230, 150, 300, 260);
        // Cancel is shown while the shape is still pending; pressing it must leave the picture
        // unchanged inside the dragged area.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancel).getVisibility());
        activity.findViewById(R.id.btnCancel).performClick();
        Editor.idle();
        assertEquals(pixel(picture, 230, 200), at(230, 200));
    }

    @Test
    public void pickerSetsColourSizeOutlineAndOpacity() {
        tap(R.id.brush_btn);
        activity.findViewById(R.id.pickAColour_btn).performClick();
        Editor.idle();
        Dialog picker = dialog();
        assertTrue(picker instanceof PickerDialog);
        View hue = picker.findViewById(R.id.hue_picker);
        // Dragging a third of the way down the hue bar from the top selects hue 120.
        drag(hue, 5, 0, 5, hue.getHeight() / 3f); // hue 120
        View satVal = picker.findViewById(R.id.satval_picker);
        drag(satVal, 0, satVal.getHeight(), satVal.getWidth(), 0); // full saturation and value
        ((SeekBar) picker.findViewById(R.id.size_bar)).setProgress(1); // size 12
        // Both checkboxes are toggled; the outline shows as a dark band beside the stroke.
        picker.findViewById(R.id.chkbox_color_outline).performClick();
        picker.findViewById(R.id.chkbox_color_shadow).performClick();
        picker.findViewById(R.id.picker_button_accept).performClick();
        Editor.idle();

        int picture = at(120, 100);
        draw(new int[0], 40, 100, 200, 100);
        // Hue 120 at full saturation and value is exactly Color.GREEN.
        assertEquals(Color.GREEN, at(120, 100));
        // Row 106 is 6 px below the centre of the size-12 stroke, on its edge where the outline
        // lies; row 111 is past it and stays unchanged.
        assertTrue(brightness(at(120, 106)) < brightness(Color.GREEN) / 2); // the outline
        assertEquals(picture, at(120, 111));

        // Holding a finger still for 900 ms opens the picker too.
        touch(dv, MotionEvent.ACTION_DOWN, 150, 380);
        // Advancing the clock by 1000 ms passes the 900 ms hold, so the picker opens while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        picker = dialog();
        assertTrue(picker instanceof PickerDialog);
        ((SeekBar) picker.findViewById(R.id.opacity_bar)).setProgress(2);
        picker.findViewById(R.id.chkbox_color_outline).performClick();
        picker.findViewById(R.id.picker_button_accept).performClick();
        // The finger is lifted only after the picker was accepted, completing the touch that
        // opened it.
        touch(dv, MotionEvent.ACTION_UP, 150, 380);
        Editor.idle();

        picture = at(120, 200);
        draw(new int[0], 40, 200, 200, 200);
        int faint = at(120, 200);
        // A translucent green over the picture raises green and lowers red without removing it,
        // which is what this check requires.
        assertTrue(Color.green(faint) > Color.green(picture) && Color.red(faint) > 0 && Color.red(faint) < Color.red(picture));
    }

    @Test
    public void textLandsInTheChosenFontAndTheFontIsKept() {
        Bitmap picture = dv.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        tap(R.id.text_btn);
        // A tap on the surface places the text; the text is set directly in the edit field before
        // the picker opens.
        touch(dv, MotionEvent.ACTION_DOWN, 20, 150);
        touch(dv, MotionEvent.ACTION_UP, 20, 150);
        ((EditText) activity.findViewById(R.id.drawViewEditText)).setText("Hello");
        activity.findViewById(R.id.pickAColour_btn).performClick();
        Editor.idle();
        Spinner fonts = dialog().findViewById(R.id.spinFont);
        // The spinner lists every entry of Fonts.fonts.
        assertEquals(Fonts.fonts.length, fonts.getAdapter().getCount());
        TextView row = (TextView) fonts.getAdapter().getView(5, null, fonts); // each row in its font
        Paint font = new Paint(row.getPaint());
        font.setTypeface(Fonts.getTypeface(activity, 5));
        // Each row is drawn in its own font, so the row's paint measures "Hello" exactly as a
        // paint set to font 5 does.
        assertEquals(font.measureText("Hello"), row.getPaint().measureText("Hello"), 0);
        fonts.setSelection(5);
        dialog().findViewById(R.id.picker_button_accept).performClick();
        // OK commits the text into the picture.
        ok();

        // The text's width in the picture is the width of "Hello" in font 5.
        Bitmap text = dv.getBitmap();
        // Columns are scanned left to right: left keeps the first column that differs from the
        // copy and right the last, which gives the width of the text.
        int left = text.getWidth(), right = 0;
        for (int x = 0; x < text.getWidth(); x++) {
            for (int y = 0; y < text.getHeight(); y++) {
                if (text.getPixel(x, y) != picture.getPixel(x, y)) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
        }
        Paint paint = new Paint(dv.getDvText().getPaint());
        paint.setTypeface(Fonts.getTypeface(activity, 5));
        float font5 = paint.measureText("Hello");
        paint.setTypeface(Fonts.getTypeface(activity, 0));
        float font0 = paint.measureText("Hello");
        // Comparing the distance to both widths tolerates small offsets such as antialiasing; the
        // message lists the measured values if the check fails.
        assertTrue(left + " " + right + " " + font5 + " " + font0,
                Math.abs(right - left - font5) < Math.abs(right - left - font0));

        controller.pause(); // leaving the editor stores the tool settings
        AppSettings settings = new AppSettings();
        settings.loadSettings(activity);
        assertEquals(5, settings.getFont());
    }

    @Test
    public void stampLandsWhereTapped() {
        tap(R.id.stamp_btn);
        // The stamp button opens StampDialog at once; it is cancelled so that a tap on the surface
        // can choose the spot, and that tap opens the dialog again.
        assertTrue(dialog() instanceof StampDialog);
        dialog().cancel();
        touch(dv, MotionEvent.ACTION_DOWN, 250, 330);
        touch(dv, MotionEvent.ACTION_UP, 250, 330);
        Editor.idle();
        GridView grid = dialog().findViewById(R.id.stamp_view);
        ImageView stamp = (ImageView) grid.getChildAt(0);
        Bitmap pixels = ((BitmapDrawable) stamp.getDrawable()).getBitmap();
        grid.performItemClick(stamp, 0, 0);
        Editor.idle();
        ok();
        // The pixel at (64, 64) of the stamp image lands under the tap, and the same offset of
        // -40, +20 in both images matches too, so the stamp is placed without turning it.
        assertEquals(pixels.getPixel(64, 64), at(250, 330));
        assertEquals(pixels.getPixel(64 - 40, 64 + 20), at(250 - 40, 330 + 20));
    }

    @Test
    public void freeEditionGatesBlurResizeAndStampsPastTheFreeOnes() {
        tap(R.id.blur_btn);
        assertTrue(dialog() instanceof DialogUpgradeToPro);
        // After the upgrade dialog the edit mode stays at 1, so the gated tool never became
        // active.
        assertEquals(1, dv.EDIT_MODE);
        dialog().dismiss();

        tap(R.id.crop_selector_btn, R.id.resize_btn);
        assertTrue(dialog() instanceof DialogUpgradeToPro);
        assertEquals(1, dv.EDIT_MODE);
        dialog().dismiss();

        tap(R.id.stamp_btn);
        Dialog stamps = dialog();
        GridView grid = stamps.findViewById(R.id.stamp_view);
        View pro = grid.getChildAt(StampDialog.FREE_STAMPS_COUNT + 1);
        // The gated stamp is drawn with alpha 100 while the one at FREE_STAMPS_COUNT keeps full
        // alpha 255.
        assertEquals(100, ((ImageView) pro).getImageAlpha());
        assertEquals(255, ((ImageView) grid.getChildAt(StampDialog.FREE_STAMPS_COUNT)).getImageAlpha());
        Bitmap overlay = dv.getDvBitmap();
        grid.performItemClick(pro, StampDialog.FREE_STAMPS_COUNT + 1, 0);
        assertTrue(dialog() instanceof DialogUpgradeToPro);
        assertTrue(stamps.isShowing());
        // Tapping a gated stamp opens the upgrade dialog over the stamp grid and leaves the
        // overlay bitmap as the same object.
        assertEquals(overlay, dv.getDvBitmap());
        dialog().dismiss();

        // Arrow and marker together: the fourth use nags.
        tap(R.id.arrow_btn, R.id.marker_btn, R.id.arrow_btn);
        assertFalse(dialog() instanceof DialogUpgradeToPro);
        tap(R.id.marker_btn);
        assertTrue(dialog() instanceof DialogUpgradeToPro);
        assertEquals(8, dv.EDIT_MODE);
    }

    @Test
    public void blurBehindTheGateBlursWhereDragged() {
        Bitmap before = dv.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        dv.setEditMode(13, false); // what blur_btn does in the paid edition
        drag(5, 200, 315, 200);
        tap(R.id.brush_btn);
        Bitmap after = dv.getBitmap();
        // The picture row is taken from the surface row by removing only the vertical offset.
        int row = (int) (200 - dv.getDvZoomHandler().getZoOffsetY());
        int blurred = 0;
        for (int x = 0; x < after.getWidth(); x++) {
            blurred += after.getPixel(x, row) != before.getPixel(x, row) ? 1 : 0;
            // Row 200 must change in more than 10 columns, while the row 100 pixels below must
            // stay identical column by column.
            assertEquals(before.getPixel(x, row + 100), after.getPixel(x, row + 100));
        }
        assertTrue(blurred > 10);
    }

    @Test
    public void resizeBehindTheGateScalesThePicture() {
        Bitmap picture = dv.getBitmap();
        int width = picture.getWidth(), height = picture.getHeight();
        dv.setEditMode(21, false); // what resize_btn does in the paid edition
        // Selection 4 of the size spinner is one third; its preview shows up as a zoom scale below
        // 0.5.
        dv.getDvToolSettingsBox().getTsSpinnerResizePicSize().setSelection(4); // one third
        Editor.idle();
        float scale = dv.getDvZoomHandler().getZoNewScale();
        assertTrue(scale < 0.5f);
        dv.getDvToolSettingsBox().getBtnOkToolbox().performClick();
        Editor.idle();
        // The new size is the old size times the preview scale, truncated by the int cast.
        assertEquals((int) (width * scale), dv.getBitmap().getWidth());
        assertEquals((int) (height * scale), dv.getBitmap().getHeight());
    }

    @Test
    public void cropOkCropsToTheRectangleAndCancelLeavesIt() {
        Bitmap picture = dv.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        tap(R.id.crop_selector_btn, R.id.crop_btn);
        // Cancel right after opening crop must leave every pixel unchanged.
        dv.getDvToolSettingsBox().getBtnCancelToolbox().performClick();
        Editor.idle();
        assertArrayEquals(pixels(picture), pixels(dv.getBitmap()));

        tap(R.id.crop_selector_btn, R.id.crop_btn);
        CropView crop = dv.getDvCropView();
        RectF rect = new RectF(crop.getCrInsideRect());
        // The drag starts 10 px outside the right border and ends 40 px inside it, so the width
        // shrinks by more than 30.
        drag(crop, rect.right + 10, rect.centerY(), rect.right - 40, rect.centerY()); // pulls the right border in
        RectF inside = crop.getCrInsideRect();
        assertTrue(inside.width() < rect.width() - 30);
        // The pixel at the inside rectangle's offsets becomes pixel (0, 0) of the cropped picture,
        // and the new size is the truncated inside width and height.
        int corner = pixel(picture, crop.getInsideRectOffsX(), crop.getInsideRectOffsY());
        dv.getDvToolSettingsBox().getBtnOkToolbox().performClick();
        Editor.idle();
        Bitmap cropped = dv.getBitmap();
        assertEquals((int) inside.width(), cropped.getWidth());
        assertEquals((int) inside.height(), cropped.getHeight());
        assertEquals(corner, cropped.getPixel(0, 0));
    }

    @Test
    public void cropRectangleKeepsItsMinimumAndStaysOnScreen() {
        // A separate 1000 x 1000 crop view tests the rectangle's own limits, apart from the
        // editor.
        CropView crop = new CropView(activity);
        crop.init(1000, 1000);
        crop.layout(0, 0, 1000, 1000);
        RectF rect = new RectF(crop.getCrInsideRect());
        // Dragging from the centre moves the whole rectangle: a 100 px drag moves its left edge by
        // 100, within 1 px.
        drag(crop, rect.centerX(), rect.centerY(), rect.centerX() + 100, rect.centerY());
        assertEquals(rect.left + 100, crop.getCrInsideRect().left, 1);
        // A 2000 px drag to the right is stopped at the view's edge, while the 48 px move down is
        // still applied in full.
        drag(crop, rect.centerX() + 100, rect.centerY(), rect.centerX() + 2000, rect.centerY() + 48);
        assertTrue(crop.getCrRect().right + crop.getInsideRectOffsX() - 22 <= 1000); // on screen
        assertEquals(rect.top + 48, crop.getCrInsideRect().top, 1);
        // Dragging the right border all the way to x 0 still leaves the rectangle at least 60 px
        // wide.
        drag(crop, crop.getCrInsideRect().right + 10, rect.centerY() + 50, 0, rect.centerY() + 50);
        assertTrue(crop.getCrRect().width() >= 60);
    }

    @Test
    public void rotateTurnsZoomMovesAndClearReloadsTheOriginal() throws InterruptedException {
        // Waiting for the first undo entry makes the unrotated picture the one that clear reloads
        // later.
        stored(1);
        Bitmap original = dv.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        activity.findViewById(R.id.rotate_pic_btn).performClick();
        Editor.idle();
        Bitmap rotated = dv.getBitmap();
        assertEquals(original.getHeight(), rotated.getWidth());
        // A quarter turn clockwise maps (x, y) to (h - 1 - y, x): pixel (30, 50) moves to (h - 51,
        // 30), where h is the original height.
        assertEquals(original.getPixel(30, 50), rotated.getPixel(original.getHeight() - 1 - 50, 30));

        // Hand mode moves the picture; the zoom button goes back to the pen, which draws on it.
        tap(R.id.brush_btn, R.id.zoom_btn);
        // The zoom button chosen after the pen switches to hand mode (1); a 30 px drag then moves
        // the horizontal offset by 30.
        assertEquals(1, dv.EDIT_MODE);
        float x = dv.getDvZoomHandler().getZoOffsetX();
        drag(100, 200, 130, 200);
        assertEquals(x + 30, dv.getDvZoomHandler().getZoOffsetX(), 1);
        tap(R.id.zoom_btn);
        // Pressing zoom again returns to the pen (3), which draws on the moved picture.
        assertEquals(3, dv.EDIT_MODE);
        draw(new int[0], 60, 150, 250, 150);
        assertEquals(PEN, at(150, 150));

        activity.findViewById(R.id.overflow_btn).performClick();
        activity.findViewById(R.id.clear_btn).performClick();
        Editor.idle();
        // Clear restores the first stored picture, undoing both the turn and the stroke.
        assertArrayEquals(pixels(original), pixels(dv.getBitmap()));
    }

    /** "a", "b": which of the two strokes the picture shows. */
    private String strokes() {
        // The result is built from a sample on each stroke's row, y 100 for "a" and y 200 for "b",
        // so "ab", "a" and "" describe the picture.
        return (at(120, 100) == PEN ? "a" : "") + (at(120, 200) == PEN ? "b" : "");
    }

    @Test
    public void undoAndRedoStepThroughTheChanges() throws InterruptedException {
        stored(1);
        draw(new int[] {R.id.brush_btn}, 40, 100, 200, 100);
        stored(2);
        draw(new int[0], 40, 200, 200, 200);
        stored(3);
        assertEquals("ab", strokes());
        String seen = "";
        for (int button : new int[] {R.id.undo_btn, R.id.undo_btn, R.id.redo_btn, R.id.undo_btn,
                R.id.redo_btn, R.id.redo_btn, R.id.undo_btn}) {
            tap(button);
            seen += strokes() + ",";
        }
        // Starting from "ab": undo gives a, undo gives nothing, redo a, undo nothing, redo a, redo
        // ab, undo a.
        assertEquals("a,,a,,a,ab,a,", seen);

        // A stamp placed with no touch on the surface is a new change too: undo goes back to "a".
        tap(R.id.stamp_btn);
        GridView grid = dialog().findViewById(R.id.stamp_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ok();
        // Here stored(0) only waits for the running save to finish.
        stored(0);
        tap(R.id.undo_btn);
        // The stamp was a new change after the undo, so the redo of "b" is gone and undoing
        // returns to "a".
        assertEquals("a", strokes());
        tap(R.id.undo_btn);
        assertEquals("", strokes());
    }

    /** A two-finger event on the surface, the second finger at x1 on the same row; then a frame. */
    private void pinch(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = y;
        long now = SystemClock.uptimeMillis();
        // A pointer down carries the index of pointer 1 in its action bits, while a move carries
        // none; two pointers are passed with both precisions set to 1 and every flag 0.
        MotionEvent event = MotionEvent.obtain(now, now, action == MotionEvent.ACTION_MOVE ? action
                : action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        dv.dispatchTouchEvent(event);
        event.recycle();
        frame(dv);
    }

    /** Places the first stamp where tapped, as stampLandsWhereTapped does; returns the stamp's picture. */
    private Bitmap placeStamp(float x, float y) {
        tap(R.id.stamp_btn);
        dialog().cancel();
        touch(dv, MotionEvent.ACTION_DOWN, x, y);
        touch(dv, MotionEvent.ACTION_UP, x, y);
        Editor.idle();
        GridView grid = dialog().findViewById(R.id.stamp_view);
        ImageView stamp = (ImageView) grid.getChildAt(0);
        grid.performItemClick(stamp, 0, 0);
        Editor.idle();
        // The stamp is chosen but not yet committed, so callers press OK or change its matrix
        // first.
        return ((BitmapDrawable) stamp.getDrawable()).getBitmap();
    }

    @Test
    public void stampLandsWhenItsHandlerHasZoomOff() {
        Bitmap pixels = placeStamp(250, 330);
        // The stamp's handler has zooming turned off, yet OK must still put the stamp at the tap
        // point.
        dv.getDvTool().getZoomHandler().setZoomAllowed(false); // as Stamp.setZoomHandler leaves it
        ok();
        assertEquals(pixels.getPixel(64, 64), at(250, 330));
    }

    @Test
    public void textModeKeepsOneWatcherOnTheEditField() {
        tap(R.id.text_btn, R.id.brush_btn, R.id.text_btn);
        EditText edit = activity.findViewById(R.id.drawViewEditText);
        // mListeners holds the field's text watchers; entering text mode twice must still leave
        // exactly one of them.
        assertEquals(1, ReflectionHelpers.<java.util.List<?>>getField(edit, "mListeners").size());
    }

    @Test
    public void turnedStampStillScalesOnAPinch() {
        placeStamp(250, 330);
        android.graphics.Matrix matrix = dv.getDvTool().getZoomHandler().getZoMatrix();
        // The turn is made around (64, 64); after a quarter turn the scale moves out of MSCALE_X
        // into MSKEW_Y.
        matrix.preRotate(90, 64, 64); // a quarter turn, as turning two fingers does
        touch(dv, MotionEvent.ACTION_DOWN, 150, 330);
        pinch(MotionEvent.ACTION_POINTER_DOWN, 150, 350, 330);
        // The fingers go from 200 px apart to 100 px apart, a factor of 0.5; the length of the
        // matrix's first column gives that scale whatever the turn.
        pinch(MotionEvent.ACTION_MOVE, 200, 300, 330);
        float[] v = new float[9];
        dv.getDvTool().getZoomHandler().getZoMatrix().getValues(v);
        assertEquals(0.5, Math.hypot(v[0], v[3]) /* MSCALE_X, MSKEW_Y */, 0.01);
    }

    @Test
    public void undoThatCannotReadItsEntryKeepsThePicture() throws InterruptedException {
        stored(1);
        draw(new int[] {R.id.brush_btn}, 40, 100, 200, 100);
        stored(2);
        // Deleting every stored file makes the undo unable to read its entry; the picture must
        // stay usable and accept a new stroke.
        for (String path : dv.getDvUndo().getUnUndoStack()) {
            new java.io.File(path).delete();
        }
        tap(R.id.undo_btn);
        assertFalse(dv.getDvBitmap().isRecycled());
        draw(new int[0], 40, 200, 200, 200);
        assertEquals("ab", strokes());
    }

    @Test
    public void arrowDraggedOnItsLayerKeepsOnlyTheLastArrow() {
        Bitmap layer = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The arrow draws on its own transparent 300 x 300 layer, so pixels it leaves behind can
        // be read directly.
        Arrow arrow = new Arrow(new Canvas(layer), new ZoomHandler(activity));
        arrow.init(dv.getDvTool().getPaint());
        long now = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 20, 50}, {MotionEvent.ACTION_MOVE, 250, 50},
                {MotionEvent.ACTION_MOVE, 250, 250}}) {
            MotionEvent event = MotionEvent.obtain(now, now, e[0], e[1], e[2], 0);
            arrow.draw(event);
            event.recycle();
        }
        // Each move redraws from the down point: the shaft toward (250, 50) is erased, and (135,
        // 150) lies on the final line from (20, 50) to (250, 250).
        assertEquals(0, layer.getPixel(150, 50)); // the first position's shaft is gone
        assertEquals(PEN, layer.getPixel(135, 150));
    }

    @Test
    public void aFailedUndoSaveLetsLaterChangesBeStored() throws Exception {
        stored(1);
        java.io.File temp = new java.io.File(ReflectionHelpers.<String>getField(dv.getDvUndo(), "unUndoFolderPath"));
        java.io.File away = new java.io.File(temp + "away");
        // The folder is moved away and replaced by a plain file at its path, so saving an undo
        // entry cannot write.
        assertTrue(temp.renameTo(away) && temp.createNewFile()); // the save can't write its file
        draw(new int[] {R.id.brush_btn}, 40, 100, 200, 100);
        stored(1);
        // The failed save adds no entry, so the stack stays at one and undo is off.
        assertFalse(dv.getDvUndo().isUndoAble());
        assertTrue(temp.delete() && away.renameTo(temp));
        draw(new int[0], 40, 200, 200, 200);
        stored(2);
        // Once the folder is back, the next change is stored again and the stack grows to two
        // entries.
        assertEquals(2, dv.getDvUndo().getUnUndoStack().size());
    }
}
