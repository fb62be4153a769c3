/*
 * Static helpers shared across the app: edition and licence checks, a time-limited promotion
 * unlock, connectivity, clipboard and file copying, unit conversion handed to ViewUtils, edit-mode
 * icons, launching the store page and dialogs, and small drawing aids for paint colours, shadows
 * and dragged shapes. The class holds no state of its own. The only persisted value is the
 * promotion end time in shared preferences, which isAppTurboUnlocked reads and
 * checkAppTurboPromoTime clears once it has passed. isPro combines the package name with
 * LicenseKey's stored key check, and showNag uses isPro to decide whether to show the upgrade
 * dialog.
 */
package com.elnevex.snap.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogUpgradeToPro;
import com.elnevex.snap.dialog.NDialogAshAd;
import com.elnevex.snap.draw.EditMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class GeneralUtils {

    /**
     * isFree compares the running package with this name, and every other package name counts as
     * the paid edition.
     */
    private static final String FREE_EDITION = "com.elnevex.snap.screenshot.free";
    /**
     * Used only to build the store link.
     */
    private static final String PRO_EDITION = "com.elnevex.snap.screenshot";
    private static final String PREFS_NAME = "com.elnevex.snap.prefs";
    /**
     * Holds the end of the promotion unlock as epoch milliseconds.
     */
    private static final String PREF_APP_TURBO_END = "app_turbo_end";

    /**
     * 0: free edition without a licence, 1: paid edition, 2: free edition with a stored licence key
     * that is valid for this device.
     */
    public static int isPro(Context context) {
        // A package other than the free one returns 1 without reading the licence key file.
        if (!isFree(context)) {
            return 1;
        }
        // Only the free edition checks the licence key file.
        if (LicenseKey.isExistingKeyFileValidCheck(context)) {
            return 2;
        }
        return 0;
    }

    public static boolean isFree(Context context) {
        return context.getPackageName().equals(FREE_EDITION);
    }

    /**
     * Ends a promotion unlock whose end time has passed.
     */
    public static void checkAppTurboPromoTime(Context context) {
        // Mode 0 is MODE_PRIVATE. The same preferences file is read by isAppTurboUnlocked.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Removes the key only when it exists and its end time is not in the future. For example,
        // an end stored one minute ago makes isAppTurboUnlocked false, so the key is removed;
        // apply writes the change in the background.
        if (prefs.contains(PREF_APP_TURBO_END) && !isAppTurboUnlocked(context)) {
            prefs.edit().remove(PREF_APP_TURBO_END).apply();
        }
    }

    public static boolean isAppTurboUnlocked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // A missing key reads as 0, which is never later than the current time. An end equal to
        // the current time already counts as ended because the comparison is strict.
        return prefs.getLong(PREF_APP_TURBO_END, 0) > System.currentTimeMillis();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null without a default network, and a network that exists but
        // is not connected also counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Callers check the READ_PHONE_STATE permission first.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getLocale() {
        // Language code only, without country: "de" for any German locale. It is appended to the
        // ad and privacy policy links.
        return Locale.getDefault().getLanguage();
    }

    public static String getLinkToPrivacyPolicy() {
        // PrivacyPolicyTest expects the policy screen to load exactly this string.
        return "http://linktarget.vendor.example/linktarget/?target=privacypolicy&lang=" + getLocale();
    }

    public static boolean hasClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip whose first item holds only a Uri or an intent has null text, so it counts as no
        // text.
        return clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0
                && clipboard.getPrimaryClip().getItemAt(0).getText() != null;
    }

    public static CharSequence getTextFromClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns an empty string rather than null when there is no text.
        if (!hasClipboardText(context)) {
            return "";
        }
        return clipboard.getPrimaryClip().getItemAt(0).getText();
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the file, which ends the loop. FileOutputStream has
            // already emptied an existing dst.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed in finally, whether or not the copy throws.
            in.close();
            out.close();
        }
    }

    public static float getDpSize(Context context, int size) {
        return ViewUtils.getDpSizeSimple(context, size);
    }

    public static float getDpSize(int size, DisplayMetrics disMetrics) {
        return ViewUtils.getDpSize(size, disMetrics);
    }

    /**
     * The tool box icon of an edit mode; 0 for a mode without one.
     */
    public static int getIcon(int editMode) {
        // Twelve modes have an icon. Any other value falls through to 0.
        switch (editMode) {
            case EditMode.CROPPING:
                return R.drawable.ic_menu_crop;
            case EditMode.RESIZING:
                return R.drawable.ic_menu_resize;
            case EditMode.ZOOMING:
                return R.drawable.ic_menu_hand;
            case EditMode.STAMP:
                return R.drawable.ic_menu_stamp;
            case EditMode.ARROW:
                return R.drawable.ic_menu_arrow;
            case EditMode.BLUR:
                return R.drawable.ic_menu_blur;
            case EditMode.MARKER:
                return R.drawable.ic_menu_marker;
            case EditMode.DRAWING:
                return R.drawable.ic_menu_pencil;
            case EditMode.TEXT:
                return R.drawable.ic_menu_text;
            case EditMode.OVAL:
                return R.drawable.ic_menu_shape_circle;
            case EditMode.RECT:
                return R.drawable.ic_menu_shape_rectangle;
            case EditMode.LINE:
                return R.drawable.ic_menu_shape_stroke;
        }
        // 0 is never a valid resource id, so callers can test for it.
        return 0;
    }

    /**
     * Opens the store page of the paid edition.
     */
    public static void linkToPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + PRO_EDITION));
        // Needed when context is not an activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The upgrade nag of the free edition; nothing for pro.
     */
    public static void showNag(Context context) {
        // Only code 0, the free edition without a licence, sees the nag; both 1 and 2 skip it.
        if (isPro(context) == 0) {
            DialogUpgradeToPro dialog = new DialogUpgradeToPro(context, true);
            dialog.show();
        }
    }

    /**
     * Created on a worker thread that never loops, so the handler runs on the main looper. A
     * message with "isAdAvailable" shows the house ad.
     */
    public static Handler createAshAdHandler(final Context context) {
        // Binding to the main looper makes handleMessage, and so the dialog, run on the UI thread.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // getBoolean gives false for a missing key, so a message without the flag shows
                // nothing.
                if (msg.getData().getBoolean("isAdAvailable")) {
                    new NDialogAshAd(context).show();
                }
            }
        };
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Black around light colours, white around dark ones, with the paint's opacity.
     */
    public static int calculateOutlineColor(Paint paint) {
        int color = paint.getColor();
        // Weighted brightness with weights 299, 587 and 114 per thousand. Pure yellow (255,255,0)
        // gives 225930/1000 = 225, so the outline is black; pure blue gives 29070/1000 = 29, so
        // the outline is white.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        int outline = brightness > 127 ? Color.BLACK : Color.WHITE;
        // Keeps the paint's alpha, so a half-transparent stroke gets an equally transparent
        // outline.
        return Color.argb(Color.alpha(color), Color.red(outline), Color.green(outline), Color.blue(outline));
    }

    public static void enableShadow(Paint paint) {
        // A quarter of the stroke width, at least 2. Stroke 20 gives radius 5 and offsets of 2.5;
        // stroke 4 gives 1, raised to 2. Shadow alpha 160 is about 63% black.
        float radius = Math.max(2, paint.getStrokeWidth() / 4);
        paint.setShadowLayer(radius, radius / 2, radius / 2, Color.argb(160, 0, 0, 0));
    }

    /**
     * Sets rect to the bounds of the two corners, whichever way they were dragged.
     */
    public static void correctRect(RectF rect, float x1, float y1, float x2, float y2) {
        // A drag from (50,80) to (10,20) gives left 10, top 20, right 50, bottom 80.
        rect.set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }

    /**
     * Keeps a shape from collapsing to nothing: an end on the start's row or column moves one
     * pixel away. The start stays, it is the drag's anchor.
     */
    public static void correctLines(Point start, Point end) {
        // Start (5,5) and end (5,9) give end (6,9). A zero-length drag to (5,5) becomes (6,6).
        if (end.x == start.x) {
            end.x++;
        }
        if (end.y == start.y) {
            end.y++;
        }
    }
}
