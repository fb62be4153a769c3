/*
 * Runs the privacy policy screen under Robolectric, using Editor.idle to let the main looper's
 * delayed steps run. The first test goes from the editor's first-start privacy dialog to
 * PrivacyPolicyActivity and checks that it loads GeneralUtils.getLinkToPrivacyPolicy, has no
 * action bar and finishes on close. The second fakes being offline through the shadow connectivity
 * manager, which GeneralUtils.isOnline reads. It checks that the screen shows a message and
 * retries the load only while it is resumed.
 */
package com.elnevex.snap.PrivacyPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.utils.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The privacy policy screen, opened from the first start's privacy dialog. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    private static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // The network is always marked available, and only its connected flag and state follow
        // online, which is what isOnline tests.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    private static String loadedUrl(PrivacyPolicyActivity policy) {
        return shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void privacyDialogOpensPolicyPageAndCloseFinishes() {
        // Unlike Editor.start, this does not mark the policy accepted, so the privacy dialog is
        // the latest dialog.
        SnapActivity activity = Robolectric.buildActivity(SnapActivity.class, Editor.launcher()).setup().get();
        Editor.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_privacy_show_policy).performClick();
        // Under Robolectric the click only records the intent, so the test builds the policy
        // activity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        Editor.idle();

        assertEquals(GeneralUtils.getLinkToPrivacyPolicy(), loadedUrl(policy));
        assertNull(policy.getSupportActionBar());
        // The network is left at Robolectric's default here, and the page loads with the message
        // and progress bar hidden.
        assertEquals(View.GONE, policy.findViewById(R.id.tvNoInternet).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.progressBar).getVisibility());
        policy.findViewById(R.id.btnClose).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void offlineShowsMessageAndRetriesWhileShown() {
        // Set before setup so that the screen's first check already sees no network.
        setOnline(false);
        ActivityController<PrivacyPolicyActivity> controller =
                Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        PrivacyPolicyActivity policy = controller.get();
        Editor.idle();

        assertNull(loadedUrl(policy));
        assertEquals(View.VISIBLE, policy.findViewById(R.id.tvNoInternet).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.progressBar).getVisibility());

        // Paused, the retries stop; shown again and online, the page loads.
        controller.pause();
        // Going online while paused must not load the page.
        setOnline(true);
        Editor.idle();
        assertNull(loadedUrl(policy));
        // Offline again before resuming, so the load can only come from a retry after the resume.
        setOnline(false);
        controller.resume();
        Editor.idle();
        setOnline(true);
        Editor.idle();
        // The retry picked up the later change to online.
        assertEquals(GeneralUtils.getLinkToPrivacyPolicy(), loadedUrl(policy));
        assertEquals(View.GONE, policy.findViewById(R.id.tvNoInternet).getVisibility());
    }
}
