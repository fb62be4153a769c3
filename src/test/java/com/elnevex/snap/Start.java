/*
 * A Robolectric test that serves as a way to run the app. It chooses the launcher intent, or an
 * ACTION_SEND of the picture path, resolves the target activity through the package manager and
 * builds it. It then prints and draws its windows, optionally taps the privacy accept button, and
 * grants permission requests until none is left. show runs twice, and printed and toastsPrinted
 * keep the second call from repeating the dialogs and toasts already shown. shot numbers the PNG
 * files in the order they are written.
 */
package com.elnevex.snap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app in Robolectric, its host here, from the manifest's
 * launcher intent, or with -Dpicture=PATH from an ACTION_SEND of that picture. It does the host's
 * part only: grants the permissions the app asks for, as "allow" in the system dialog would, and
 * lets the app's delays run; -Daccept=true taps the privacy dialog's accept button. It prints the
 * windows shown with their texts and writes a PNG of each under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Dialogs already printed, so each shown dialog is printed and drawn once.
     */
    private final List<Dialog> printed = new ArrayList<>();
    /**
     * Counter for PNG file names. It is incremented before use, so the first file is
     * 1-activity.png.
     */
    private int shot = 0;
    /**
     * Number of toasts already printed. show continues from this index.
     */
    private int toastsPrinted = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String picture = System.getProperty("picture");
        // An empty property counts as absent, so the launcher intent is used.
        if (picture != null && !picture.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture)));
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Makes the intent explicit for the resolved activity, which buildActivity then starts.
        intent.setClassName(app, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, intent).setup();
        Activity activity = controller.get();
        Editor.idle();
        show(activity);

        // Boolean.getBoolean is true only when the system property "accept" equals "true",
        // ignoring case.
        if (Boolean.getBoolean("accept")) {
            Dialog privacy = ShadowDialog.getLatestDialog();
            // Does nothing if no dialog was shown or it has no accept button.
            View accept = privacy == null ? null : privacy.findViewById(R.id.btn_privacy_accept);
            if (accept != null) {
                System.out.println("== tap: accept");
                accept.performClick();
                Editor.idle();
            }
        }
        // The system's permission dialog, answered "allow", and the activity resumed behind it.
        ShadowActivity.PermissionsRequest request = null;
        // Each pass hands Editor.allow the request answered last, and the loop ends when it
        // returns null.
        while ((request = Editor.allow(controller, request)) != null) {
            System.out.println("== permissions granted: " + String.join(", ", request.requestedPermissions));
        }
        show(activity);
    }

    private void show(Activity activity) throws Exception {
        System.out.println("== activity " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        // The decor view is printed as text and also saved as a picture.
        draw(activity.getWindow().getDecorView(), "activity");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing and not yet printed are printed.
            if (dialog.isShowing() && !printed.contains(dialog)) {
                printed.add(dialog);
                System.out.println("== dialog " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), "  ");
                draw(dialog.getWindow().getDecorView(), "dialog");
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Starts from the count left by the previous call, so each toast is printed once.
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            // The toast text is read by reflection from the shadow's text field.
            System.out.println("== toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
        }
    }

    private void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed. Children keep the same indent, so the output is a flat
        // list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private void draw(View view, String name) throws Exception {
        // A view that has not been laid out has no size, and Bitmap.createBitmap throws on a zero
        // width or height.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, (++shot) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }
}
