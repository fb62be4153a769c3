/*
 * Tests of the settings round trip between SnapActivity, ToggleSettings, DirectoryChooser,
 * ResultHandler and AppSettings. ToggleSettings receives the current values as intent extras and
 * returns only those that changed. Handling that result updates AppSettings, writes settings.txt
 * in the app data folder and, as checked here, stops the observer service, starting it again only
 * while the observer stays on. settings.txt holds "Name=value#" fields separated by spaces in a
 * fixed order, and the next editor start reads it back. Each screen started for a result is built
 * from its intent, and its result code and intent are handed back with receiveResult.
 */
package com.elnevex.snap.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.dir.DirectoryChooser;
import com.elnevex.snap.dir.ThumbnailAndText;
import com.elnevex.snap.main.ResultHandler;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.observer.ObserveScreenshotService;
import com.elnevex.snap.utils.PicOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Settings from the overflow menu, settings.txt and what follows from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void menuSettingsAreSavedAndRuleTheNextStart() throws Exception {
        // The chooser lists this folder by its name MyShots, which the loop below searches for.
        File shots = new File(Environment.getExternalStorageDirectory(), "MyShots");
        shots.mkdirs();
        ActivityController<SnapActivity> editor = Editor.start(Editor.launcher());
        SnapActivity activity = editor.get();
        activity.findViewById(R.id.overflow_btn).performClick();
        activity.findViewById(R.id.settings_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Paused and stopped, as the settings screen would cover the editor.
        editor.pause().stop();

        ToggleSettings toggle = Robolectric.buildActivity(ToggleSettings.class, settings.intent).setup().get();
        // The values it opens with: JPG, observer on, and compression 85.
        assertTrue(((RadioButton) toggle.findViewById(R.id.radioJPG)).isChecked());
        assertTrue(((CheckBox) toggle.findViewById(R.id.observerCheckBox)).isChecked());
        SeekBar quality = toggle.findViewById(R.id.seekBarCompr);
        assertEquals(85, quality.getProgress());
        drag(quality, 0.4f);
        // The exact progress depends on the bar's laid-out width, so it is read back, checked only
        // to differ from 85, and later compared with settings.txt.
        int compression = quality.getProgress();
        assertNotEquals(85, compression);
        toggle.findViewById(R.id.radioPNG).performClick();
        toggle.findViewById(R.id.observerCheckBox).performClick();
        toggle.findViewById(R.id.showLastImageCheckBox).performClick();

        toggle.findViewById(R.id.chooseScreenshotFolder).performClick();
        ShadowActivity.IntentForResult folder = shadowOf(toggle).getNextStartedActivityForResult();
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, folder.intent).setup().get();
        ListView list = chooser.getListView();
        // Each item is a ThumbnailAndText; only the one whose text is MyShots is clicked before
        // select.
        for (int i = 0; i < list.getCount(); i++) {
            if ("MyShots".equals(((ThumbnailAndText) list.getItemAtPosition(i)).getText())) {
                shadowOf(list).performItemClick(i);
            }
        }
        chooser.findViewById(R.id.selectBtn).performClick();
        shadowOf(toggle).receiveResult(folder.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The chosen folder is shown with a trailing slash, the same form ScreenshotPath keeps in
        // settings.txt.
        assertEquals(shots.getPath() + "/", ((TextView) toggle.findViewById(R.id.chooseScreenshotFolder)).getText());

        toggle.onBackPressed();
        // Services queued so far are cleared, so the checks below see only what handling the
        // result started or stopped.
        shadowOf(app).clearStartedServices();
        // Restart, then the result, then resume is the order an activity sees when a screen it
        // started for a result finishes.
        editor.restart();
        shadowOf(activity).receiveResult(settings.intent, shadowOf(toggle).getResultCode(), shadowOf(toggle).getResultIntent());
        editor.resume();
        Editor.idle();

        // With MyShots as screenshot folder the file begins "ScreenshotPath=<path>/# ". It then
        // holds, in this order, FileFormatIsJpg=false, the dragged Compression and
        // ObserverOn=false, with showLastImageOnStart=false further on.
        String text = new String(Files.readAllBytes(
                new File(AppSettings.getAppDataDirPath(app), "settings.txt").toPath()));
        assertTrue(text, text.startsWith("ScreenshotPath=" + shots.getPath() + "/# "));
        assertTrue(text, text.contains(" FileFormatIsJpg=false# Compression=" + compression + "# ObserverOn=false#"));
        assertTrue(text, text.contains(" showLastImageOnStart=false#"));
        // The observer was unticked, so the service is stopped and no start follows.
        assertEquals(ObserveScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The next start reads them back: no observer, and the save writes a PNG.
        editor.pause().stop().destroy();
        SnapActivity next = Editor.start(Editor.launcher()).get();
        // The next start reads ObserverOn=false back and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        next.findViewById(R.id.overflow_btn).performClick();
        next.findViewById(R.id.save_btn).performClick();
        ShadowActivity.IntentForResult save = shadowOf(next).getNextStartedActivityForResult();
        DirectoryChooser saveChooser = Robolectric.buildActivity(DirectoryChooser.class, save.intent).setup().get();
        // The save chooser offers .png because FileFormatIsJpg was read back as false.
        assertEquals(".png", ((TextView) saveChooser.findViewById(R.id.tvFileFormat)).getText().toString());
        ((EditText) saveChooser.findViewById(R.id.fileNameTextField)).setText("mine");
        // The name mine plus the .png shown gives mine.png in the app data folder, which is the
        // save folder left unchanged here.
        saveChooser.findViewById(R.id.selectBtn).performClick();
        shadowOf(next).receiveResult(save.intent, shadowOf(saveChooser).getResultCode(), shadowOf(saveChooser).getResultIntent());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(new File(AppSettings.getAppDataDirPath(app), "mine.png"))) {
            in.read(head);
        }
        // The first four bytes match the PNG signature, so the file is a real PNG and not a JPEG
        // under a .png name.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
    }

    @Test
    public void chosenSaveFolderTakesTheAutosaveUntilRestored() throws Exception {
        File exports = new File(Environment.getExternalStorageDirectory(), "MyExports");
        exports.mkdirs();
        ActivityController<SnapActivity> editor = Editor.start(Editor.launcher());
        SnapActivity activity = editor.get();
        // The first pass picks MyExports as the save folder; in the second, null stands for
        // pressing the restore button.
        for (String folder : new String[] { exports.getPath(), null }) {
            activity.findViewById(R.id.overflow_btn).performClick();
            activity.findViewById(R.id.settings_btn).performClick();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            editor.pause().stop();
            ToggleSettings toggle = Robolectric.buildActivity(ToggleSettings.class, settings.intent).setup().get();
            if (folder != null) {
                toggle.findViewById(R.id.chooseSaveFolder).performClick();
                // The folder result is given straight to the settings screen with a Folder extra,
                // without building a chooser.
                shadowOf(toggle).receiveResult(shadowOf(toggle).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, new Intent().putExtra("Folder", folder));
            } else {
                toggle.findViewById(R.id.btnRestoreSavePath).performClick();
            }
            toggle.onBackPressed();
            editor.restart();
            shadowOf(activity).receiveResult(settings.intent, shadowOf(toggle).getResultCode(), shadowOf(toggle).getResultIntent());
            editor.resume();
            Editor.idle();
            // Pausing and stopping the editor after the result leaves the picture checked below in
            // the save folder then in force.
            editor.pause().stop();

            String saved = folder != null ? folder : AppSettings.getAppDataDirPath(app);
            // delete returns true only if the file was there, so this checks that the picture was
            // written into that folder.
            assertTrue(new File(saved, "elnevex_snap.png").delete());
            String text = new String(Files.readAllBytes(
                    new File(AppSettings.getAppDataDirPath(app), "settings.txt").toPath()));
            // SavePath is written with no trailing slash, unlike ScreenshotPath.
            assertTrue(text, text.contains(" SavePath=" + saved + "#"));
            // Restarted and resumed so that the next pass can open the menu again.
            editor.restart().resume();
        }
    }

    @Test
    public void settingsFileKeepsItsFieldsInOrder() throws Exception {
        AppSettings written = new AppSettings();
        written.setFileFormatIsJpg(false);
        written.setCompression(42);
        written.setObserverOn(false);
        written.setKeepOriginal(false);
        written.setShowShareMessage(false);
        written.setShowLastImageOnStart(false);
        written.setLastTimeAdWasShown(17);
        AppSettings read = new AppSettings();
        // No settings.txt has been written yet, and loading without one returns false.
        assertFalse(read.loadSettings(app));

        written.saveSettings(app);
        assertTrue(read.loadSettings(app));
        // A screenshot path that was never set is written and read back as the text "null", not as
        // a null reference.
        assertEquals("null", read.getScreenshotPath());
        assertFalse(read.isFileFormatJpg());
        assertEquals(42, read.getCompression());
        assertFalse(read.isObserverOn());
        assertFalse(read.isKeepOriginal());
        assertFalse(read.isShareMessageShown());
        assertFalse(read.isShowLastImageOnStart());
        assertEquals(17, read.getLastTimeAdWasShown());
        // Paint shadow was never set on the written object and still loads as true.
        assertTrue(read.isPaintShadowEnabled());

        // Booleans go by their first letter; a bad number stops the parse, fields before it keep
        // what was read.
        AppSettings parsed = new AppSettings();
        // FileFormatIsJpg=fine gives false from its f. Parsing ends at Compression=x, so loading
        // returns false, and Compression and ObserverOn keep their starting 85 and true even
        // though ObserverOn=false follows in the text.
        Files.write(new File(AppSettings.getAppDataDirPath(app), "settings.txt").toPath(),
                "ScreenshotPath=/s/# SavePath=/p# FileFormatIsJpg=fine# Compression=x# ObserverOn=false#".getBytes());
        assertFalse(parsed.loadSettings(app));
        assertEquals("/s/", parsed.getScreenshotPath());
        assertFalse(parsed.isFileFormatJpg());
        assertEquals(85, parsed.getCompression());
        assertTrue(parsed.isObserverOn());
    }

    @Test
    public void settingsScreenReturnsOnlyWhatChanged() {
        String save = AppSettings.getAppDataDirPath(app);
        new File(save).mkdirs();
        Intent in = new Intent(app, ToggleSettings.class).putExtra("ScreenshotPath", "/shots/")
                .putExtra("SavePath", save).putExtra("Compression", 85).putExtra("FileFormatIsJpg", true).putExtra("KeepOriginal", true);
        ToggleSettings untouched = Robolectric.buildActivity(ToggleSettings.class, in).setup().get();
        untouched.onBackPressed();
        // Leaving with nothing changed returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        // A screenshot folder equal to the save folder is refused.
        ToggleSettings toggle = Robolectric.buildActivity(ToggleSettings.class, in).setup().get();
        toggle.findViewById(R.id.chooseScreenshotFolder).performClick();
        ShadowActivity.IntentForResult folder = shadowOf(toggle).getNextStartedActivityForResult();
        // The chooser opens at the screenshot folder with its trailing slash dropped: "/shots/"
        // becomes "/shots".
        assertEquals("/shots", folder.intent.getStringExtra("StartPath"));
        shadowOf(toggle).receiveResult(folder.intent, Activity.RESULT_OK, new Intent().putExtra("Folder", save));
        assertEquals("Error! Screenshot path = Save Path", ShadowToast.getTextOfLatestToast());
        toggle.findViewById(R.id.keepOriginalCheckBox).performClick();
        toggle.onBackPressed();
        Intent out = shadowOf(toggle).getResultIntent();
        // Only KeepOriginal is returned, changed from true to false; the refused folder and every
        // unchanged value are left out.
        assertEquals(Arrays.asList("KeepOriginal"), Arrays.asList(out.getExtras().keySet().toArray()));
        assertFalse(out.getBooleanExtra("KeepOriginal", true));

        // Folders that collide on opening are both restored, and returned.
        ToggleSettings clash = Robolectric.buildActivity(ToggleSettings.class,
                new Intent(in).putExtra("ScreenshotPath", save + "/")).setup().get();
        // Opened with the screenshot folder equal to the save folder plus a slash. Back returns
        // the save folder as given and the screenshot folder as Pictures/Screenshots, with no
        // trailing slash.
        clash.onBackPressed();
        Intent restored = shadowOf(clash).getResultIntent();
        assertEquals(save, restored.getStringExtra("SavePath"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots",
                restored.getStringExtra("ScreenshotPath"));
    }

    @Test
    public void resultRestartsOrStopsTheObserver() throws Exception {
        AppSettings settings = new AppSettings();
        settings.loadSettings(app);
        ResultHandler handler = new ResultHandler();
        // The result holds a new screenshot folder and Compression 0. The folder is taken,
        // compression stays at 85, and the observer is stopped and then started again.
        handler.handleSettings(app, new Intent().putExtra("ScreenshotPath", "/a/").putExtra("Compression", 0),
                new PicOperations(), settings);
        assertEquals("/a/", settings.getScreenshotPath());
        assertEquals(85, settings.getCompression());
        assertEquals(ObserveScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ObserveScreenshotService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Switched off, a new folder does not start it again.
        handler.handleSettings(app, new Intent().putExtra("ScreenshotPath", "/b/").putExtra("ObserverOn", false),
                new PicOperations(), settings);
        // With ObserverOn false the new folder is still taken, the service is stopped and nothing
        // starts it again.
        assertEquals("/b/", settings.getScreenshotPath());
        assertFalse(settings.isObserverOn());
        assertEquals(ObserveScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        String text = new String(Files.readAllBytes(new File(settings.getAppPath(), "settings.txt").toPath()));
        assertTrue(text, text.startsWith("ScreenshotPath=/b/# SavePath=" + settings.getAppPath() + "# FileFormatIsJpg=true# Compression=85# ObserverOn=false#"));
    }

    /** A finger dragged on the bar from its middle to the given fraction of its width. */
    private static void drag(SeekBar bar, float to) {
        // All three events share down time t and are spaced 50 ms apart at half the bar's height.
        // The down lands at the middle, and the move and up land at the fraction, so 0.4 on a
        // 200-pixel bar goes from x 100 to x 80.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    @Test
    public void restoredScreenshotFolderOpensInTheChooser() {
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        shots.mkdirs();
        Intent in = new Intent(app, ToggleSettings.class).putExtra("ScreenshotPath", "/shots/")
                .putExtra("SavePath", AppSettings.getAppDataDirPath(app));
        ToggleSettings toggle = Robolectric.buildActivity(ToggleSettings.class, in).setup().get();
        // Restore sets the screenshot folder back to Pictures/Screenshots, where the chooser then
        // opens, shown as the location text, a space and the path.
        toggle.findViewById(R.id.btnRestoreScreenshotFolder).performClick();
        toggle.findViewById(R.id.chooseScreenshotFolder).performClick();
        Intent folder = shadowOf(toggle).getNextStartedActivityForResult().intent;
        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, folder).setup().get();
        assertEquals(app.getString(R.string.location) + " " + shots.getPath(),
                ((TextView) chooser.findViewById(R.id.path)).getText().toString());
    }
}
