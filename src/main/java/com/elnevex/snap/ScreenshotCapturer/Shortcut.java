package com.elnevex.snap.ScreenshotCapturer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.elnevex.snap.R;

import java.util.Arrays;

/**
 * Keeps the launcher's dynamic shortcut list in step with the floating service.
 */
@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public class Shortcut {

    public static void updateShowScreenshotButton(Context context){
        if(Build.VERSION.SDK_INT >= 25) {
            // get the shortcut manager and remove all shortcuts first
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            if (shortcutManager != null) {
                // Removing everything first leaves exactly one dynamic shortcut, with id "idshow".
                shortcutManager.removeAllDynamicShortcuts();

                // add the shortcut for the screen capture service again
                if (FloatingScreenshotService.isRunning) {
                    // create a new shortcut
                    shortcutManager.setDynamicShortcuts(Arrays.asList(createShowScreenshotsShortcut(context)));
                } else {
                    // create a new shortcut
                    shortcutManager.setDynamicShortcuts(Arrays.asList(createShowScreenshotsShortcut(context)));
                }
            }
        }
    }

    /**
     * @param context
     * @return shortcut for the system
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createShowScreenshotsShortcut(Context context){

        // create the intent that opens the screen capture activity
        Intent intentScreenshots = new Intent(context, ScreenCaptureActivity.class);
        // ShortcutInfo requires its intent to have an action; the activity receives this one as
        // "capture".
        intentScreenshots.setAction("capture");

        // create the shortcut, set labels, icon and intent
        return new ShortcutInfo.Builder(context, "idshow")
                .setShortLabel(context.getResources().getString(R.string.how_to_screenshot_title_title))
                .setLongLabel(context.getResources().getString(R.string.how_to_screenshot_title_title))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_snap_logo))
                .setIntent(intentScreenshots)
                .build();
    }
}
