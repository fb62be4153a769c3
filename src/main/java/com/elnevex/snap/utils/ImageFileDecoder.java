/*
 * Reads a picture's size without decoding it, sorts it against the display, and decodes it at a
 * size the editor can hold. bigPicCode sets the instance field sampleSize as a side effect, so the
 * size check has to run before the big-picture decode on the same decoder, especially for streams.
 * The big-picture decode first samples down by a power of two and then lets scaleToFit bring the
 * result within the display. Static helpers read the EXIF orientation, build a matrix that turns
 * the picture upright, check whether a bitmap already stands upright, and convert ints to and from
 * four bytes.
 */
package com.elnevex.snap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.elnevex.snap.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes pictures for the editor. A picture larger than the display is "big" (code 2) and is
 * decoded scaled down to fit it; a smaller one is "small" (code 1); any other code means it can not
 * be loaded.
 */
public class ImageFileDecoder {

    /**
     * Last sample size found by bigPicCode. decodeStreamBigPic reads it without computing it, so
     * it carries state from isStreamBigPic to the decode.
     */
    private int sampleSize = 1;

    public int isFileBigPic(String path, DisplayMetrics displayMetrics) {
        // A null path gives 0 without touching the file.
        if (path == null) {
            return 0;
        }
        BitmapFactory.Options options = boundsOptions();
        // With inJustDecodeBounds only outWidth and outHeight are filled. An unreadable file
        // leaves them non-positive, which bigPicCode turns into 0.
        BitmapFactory.decodeFile(path, options);
        return bigPicCode(options, displayMetrics);
    }

    public int isStreamBigPic(InputStream stream, DisplayMetrics displayMetrics) {
        BitmapFactory.Options options = boundsOptions();
        // This reads from the stream, so decodeStreamBigPic needs a fresh stream of the same
        // picture.
        BitmapFactory.decodeStream(stream, null, options);
        return bigPicCode(options, displayMetrics);
    }

    public Bitmap decodeFileBigPic(String path, DisplayMetrics displayMetrics) {
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeFile(path, options);
        // The code is discarded. The call is only made to set sampleSize.
        bigPicCode(options, displayMetrics);
        // Fresh options, because the bounds-only flag would otherwise still be set.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Sampling uses powers of two and stops at or above the display size, so scaleToFit makes
        // the final cut. A null decode passes through as null.
        return scaleToFit(BitmapFactory.decodeFile(path, options), displayMetrics.widthPixels,
                displayMetrics.heightPixels);
    }

    public Bitmap decodeFileSmallPic(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Uses the sample size found by isStreamBigPic on the same stream's picture.
     */
    public Bitmap decodeStreamBigPic(InputStream stream, DisplayMetrics displayMetrics) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A 4320x7680 picture on a 1080x1920 display has sample size 4 and decodes straight to
        // 1080x1920.
        options.inSampleSize = sampleSize;
        return scaleToFit(BitmapFactory.decodeStream(stream, null, options), displayMetrics.widthPixels,
                displayMetrics.heightPixels);
    }

    public Bitmap decodeStreamSmallPic(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }

    /**
     * A thumbnail as wide as metrics.widthPixels; its height follows the picture's.
     */
    public Bitmap decodeFileBigPicThumb(String path, DisplayMetrics metrics) {
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeFile(path, options);
        // Also keeps the divisions on the next lines from dividing by zero.
        if (options.outWidth <= 0 || options.outHeight <= 0 || metrics.widthPixels <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        // 4000 wide on a 1080-wide display: 4000/1080 = 3, and its highest one bit is 2, so it
        // decodes at 2000 wide. A picture narrower than the display gives 0, which is raised to 1.
        options.inSampleSize = Math.max(1, Integer.highestOneBit(options.outWidth / metrics.widthPixels));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // A decoded 2000x1500 picture gives 1500*1080/2000 = 810. The result is at least 1.
        int height = Math.max(1, bitmap.getHeight() * metrics.widthPixels / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, height, true);
    }

    /**
     * The EXIF orientation of a picture from the gallery, ExifInterface.ORIENTATION_NORMAL when it
     * has none or can not be read.
     */
    public static int getOrientationFromGalleryPic(Context context, Uri uri) {
        // The path comes from ImageFilePath.getPath. A Uri without a file path falls back to
        // normal orientation.
        String path = ImageFilePath.getPath(context, uri);
        if (path != null) {
            try {
                return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * The start picture, scaled to fit the display.
     */
    public static Bitmap decodeStartPicScaled(DisplayMetrics displayMetrics, Context context) {
        Bitmap startPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.start_pic);
        return scaleToFit(startPic, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * The matrix that turns a picture of the given EXIF orientation upright; null for a normal or
     * unknown one.
     */
    public static Matrix getOrientationRotationMatrix(int ori, int width, int height) {
        Matrix matrix = new Matrix();
        switch (ori) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // postScale applies the mirror after the 90-degree turn.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // null tells the caller that no transform is needed.
                return null;
        }
        return matrix;
    }

    /**
     * Whether the bitmap lies the way the picture at path stands upright: a picture whose EXIF
     * orientation turns it by 90 degrees swaps width and height.
     */
    public static boolean checkOrientation(Bitmap bitmap, String path) {
        // A picture that cannot be checked counts as upright.
        if (path == null || !new File(path).isFile()) {
            return true;
        }
        BitmapFactory.Options options = boundsOptions();
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return true;
        }
        int ori = ExifInterface.ORIENTATION_NORMAL;
        try {
            ori = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // EXIF values 5 to 8 (transpose, rotate 90, transverse, rotate 270) are the ones that swap
        // width and height.
        boolean turned = ori >= ExifInterface.ORIENTATION_TRANSPOSE;
        // A 4000x3000 file tagged rotate 90 stands upright as portrait, so fileLandscape is false,
        // and a 1080x1440 bitmap then gives true.
        boolean fileLandscape = (options.outWidth > options.outHeight) != turned;
        return fileLandscape == (bitmap.getWidth() > bitmap.getHeight());
    }

    /**
     * Four bytes, most significant first; the inverse of convertIntToByte.
     */
    public static int convertByteToInt(byte[] bytes) {
        // ByteBuffer reads big-endian, so {0,0,1,2} gives 258. Fewer than four bytes throw
        // BufferUnderflowException, and bytes after the fourth are ignored.
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] convertIntToByte(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static BitmapFactory.Options boundsOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    private int bigPicCode(BitmapFactory.Options options, DisplayMetrics displayMetrics) {
        // Returns 0 before sampleSize is reset.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        // Reset so that a small picture, and a big one only slightly larger, decode at full size.
        sampleSize = 1;
        // Larger than the display in either dimension makes the picture big.
        if (options.outWidth > displayMetrics.widthPixels || options.outHeight > displayMetrics.heightPixels) {
            // Doubles while both halved sides still reach the display. For 4320x7680 on 1080x1920,
            // it goes from 2 to 4 (1080 and 1920 still reach) and stops before 8 (540). 4000x3000
            // stays at 1, because 1500 is below 1920.
            while (options.outWidth / (sampleSize * 2) >= displayMetrics.widthPixels
                    && options.outHeight / (sampleSize * 2) >= displayMetrics.heightPixels) {
                sampleSize *= 2;
            }
            return 2;
        }
        return 1;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        // A null bitmap, or one that already fits, is returned unchanged.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio keeps the aspect. 4000x3000 into 1080x1920 takes min(0.27, 0.64) =
        // 0.27 and gives 1080x810.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
