package com.elnevex.snap.draw;

import android.graphics.Bitmap;

/**
 * Blurs a mutable bitmap in place with a box blur, run twice in each direction.
 */
public class BitmapBlurer {

    private static final int RADIUS = 8;

    public static void blurBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two full copies of the pixels: a 1000 by 1000 bitmap takes 4 MB for each array.
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two box passes give near neighbours more weight than far ones, so the result is smoother
        // than a single wider box.
        for (int pass = 0; pass < 2; pass++) {
            // Rows go from pixels into buffer, then columns go back into pixels, so each pass ends
            // in pixels.
            blur(pixels, buffer, width, height, 1, width);
            blur(buffer, pixels, height, width, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Averages each pixel with RADIUS neighbours on each side along lines of the given length;
     * step is the distance between neighbours, lineStep between lines.
     */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut off at the edges. Pixel 0 averages 9 values (0 to 8), a middle
                // pixel 17.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[start + k * step];
                    // Unsigned shift, so an opaque alpha of 255 is not sign-extended into a
                    // negative sum.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                // Integer division rounds each channel down.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
