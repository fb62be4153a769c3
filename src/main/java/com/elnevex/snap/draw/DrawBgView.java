/*
 * An image view that owns a mutable background bitmap and paints overlay bitmaps into it, mapping
 * each overlay from screen space back to picture space by inverting the view's image matrix. The
 * first bitmap given to setImageBitmap becomes the backing bitmap with its own canvas. Later
 * bitmaps are drawn onto that canvas, either unzoomed, shifted by an offset, or straight at the
 * origin in blur mode, and the result is shown again as a fresh drawable. The marker flag and
 * reset discard the backing bitmap so that the next bitmap starts over. init must run first,
 * because setImageBitmap uses the zoom handler and the undo object it stores.
 */
package com.elnevex.snap.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elnevex.snap.tools.Tool;
import com.elnevex.snap.tools.Undo;

public class DrawBgView extends AppCompatImageView {
    /**
     * The backing bitmap. While it is null, the next incoming bitmap is adopted by reference, so
     * later drawing changes the caller's bitmap object.
     */
    Bitmap dbBitmap;

    Canvas dbCanvas;




    Tool dbTool;
    Undo dbUndo;
    public ZoomHandler dbZoomHandler;


    Paint paint = new Paint();
    boolean preparedForMarker = false;
    boolean preparedForBlur = false;
    /**
     * Holds the last matrix used to map an overlay onto the backing bitmap.
     */
    Matrix dbUnZoom = new Matrix();
    Bitmap biggerBitmap = null;

    double dLastTimeDraw = 0;

    float dbPicSize = 0;

    public Canvas getDbCanvas() {
        return dbCanvas;
    }


    public void setDbCanvas(Canvas dbCanvas) {
        this.dbCanvas = dbCanvas;
    }


    public DrawBgView(Context context) {
        super(context);
    }

    public DrawBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //Pseudokonstruktor
    public void init(ZoomHandler zo, Undo dvUndo) {
        setFocusable(false);
        setFocusableInTouchMode(false);

        dbZoomHandler = zo;
        // The MATRIX scale type is required for setImageMatrix to take effect on how the drawable
        // is shown.
        setScaleType(ScaleType.MATRIX);

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        dbUndo = dvUndo;

        // Drops any bitmap left from an earlier picture, so the next setImageBitmap call adopts a
        // new one.
        reset();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * This method is the starting point to set a single new bitmap to the view, also to load
     * the first picture.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Recycled bitmaps are ignored. A null bitmap throws here instead.
        if (!bitmap.isRecycled()) {
            setImageBitmap(bitmap, null, null, null);
        }
    }

    public void setImageBitmap(Bitmap dvBitmap, Canvas dvCanvas, ZoomHandler zo, Paint dvPaint) {
        // Only the color and alpha are copied into the view's own paint, which keeps its filtering
        // and antialiasing.
        if (dvPaint != null) {
            paint.setColor(dvPaint.getColor());
            paint.setAlpha(dvPaint.getAlpha());
        }

        if (dbBitmap == null) {
            if (dvBitmap != null && !dvBitmap.isRecycled()) {


                dbBitmap = dvBitmap;

                dbCanvas = new Canvas(dbBitmap);

                setImageMatrix(dbZoomHandler.getZoMatrix());
            }
        } else {
            if (preparedForBlur) {
                // In blur mode the overlay is drawn at the origin with no matrix, so it must
                // already be in picture coordinates.
                dbCanvas.drawBitmap(dvBitmap, 0, 0, paint);
            } else {
                if (zo != null) {
                    if (zo.isZoomAllowed()) {

                        dbUnZoom = zo.getZoMatrix();

                        // Example: an image matrix with scale 2 and translation (10,20) gives an
                        // anti-zoom of scale 0.5 and translation (-5,-10). The handler matrix is
                        // then shifted by (-5/0.5, -10/0.5) = (-10,-20) and scaled by 0.5.
                        Matrix antiZoom = getAntiZoomMatrix(getImageMatrix());
                        float[] imMaValues = new float[9];
                        antiZoom.getValues(imMaValues);

                        float scale = imMaValues[Matrix.MSCALE_X];

                        float offsetX = imMaValues[Matrix.MTRANS_X];
                        float offsetY = imMaValues[Matrix.MTRANS_Y];
                        dbUnZoom.postTranslate(offsetX / scale, offsetY / scale);

                        dbUnZoom.postScale(scale, scale);
                        dbCanvas.drawBitmap(dvBitmap, dbUnZoom, paint);
                    } else {

                        // With zoom disabled the overlay is only moved by the handler's offset,
                        // then mapped back to the picture like the zoomed one.
                        dbUnZoom = getAntiZoomMatrix(getImageMatrix());

                        dbUnZoom.preTranslate(zo.getZoOffsetX(), zo.getZoOffsetY());
                        dbCanvas.drawBitmap(dvBitmap, dbUnZoom, paint);
                    }
                } else {
                    // The first plain bitmap after prepareForMarker clears the flag and the
                    // backing bitmap instead of being drawn.
                    if (preparedForMarker) {
                        preparedForMarker = false;
                        reset();
                    } else {
                        dbUnZoom = getAntiZoomMatrix(getImageMatrix());

                        if (dbBitmap == null) {
                            dbBitmap = dvBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            dbCanvas.drawBitmap(dvBitmap, dbUnZoom, paint);
                        }
                    }
                }
            }
        }
        // A new drawable is set on every call, so the view redraws from the current backing
        // bitmap.
        setImageDrawable(new BitmapDrawable(getResources(), dbBitmap));

        /*Adds the image to the undo stack, when the undo is enabled */
        if (dbUndo.putOnUndoListEnabled && !preparedForBlur)
            prepareUndo();
    }

    public void reset() {
        if (dbBitmap != null)
            dbBitmap = null;
        setImageDrawable(null);
    }

    /**
     * Pushes the backing bitmap once, then turns the flag off so that later draws are not recorded
     * until it is enabled again.
     */
    public void prepareUndo() {
        if (dbBitmap != null) {
            dbUndo.putOnUndoList(dbBitmap);
            dbUndo.putOnUndoListEnabled = false;
        }
    }

    public void prepareForMarker(Paint paint) {
        // Only the first call resets the view; repeated calls keep whatever was drawn since then.
        if (!preparedForMarker) {
            preparedForMarker = true;
            reset();
        }
    }

    public void prepareForBlur(Paint paint) {
        // Blurs the backing bitmap at most once while the flag stays set.
        if (!preparedForBlur) {
            preparedForBlur = true;
            blurImage();
        }
    }

    protected void blurImage() {


        BitmapBlurer.blurBitmap(dbBitmap);

    }

    public static ColorFilter overlayColor(float transp, int r, int g, int b) {
        ColorMatrix cm = new ColorMatrix();
        overlayColor(cm, transp, r, g, b);
        return new ColorMatrixColorFilter(cm);
    }

    public static void overlayColor(ColorMatrix cm, float tr, float r, float g, float b) {
        // Channels are scaled from 0–255 to 0–1, so 255 becomes 1.0. Each output color row uses
        // that value for every input, and the result is applied after whatever cm already holds.
        r /= 255.0f;
        g /= 255.0f;
        b /= 255.0f;
        float[] m =
                { r, r, r, r, r,
                        g, g, g, g, g,
                        b, b, b, b, b,
                        tr, tr, tr, 0.0f, 1.0f };
        cm.postConcat(new ColorMatrix(m));
    }

    protected static float cleanValue(float p_val, float p_limit) {

        // Clamps to [-limit, limit]. With limit 5, the value 7 gives 5 and -9 gives -5.
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    public static Matrix getAntiZoomMatrix(Matrix imageMatrix) {
        Matrix mat = new Matrix();

        float[] imMaValues = new float[9];
        imageMatrix.getValues(imMaValues);

        // Only the X scale is read and used for both axes, so this inverse assumes uniform scaling
        // without rotation or skew. A zero scale gives an infinite factor.
        float scale = 1 / imMaValues[Matrix.MSCALE_X];

        float offsetX = imMaValues[Matrix.MTRANS_X] * (-1);
        float offsetY = imMaValues[Matrix.MTRANS_Y] * (-1);
        mat.preTranslate(offsetX, offsetY);

        mat.postScale(scale, scale);

        return mat;

    }

    public Bitmap getDbBitmap() {
        return dbBitmap;
    }

    public void setDbBitmap(Bitmap dbBitmap) {
        this.dbBitmap = dbBitmap;
    }

    public void setIsPreparedForMarker(boolean prep) {
        this.preparedForMarker = prep;
    }

    /**
     * The horizontal translation of the image on screen, in view pixels.
     */
    public float getImageOffsetX() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }
}
