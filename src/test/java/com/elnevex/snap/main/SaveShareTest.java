/*
 * Robolectric tests of how the editor writes pictures out: saving through the DirectoryChooser
 * activity, sharing with a chooser intent, autosave on leaving and its numbered files, discard,
 * clear and showing the last image at start. Before each test Editor.LegacyMediaStore is
 * registered under the media store authority; tests then work on files in the app data folder
 * named by AppSettings and read results back with BitmapFactory or by comparing pixel arrays with
 * the drawing view's bitmap. Helpers open the overflow menu, draw a pen stroke with dispatched
 * touch events, and bring SnapActivity back from a started activity with restart, result, then
 * resume. Some tests call PicOperations directly with an AppSettings of their own and no activity.
 */
package com.elnevex.snap.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.dir.DirectoryChooser;
import com.elnevex.snap.dir.ThumbnailAndText;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.ImageFileDecoder;
import com.elnevex.snap.utils.PicOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Save, share, discard and clear, autosave and the last image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder where autosaves, the shared file and settings.txt are written.
     */
    private final File appFolder = new File(AppSettings.getAppDataDirPath(app));

    @Before
    public void mediaStore() {
        // A new provider for every test, so media store calls from the editor find an authority.
        Robolectric.buildContentProvider(Editor.LegacyMediaStore.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void saveWritesPictureIntoChosenFolderUnderChosenName() throws Exception {
        File shots = new File(appFolder, "shots");
        shots.mkdirs();
        // Gives the chooser one file row, so its thumbnail can be checked.
        write(new File(shots, "a.png"), Color.RED);
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        SnapActivity activity = controller.get();
        // Changes the picture, so the saved bytes come from an edited bitmap rather than the start
        // picture.
        stroke(activity);

        menu(activity, R.id.save_btn);
        // Tapping save also closes the overflow menu.
        assertEquals(View.GONE, activity.findViewById(R.id.overflow_menu_layout).getVisibility());
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DirectoryChooser.class.getName(), sent.intent.getComponent().getClassName());
        // SnapActivity is stopped while the chooser is on top, as the platform would leave it.
        controller.pause().stop();

        // Built from the intent the editor sent, so its extras decide the start folder and format.
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, sent.intent).setup().get();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.file_name_layout).getVisibility());
        assertEquals(".jpg", ((TextView) chooser.findViewById(R.id.tvFileFormat)).getText().toString());
        assertEquals("", item(chooser, 0).getText());
        tap(chooser, "shots");
        // The textless row stays at position 0 in the new folder, so the only file lands at row 1.
        ThumbnailAndText file = item(chooser, 1);
        assertEquals("a.png", file.getText());
        Bitmap thumbnail = ((BitmapDrawable) file.getIcon()).getBitmap();
        // The source file is 200 wide, so a width under 100 shows the icon is scaled down.
        assertTrue(thumbnail.getWidth() > 0 && thumbnail.getWidth() < 100);
        ((EditText) chooser.findViewById(R.id.fileNameTextField)).setText("mine");
        chooser.findViewById(R.id.selectBtn).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's own result code and intent are handed back, as if the system delivered
        // them.
        returnTo(controller, sent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The typed name gets the extension of the chosen format.
        File saved = new File(shots, "mine.jpg");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Editor.drawView(activity).getBitmap().compress(Bitmap.CompressFormat.JPEG, 85, expected);
        // Equal bytes hold only if the editor compresses the shown bitmap as JPEG at quality 85
        // too.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(saved.toPath()));
        assertEquals(app.getString(R.string.saved_to) + " " + saved.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingNameAsksToOverwriteThenSavesPng() throws Exception {
        AppSettings settings = new AppSettings();
        settings.loadSettings(app);
        settings.setFileFormatIsJpg(false);
        // Saved to disk, so the activity started next reads PNG as the format.
        settings.saveSettings(app);
        File old = write(new File(appFolder, "old.png"), Color.RED);
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        SnapActivity activity = controller.get();

        menu(activity, R.id.save_btn);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, sent.intent).setup().get();
        assertEquals(".png", ((TextView) chooser.findViewById(R.id.tvFileFormat)).getText().toString());
        tap(chooser, "old.png");
        // Tapping a file puts its name, without extension, into the name field.
        assertEquals("old", ((EditText) chooser.findViewById(R.id.fileNameTextField)).getText().toString());

        chooser.findViewById(R.id.selectBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.overwrite_message_text), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Editor.idle();
        // Answering no closes only the dialog; the chooser stays open for another name.
        assertFalse(chooser.isFinishing());
        chooser.findViewById(R.id.selectBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editor.idle();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        // The result carries the name without extension and the folder as plain strings.
        assertEquals("old", result.getStringExtra("FileName"));
        assertEquals(appFolder.getPath(), result.getStringExtra("Folder"));
        returnTo(controller, sent, shadowOf(chooser).getResultCode(), result);

        BitmapFactory.Options format = new BitmapFactory.Options();
        // The options object gets the decoded MIME type, which shows PNG was written although the
        // name already existed.
        Bitmap saved = BitmapFactory.decodeFile(old.getPath(), format);
        assertEquals("image/png", format.outMimeType);
        // PNG is lossless, so every pixel must match the shown bitmap.
        assertArrayEquals(pixels(Editor.drawView(activity).getBitmap()), pixels(saved));
    }

    @Test
    public void shareSendsAutosavedPictureAndThanksOnReturn() throws Exception {
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        SnapActivity activity = controller.get();
        stroke(activity);

        activity.findViewById(R.id.share_btn).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
        Intent send = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without this flag the receiving app could not read the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file is the autosave, named after default_file_name in the app folder.
        File shared = new File(appFolder, app.getString(R.string.default_file_name) + ".png");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(pixels(Editor.drawView(activity).getBitmap()), pixels(BitmapFactory.decodeFile(shared.getPath())));
        controller.pause().stop();

        // Coming back with OK from the chooser brings the thanks toast.
        returnTo(controller, sent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.pic_was_shared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAutosavesPictureAndToolSettingsAndNextStartShowsThemIfSet() throws Exception {
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        DrawView drawView = Editor.drawView(controller.get());
        stroke(controller.get());
        // The pen's size, as the colour and size picker sets it.
        drawView.getDvPenPaintKeeper().getPaint().setStrokeWidth(12);
        int[] edited = pixels(drawView.getBitmap());

        // Leaving through destroy is what writes both the picture and the settings.
        controller.pause().stop().destroy();
        File autosaved = new File(appFolder, app.getString(R.string.default_file_name) + ".png");
        assertArrayEquals(edited, pixels(BitmapFactory.decodeFile(autosaved.getPath())));
        String stored = new String(Files.readAllBytes(new File(appFolder, "settings.txt").toPath()));
        // Matching the leading space and the trailing # keeps a width such as 120 or 112 from
        // passing.
        assertTrue(stored, stored.contains(" paintStrokeWidth=12#"));

        DrawView next = Editor.drawView(Editor.start(Editor.launcher()).get());
        assertArrayEquals(edited, pixels(next.getBitmap()));
        // Delta 0: the stored width must come back exactly.
        assertEquals(12, next.getDvPenPaintKeeper().getPaint().getStrokeWidth(), 0);

        AppSettings settings = new AppSettings();
        settings.loadSettings(app);
        settings.setShowLastImageOnStart(false);
        settings.saveSettings(app);
        // With the option off, a new start shows the decoded start picture, not the autosave.
        SnapActivity plain = Editor.start(Editor.launcher()).get();
        assertArrayEquals(pixels(ImageFileDecoder.decodeStartPicScaled(plain.mDisplayMetrics, plain)),
                pixels(Editor.drawView(plain).getBitmap()));
    }

    @Test
    public void autosaveGivesOtherPicturesTheNextFreeNumberAndOverwritesItsOwn() throws Exception {
        appFolder.mkdirs();
        File original = write(new File(Environment.getExternalStorageDirectory(), "Screenshot_1.png"), Color.RED);
        write(new File(appFolder, "elnevex_snap1.png"), Color.GREEN);
        AppSettings settings = new AppSettings();
        settings.setKeepOriginal(false);
        PicOperations picOps = new PicOperations();
        // The screenshot lies outside the app folder, so autosave copies it under a numbered name.
        picOps.loadScreenshot(appFolder.getPath(), original.getPath(), app.getResources().getDisplayMetrics(), app);

        // elnevex_snap1.png is taken, so the copy gets 2; with keepOriginal false the source file
        // is deleted.
        picOps.autoSave(appFolder.getPath(), app, settings);
        File own = new File(appFolder, "elnevex_snap2.png");
        assertEquals(Color.RED, BitmapFactory.decodeFile(own.getPath()).getPixel(0, 0));
        assertFalse(original.exists());
        assertEquals(own.getPath(), picOps.getCurrentPicturePath());

        Bitmap edited = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        edited.eraseColor(Color.BLUE);
        picOps.setEditedBitmap(edited);
        // The current path now names elnevex_snap2.png, so a second autosave overwrites it instead
        // of using 3.
        picOps.autoSave(appFolder.getPath(), app, settings);
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(own.getPath()).getPixel(0, 0));
        assertFalse(new File(appFolder, "elnevex_snap3.png").exists());
    }

    @Test
    public void discardDeletesAutosavedPictureAndShowsLatestThenDefault() throws Exception {
        appFolder.mkdirs();
        File older = write(new File(appFolder, "elnevex_snap1.png"), Color.GREEN);
        // A minute older, so the two files differ in time whatever the file system's timestamp
        // resolution.
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newer = write(new File(appFolder, "elnevex_snap2.png"), Color.BLUE);
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        assertEquals(Color.BLUE, middle(activity));

        // Discarding deletes the shown autosave and shows the newest file left.
        menu(activity, R.id.discard_btn);
        assertFalse(newer.exists());
        assertEquals(app.getString(R.string.screenshot_has_been_discarded), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GREEN, middle(activity));

        // With no autosaves left, the start picture is shown and the activity stays open.
        menu(activity, R.id.discard_btn);
        assertFalse(older.exists());
        assertArrayEquals(pixels(ImageFileDecoder.decodeStartPicScaled(activity.mDisplayMetrics, activity)),
                pixels(Editor.drawView(activity).getBitmap()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void discardOfAnotherFileAsksFirst() throws Exception {
        File other = write(new File(Environment.getExternalStorageDirectory(), "Screenshot_1.png"), Color.RED);
        // A file outside the app folder is not one of the editor's own autosaves.
        SnapActivity activity = Editor.start(Editor.launcher().putExtra(SnapActivity.SCREENSHOT, other.getPath())).get();

        menu(activity, R.id.discard_btn);
        assertTrue(other.exists());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.really_delete), shadowOf(ask).getMessage().toString());
        // Only after confirming is the file deleted, and the activity then finishes.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Editor.idle();
        assertFalse(other.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearReloadsOriginal() throws Exception {
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        DrawView drawView = Editor.drawView(activity);
        int[] original = pixels(drawView.getBitmap());
        // The editor keeps the original on a thread of its own, as the user looks at the picture.
        for (int i = 0; i < 50 && drawView.getDvUndo().getOriginalBitmap() == null; i++) {
            // Polls for up to 50 x 100 ms, five seconds, stopping as soon as the undo keeper holds
            // the original.
            Thread.sleep(100);
        }
        stroke(activity);
        // The stroke must change the picture, or the later equality would prove nothing.
        assertFalse(Arrays.equals(original, pixels(drawView.getBitmap())));

        menu(activity, R.id.clear_btn);
        assertArrayEquals(original, pixels(drawView.getBitmap()));
        assertEquals(View.GONE, activity.findViewById(R.id.overflow_menu_layout).getVisibility());
    }

    /** Opens the overflow menu and taps the button. */
    private static void menu(Activity activity, int button) {
        activity.findViewById(R.id.overflow_btn).performClick();
        // The button lives inside the menu, so the menu must be open before the tap.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overflow_menu_layout).getVisibility());
        activity.findViewById(button).performClick();
        Editor.idle();
    }

    /** Picks the pen and draws a line across the picture. */
    private static void stroke(Activity activity) {
        View pen = activity.findViewById(R.id.brush_btn);
        // A down and up on the pen button picks the pen before drawing.
        touch(pen, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pen, MotionEvent.ACTION_UP, 5, 5);
        DrawView drawView = Editor.drawView(activity);
        // Moves from (50, 100) to (150, 200) in view coordinates, crossing the picture diagonally.
        touch(drawView, MotionEvent.ACTION_DOWN, 50, 100);
        touch(drawView, MotionEvent.ACTION_MOVE, 100, 150);
        touch(drawView, MotionEvent.ACTION_MOVE, 150, 200);
        touch(drawView, MotionEvent.ACTION_UP, 150, 200);
        Editor.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; recycle returns the event to the shared pool once
        // it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** As the system brings SnapActivity back from the activity it started: restart, result, resume. */
    private static void returnTo(ActivityController<SnapActivity> controller, ShadowActivity.IntentForResult sent,
            int resultCode, Intent data) {
        // Assumes the caller has already paused and stopped the activity.
        controller.restart();
        shadowOf(controller.get()).receiveResult(sent.intent, resultCode, data);
        controller.resume();
        Editor.idle();
    }

    private static ThumbnailAndText item(DirectoryChooser chooser, int position) {
        return (ThumbnailAndText) chooser.getListAdapter().getItem(position);
    }

    /** Taps the chooser's row with that text. */
    private static void tap(DirectoryChooser chooser, String text) {
        ListView list = chooser.getListView();
        ListAdapter adapter = chooser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(item(chooser, i).getText())) {
                // Clicks the first row whose text matches, passing its position as the id too;
                // with no match, the AssertionError below is thrown.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static int middle(Activity activity) {
        Bitmap bitmap = Editor.drawView(activity).getBitmap();
        // Integer halves; a 200 x 300 bitmap is read at (100, 150).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width packs the rows one after another, top to bottom.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static File write(File file, int color) throws IOException {
        // Makes missing parent folders, then writes a solid 200 x 300 PNG of the colour.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void saveWithoutOpeningAFolderTakesTheShownOne() throws Exception {
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        menu(controller.get(), R.id.save_btn);
        Intent sent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        // A start folder that is gone: the chooser shows external storage.
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class,
                new Intent(sent).putExtra("StartPath", new File(appFolder, "gone").getPath())).setup().get();
        ((EditText) chooser.findViewById(R.id.fileNameTextField)).setText("mine");
        chooser.findViewById(R.id.selectBtn).performClick();
        // With no folder opened, the result names the folder on screen, external storage.
        assertEquals(Environment.getExternalStorageDirectory().getPath(),
                shadowOf(chooser).getResultIntent().getStringExtra("Folder"));
    }

    @Test
    public void failedAutosaveKeepsOriginal() throws Exception {
        File original = write(new File(Environment.getExternalStorageDirectory(), "Screenshot_1.png"), Color.RED);
        File notAFolder = write(new File(appFolder, "a.png"), Color.GREEN);
        AppSettings settings = new AppSettings();
        settings.setKeepOriginal(false);
        PicOperations picOps = new PicOperations();
        picOps.loadScreenshot(appFolder.getPath(), original.getPath(), app.getResources().getDisplayMetrics(), app);

        // The folder path names a file, so autosave cannot write there, and the original survives
        // although keepOriginal is false.
        picOps.autoSave(notAFolder.getPath(), app, settings);
        assertTrue(original.exists());
    }

    @Test
    public void saveWithoutPictureSaysError() {
        // A PicOperations with no picture loaded gives null and shows an error toast.
        assertNull(new PicOperations().savePic(appFolder.getPath(), true, 85, app, false, "none"));
        assertEquals("error", ShadowToast.getTextOfLatestToast());
    }
}
