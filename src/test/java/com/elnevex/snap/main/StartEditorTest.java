package com.elnevex.snap.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogHowToScreenshot;
import com.elnevex.snap.dialog.DialogPrivacy;
import com.elnevex.snap.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J1: the launcher starts the editor. */
@RunWith(RobolectricTestRunner.class)
public class StartEditorTest {

    @Test
    public void firstStartAsksPrivacyThenStorageThenShowsEditor() {
        ActivityController<SnapActivity> controller =
                Robolectric.buildActivity(SnapActivity.class, Editor.launcher()).setup();
        SnapActivity activity = controller.get();
        Editor.idle();

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof DialogPrivacy);
        assertNull(Editor.drawView(activity));
        privacy.findViewById(R.id.btn_privacy_accept).performClick();
        Editor.idle();
        assertTrue(SharedPrefsUtils.hasAcceptedPrivacyPolicy(activity));

        ShadowActivity.PermissionsRequest request = Editor.allow(controller, null);
        assertNotNull(request);
        assertEquals(2, request.requestedPermissions.length);

        Bitmap picture = Editor.drawView(activity).getBitmap();
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollable_toolbox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_box).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_btn).getVisibility());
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

        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogPrivacy);
        assertNotNull(Editor.drawView(activity).getBitmap());
    }
}
