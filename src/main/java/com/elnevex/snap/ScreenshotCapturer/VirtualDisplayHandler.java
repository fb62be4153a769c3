/*
 * Captures the screen through a MediaProjection into an ImageReader and saves a frame as an image
 * file. A caller first supplies the projection with setMediaProjection, because create uses it to
 * build a virtual display sized to the given metrics that renders into the reader's surface.
 * getImage then takes the latest frame, converts it to a Bitmap, and writes it through savePic
 * under the next free numbered name, using the format and compression from AppSettings.
 * stopVirtualDisplay releases the display and reader, and stopProjection ends the projection.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.PicOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VirtualDisplayHandler {

    private static final String SCREENCAP_NAME = "ScreenCap";
    private static final int VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

    private int mWidth;
    private int mHeight;
    private ImageReader imageReader;
    private MediaProjectionManager mgr;
    private Handler handler;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private int mDensity;

    public VirtualDisplayHandler(MediaProjectionManager mgr, Handler handler, int mDensity){
        this.mgr = mgr;
        this.handler = handler;
        this.mDensity = mDensity;
    }

    public void create(final DisplayMetrics display){
        mWidth = display.widthPixels;
        mHeight = display.heightPixels;
        // The density given to the constructor is replaced here by the display's own densityDpi.
        mDensity = display.densityDpi;
        // The reader holds at most two frames and uses 4-byte RGBA pixels, matching the ARGB_8888
        // bitmap that getImage fills.
        imageReader = ImageReader.newInstance(mWidth, mHeight,
                PixelFormat.RGBA_8888, 2);

        virtualDisplay = mediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight, mDensity,
                VIRTUAL_DISPLAY_FLAGS, imageReader.getSurface(),
                null, handler);
    }

    public String getImage(Context context){
        Image image = null;
        FileOutputStream fos = null;
        Bitmap bitmap = null;
        String path = "";
        try {
            // acquireLatestImage returns null when no new frame is ready; then nothing is saved
            // and the empty path is returned.
            image = imageReader.acquireLatestImage();
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Buffer rows can be longer than the image. For example, with width 1080,
                // pixelStride 4 and rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes.
                int rowPadding = rowStride - pixelStride * mWidth;

                // create bitmap
                int finalWidth = mWidth + rowPadding / pixelStride;
                // The bitmap is made as wide as a padded row, 1080 + 32 / 4 = 1088 pixels in that
                // example, so copyPixelsFromBuffer lines up with each row. The padding columns are
                // cropped off afterwards.
                bitmap = Bitmap.createBitmap(finalWidth, mHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                if (image != null) {
                    image.close();
                }

                // Crops back to the real screen size; this cropped bitmap is the one recycled in
                // finally after saving.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight);
                File file;
                AppSettings mSettings = new AppSettings();
                mSettings.loadSettings(context);
                file = savePic(context, bitmap, mSettings);
                path = file.getAbsolutePath();
            }

        } catch (Exception e) {
            // Any failure, including a file that savePic cannot open, is printed and answered with
            // an empty path.
            e.printStackTrace();
            return path;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (bitmap != null) {
                bitmap.recycle();
            }

            if (image != null) {
                image.close();
            }
        }

        return path;
    }

    private File savePic(Context mContext, Bitmap bitmap, AppSettings mSettings) throws FileNotFoundException {
        File folder = AppSettings.getSnapPath(mContext);

        File file;
        // Numbering starts at 1 and stops at the first name not on disk: with <name>1.png and
        // <name>2.png present, the file becomes <name>3.png.
        int picCounter = 1;
        PicOperations.checkFileForExistence(folder);

        String appPath = folder.getAbsolutePath();

        do {
            file = new File(appPath, mContext.getString(R.string.default_file_name) + picCounter + ".png");
            picCounter++;
        } while (file.exists());

        OutputStream outStream = null;

        //write file
        try {
            outStream = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            // getImage reports it and answers that nothing was saved
            throw e1;
        }
        // The quality value only matters for JPEG; PNG is lossless, and Bitmap.compress ignores
        // quality for it.
        if (mSettings.isFileFormatJpg()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, mSettings.getCompression(), outStream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, mSettings.getCompression(), outStream);
        }

        // A failed flush or close is only printed, and the file is still returned as saved.
        try {
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Both null checks allow calling this before create, when neither object exists yet.
     */
    public void stopVirtualDisplay(){
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (imageReader != null) {
            imageReader.close();
        }
    }

    public void stopProjection(){
        if (mediaProjection != null){
            mediaProjection.stop();
        }
    }

    public Intent createScreenCaptureIntent() {
        return mgr.createScreenCaptureIntent();
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public MediaProjection getMediaProjection() {
        return this.mediaProjection;
    }

    public MediaProjectionManager getMediaProjectionManager() {
        return mgr;
    }
}
