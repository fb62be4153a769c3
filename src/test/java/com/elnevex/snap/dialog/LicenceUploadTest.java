/*
 * Robolectric tests of the licence key dialog and the web upload. LicenceServer and UploadServer
 * listen on local ports. proxy points the JVM's http proxy properties at the chosen port, so the
 * app's plain HTTP requests reach that server, and tearDown clears the properties and stops both
 * servers. The app handles replies on a worker thread, so await sleeps and runs the main looper
 * until the expected toast or dialog appears. The paid-edition test installs ShadowPaidEdition so
 * isPro returns 1 and the upload is not gated.
 */
package com.elnevex.snap.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elnevex.snap.Editor;
import com.elnevex.snap.R;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.stubs.LicenceServer;
import com.elnevex.snap.stubs.UploadServer;
import com.elnevex.snap.utils.GeneralUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** The licence key dialog against the licence stand-in; the web upload, free and behind the gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LicenceServer licence;
    private UploadServer upload;

    @After
    public void tearDown() {
        // Without clearing these, later tests in the same JVM would still route HTTP through a
        // port that has been closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (licence != null) {
            licence.stop();
        }
        if (upload != null) {
            upload.stop();
        }
    }

    @Test
    public void enteredKeyIsRefusedByLicenceServer() throws Exception {
        licence = new LicenceServer();
        proxy(licence.getPort());
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        // The phone-state permission is granted up front, so OK goes straight to the server.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        DialogEnterKey dialog = openEnterKey(activity);
        ((EditText) dialog.findViewById(R.id.edit_enter_key)).setText("as12ab9z");
        View ok = dialog.findViewById(R.id.btn_enter_key_enter);
        ok.performClick();
        // The server refuses the key, and the app reports this with a toast.
        await(() -> app.getString(R.string.key_not_accepted).equals(ShadowToast.getTextOfLatestToast()));

        // After a refusal the dialog stays open, the button is usable again and the progress bar
        // is hidden. The edition stays free (isPro 0).
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar_enter_key).getVisibility());
        assertTrue(dialog.isShowing());
        assertEquals(0, GeneralUtils.isPro(activity));
    }

    @Test
    public void okNeedsPhoneStateAndReportsUnreachableServer() throws Exception {
        licence = new LicenceServer();
        proxy(licence.getPort());
        // The server is stopped right after its port is taken, so the proxy port refuses
        // connections.
        licence.stop();
        licence = null;
        SnapActivity activity = Editor.start(Editor.launcher()).get();

        DialogEnterKey dialog = openEnterKey(activity);
        ((EditText) dialog.findViewById(R.id.edit_enter_key)).setText("AS12AB9Z");
        dialog.findViewById(R.id.btn_enter_key_enter).performClick();
        // Without the phone-state permission, the first OK only shows a toast and requests the
        // permission with request code 44.
        assertEquals(app.getString(R.string.permission_needed_id), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(44, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        dialog.findViewById(R.id.btn_enter_key_enter).performClick();
        // With the permission granted and nothing listening, sending fails and the OK button is
        // enabled again.
        await(() -> app.getString(R.string.sending_key_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.findViewById(R.id.btn_enter_key_enter).isEnabled());
    }

    @Test
    public void okOnlyForKeyFormPasteTrimsClipboardLinksOpen() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        DialogEnterKey plain = openEnterKey(activity);
        // The paste button is hidden while the clipboard is empty.
        assertEquals(View.GONE, plain.findViewById(R.id.btn_enter_key_clipboard_paste).getVisibility());
        plain.dismiss();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the key inside other text. Paste puts only the key-shaped part into
        // the field.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "Your key: AS4AB9Z1"));
        DialogEnterKey dialog = openEnterKey(activity);
        EditText key = dialog.findViewById(R.id.edit_enter_key);
        View ok = dialog.findViewById(R.id.btn_enter_key_enter);
        assertFalse(ok.isEnabled());
        // Each variant breaks the accepted form in one way: one character short, one too many, a
        // different first letter, a hyphen.
        String[] wrong = { "as12ab9", "as12ab9z1", "bs12ab9z", "as12-b9z" };
        for (String text : wrong) {
            key.setText(text);
            assertFalse(text, ok.isEnabled());
        }
        // A lower-case key is accepted, since OK becomes enabled.
        key.setText("as12ab9z");
        assertTrue(ok.isEnabled());
        key.setText("");
        dialog.findViewById(R.id.btn_enter_key_clipboard_paste).performClick();
        assertEquals("AS4AB9Z1", key.getText().toString());
        assertTrue(ok.isEnabled());

        // The new-key button opens the purchase page with ACTION_VIEW.
        dialog.findViewById(R.id.btn_enter_key_new).performClick();
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://www.vendor.example/de/eur/pin/1324/Apps/Snap-for-Android", buy.getDataString());
        // The request-key button opens a link carrying target=trial.
        dialog.findViewById(R.id.btn_request_key).performClick();
        Intent trial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, trial.getAction());
        assertTrue(trial.getDataString().contains("target=trial"));
    }

    @Test
    public void webUploadInFreeEditionOffersPro() {
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        activity.findViewById(R.id.ash_web_btn).performClick();
        // In the free edition the web button opens the upgrade dialog and shows the feature text.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgradeToPro);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_upgrade_pro_feature).getVisibility());
    }

    @Test
    @Config(shadows = ShadowPaidEdition.class)
    public void webUploadPostsEditedPictureAndCopiesUrl() throws Exception {
        upload = new UploadServer();
        proxy(upload.getPort());
        SnapActivity activity = Editor.start(Editor.launcher()).get();
        // The size is taken before the rotation so the stored picture can be checked for swapped
        // width and height.
        Bitmap before = Editor.drawView(activity).getBitmap();
        int width = before.getWidth();
        int height = before.getHeight();
        activity.findViewById(R.id.rotate_pic_btn).performClick();
        Editor.idle();

        activity.findViewById(R.id.ash_web_btn).performClick();
        DialogAshWebLegal legal = (DialogAshWebLegal) ShadowDialog.getLatestDialog();
        legal.findViewById(R.id.tv_privacy).performClick();
        assertEquals(GeneralUtils.getLinkToPrivacyPolicy(), shadowOf(app).getNextStartedActivity().getDataString());
        ((CheckBox) legal.findViewById(R.id.checkbox_dont_ask_again)).setChecked(true);
        legal.findViewById(R.id.btn_ok_ash_web_legal).performClick();
        assertFalse(legal.isShowing());
        DialogAshWeb web = (DialogAshWeb) ShadowDialog.getLatestDialog();
        web.findViewById(R.id.btn_ash_web_upload_start).performClick();
        // The upload dialog is replaced by an AlertDialog once the worker thread returns the link.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertFalse(web.isShowing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link the app copies to the clipboard is also the text shown in the alert.
        assertTrue(url, url.startsWith("http://www.vendor.example/ashweb/"));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) shadowOf(shown).getView()).getText().toString().contains(url));

        Bitmap stored;
        // Downloading through the proxy fetches the picture the app uploaded.
        try (InputStream in = new URL(url).openStream()) {
            stored = BitmapFactory.decodeStream(in);
        }
        Bitmap edited = Editor.drawView(activity).getBitmap();
        // After one rotation the stored width equals the original height and vice versa.
        // assertNotEquals rules out a square picture, for which this check would prove nothing.
        assertEquals(height, stored.getWidth());
        assertEquals(width, stored.getHeight());
        assertEquals(edited.getWidth(), stored.getWidth());
        assertNotEquals(width, height);
        int x = stored.getWidth() / 3;
        int y = stored.getHeight() / 3;
        // The mask keeps the top four bits of each colour channel and drops alpha. This tolerates
        // small rounding from encoding when comparing the pixel at one third of each side.
        assertEquals(edited.getPixel(x, y) & 0xf0f0f0, stored.getPixel(x, y) & 0xf0f0f0);

        activity.findViewById(R.id.ash_web_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogAshWeb);
    }

    /** The paid edition, for the upload that lies behind the licence gate; no key is made. */
    @Implements(GeneralUtils.class)
    public static class ShadowPaidEdition {
        @Implementation
        protected static int isPro(Context context) {
            // Always 1, so every isPro check in the test sees the paid edition.
            return 1;
        }
    }

    private DialogEnterKey openEnterKey(SnapActivity activity) {
        // The enter-key entry is inside the overflow menu, so the menu is opened first.
        activity.findViewById(R.id.overflow_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overflow_menu_layout).getVisibility());
        View enterKey = activity.findViewById(R.id.enter_key_btn);
        assertEquals(View.VISIBLE, enterKey.getVisibility());
        enterKey.performClick();
        // The dialog opened by the click is the latest dialog.
        return (DialogEnterKey) ShadowDialog.getLatestDialog();
    }

    private static void proxy(int port) {
        // The properties take effect for HTTP connections opened after this point.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper until the app's worker thread has handed back its result. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds. Between sleeps, the main looper runs what
        // the worker thread posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
