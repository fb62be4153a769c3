/*
 * Robolectric tests that drive ScreenCaptureActivity, FloatingScreenshotService and the editor
 * through capturing, listing, paging, selecting, sharing and deleting snaps. The shadows named in
 * @Config make a granted projection render the two-colour bitmap set in setUp, so showsScreen can
 * check a captured file or an opened picture. A test that gets a projection request calls
 * startNow, which builds the service, registers its binder for bindService and only then answers
 * RESULT_OK. The resulting controller is kept in floater for floaterNotification and floatingView.
 * snap writes PNG files with chosen modification times, and the tests use those times to fix the
 * list's order. Static flags on the service, adapter and activity are cleared after each test.
 */
package com.elnevex.snap.ScreenshotCapturer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.notification.TrayNotification;
import com.elnevex.snap.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The snaps screen and the floating capture button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjectionManager.ShadowMediaProjection.class,
        ShadowMediaProjectionManager.ShadowScreenImageReader.class})
public class ScreenCaptureTest {

    // The Robolectric application, used as the Context for intents, resources, files and system
    // services.
    private final Application app = RuntimeEnvironment.getApplication();
    // Controller of the service that startNow or a test built. It is null until then, and
    // floatingView and floaterNotification dereference it, so they may only be called after that
    // point.
    private ServiceController<FloatingScreenshotService> floater;

    @Before
    public void setUp() {
        // Registers Editor.LegacyMediaStore under MediaStore's authority, so the app's queries on
        // that authority reach a provider inside the test process.
        Robolectric.buildContentProvider(Editor.LegacyMediaStore.class).create(MediaStore.AUTHORITY);
        // The thumbnails load on the test's thread, in the order the app asks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's own animation runner fails on a window's root view, such as the floater.
        ShadowView.setUseRealViewAnimations(true);
        // The screen: red left half, blue right half.
        ShadowMediaProjectionManager.screen =
                Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888);
    }

    @After
    public void resetStatics() {
        // Turns the real view animations off again so the setting does not leak past this class.
        ShadowView.setUseRealViewAnimations(false);
        // These fields are static and live for the whole test process, so a value left behind
        // would carry into the next test. One example is isSelecting staying true after a long
        // press.
        FloatingScreenshotService.isRunning = false;
        SnapThumbnailAdapter.isSelecting = false;
        ScreenCaptureActivity.isInForeground = false;
    }

    @Test
    public void editorButtonCapturesScreenIntoListAndOpensSnapInEditor() {
        // Clicking the logo finishes the editor and starts ScreenCaptureActivity, and
        // buildActivity replays that started intent.
        SnapActivity editor = Editor.start(Editor.launcher()).get();
        editor.findViewById(R.id.snap_logo_btn).performClick();
        assertTrue(editor.isFinishing());
        ActivityController<ScreenCaptureActivity> controller =
                Robolectric.buildActivity(ScreenCaptureActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        ScreenCaptureActivity activity = controller.get();
        // The list holds the editor's autosaved picture, loaded.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.flLaTakenScreenshots)).getChildCount());
        // The progress view is already GONE because the thumbnail tasks ran at once on the
        // executor set in setUp.
        assertEquals(View.GONE, activity.findViewById(R.id.progressScreenCapture).getVisibility());

        // First the system settings for drawing over other apps, where the user allows it.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The overlay settings screen is asked for first, since no overlay permission has been set
        // yet.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The answer is RESULT_CANCELED, so the activity can only move on by re-checking
        // canDrawOverlays, which was set true just before.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        // After the overlay answer, the activity's next start for a result is the projection
        // request that startNow answers.
        startNow(activity);
        // The app left the screen to the app to capture.
        controller.pause().stop();

        // The tap goes through dispatchTouchEvent, so the button's own touch handling sees it. The
        // button is GONE while the capture is pending and VISIBLE again once Editor.idle has run
        // the queued work.
        View button = floatingView();
        tap(button);
        assertEquals(View.GONE, button.getVisibility());
        Editor.idle();
        assertEquals(View.VISIBLE, button.getVisibility());

        // The newest file in the app folder is the snap.
        assertTrue(showsScreen(BitmapFactory.decodeFile(ScreenCaptureActivityUtils.getAllScreenshots(app).get(0))));

        // The floater's notification brings the list back, with the capture still on.
        Intent back = shadowOf(floaterNotification().contentIntent).getSavedIntent();
        // restart followed by newIntent matches the notification bringing back the existing
        // instance. isRunning staying true shows that returning did not stop the service.
        controller.restart();
        controller.newIntent(back).resume();
        assertTrue(FloatingScreenshotService.isRunning);
        ViewGroup list = activity.findViewById(R.id.flLaTakenScreenshots);
        // The first child is the newest snap, the same file checked above.
        list.getChildAt(0).performClick();

        SnapActivity opened = Editor.start(shadowOf(activity).getNextStartedActivity()).get();
        // The editor opened from the list shows the captured screen: red on the left and blue on
        // the right.
        assertTrue(showsScreen(Editor.drawView(opened).getBitmap()));
    }

    @Test
    public void notificationSharesAndDiscardsLastSnapAndRemoveStopsCapture() throws Exception {
        // Times are in seconds (1000 and 2000), so "last" is the newest file and the target of the
        // notification's share and discard actions.
        File older = snap("older", 1000);
        File last = snap("last", 2000);
        ShadowSettings.setCanDrawOverlays(true);
        // The "start" extra makes the activity ask for the projection at once. Overlay drawing is
        // already allowed, so no settings screen comes first.
        ScreenCaptureActivity activity = Robolectric.buildActivity(ScreenCaptureActivity.class,
                new Intent(app, ScreenCaptureActivity.class).putExtra("start", true)).setup().get();
        startNow(activity);
        TextView btnStart = activity.findViewById(R.id.btnStart);
        // While capturing, the start button reads as a stop button. At the end it reverts to the
        // show-button text.
        assertEquals(app.getString(R.string.stop_capturing), btnStart.getText().toString());

        Notification notification = floaterNotification();
        // Action index 2 shares. The started intent wraps the ACTION_SEND in EXTRA_INTENT, so the
        // send intent is read from there.
        notification.actions[2].actionIntent.send();
        Editor.idle();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is the file URI of the newest snap, not of the older one.
        assertEquals(Uri.fromFile(last), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Action index 3 discards. Only the newest file is deleted, and a toast confirms it.
        notification.actions[3].actionIntent.send();
        Editor.idle();
        assertFalse(last.exists());
        assertTrue(older.exists());
        assertEquals(app.getString(R.string.screenshot_has_been_discarded), ShadowToast.getTextOfLatestToast());

        // The remove button makes the service stop itself. Robolectric does not destroy a service
        // on stopSelf, so the test calls destroy, and only after that are isRunning and the window
        // gone.
        floatingView().findViewById(R.id.imgBtnRemove).performClick();
        Editor.idle();
        // The app stops the service; the host destroys it.
        assertTrue(shadowOf(floater.get()).isStoppedBySelf());
        floater.destroy();
        assertFalse(FloatingScreenshotService.isRunning);
        assertNull(floatingView());
        assertEquals(app.getString(R.string.show_scrnshot_btn), btnStart.getText().toString());
    }

    @Test
    public void launchesFromShortcutNotificationAndEditorStartCaptureOnlyWhenAsked() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SnapActivity editor = Editor.start(Editor.launcher()).get();
        // The first dynamic shortcut, which exists once the editor has started.
        Intent shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        Notification observer = TrayNotification.getNotification(app, TrayNotification.OBSERVER_IS_WATCHING);
        // The intent saved in the first action of the observer notification.
        Intent screenshot = shadowOf(observer.actions[0].actionIntent).getSavedIntent();
        Intent stop = new Intent(app, ScreenCaptureActivity.class).putExtra("stop", true);
        editor.findViewById(R.id.open_screenshot_activity_btn).performClick();
        Intent list = shadowOf(editor).getNextStartedActivity();

        // Of these four ways in, only the shortcut and the notification's screenshot action
        // request a projection. The stop extra and the editor's list button open the list without
        // asking.
        for (Intent intent : Arrays.asList(shortcut, screenshot, stop, list)) {
            ScreenCaptureActivity activity = Robolectric.buildActivity(ScreenCaptureActivity.class, intent).setup().get();
            assertEquals(intent == shortcut || intent == screenshot, askedForScreen(activity));
        }

        // A snap opened from the list, whose instance stays (single top), and there the start button.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(
                new ComponentName(app, ScreenCaptureActivity.class), 0).launchMode);
        ActivityController<ScreenCaptureActivity> controller =
                Robolectric.buildActivity(ScreenCaptureActivity.class, list).setup();
        Editor.idle();
        ((ViewGroup) controller.get().findViewById(R.id.flLaTakenScreenshots)).getChildAt(0).performClick();
        SnapActivity opened = Editor.start(shadowOf(controller.get()).getNextStartedActivity()).get();
        opened.findViewById(R.id.snap_logo_btn).performClick();
        // The opened editor's logo intent is delivered to the existing list activity, and that
        // alone must trigger the projection request.
        controller.newIntent(shadowOf(opened).getNextStartedActivity());
        assertTrue(askedForScreen(controller.get()));
    }

    @Test
    public void listShowsPagesOfThirty() throws Exception {
        // Sixty files with times 1000 to 1059 seconds fill exactly two pages of thirty.
        for (int i = 0; i < 60; i++) {
            snap("s" + i, 1000 + i);
        }
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class,
                new Intent(app, ScreenCaptureActivity.class)).setup();
        ScreenCaptureActivity activity = controller.get();
        Editor.idle();
        ViewGroup pages = activity.findViewById(R.id.liLaScreenshotPages);
        ViewGroup list = activity.findViewById(R.id.flLaTakenScreenshots);
        // Two page buttons are shown, and the list holds only the first page's thirty items.
        assertEquals(2, pages.getChildCount());
        assertEquals(30, list.getChildCount());

        // One more snap while the screen was away: the list is rebuilt with a third page.
        controller.pause().stop();
        // At time 900 this file is the oldest, so it sorts last. That makes 61 files: 30 + 30 + 1
        // gives a third page with a single item.
        File oldest = snap("oldest", 900);
        controller.restart().resume();
        Editor.idle();
        assertEquals(3, pages.getChildCount());
        // Page index 2 is the third page, which holds only the oldest file.
        pages.getChildAt(2).performClick();
        Editor.idle();
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        // Clicking a list item starts the editor with that file's absolute path under
        // SnapActivity.SCREENSHOT.
        assertEquals(oldest.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra(SnapActivity.SCREENSHOT));
    }

    @Test
    public void longPressSelectsThenShareAndDeleteActOnSelected() throws Exception {
        // Times 3000, 2000 and 1000 give the list order a, b, c.
        File a = snap("a", 3000);
        File b = snap("b", 2000);
        File c = snap("c", 1000);
        ScreenCaptureActivity activity = Robolectric.buildActivity(ScreenCaptureActivity.class,
                new Intent(app, ScreenCaptureActivity.class)).setup().get();
        Editor.idle();
        ViewGroup list = activity.findViewById(R.id.flLaTakenScreenshots);
        TextView count = activity.findViewById(R.id.tvSelectedCount);
        View edit = activity.findViewById(R.id.reLaEditSnaps);

        // A long press selects the first item, a, and switches the bottom bar from the show
        // controls to the edit controls.
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.liLaShowSnaps).getVisibility());
        // Clicking b adds it to the selection. Clicking c twice toggles it on and off, so the
        // count is 2 (a and b). Clicks during selection start no editor.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        list.getChildAt(2).performClick();
        assertEquals("2", count.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.imgBtnShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Several selected files are shared as ACTION_SEND_MULTIPLE, with the URIs in list order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Delete removes only the selected files and leaves selection mode.
        activity.findViewById(R.id.imgBtnDelete).performClick();
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        assertEquals(View.GONE, edit.getVisibility());

        // Cancel and back leave the selection and delete nothing.
        list.getChildAt(2).performLongClick();
        // Cancel and the back press each leave selection mode. Back does not finish the activity,
        // and the file c survives both.
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, edit.getVisibility());
        list.getChildAt(2).performLongClick();
        activity.onBackPressed();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(c.exists());
    }

    /**
     * The system's "start now" answer to the projection request. The host runs the service that
     * the app then starts and binds, so that binding hands the app the service's own Messenger.
     */
    private void startNow(ScreenCaptureActivity activity) {
        // The projection request must be the activity's next start for a result. Any other pending
        // start would be taken in its place.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // startCommand is called with flags 0 and startId 1.
        floater = Robolectric.buildService(FloatingScreenshotService.class).create().startCommand(0, 1);
        // When the app binds, it receives this instance's binder, so its messages reach the same
        // service whose windows and notification the test reads.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatingScreenshotService.class), floater.get().onBind(ask.intent));
        // RESULT_OK with a non-null intent is the only answer for which the shadowed
        // getMediaProjection returns a projection.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        // The app must also have started the service, not only bound it.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                i -> FloatingScreenshotService.class.getName().equals(i.getComponent().getClassName())));
        Editor.idle();
    }

    /** Whether the activity's latest start is the system's request to capture the screen. */
    private boolean askedForScreen(Activity activity) {
        // This call consumes the pending start, so a second call without a new request returns
        // false.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // filterEquals compares action, data, type, class, package and categories but not extras.
        return asked != null && asked.intent.filterEquals(
                app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent());
    }

    private Notification floaterNotification() {
        // The notification passed to the service's latest startForeground.
        return shadowOf(floater.get()).getLastForegroundNotification();
    }

    /** The floating button's window, or null. */
    private View floatingView() {
        WindowManager wm = (WindowManager) floater.get().getSystemService(Context.WINDOW_SERVICE);
        // Looks through every window added with the service's WindowManager for the one that holds
        // the capture image. It returns null once that window has been removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.imageCapture) != null) {
                return view;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, make a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Red in the left half, blue in the right, as the screen. */
    private static boolean showsScreen(Bitmap picture) {
        // Samples at a quarter and at three quarters of the width, at half the height. For a
        // 1080-wide picture these are x = 270 and x = 810. With the 2×1 screen scaled up, that
        // puts one sample inside each half.
        int left = picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2);
        int right = picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2);
        // The thresholds of 200 and 50 leave room for colours blended by scaling and by
        // compression.
        return Color.red(left) > 200 && Color.blue(left) < 50 && Color.red(right) < 50 && Color.blue(right) > 200;
    }

    /** A snap file in the app folder, modified at the given time. */
    private File snap(String name, long modified) throws Exception {
        File folder = AppSettings.getSnapPath(app);
        // The folder may not exist yet in a fresh test run.
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setLastModified takes milliseconds, so seconds × 1000. The list orders snaps by this
        // time.
        file.setLastModified(modified * 1000);
        return file;
    }

    @Test
    public void listFollowsSnapReplacedWhileAway() throws Exception {
        File gone = snap("gone", 1000);
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class,
                new Intent(app, ScreenCaptureActivity.class)).setup();
        Editor.idle();
        // Another snap in place of the first, the count unchanged.
        controller.pause().stop();
        // One file is swapped for another while the activity is stopped, so the count stays at 1.
        // The list must notice the different file, not only a change in count.
        assertTrue(gone.delete());
        File added = snap("added", 2000);
        controller.restart().resume();
        Editor.idle();
        ViewGroup list = controller.get().findViewById(R.id.flLaTakenScreenshots);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        // The single item now opens the added file, not the deleted one.
        assertEquals(added.getAbsolutePath(),
                shadowOf(controller.get()).getNextStartedActivity().getStringExtra(SnapActivity.SCREENSHOT));
    }

    @Test
    public void startedAgainShowsOneButtonAndUnbindAfterRemoveIsCalm() {
        floater = Robolectric.buildService(FloatingScreenshotService.class).create().startCommand(0, 1);
        floater.get().onBind(new Intent(app, FloatingScreenshotService.class));
        // A second start command, with startId 2, must not add a second floating window.
        floater.startCommand(0, 2);
        WindowManager wm = (WindowManager) floater.get().getSystemService(Context.WINDOW_SERVICE);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .filter(v -> v.findViewById(R.id.imageCapture) != null).count());

        // The remove button's delayed kill comes before the client unbinds.
        floatingView().findViewById(R.id.imgBtnRemove).performClick();
        Editor.idle();
        // The remove button's delayed work runs in Editor.idle before the unbind. The unbind and
        // destroy that follow must leave the service stopped and without a window.
        floater.unbind().destroy();
        assertFalse(FloatingScreenshotService.isRunning);
        assertNull(floatingView());
    }
}
