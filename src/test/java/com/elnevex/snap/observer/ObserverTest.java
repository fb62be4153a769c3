/*
 * Robolectric tests of ObserveScreenshotService and its tray notification. A picture written into
 * a watched folder should make the service start SnapActivity with the file's path in the
 * SCREENSHOT extra, and the editor then shows a bitmap of that picture's size. The service reacts
 * on its own thread, so write polls the application's queue of started activities. The tests clear
 * or drain that queue so that a start left over from an earlier step is not taken for the one
 * being waited on.
 */
package com.elnevex.snap.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.ScreenshotCapturer.ScreenCaptureActivity;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.notification.TrayNotification;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.settings.ToggleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The observer watches the screenshot folders and hands new pictures to the editor. */
@RunWith(RobolectricTestRunner.class)
public class ObserverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newScreenshotReachesEditorUntilObserverIsSwitchedOff() throws Exception {
        // The device's own folders.
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        shots.getParentFile().mkdirs();
        // Only the Pictures folder and DCIM are made here; the Screenshots folder that the first
        // picture goes into is not.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        // The editor's start queued an intent for the service, which Robolectric does not run by
        // itself. The test builds the service from that intent and delivers one start command with
        // start id 1.
        ServiceController<ObserveScreenshotService> service = Robolectric
                .buildService(ObserveScreenshotService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification watching = shadowOf(notifications()).getNotification(1);
        assertEquals(app.getString(R.string.snap_observing_notification),
                watching.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        File shot = new File(shots, "Screenshot_1.png");
        Intent opened = write(shot, 200, 100);
        assertEquals(SnapActivity.class.getName(), opened.getComponent().getClassName());
        // The service opens the editor by class name and hands over the path exactly as written.
        assertEquals(shot.getPath(), opened.getStringExtra(SnapActivity.SCREENSHOT));
        Editor.idle();
        Bitmap shown = Editor.drawView(activity).getBitmap();
        // The 200 by 100 picture arrives at its own size, so the editor loaded this file and not
        // another.
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());

        activity.findViewById(R.id.overflow_btn).performClick();
        activity.findViewById(R.id.settings_btn).performClick();
        // The settings screen is built from the intent that was started for a result. Its observer
        // box is unticked, and its result is handed back to the editor as Android would do on
        // return.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        ToggleSettings toggle = Robolectric.buildActivity(ToggleSettings.class, settings.intent).setup().get();
        toggle.findViewById(R.id.observerCheckBox).performClick();
        toggle.onBackPressed();
        shadowOf(activity).receiveResult(settings.intent, shadowOf(toggle).getResultCode(), shadowOf(toggle).getResultIntent());
        assertEquals(ObserveScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so the service is destroyed by hand;
        // afterwards no notification is left.
        service.destroy();
        assertEquals(0, shadowOf(notifications()).size());
        shadowOf(app).clearNextStartedActivities();
        // With the queue cleared, a second picture in the same folder produces no start within the
        // four-second wait.
        assertNull(write(new File(shots, "Screenshot_2.png"), 120, 80));
    }

    @Test
    public void onlyNewPicturesCountAndHiddenOnesAreRenamed() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Shots");
        dir.mkdirs();
        AppSettings settings = new AppSettings();
        settings.loadSettings(app);
        // The custom folder goes through settings.txt before the service is created, and the
        // service then reports it as its suspected screenshot path.
        settings.setScreenshotPath(dir.getPath());
        settings.saveSettings(app);
        ServiceController<ObserveScreenshotService> service =
                Robolectric.buildService(ObserveScreenshotService.class).create();
        assertEquals(dir.getPath(), service.get().getSuspectedScreenshotPath());

        // A file named with the app's default file name starts nothing, even in the watched
        // folder.
        assertNull(write(new File(dir, app.getString(R.string.default_file_name) + "1.png"), 10, 10));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "notes.txt"))) {
            out.write('x');
        }
        // The dot-prefixed picture is renamed to the same name without the dot, and the start
        // carries that visible path.
        Intent opened = write(new File(dir, ".Screenshot_2.png"), 150, 90);
        File visible = new File(dir, "Screenshot_2.png");
        assertEquals(visible.getPath(), opened.getStringExtra(SnapActivity.SCREENSHOT));
        // This is the only start, so the text file written earlier started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(visible.exists());
        assertFalse(new File(dir, ".Screenshot_2.png").exists());
        service.destroy();

        // With no editor running, the start opens one with the picture.
        Bitmap shown = Editor.drawView(Editor.start(opened).get()).getBitmap();
        // The saved intent alone opened the picture at its 150 by 90 size.
        assertEquals(150, shown.getWidth());
        assertEquals(90, shown.getHeight());
    }

    @Test
    public void notificationActionsLeadToCaptureAndLatestSnap() throws Exception {
        Notification notification = TrayNotification.getNotification(app, TrayNotification.OBSERVER_IS_WATCHING);
        // The first action leads to ScreenCaptureActivity with observer_screenshot set to true.
        // The second, edit, is checked by where it leads.
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.screenshot), notification.actions[0].title.toString());
        Intent screenshot = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ScreenCaptureActivity.class.getName(), screenshot.getComponent().getClassName());
        assertTrue(screenshot.getBooleanExtra("observer_screenshot", false));
        assertEquals(app.getString(R.string.edit), notification.actions[1].title.toString());
        Intent edit = shadowOf(notification.actions[1].actionIntent).getSavedIntent();

        File snaps = new File(AppSettings.getAppDataDirPath(app));
        snaps.mkdirs();
        File older = new File(snaps, app.getString(R.string.default_file_name) + "1.png");
        png(older, 60, 60);
        // The older file is dated 60000 ms, one minute, back, so by modification time the 140 by
        // 70 file is the newest. Its size on screen shows that the edit action opened that one.
        older.setLastModified(System.currentTimeMillis() - 60000);
        png(new File(snaps, app.getString(R.string.default_file_name) + "2.png"), 140, 70);
        Bitmap shown = Editor.drawView(Editor.start(edit).get()).getBitmap();
        assertEquals(140, shown.getWidth());
        assertEquals(70, shown.getHeight());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void png(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Writes a picture as the system's screenshot would, and returns the activity start the
     * observer makes for it (on its own thread), or null if none comes within four seconds.
     */
    private Intent write(File file, int width, int height) throws Exception {
        png(file, width, height);
        // Up to 80 waits of 50 ms make about four seconds. peek leaves the queue as it is, and
        // only the final get removes the start it returns, or yields null.
        for (int i = 0; i < 80 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
        }
        return shadowOf(app).getNextStartedActivity();
    }
}
