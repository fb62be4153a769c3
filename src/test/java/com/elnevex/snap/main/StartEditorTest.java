/*
 * Robolectric tests of how SnapActivity reaches its drawing editor from the launcher. On a first
 * start the privacy dialog comes first. Accepting it leads to one request for two permissions, and
 * only after that does the draw view hold a bitmap with the toolbox, menu, zoom button, ad layout
 * and help overlay showing. A later start shows no privacy dialog. A start whose permission
 * requests are all refused ends with the activity finishing itself, and a fresh start in the same
 * process still opens the editor.
 */
package com.elnevex.snap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogHowToScreenshot;
import com.elnevex.snap.dialog.DialogPrivacy;
import com.elnevex.snap.utils.PermissionUtils;
import com.elnevex.snap.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The launcher starts the editor. */
@RunWith(RobolectricTestRunner.class)
public class StartEditorTest {

    @Test
    public void firstStartAsksPrivacyThenStorageThenShowsEditor() {
        // setup() takes the activity through create, start, resume and visible, so whatever it
        // shows at startup already exists here.
        ActivityController<SnapActivity> controller =
                Robolectric.buildActivity(SnapActivity.class, Editor.launcher()).setup();
        SnapActivity activity = controller.get();
        Editor.idle();

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof DialogPrivacy);
        // No draw view exists while the policy is unaccepted, so the dialog holds the editor back.
        assertNull(Editor.drawView(activity));
        privacy.findViewById(R.id.btn_privacy_accept).performClick();
        Editor.idle();
        assertTrue(SharedPrefsUtils.hasAcceptedPrivacyPolicy(activity));

        // The request that the accept click led to comes back from Editor.allow, and it must ask
        // for two permissions at once.
        ShadowActivity.PermissionsRequest request = Editor.allow(controller, null);
        assertNotNull(request);
        assertEquals(2, request.requestedPermissions.length);

        // The bitmap exists only once the request is past, and its size must be positive on both
        // sides.
        Bitmap picture = Editor.drawView(activity).getBitmap();
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollable_toolbox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_box).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_btn).getVisibility());
        // The ad layout passes only once at least one child view has been put into it.
        assertTrue(((ViewGroup) activity.findViewById(R.id.adMobLayout)).getChildCount() > 0);

        View help = activity.findViewById(R.id.help_overlay_layout);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogHowToScreenshot);
    }

    @Test
    public void laterStartGoesStraightToEditor() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();

        // getLatestDialog may be null here, and null is not an instance of DialogPrivacy, so this
        // also passes when no dialog was shown at all.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogPrivacy);
        assertNotNull(Editor.drawView(activity).getBitmap());
    }

    @Test
    public void storageGrantedAfterTheAppGaveUpStartsTheEditor() {
        // With the policy marked accepted beforehand, the permission request is the first thing
        // the start produces.
        SharedPrefsUtils.setAcceptedPrivacyPolicy(RuntimeEnvironment.getApplication(), true);
        ActivityController<SnapActivity> controller =
                Robolectric.buildActivity(SnapActivity.class, Editor.launcher()).setup();
        SnapActivity refused = controller.get();
        try {
            // Every request is refused, as the system dialog would, until the app gives up.
            while (!refused.isFinishing()) {
                // Pausing before the result and resuming after it mirrors the system dialog
                // covering the activity. Each pass answers the latest request with
                // PERMISSION_DENIED for every permission it named.
                ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
                controller.pause();
                int[] denied = new int[request.requestedPermissions.length];
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
                controller.resume();
            }
            assertEquals(refused.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast());

            // Granted in the system settings, the app started again in the same process.
            SnapActivity activity = Editor.start(Editor.launcher()).get();
            // The new activity stays open and has a draw view, so the earlier refusals do not
            // block a later start.
            assertFalse(activity.isFinishing());
            assertNotNull(Editor.drawView(activity));
        } finally {
            // Called in finally so it runs even when an assertion above fails.
            PermissionUtils.reset();
        }
    }
}
