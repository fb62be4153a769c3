/*
 * Builds one thumbnail tile for an image file: a RelativeLayout holding an ImageView with a bitmap
 * decoded to the given width, plus the selected and deleted state kept for that tile.
 * setUpClickListeners connects taps to an IThumbnailHandler. A tap opens the image, or toggles
 * selection while SnapThumbnailAdapter.isSelecting is on, and a long press enters selection mode.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.ImageFileDecoder;

import java.io.File;

class SnapThumbnail {

    private Context context;

    private Bitmap bitmap;
    private RelativeLayout rootView;
    private ImageView imageView;

    private String path;
    /**
     * Target size for decoding; the constructor shrinks width by 4 dp and createView sets height
     * to 0.
     */
    private int width = 100, height = 100;

    private ImageButton imgBtnInfo;
    private boolean selected;

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * deleteFile sets this to the result of the file deletion.
     */
    private boolean deleted = false;

    public SnapThumbnail(Context context, String path, int width) {
        this.context = context;
        this.path = path;
        // Removes 4 dp from the width the caller gives; createView pads the tile by the same 4 dp
        // on its left and top.
        this.width = (int) (width-GeneralUtils.getDpSize(context, 4));
        createView();
    }

    private void createView(){
        height = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        // The decoder receives only the target width through this DisplayMetrics; the height is 0.
        metrics.heightPixels = height;
        metrics.widthPixels = width;

        // create root view for this object
        rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Right gravity keeps the image against the tile's right edge, and the padding is added
        // only on the left and top.
        rootView.setGravity(Gravity.RIGHT);
        int pad = (int) GeneralUtils.getDpSize(context, 4);
        rootView.setPadding(pad, pad, 0, 0);

        // 1) create the bitmap for the image view
        ImageFileDecoder decoder = new ImageFileDecoder();
        // The null check below covers a decode that yields no bitmap.
        bitmap = decoder.decodeFileBigPicThumb(path, metrics);

        imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setImageBitmap(bitmap);

        rootView.addView(imageView);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }


    public void setUpClickListeners(final IThumbnailHandler iThumbnailHandler){

        if(getRootView()!=null){
            getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Outside selection mode a tap opens the image by its path; in selection mode
                    // a tap adds this tile to the selection or removes it, depending on its
                    // selected flag.
                    if(!SnapThumbnailAdapter.isSelecting)
                        iThumbnailHandler.onLoadSnap(getPath());
                    else{
                        if(!isSelected())
                            iThumbnailHandler.addToSelectedList(getThis());
                        else
                            iThumbnailHandler.removeFromSelectedList(getThis());
                    }

                }
            });
            getRootView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always switches to selection mode and adds this tile unless it
                    // is already selected; returning true stops a click from also firing.
                    iThumbnailHandler.onSelectingModeChanged(true);
                    if(!isSelected())
                        iThumbnailHandler.addToSelectedList(getThis());

                    return true;
                }
            });
        }
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    public ImageButton getImgBtnInfo() {
        return imgBtnInfo;
    }


    public void deleteFile() {
        File file = new File(path);
        // File.delete returns false when the file could not be removed, and deleted keeps that
        // result.
        deleted = file.delete();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Lets the anonymous listeners pass this tile to the handler.
     */
    public SnapThumbnail getThis() {
        return this;
    }
}
