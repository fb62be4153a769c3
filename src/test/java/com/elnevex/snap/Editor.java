package com.elnevex.snap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.ViewGroup;

import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.main.SnapActivity;
import com.elnevex.snap.utils.SharedPrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs the editor as its host does. */
public final class Editor {

    /**
     * Both are granted together by start.
     */
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** The manifest's launcher intent. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The editor started with the intent, once the privacy policy is accepted and storage granted. */
    public static ActivityController<SnapActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so its first start skips the privacy dialog.
        SharedPrefsUtils.setAcceptedPrivacyPolicy(app, true);
        // Granted before setup, so the activity's first checks already see storage allowed.
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<SnapActivity> controller = Robolectric.buildActivity(SnapActivity.class, intent).setup();
        // Runs work that the activity posted while starting up.
        idle();
        return controller;
    }

    /** Lets the app's delays run. */
    public static void idle() {
        // Runs main-looper tasks due within 3 seconds of the paused clock. Anything delayed longer
        // stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Answers the app's last permission request "allow", as the system dialog would: the activity
     * pauses behind the dialog, gets the result and resumes. Returns the request, or null if none
     * is open besides the one already answered.
     */
    public static ShadowActivity.PermissionsRequest allow(ActivityController<? extends Activity> controller,
            ShadowActivity.PermissionsRequest answered) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Identity comparison: the same request object means no new request was made.
        if (request == null || request == answered) {
            return null;
        }
        // Granted before the result arrives, so a check inside the callback sees the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        controller.resume();
        idle();
        return request;
    }

    /** The drawing surface that the editor put into draw_layout, or null. */
    public static DrawView drawView(Activity activity) {
        // Only for an activity whose layout contains draw_layout.
        ViewGroup layout = activity.findViewById(R.id.draw_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof DrawView) {
                return (DrawView) layout.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The media store of the storage this app targets (SDK 28, legacy storage), which takes a file's
     * path in _data; Robolectric's own one acts as the scoped storage of later SDKs and refuses it.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Index i holds the path of id i + 1. Deleted rows stay as "", so later ids keep their
         * index.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the _ID column, whatever projection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
            for (int i = 0; i < paths.size(); i++) {
                // Matches args[0] as a path and ignores the selection text. Null args give an
                // empty cursor.
                if (args != null && paths.get(i).equals(args[0])) {
                    cursor.addRow(new Object[] { i + 1 });
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Ids start at 1.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The row is blanked, not removed, so later ids still match. It always reports one
            // row.
            paths.set((int) ContentUris.parseId(uri) - 1, "");
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports no rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
