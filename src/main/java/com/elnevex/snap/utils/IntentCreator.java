package com.elnevex.snap.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.elnevex.snap.R;
import com.elnevex.snap.dir.DirectoryChooser;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.settings.ToggleSettings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class IntentCreator {
    /**
     * Opens DirectoryChooser with file naming switched on, starting at the app data directory, and
     * tells it whether the current format is JPEG.
     */
    public static Intent createDirIntent(Context mContext, AppSettings settings){
        Intent dirIntent =  new Intent(mContext, DirectoryChooser.class);
        dirIntent.putExtra("SetFileName", true);
        dirIntent.putExtra("StartPath", AppSettings.getAppDataDirPath(mContext));

        dirIntent.putExtra("FileFormatIsJpg", settings.isFileFormatJpg());
        return dirIntent;
    }

    public static Intent createToggleSettingsIntent(Context mContext, AppSettings settings){
        Intent toggleSettingsIntent = new Intent(mContext, ToggleSettings.class);
        String sPath;
        // A stored screenshot path equal to the literal text "null" means none was set, so the
        // localized default path text is passed instead.
        if (settings.getScreenshotPath().equals("null")) {
            sPath = mContext.getString(R.string.default_path_txt);
        }
        else{
            sPath = settings.getScreenshotPath();
        }
        toggleSettingsIntent.putExtra("ScreenshotPath", sPath);
        toggleSettingsIntent.putExtra("SavePath", settings.getSavePath(mContext));
        toggleSettingsIntent.putExtra("FileFormatIsJpg", settings.isFileFormatJpg());
        toggleSettingsIntent.putExtra("Compression", settings.getCompression());
        toggleSettingsIntent.putExtra("isObserverOn", settings.isObserverOn());
        toggleSettingsIntent.putExtra("NotificationOn", settings.isNotificationOn());
        toggleSettingsIntent.putExtra("AnalyticsOn", settings.isAnalyticsOn());
        toggleSettingsIntent.putExtra("KeepOriginal", settings.isKeepOriginal());
        toggleSettingsIntent.putExtra("ShowShareMessage", settings.isShareMessageShown());
        toggleSettingsIntent.putExtra("ShowLastImage", settings.isShowLastImageOnStart());
        return toggleSettingsIntent;
    }

    /**
     * Shares the picture whose path PicOperations holds as current. If no file exists there, only
     * a log line is written, and the intent comes back with its action and read flag but no type,
     * stream or text.
     */
    public static Intent createShareIntent(Context mContext, PicOperations picOps, AppSettings settings){
        File shareFile = new File(picOps.getCurrentPicturePath());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (shareFile.exists()) {
            Log.d("%%%", "does exist = " + picOps.getCurrentPicturePath());
            if (settings.isFileFormatJpg()) {
                shareIntent.setType("image/jpeg");
            } else {
                shareIntent.setType("image/png");
            }
            // The StrictMode method is looked up by name. Any failure is only printed, so the
            // intent is still built.
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(shareFile));
            mContext.sendBroadcast(mediaScanIntent);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
            // Subject and body are added only when the share-message setting is on. The body
            // starts with blank lines ahead of the resource text.
            if (settings.isShareMessageShown()) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        mContext.getString(R.string.mail_subject_i_made_a_screenshot_for_you));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "\n \n " +
                        mContext.getString(R.string.snapped_with_elnevex_snap));
            }
        } else {
            Log.d("%%%", "does not exist = " + picOps.getCurrentPicturePath());
        }
        return shareIntent;
    }

    public static Intent shareImage(Context mContext, String path, AppSettings settings){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (path != null && path.length() > 2){
            if (settings.isFileFormatJpg()) {
                shareIntent.setType("image/jpeg");
            } else {
                shareIntent.setType("image/png");
            }

            File shareFile = new File(path);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFile.toString() ));
            if (settings.isShareMessageShown()){
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.mail_subject_i_made_a_screenshot_for_you));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "\n \n " + mContext.getString(R.string.snapped_with_elnevex_snap));
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return shareIntent;
    }

    /**
     * Returns null for a null or empty list, so callers must check before starting it. A path
     * whose URI conversion throws is logged and skipped, so the stream list can be shorter than
     * the input. The type is image/png whatever the format setting.
     */
    public static Intent createShareMultipleFilesIntent(ArrayList<String> paths){
        Intent shareIntent = null;
        if(paths != null && paths.size() > 0) {
            ArrayList<Uri> imageUris = new ArrayList<>();
            for(String path : paths) {
                try {
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    imageUris.add(uri);
                }catch (Exception ex){
                    Log.w("SHARE","Sharing failed for one or more image files.", ex);
                }
            }
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/png");

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return shareIntent;
    }

    /**
     * Builds a plain-text recommendation: a subject from resources, and a body made of the
     * recommendation text followed by the store page link, separated by blank lines.
     */
    public static Intent createRecommendIntent(Context mContext){
        final String sBrowserUri = "https://play.google.com/store/apps/details?id=com.elnevex.snap.screenshot" +
                ".free";
        Intent intentRecommend = new Intent(Intent.ACTION_SEND);
        intentRecommend.setType("text/plain");
        intentRecommend.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.try_snap_subject));
        intentRecommend.putExtra(
                Intent.EXTRA_TEXT,
                "\n" + mContext.getString(
                        R.string.try_snap_text
                ) + "\n\n" + sBrowserUri + "\n\n");

        return intentRecommend;
    }
}
