package com.elnevex.snap.ScreenshotCapturer;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.ViewUtils;
import com.elnevex.snap.views.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static helpers for listing snap files and laying out the capture screen.
 */
public class ScreenCaptureActivityUtils {

    /**
     * removes entries from arraylist that do not have images anymore
     * @param arrayListToPaths paths to check
     * @return paths whose files still exist
     */
    public static ArrayList<String> removeDeletedScreenshots(ArrayList<String> arrayListToPaths){
        // Never returns null; a null or empty input gives an empty list.
        ArrayList<String> newPaths = new ArrayList<String>();

        if(arrayListToPaths!=null && arrayListToPaths.size()>0)
            for(int i=0; i<arrayListToPaths.size(); i++){
                File file = new File(arrayListToPaths.get(i));
                if(file.exists())
                    newPaths.add(arrayListToPaths.get(i));
            }

        return newPaths;
    }

    /**
     * @param context
     * @return arraylist with all snaps
     */
    public static ArrayList<String> getAllScreenshots(Context context){
        return getImages(AppSettings.getSnapPath(context));
    }

    /**
     * gets all the images from the Gallery
     * @return arraylist with all picture paths
     */
    public static ArrayList<String> getGalleryImages(){
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/Camera/");
        return getImages(path);
    }

    public static ArrayList<String> getSystemScreenshots(Context context){
        return getImages(new File(getSystemScreenshotPath(context)));
    }

    /**
     * tries multiple paths for the system screenshot folder
     * @param context used for reading settings
     * @return path of the screenshot folder
     */
    public static String getSystemScreenshotPath(Context context){
        String path;

        AppSettings settings = new AppSettings();
        settings.loadSettings(context);

        // The literal string "null" is treated the same as an unset path.
        if(settings.getScreenshotPath()==null || settings.getScreenshotPath().equals("null") || settings.getScreenshotPath().equals("")){
            String sSuspectedScreenshotPath0 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Screenshots/";
            String sSuspectedScreenshotPath1 = Environment.getExternalStorageDirectory()+"/Screenshots/";
            String sSuspectedScreenshotPath2 = Environment.getExternalStorageDirectory()+"/"+ Environment.DIRECTORY_DCIM+"/Screenshots/";

            File path0= new File(sSuspectedScreenshotPath0);
            File path1= new File(sSuspectedScreenshotPath1);

            // The first folder that exists and has files wins; the DCIM folder is the fallback and
            // is returned without checking.
            if(path0.exists() && path0.listFiles()!=null && path0.listFiles().length>0)
                path = sSuspectedScreenshotPath0;
            else if(path1.exists() && path1.listFiles()!=null && path1.listFiles().length>0)
                path = sSuspectedScreenshotPath1;
            else
                path = sSuspectedScreenshotPath2;

            return path;
        }

         return settings.getScreenshotPath();
    }

    public static ArrayList<String> getImages(File imageDir){

        // prepare arrayList for paths
        ArrayList<String> pathsToScreenshots = new ArrayList<String>();

        // end function if there is no file
        if(!imageDir.exists() || !imageDir.isDirectory())
            return pathsToScreenshots;

        // get all the files from a directory
        File[] fList = imageDir.listFiles();
        if (fList != null && fList.length > 0) {

            // newest files first
            Arrays.sort(fList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((File)o1).lastModified() > ((File)o2).lastModified()) {
                        return -1;
                    } else if (((File)o1).lastModified() < ((File)o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            });

            for (int i = 0; i < fList.length; i++) {
                // if its a file add it to array
                if (isImageFile(fList[i])) {
                    pathsToScreenshots.add(fList[i].getAbsolutePath());
                }
            }
        }

        return pathsToScreenshots;
    }

    private static boolean isImageFile(File file){
        // The suffix match is case-sensitive, so ".JPG" and ".jpeg" are skipped.
        return file.isFile() && (file.getAbsolutePath().endsWith(".jpg") || file.getAbsolutePath().endsWith(".png"));
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setUpBtnStart(Button btnStart, boolean showScreenshotButton, final Runnable callback){
        if(showScreenshotButton){
            btnStart.setText(R.string.show_scrnshot_btn);
            btnStart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snap_logo, 0,0,0);
        }else{
            btnStart.setText(R.string.stop_capturing);
            btnStart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_snap_logo_rot, 0,0,0);
        }
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.run();
            }
        });
    }

    /**
     * Exactly one of the two views is visible afterwards; the visible one fades in.
     */
    public static void onSelectingModeChanged(Context context, boolean selectingActive, View reLaEditSnaps, View lilaShowSnaps){
        if(selectingActive){
            reLaEditSnaps.setVisibility(View.VISIBLE);
            lilaShowSnaps.setVisibility(View.GONE);

            ViewUtils.fadeInView(context, reLaEditSnaps, true);
        }else{
            reLaEditSnaps.setVisibility(View.GONE);
            lilaShowSnaps.setVisibility(View.VISIBLE);

            ViewUtils.fadeInView(context, lilaShowSnaps, true);
        }
    }

    /**
     *
     * @param arrayListToPaths array with the paths to the snaps
     * @param fLaTakenScreenshots view that is the container and will contain the screenshots
     * @param viewProgress the progress bar to show that i am not done yet
     * @param metrics DisplayMetrics of the activity
     */
    public static SnapThumbnailAdapter setUpAdapter(ArrayList<String> arrayListToPaths, FlowLayout fLaTakenScreenshots, View viewProgress, DisplayMetrics metrics, Context context, RelativeLayout reLaRootScreenCapture, IThumbnailHandler iThumbnailHandler){
        // remove all views (if i am refreshing for example)
        fLaTakenScreenshots.removeAllViews();
        // if i am loading at the moment than show progress bar
        viewProgress.setVisibility(View.VISIBLE);

        // remove files that do not exist anymore
        ArrayList<String> noDeadFiles = removeDeletedScreenshots(arrayListToPaths);

        // Thumbnail width is (screen width + n × padding) / n for n columns: 2 for up to 3 files,
        // 3 for 4, and 4 for 5 or more. Example: 1080 px wide with padding 116 px and 3 files
        // gives (1080 + 232) / 2 = 656.
        int fitInWidthAdvanced = metrics.widthPixels;
        int adpater_padding = (int) GeneralUtils.getDpSize(context, 58);
        if(noDeadFiles.size()<=3){
            fitInWidthAdvanced += 2*adpater_padding;
            fitInWidthAdvanced /= 2;
        }
        else if(noDeadFiles.size()<5){
            fitInWidthAdvanced += 3*adpater_padding;
            fitInWidthAdvanced /= 3;
        }else{
            fitInWidthAdvanced += 4*adpater_padding;
            fitInWidthAdvanced /= 4;
        }

        return new SnapThumbnailAdapter(context, noDeadFiles, iThumbnailHandler, reLaRootScreenCapture, fitInWidthAdvanced);
    }
}
