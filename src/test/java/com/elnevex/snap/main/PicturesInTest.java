/*
 * Robolectric tests that feed pictures into SnapActivity through share, view and edit intents, a
 * screenshot path extra, a gallery pick and a camera capture, then check the size and corner
 * colours of the bitmap on its drawing view. Each picture is written into a Pictures folder under
 * external storage as a half-red, half-blue pattern, so scaling and turning can be read from three
 * corner pixels. The Gallery provider is registered under the media store authority before each
 * test and answers content URIs whose last segment is a one-based index into its file list. The
 * helpers newIntent and result move the activity through stop, restart and resume as the platform
 * does when another app is left, then call Editor.idle before any check.
 */
package com.elnevex.snap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.utils.PicOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A picture comes into the editor from another app, the gallery or the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesInTest {

    /**
     * Built fresh for each test, so ids always start again at 1.
     */
    private Gallery gallery;
    private File dir;

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so media store URIs the editor queries, opens or
        // inserts into, such as a camera output entry, are answered by this provider.
        gallery = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
        // picture() writes straight into this folder, so it must exist first.
        dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
    }

    @Test
    public void picturesSentByOtherAppsAreEdited() throws Exception {
        // 40 x 30 fits the screen and is shown at its own size, not turned.
        File small = picture("small.png", 40, 30, Bitmap.CompressFormat.PNG);
        ActivityController<SnapActivity> controller = Editor.start(new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(small)));
        SnapActivity activity = controller.get();
        assertPicture(activity, 40, 30, false);

        // Larger than the screen: scaled down to its width, and the toast says so.
        Uri big = gallery.add(picture("big.png", 1280, 600, Bitmap.CompressFormat.PNG));
        // Sent as a gallery content URI, so the editor has to read it through the provider rather
        // than from a file URI.
        newIntent(controller, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, big));
        int width = activity.mDisplayMetrics.widthPixels;
        // Scaled to the screen width with integer maths; a width of 480, for example, gives 600 *
        // 480 / 1280 = 225.
        assertPicture(activity, width, 600 * width / 1280, false);
        assertEquals(activity.getString(R.string.the_picture_was_resized_to_speed_up_editing),
                ShadowToast.getTextOfLatestToast());

        newIntent(controller, new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(picture("view.png", 30, 20, Bitmap.CompressFormat.PNG)), "image/png"));
        assertPicture(activity, 30, 20, false);
        newIntent(controller, new Intent(Intent.ACTION_EDIT).setDataAndType(
                Uri.fromFile(picture("edit.png", 20, 24, Bitmap.CompressFormat.PNG)), "image/png"));
        assertPicture(activity, 20, 24, false);

        File screenshot = picture("Screenshot_1.png", 50, 60, Bitmap.CompressFormat.PNG);
        // No action at all, only the SCREENSHOT extra holding a plain file path.
        newIntent(controller, new Intent().putExtra(SnapActivity.SCREENSHOT, screenshot.getPath()));
        assertPicture(activity, 50, 60, false);
    }

    @Test
    public void galleryPictureIsShownUpright() throws Exception {
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        SnapActivity activity = controller.get();
        File photo = picture("gallery.jpg", 60, 40, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Marks the JPEG as needing a quarter turn clockwise, so it is shown upright only if the
        // editor rotates it after decoding.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri uri = gallery.add(photo);

        activity.findViewById(R.id.load_pic_btn).performClick();
        // The load button starts a pick for a result; its intent is read back here and answered
        // with the gallery URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        result(controller, pick, Activity.RESULT_OK, new Intent().setData(uri));

        // Turned a quarter clockwise: the left (red) half is now on top.
        assertPicture(activity, 40, 60, true);
    }

    @Test
    public void photoFromCameraIsShownAndCancelRemovesItsEntry() throws Exception {
        // Gives the package manager an activity that answers ACTION_IMAGE_CAPTURE, for the
        // take-picture button to start.
        installCamera();
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        SnapActivity activity = controller.get();

        Intent capture = takePicture(activity);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera: it writes a 960 x 1280 JPEG to the EXTRA_OUTPUT URI, which
        // Gallery.openFile maps onto its DCIM file.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            pattern(960, 1280).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Null data with RESULT_OK, as a camera that writes to EXTRA_OUTPUT returns it.
        result(controller, capture, Activity.RESULT_OK, null);
        int width = activity.mDisplayMetrics.widthPixels;
        // Here the expected height is rounded, not truncated; a width of 480 gives 1280 * 480 /
        // 960 = 640.
        assertPicture(activity, width, Math.round(1280f * width / 960), false);

        capture = takePicture(activity);
        output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The store entry exists as soon as the capture is started, before any result comes back.
        assertEquals(1, count(activity, output));
        result(controller, capture, Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes that entry; Gallery.delete empties its slot, so the query
        // finds no row.
        assertEquals(0, count(activity, output));
    }

    @Test
    public void brokenOrMissingPictureKeepsTheShownOne() throws Exception {
        installCamera();
        // A first start with a file named as a picture that is none: the default picture is shown.
        File notes = new File(dir, "notes.png");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("some notes".getBytes());
        }
        ActivityController<SnapActivity> controller = Editor.start(new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        SnapActivity activity = controller.get();
        assertEquals(activity.getString(R.string.could_not_open_screenshot_please_retry),
                ShadowToast.getTextOfLatestToast());
        // The picture shown after the failed start, kept as the size every later failure must
        // leave unchanged.
        Bitmap before = Editor.drawView(activity).getBitmap();

        // The camera hands back OK, but its file is no picture, or there is none: the picture stays.
        Intent capture = takePicture(activity);
        try (OutputStream out = activity.getContentResolver().openOutputStream(
                (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("not a picture".getBytes());
        }
        // The output file holds text, so decoding fails and the load-failure toast is shown.
        result(controller, capture, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.could_not_load_the_pic), ShadowToast.getTextOfLatestToast());
        // Nothing is written for this capture, and Gallery.insert only creates the DCIM folder, so
        // its file does not exist when the editor tries to open it.
        result(controller, takePicture(activity), Activity.RESULT_OK, null);
        assertSameSize(before, Editor.drawView(activity).getBitmap());

        // A file named as a picture that is none: the editor retries, then gives up.
        File broken = new File(dir, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        // A new intent while the editor already shows a picture; the failure must not replace it.
        newIntent(controller, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(broken)));
        assertEquals(activity.getString(R.string.could_not_open_screenshot_please_retry),
                ShadowToast.getTextOfLatestToast());
        assertSameSize(before, Editor.drawView(activity).getBitmap());
    }

    /**
     * Compares size only, since a fallback picture may differ in pixels; it also requires that the
     * view does not hold a recycled bitmap after a failed load.
     */
    private static void assertSameSize(Bitmap expected, Bitmap shown) {
        assertFalse(shown.isRecycled());
        assertEquals(expected.getWidth(), shown.getWidth());
        assertEquals(expected.getHeight(), shown.getHeight());
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE. */
    private static void installCamera() throws Exception {
        // A component in another package, so the capture intent leaves the editor.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents passed to startActivity are matched with CATEGORY_DEFAULT, so without
        // it the filter would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity has to be known to the package manager before a filter can be added to it.
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, filter);
    }

    private Intent takePicture(SnapActivity activity) {
        // Tapping the button starts the capture for a result; the intent is read back so the test
        // can answer it.
        activity.findViewById(R.id.take_pic_btn).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    /**
     * Counts rows for the URI; Gallery returns one row while the slot holds a file and none once
     * it is deleted or unknown.
     */
    private static int count(Activity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Another app comes up and is left again: the editor stops, gets the intent and resumes. */
    private static void newIntent(ActivityController<SnapActivity> controller, Intent intent) {
        // The new intent arrives while the activity is stopped, and restart then resume lets the
        // editor act on it, as when the user returns from another app.
        controller.pause().stop();
        controller.newIntent(intent);
        controller.restart().resume();
        Editor.idle();
    }

    /** The system hands back the started activity's result as the editor comes back. */
    private static void result(ActivityController<SnapActivity> controller, Intent request, int code, Intent data) {
        // The result is delivered after restart and before resume, the order in which the platform
        // calls onActivityResult ahead of onResume.
        controller.pause().stop();
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, code, data);
        controller.resume();
        Editor.idle();
    }

    /** Left half red, right half blue. */
    private static Bitmap pattern(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // Integer halving: a 41-wide picture is red in columns 0 to 19 and blue from 20 on, so the
        // second fill covers only the right part.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        return bitmap;
    }

    private File picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG colours close enough to the thresholds assertPicture uses.
            pattern(width, height).compress(format, 100, out);
        }
        return file;
    }

    /** The drawing surface holds a width x height picture, red left (or top) and blue right (or bottom). */
    private static void assertPicture(Activity activity, int width, int height, boolean turned) {
        Bitmap shown = Editor.drawView(activity).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
        int first = shown.getPixel(0, 0);
        int last = shown.getPixel(width - 1, height - 1);
        // The thresholds of 200 and 60 leave room for JPEG loss and smoothing from scaling or
        // turning.
        assertTrue(Color.red(first) > 200 && Color.blue(first) < 60);
        assertTrue(Color.blue(last) > 200 && Color.red(last) < 60);
        // A quarter turn clockwise moves the red left half to the top, so the top-right corner
        // becomes red; unturned, the bottom-left corner is red.
        int otherCorner = turned ? shown.getPixel(width - 1, 0) : shown.getPixel(0, height - 1);
        assertTrue(Color.red(otherCorner) > 200 && Color.blue(otherCorner) < 60);
    }

    /** A gallery app's media store: the pictures it holds, each with its file in _data. */
    public static class Gallery extends ContentProvider {
        /**
         * The list index plus one is a picture's id; entries are never removed, so ids keep
         * pointing at the same files.
         */
        private final List<File> files = new ArrayList<>();

        Uri add(File file) {
            files.add(file);
            // The id is the list size after the add, so the first picture gets .../media/1.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
        }

        private File file(Uri uri) {
            String id = uri.getLastPathSegment();
            // Returns null for a missing or non-numeric last segment, or one larger than the list;
            // for a deleted entry, get gives null.
            if (id == null || !id.matches("\\d+") || Integer.parseInt(id) > files.size()) {
                return null;
            }
            return files.get(Integer.parseInt(id) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection is answered with the DATA column alone.
            String[] columns = projection != null ? projection : new String[] { MediaStore.Images.Media.DATA };
            MatrixCursor cursor = new MatrixCursor(columns);
            File file = file(uri);
            if (file != null) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Only the DATA column carries the file path; every other requested column
                    // gets 0.
                    row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? file.getPath() : 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Without a DATA value, the file is named after the id it is about to get; on an empty
            // list that is DCIM/IMG_1.jpg with id 1.
            String data = values.getAsString(MediaStore.Images.Media.DATA);
            File file = data != null ? new File(data)
                    : new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_" + (files.size() + 1) + ".jpg");
            // Only the folder is made; the file itself appears when someone opens the URI for
            // writing.
            file.getParentFile().mkdirs();
            return add(file);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            if (file(uri) == null) {
                return 0;
            }
            // The slot is emptied, not removed, so later ids keep their files.
            files.set(Integer.parseInt(uri.getLastPathSegment()) - 1, null);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            if (file == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // parseMode turns a mode string such as "w" into flags that include create and
            // truncate, which is how a camera write creates the file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // One type for every URI, whether or not it names a picture.
            return "image/*";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentAddressWithoutFileGivesDefaultPicture() {
        // Registered under its own authority, so only the content URI below reaches it.
        Robolectric.buildContentProvider(NoPath.class).create("com.example.photos");
        SnapActivity activity = Editor.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.example.photos/1"), "image/png")).get();
        // Checks only that the activity starts with a drawing view when no file can be found.
        assertNotNull(Editor.drawView(activity));
    }

    @Test
    public void galleryPictureThatCannotBeOpenedIsNotLoaded() {
        // gone.jpg is never written, so the entry points at a missing file.
        Uri gone = gallery.add(new File(dir, "gone.jpg"));
        Context app = RuntimeEnvironment.getApplication();
        // The load reports failure with false.
        assertFalse(new PicOperations().loadPicFromGallery(app, new Intent().setData(gone),
                app.getContentResolver(), app.getResources().getDisplayMetrics()));
    }

    @Test
    public void missingPhotoSaysSo() throws Exception {
        installCamera();
        ActivityController<SnapActivity> controller = Editor.start(Editor.launcher());
        // Clears earlier toasts so the check sees only the one from this result.
        ShadowToast.reset();
        // Nothing is written to the output URI before the OK result.
        result(controller, takePicture(controller.get()), Activity.RESULT_OK, null);
        assertEquals(controller.get().getString(R.string.could_not_load_the_pic), ShadowToast.getTextOfLatestToast());
    }

    /** A photo app's provider that knows no file for its pictures. */
    public static class NoPath extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI gets one row whose DATA is null.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { null });
            return cursor;
        }
    }
}
