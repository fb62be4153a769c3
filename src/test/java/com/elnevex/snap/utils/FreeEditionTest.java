/*
 * Robolectric tests of the free edition's upsells: the get-pro bar and the upgrade nag both start
 * a view intent for the store, back press shows the interstitial prepared when the activity
 * started, and a house-ad dialog appears once three days have passed since the last one. The
 * house-ad tests route the app's HTTP through a local HouseAdServer by setting the JVM proxy
 * properties. Static fields on SnapActivity and FloatingScreenshotService, plus those proxy
 * properties, live beyond a single test, so tearDown resets them after each one.
 */
package com.elnevex.snap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.ScreenshotCapturer.FloatingScreenshotService;
import com.elnevex.snap.dialog.DialogUpgradeToPro;
import com.elnevex.snap.dialog.NDialogAshAd;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.stubs.HouseAdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The free edition's get-pro bar, nag, interstitial on back and house ad. */
@RunWith(RobolectricTestRunner.class)
public class FreeEditionTest {

    /**
     * Data string expected on every store intent, whether it comes from the bar or from the nag's
     * buy button.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.elnevex.snap.screenshot";

    private final Application app = RuntimeEnvironment.getApplication();
    private HouseAdServer houseAd;

    @After
    public void tearDown() {
        // These statics and the proxy properties are JVM-wide. Left set, they would carry one
        // test's ad count and service flag into the next, and later HTTP would go to a server that
        // has been stopped.
        SnapActivity.adShown = 0;
        FloatingScreenshotService.isRunning = false;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Only the house-ad test creates a server, so the field is null after the other tests.
        if (houseAd != null) {
            houseAd.stop();
        }
    }

    @Test
    public void getProBarOpensStore() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        ViewGroup bar = activity.findViewById(R.id.adMobLayout);
        assertTrue(bar.getChildAt(0) instanceof Button);

        // The button inside the bar and the bar itself both open the store. getNextStartedActivity
        // takes each intent off the queue, so the two clicks are checked separately.
        bar.getChildAt(0).performClick();
        Editor.idle();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
        bar.performClick();
        Editor.idle();
        assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void nagOnProToolAndFourthArrowOrMarker() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        tap(activity.findViewById(R.id.blur_btn));
        Dialog nag = ShadowDialog.getLatestDialog();
        assertTrue(nag instanceof DialogUpgradeToPro);
        // The buy button starts a view intent with the store as its data and dismisses the nag.
        nag.findViewById(R.id.btn_upgrade_buy).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertFalse(nag.isShowing());

        // Arrow and marker share one count. After these three taps the latest dialog is still the
        // dismissed nag, so no new one was made. The fourth tap, on marker, brings up a fresh nag
        // that is showing.
        tap(activity.findViewById(R.id.arrow_btn));
        tap(activity.findViewById(R.id.marker_btn));
        tap(activity.findViewById(R.id.arrow_btn));
        assertSame(nag, ShadowDialog.getLatestDialog());
        tap(activity.findViewById(R.id.marker_btn));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgradeToPro);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backShowsInterstitialPreparedAtStartThenGoesOn() {
        // The ad counter starts at 0 and the service flag is on before launch. After one back
        // press the test expects the counter at 3.
        SnapActivity.adShown = 0;
        FloatingScreenshotService.isRunning = true;
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        Object prepared = ReflectionHelpers.getField(activity, "interstitial_Ad");
        assertNotNull(prepared);

        // With the Interstitial in use, showAd calls the closed callback at once. The activity
        // therefore finishes during onBackPressed, and the interstitial object stays the one set
        // at start.
        activity.onBackPressed();
        assertSame(prepared, ReflectionHelpers.getField(activity, "interstitial_Ad"));
        assertEquals(3, SnapActivity.adShown);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void houseAdShownThreeDaysAfterLast() throws Exception {
        houseAd = new HouseAdServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(houseAd.getPort()));
        AppSettings settings = new AppSettings();
        settings.loadSettings(app);
        // Saved three days back so that the activity started next loads it and the check is due.
        settings.setLastTimeAdWasShown(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 3);
        settings.saveSettings(app);

        Editor.start(Editor.launcher());
        // The ad arrives asynchronously, so the loop waits up to 200 × 50 ms = 10 s. It idles the
        // main looper each time so that posted work can show the dialog.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof NDialogAshAd); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad instanceof NDialogAshAd);
        ad.findViewById(R.id.btn_ash_ad_close).performClick();
        assertFalse(ad.isShowing());
    }

    @Test
    public void houseAdCheckRunsEveryThreeDaysNotOnFirstStart() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Three days back runs the check and two do not. A first start blocks even a gap of 30
        // days. A stored day later than today runs it, even on first start.
        assertTrue(checkRuns(today - 3, false));
        assertFalse(checkRuns(today - 2, false));
        assertFalse(checkRuns(today - 30, true));
        assertTrue(checkRuns(today + 1, true));
    }

    /** Whether showAshAd starts the check; it always records today and returns false. */
    private boolean checkRuns(int lastShown, boolean firstStart) throws InterruptedException {
        AppSettings settings = new AppSettings();
        settings.setLastTimeAdWasShown(lastShown);
        final CountDownLatch ran = new CountDownLatch(1);
        // The callback counts the latch down only when the check starts, and showAshAd returns
        // false in every case here.
        assertFalse(AdManager.showAshAd(app, settings, firstStart, ran::countDown));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Waits up to 500 ms for the check to start; a timeout means it did not run.
        boolean runs = ran.await(500, TimeUnit.MILLISECONDS);
        // When the check ran or it is a first start, the stored day becomes today; otherwise it
        // stays. For example, today − 2 with no first start is left as today − 2.
        assertEquals(runs || firstStart ? today : lastShown, settings.getLastTimeAdWasShown());
        return runs;
    }

    private static void tap(View view) {
        // A down and an up at (1,1), 50 ms apart, followed by idling so the click's effects are
        // done before the asserts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Editor.idle();
    }
}
