/*
 * Tests for ImageFileDecoder. A size check returns 0 for a missing, unreadable or null source, 1
 * when the picture fits the display, and 2 when either side is larger. Big pictures are decoded
 * scaled to fit the display. getOrientationRotationMatrix gives the matrix that turns an
 * EXIF-oriented picture upright. Native graphics mode gives real PNG encoding, decoding and
 * pixels.
 */
package com.elnevex.snap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The decode rules the pictures coming in rest on: small or big, and which way up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFileDecoderTest {

    /**
     * Each test gets a fresh folder, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pictureLargerThanDisplayIsScaledToFitIt() throws Exception {
        DisplayMetrics display = new DisplayMetrics();
        display.widthPixels = 320;
        display.heightPixels = 470;
        ImageFileDecoder decoder = new ImageFileDecoder();

        File fits = picture(320, 470);
        // A picture of exactly the display's size counts as fitting.
        assertEquals(1, decoder.isFileBigPic(fits.getPath(), display));
        assertEquals(320, decoder.decodeFileSmallPic(fits.getPath()).getWidth());

        File wide = picture(640, 10);
        assertEquals(2, decoder.isFileBigPic(wide.getPath(), display));
        // 640 wide against 320 gives a factor of 0.5, so 10 high becomes 5.
        assertSize(320, 5, decoder.decodeFileBigPic(wide.getPath(), display));

        // Sampled down by 4 while both sides stay at least the display's, then scaled to fit.
        File big = picture(1600, 2400);
        // A stream can be read only once, so the check and the decode each get their own.
        try (InputStream first = new FileInputStream(big); InputStream second = new FileInputStream(big)) {
            assertEquals(2, decoder.isStreamBigPic(first, display));
            // Sampling gives 400×600. The fit factor is min(320/400 = 0.8, 470/600 ≈ 0.783),
            // giving 400 × 0.783 ≈ 313 by 470.
            assertSize(313, 470, decoder.decodeStreamBigPic(second, display));
        }

        File text = folder.newFile("text.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no picture".getBytes());
        }
        // Bytes that are not an image, a missing file and a null path all give 0.
        assertEquals(0, decoder.isFileBigPic(text.getPath(), display));
        assertEquals(0, decoder.isFileBigPic(new File(folder.getRoot(), "missing.png").getPath(), display));
        assertEquals(0, decoder.isFileBigPic(null, display));
    }

    @Test
    public void exifOrientationTurnsPictureUpright() {
        // A 20x30 picture, red in its top left corner; where that corner ends up for each orientation.
        int[][] cases = {
                { ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 20, 14, 5 },
                { ExifInterface.ORIENTATION_ROTATE_180, 20, 14, 24 },
                { ExifInterface.ORIENTATION_FLIP_VERTICAL, 20, 5, 24 },
                { ExifInterface.ORIENTATION_TRANSPOSE, 30, 5, 5 },
                { ExifInterface.ORIENTATION_ROTATE_90, 30, 24, 5 },
                { ExifInterface.ORIENTATION_TRANSVERSE, 30, 24, 14 },
                { ExifInterface.ORIENTATION_ROTATE_270, 30, 5, 14 },
        };
        // White 20×30 with a red 10×10 square at the top left, drawn through the clip.
        Bitmap picture = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        canvas.clipRect(0, 0, 10, 10);
        canvas.drawColor(Color.RED);

        // A picture that is already upright needs no matrix.
        assertNull(ImageFileDecoder.getOrientationRotationMatrix(ExifInterface.ORIENTATION_NORMAL, 20, 30));
        for (int[] c : cases) {
            Matrix matrix = ImageFileDecoder.getOrientationRotationMatrix(c[0], 20, 30);
            Bitmap upright = Bitmap.createBitmap(picture, 0, 0, 20, 30, matrix, true);
            String ori = "orientation " + c[0];
            // Orientations that turn the picture by a quarter, or transpose it, swap its sides, so
            // the width becomes 30.
            assertEquals(ori, c[1], upright.getWidth());
            assertEquals(ori, Color.RED, upright.getPixel(c[2], c[3]));
            // The mirrored point must not be red. Example for ROTATE_90: red at (24,5), so (5,24)
            // must be some other colour.
            assertNotEquals(ori, Color.RED, upright.getPixel(upright.getWidth() - 1 - c[2], upright.getHeight() - 1 - c[3]));
        }
    }

    /**
     * A blank PNG of the given size; only its dimensions matter to the tests.
     */
    private File picture(int width, int height) throws Exception {
        File file = folder.newFile(width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
