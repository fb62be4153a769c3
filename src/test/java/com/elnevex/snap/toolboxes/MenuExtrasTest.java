/*
 * Robolectric tests that start the editor activity and drive its overflow menu the way a user
 * would. Each test then checks what the chosen entry causes: dialogs shown, intents started,
 * services stopped or files deleted. tapInMenu opens the menu, taps one entry and lets queued work
 * run. collectTexts walks a view tree and gathers the screen rectangles of visible text views, so
 * the help overlay can be checked for overlapping labels. Each test starts its own activity, and
 * the observer-off quit test saves its settings before the start so the activity reads them.
 */
package com.elnevex.snap.toolboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogHelp;
import com.elnevex.snap.dialog.DialogHowToScreenshot;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.observer.ObserveScreenshotService;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The overflow menu's extras, tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MenuExtrasTest {

    /** Taps overflow_btn, then the entry. */
    private static void tapInMenu(SnapActivity activity, int entry) {
        // The menu must be open before an entry is tapped, so this assertion fails early if the
        // button closed the menu instead of opening it.
        activity.findViewById(R.id.overflow_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overflow_menu_layout).getVisibility());
        activity.findViewById(entry).performClick();
        // Letting the main looper run here makes dialogs and started intents visible to the
        // caller's assertions.
        Editor.idle();
    }

    /** Where the shown texts under view lie on the screen. */
    private static void collectTexts(View view, List<Rect> texts) {
        // A hidden view ends the walk for its whole subtree, so children of a GONE or INVISIBLE
        // group are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            Rect rect = new Rect();
            // Global coordinates put rectangles from different parents in one space, so any two of
            // them can be tested for overlap.
            view.getGlobalVisibleRect(rect);
            texts.add(rect);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Native graphics gives real text measurements and layout sizes, which the overlap check on
     * the overlay needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overflowButtonTogglesMenuAndHelpShowsTheTipsAgain() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        View menu = activity.findViewById(R.id.overflow_menu_layout);
        View help = activity.findViewById(R.id.help_overlay_layout);
        // The tips shown at the first start are closed, and the dialog that follows is dismissed,
        // so the latest dialog seen later is the one the menu opens.
        help.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_how_to_screenshot_close).performClick();

        activity.findViewById(R.id.overflow_btn).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A second press on the same button toggles the menu closed again.
        activity.findViewById(R.id.overflow_btn).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        tapInMenu(activity, R.id.help_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // DialogHelp must be the latest dialog and also showing; choosing an entry closes the menu
        // as well.
        assertTrue(dialog instanceof DialogHelp && dialog.isShowing());
        assertEquals(View.GONE, menu.getVisibility());
        dialog.findViewById(R.id.btn_help_show_overlay).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, help.getVisibility());
        // Running pending work lets the overlay lay out its texts before their positions are read.
        Editor.idle();
        List<Rect> texts = new ArrayList<>();
        collectTexts(help, texts);
        // Six visible texts are expected; the nested loop compares each pair once, which is 15
        // comparisons for six rectangles.
        assertEquals(6, texts.size());
        for (int i = 0; i < texts.size(); i++) {
            for (int j = i + 1; j < texts.size(); j++) {
                assertFalse(Rect.intersects(texts.get(i), texts.get(j)));
            }
        }
        // On the first start closing the tips also tells how to take a screenshot.
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
        // The overlay tap hides the tips and leaves the how-to dialog as the newest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogHowToScreenshot);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutWallpaperAndRecommend() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();

        tapInMenu(activity, R.id.about_btn);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        String text = ((TextView) shadowOf(about).getView()).getText().toString();
        // The about text must begin with the app name followed by " 1.0", so changing the version
        // string breaks this check.
        assertTrue(text.startsWith(activity.getString(R.string.app_name) + " 1.0"));
        assertTrue(text.contains(GeneralUtils.getLinkToPrivacyPolicy()));
        assertEquals(View.GONE, activity.findViewById(R.id.overflow_menu_layout).getVisibility());
        // The positive button dismisses the about dialog; idling afterwards lets the dismissal
        // take effect.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Editor.idle();
        assertFalse(about.isShowing());

        tapInMenu(activity, R.id.use_as_wp_btn);
        // getNextStartedActivity removes intents in the order they were started, so each menu tap
        // here is checked against its own intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wallpaper entry wraps an ACTION_SET_WALLPAPER intent in a chooser and passes the
        // wrapped intent as EXTRA_INTENT.
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(activity.getString(R.string.use_as_wallpaper), chooser.getStringExtra(Intent.EXTRA_TITLE));

        tapInMenu(activity, R.id.recommend_btn);
        // The recommend entry sends plain text that has to contain the store link of the free
        // edition.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.elnevex.snap.screenshot.free"));
    }

    @Test
    public void quitWithObserverOffStopsItAndRemovesUndoFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings();
        // Settings are loaded, changed and saved before the activity starts, so the activity reads
        // the observer as off.
        settings.loadSettings(app);
        settings.setObserverOn(false);
        settings.saveSettings(app);
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        // The undo file is created only after the start, so its absence afterwards can only come
        // from quitting.
        File undoFile = new File(settings.getAppPath() + "/temp/temp0");
        assertTrue(undoFile.createNewFile());

        tapInMenu(activity, R.id.quit_btn);

        assertTrue(activity.isFinishing());
        // Quitting with the observer off must stop ObserveScreenshotService by class name.
        assertEquals(ObserveScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The quit also deletes files left in the temp folder under the app path.
        assertFalse(undoFile.exists());
    }

    @Test
    public void quitWithObserverOnKeepsIt() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();

        tapInMenu(activity, R.id.quit_btn);

        assertTrue(activity.isFinishing());
        // A null result means quitting with the observer on sent no stop request for any service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }
}
