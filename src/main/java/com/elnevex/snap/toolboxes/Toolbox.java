/*
 * A RelativeLayout holding the image-editing tools: createToolbox stores the DrawView, records the
 * orientation, hands itself to its ToolboxContent child and then wires the shape and crop buttons.
 * Each selector button toggles a sub-layout that hides itself five seconds after opening; choosing
 * a tool closes its selector, switches the DrawView's edit mode, sets the ToolSettingsBox icon and
 * lets ToolboxContent finish the touch. setToolSettingsBox must run before a tool button is
 * released, because the tool handlers use that box without a check. Orientation and move mode are
 * static, so all Toolbox instances share them.
 */
package com.elnevex.snap.toolboxes;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elnevex.snap.R;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.draw.EditMode;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.SnapAnimation;

// The toolbox class - contains the tools to edit the image (not the tool for settings - that one is called toolSettingsBox)
public class Toolbox extends RelativeLayout {

    public float fStartPositionTouchX, fStartPositionTouchY;

    /**
     * Picks the background in highlightToolbar; resetHighlightToolbar sets it back to false.
     */
    private boolean isDragging = false;

    public float diffY = 0;
    private DrawView toDrawView;
    private ToolSettingsBox toolSettingsBox;
    private ToolboxContent toolboxContent;
    ScrollView toolboxScrollView;
    /**
     * Starts true; in this class only setHidden changes it.
     */
    private boolean isHidden = true;
    public static final float ANIMATION_MAX_DISTANCE = 100;
    private int nPosX = 0, nPosY = 0;
    /**
     * Static, so every Toolbox shares one orientation and createToolbox on any instance overwrites
     * it for all. Starts at 0, which is neither BOX_HORIZONTAL (1) nor BOX_VERTICAL (2).
     */
    private static int BOX_ORIENTATION = 0;
    public static final int ANIMATION_FACTOR = 9;
    private float fLastX = 0, fLastY = 0;
    /**
     * Not assigned in this class; it must be set before setBtnToggleToolbar, which calls it
     * without a null check.
     */
    public SnapAnimation ani;
    public static int BOX_HORIZONTAL = 1,
            BOX_VERTICAL = 2;
    public double dLastTimeClicked = 0;
    /**
     * Both start at 0 and are static, so the move mode read by getMoveMode is the same for every
     * instance.
     */
    public static int MOVE_MODE = 0, DRAG = 0;

    /**
     * Order matters: the DrawView and orientation are stored first, toolboxContent is found in
     * this layout before create receives this Toolbox, and only then are the tool buttons wired.
     * The ToolSettingsBox is not supplied here and must be set separately.
     */
    public void createToolbox(AppSettings mSettings, int iOrientation,
                              DrawView newDrawView, ImageButton btnToggle, ScrollView toolboxScrollView) {
        this.toDrawView = newDrawView;
        setBoxOrientation(iOrientation);
        // R.id.toolbox_content must be a ToolboxContent inside this layout, or the cast or the
        // following create call fails.
        toolboxContent = (ToolboxContent) findViewById(R.id.toolbox_content);
        this.toolboxScrollView = toolboxScrollView;

        toolboxContent.create(this, mSettings, btnToggle);

        toolboxCreateSublayouts();
    }

    private void toolboxCreateSublayouts() {
        final ImageButton btnToolboxRect = (ImageButton) findViewById(R.id.rect_btn);
        final ImageButton btnToolboxCircle = (ImageButton) findViewById(R.id.arc_btn);
        final ImageButton btnToolboxLine = (ImageButton) findViewById(R.id.line_btn);
        final ImageButton btnToolboxCrop = (ImageButton) findViewById(R.id.crop_btn);
        final ImageButton btnToolboxResize = (ImageButton) findViewById(R.id.resize_btn);

        ImageButton btnToolboxShapes = (ImageButton) findViewById(R.id.shapes_btn);
        ImageButton btnToolboxCrops = (ImageButton) findViewById(R.id.crop_selector_btn);

        // The second copies of the selector buttons share the listeners below but do not get the
        // alpha and scale set here.
        ImageButton btnToolboxShapes2 = (ImageButton) findViewById(R.id.shapes_btn_2);
        ImageButton btnToolboxCrops2 = (ImageButton) findViewById(R.id.crop_selector_btn_2);

        final LinearLayout shapeSelectorLayout = (LinearLayout) findViewById(R.id.shapeSelectorLayout);
        final LinearLayout cropSelectorLayout = (LinearLayout) findViewById(R.id.cropSelectorLayout);

        // Tool buttons get alpha 244 and the two selector buttons 204, all at full scale.
        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxCrop, 244, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxResize, 244, 1.0f);

        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxRect, 244, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxCircle, 244, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxLine, 244, 1.0f);

        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxCrops, 204, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnToolboxShapes, 204, 1.0f);

        // Each selector has its own Handler, bound to the looper of the thread running
        // createToolbox, so clearing one never cancels the other's pending hide.
        final Handler shapesHandler = new Handler();
        View.OnTouchListener shapesTouchListener = (new View.OnTouchListener() {

            // toggles the selectorLayout and dismisses it after 5 seconds
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP acts, yet true is returned for every event, so the listener
                // consumes the whole gesture and the button's own click handling and pressed state
                // do not run.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // An up event on an open selector closes it; a hide still pending stays posted
                    // but then finds it GONE and does nothing.
                    if (shapeSelectorLayout.getVisibility() == View.VISIBLE)
                        shapeSelectorLayout.setVisibility(View.GONE);
                    else {
                        shapeSelectorLayout.setVisibility(View.VISIBLE);
                        Runnable runnable = new Runnable() { // hides the shapeSelectorLayout after 5 secs
                            public void run() {
                                // Checked again when the delay ends because the user may have
                                // closed the selector meanwhile.
                                if (shapeSelectorLayout.getVisibility() == View.VISIBLE) {
                                    shapeSelectorLayout.setVisibility(View.GONE);
                                }
                            }
                        };
                        // Each opening cancels the hide of an earlier one, so a selector closed
                        // and reopened quickly still stays 5 s.
                        shapesHandler.removeCallbacksAndMessages(null);
                        shapesHandler.postDelayed(runnable, 5000);
                    }
                }
                return true;
            }
        });
        // Both shape buttons share this listener, so either one toggles the same selector and
        // restarts the same timer.
        btnToolboxShapes.setOnTouchListener(shapesTouchListener);
        btnToolboxShapes2.setOnTouchListener(shapesTouchListener);

        // toggles the selectorLayout and dismisses it after 5 seconds
        final Handler cropsHandler = new Handler();
        // Same toggle and 5000 ms self-hide as the shape selector, using its own handler.
        View.OnTouchListener cropsTouchListener = (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (cropSelectorLayout.getVisibility() == View.VISIBLE)
                        cropSelectorLayout.setVisibility(View.GONE);
                    else {
                        cropSelectorLayout.setVisibility(View.VISIBLE);
                        Runnable runnable = new Runnable() { // hides the cropSelectorLayout after 5 secs
                            public void run() {
                                if (cropSelectorLayout.getVisibility() == View.VISIBLE) {
                                    cropSelectorLayout.setVisibility(View.GONE);
                                }
                            }
                        };
                        cropsHandler.removeCallbacksAndMessages(null);
                        cropsHandler.postDelayed(runnable, 5000);
                    }
                }
                return true;
            }
        });
        btnToolboxCrops.setOnTouchListener(cropsTouchListener);
        btnToolboxCrops2.setOnTouchListener(cropsTouchListener);

        btnToolboxRect.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Picking a shape closes the shape selector, switches the DrawView to the matching
                // EditMode with false as the second argument, shows the shape's icon on the
                // settings box and passes the button to ToolboxContent.defaultActionUp.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    shapeSelectorLayout.setVisibility(View.GONE);
                    getDrawView().setEditMode(EditMode.RECT,
                            false);
                    getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_shape_rectangle);
                    toolboxContent.defaultActionUp(btnToolboxRect);
                }
                return true;
            }
        });
        btnToolboxCircle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same sequence as the rectangle, with EditMode.OVAL and the circle icon.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    shapeSelectorLayout.setVisibility(View.GONE);
                    getDrawView()
                            .setEditMode(EditMode.OVAL, false);
                    getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_shape_circle);
                    toolboxContent.defaultActionUp(btnToolboxCircle);
                }
                return true;
            }
        });
        btnToolboxLine.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same sequence again, with EditMode.LINE and the stroke icon.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    shapeSelectorLayout.setVisibility(View.GONE);
                    getDrawView()
                            .setEditMode(EditMode.LINE, false);
                    getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_shape_stroke);
                    toolboxContent.defaultActionUp(btnToolboxLine);
                }
                return true;
            }
        });
        btnToolboxCrop.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Crop follows the pattern but sets the icon before the mode, passes true as the
                // second argument and closes the crop selector instead of the shape one.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_crop);
                    getDrawView()
                            .setEditMode(EditMode.CROPPING, true);
                    cropSelectorLayout.setVisibility(View.GONE);
                    toolboxContent.defaultActionUp(btnToolboxCrop);
                }
                return true;
            }
        });
        btnToolboxResize.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The nag runs on every release; the resize mode is then set only when isPro
                // returns nonzero, so otherwise the edit mode, icon and crop selector stay as they
                // were.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    GeneralUtils.showNag(getContext());
                    if (GeneralUtils.isPro(getContext()) != 0) {
                        getToolSettingsBox().setColorIconTo(R.drawable.ic_menu_resize);
                        getDrawView().setEditMode(21,
                                false);
                        cropSelectorLayout.setVisibility(View.GONE);
                        toolboxContent.defaultActionUp(btnToolboxResize);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Clears the drag flag and restores the resting background, a translucent dark grey (alpha
     * 136, RGB 68).
     */
    public void resetHighlightToolbar() {
        setIsDragging(false);
        setBackgroundColor(Color.argb(136, 68, 68, 68));
    }

    /**
     * While dragging a lighter, slightly more opaque grey (alpha 150, RGB 100) is used, otherwise
     * the resting colour; unlike resetHighlightToolbar, this leaves the flag unchanged.
     */
    public void highlightToolbar() {
        if (isDragging) {
            setBackgroundColor(Color.argb(150, 100, 100, 100));
        }
        else {
            setBackgroundColor(Color.argb(136, 68, 68, 68));
        }
    }

    public Toolbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbox(Context context) {
        super(context);
    }

    /*
     * GETTERS - SETTERS
     */
    public int getBoxOrientation() {
        // Returns the static value shared by all instances, not a per-instance one.
        return BOX_ORIENTATION;
    }

    public void setBoxOrientation(int mOrientation) {
        BOX_ORIENTATION = mOrientation;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public void setIsDragging(boolean isDragging) {
        this.isDragging = isDragging;
    }

    public float getStLastX() {
        // fLastX and fLastY are only stored and returned here; nothing else in this class updates
        // them.
        return fLastX;
    }

    public void setStLastX(float mLastX) {
        this.fLastX = mLastX;
    }

    float getStLastY() {
        return fLastY;
    }

    void setStLastY(float mLastY) {
        this.fLastY = mLastY;
    }

    public static int getMoveMode() {
        // MOVE_MODE is static, so a change made through setMoveMode is seen by every Toolbox.
        return MOVE_MODE;
    }

    public static void setMoveMode(int moveMode) {
        MOVE_MODE = moveMode;
    }

    public int getStPosX() {
        return nPosX;
    }

    public void setStPosX(int mPosX) {
        this.nPosX = mPosX;
    }

    public int getStPosY() {
        return nPosY;
    }

    public void setStPosY(int mPosY) {
        this.nPosY = mPosY;
    }

    public DrawView getDrawView() {
        return toDrawView;
    }

    public ToolSettingsBox getToolSettingsBox() {
        // Null until setToolSettingsBox runs; the tool touch handlers call methods on it directly.
        return toolSettingsBox;
    }

    public void setToolSettingsBox(ToolSettingsBox newBox) {
        this.toolSettingsBox = newBox;
    }

    public ToolboxContent getToolBoxContent() {
        return toolboxContent;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public Toolbox getInstance() {
        return this;
    }

    public void setBtnToggleToolbar(ImageButton imgBtn) {
        ani.setBtnToggleToolbar(imgBtn);
    }

    public View getToolboxScrollView() {
        // Typed as View, so callers must cast to use ScrollView methods; null until createToolbox
        // or the setter assigns it.
        return this.toolboxScrollView;
    }

    public void setToolboxScrollView(ScrollView toolboxScrollView) {
        this.toolboxScrollView = toolboxScrollView;
    }
}
