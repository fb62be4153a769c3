/*
 * Moves views to absolute x/y positions with ObjectAnimator on API 11 and up, using a different
 * easing curve in each method, and on older platforms falls back to moveInOlderAPI, which jumps
 * the view there through FrameLayout margins with no animation. Instance methods keep the last
 * started animator in anime so the next move can end it first. The static variants create a
 * throwaway animator on each call and never touch that field. The instance also keeps a Context
 * for loading the XML rotation, while moveZoom swaps a button image after a zoom and
 * animFadeOutAndScale hands a loaded animation back to the caller.
 */
package com.elnevex.snap.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.elnevex.snap.R;

public class SnapAnimation {
    DisplayMetrics display;
    Context context;
    /**
     * Last animator started by an instance method; moveView, moveViewSlowDown and overshootView
     * end it if it is still running before starting their own.
     */
    ObjectAnimator anime;
    ImageButton btnToggleToolbar;

    public SnapAnimation(DisplayMetrics display, Context con) {
        this.display = display;
        this.context = con;
    }

    /**
     * Unlike the other instance moves, this one does not end a running animator first; it only
     * replaces the reference in anime, so an earlier move keeps running alongside this one.
     */
    public void moveViewOutOfWindow(View view, float x, float y, long time) {
        // ObjectAnimator exists from API 11; below that the view is placed directly, with no
        // animation.
        if (Build.VERSION.SDK_INT >= 11) {
            // The "x" and "y" properties are the view's absolute position (left plus translation),
            // so x and y are targets, not offsets.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            anime = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
            anime.setDuration(time);
            anime.setInterpolator(new AccelerateDecelerateInterpolator());
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public void moveView(View view, float x, float y, long time) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (anime != null && anime.isRunning()) {
                // end() jumps a running animation straight to its final values and stops it, so
                // the view starts the new move from where the old one would have finished rather
                // than from mid-way.
                anime.end();
            }
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            anime = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
            anime.setDuration(time);
            anime.setInterpolator(new AccelerateDecelerateInterpolator());
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public void moveViewSlowDown(View view, float x, float y, long time) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (anime != null && anime.isRunning()) {
                anime.end();
            }
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            anime = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
            anime.setDuration(time);
            // Decelerate starts fast and eases into the target, unlike the ease-in-ease-out curve
            // of moveView.
            anime.setInterpolator(new DecelerateInterpolator());
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public void overshootView(View view, float x, float y, long time, float tension) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (anime != null && anime.isRunning()) {
                anime.end();
            }
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            anime = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
            anime.setDuration(time);
            // Tension is scaled down tenfold: 20 becomes 2.0, the OvershootInterpolator default,
            // and larger values overshoot further past the target before settling.
            anime.setInterpolator(new OvershootInterpolator(tension / 10));
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public void setDisplaySize(DisplayMetrics dvDisplay) {
        this.display = dvDisplay;
    }

    /**
     * Each static variant allocates a local animator, so it cannot end a previous move, and two
     * calls on one view run at the same time. This one uses an accelerate curve, so the view
     * reaches the target at full speed.
     */
    public static void staticMoveViewOutOfWindow(View view, float x, float y, long time) {
        if (Build.VERSION.SDK_INT >= 11) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
            anime.setDuration(time);
            anime.setInterpolator(new AccelerateInterpolator());
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public static void staticMoveView(View view, float x, float y, long time) {
        if (Build.VERSION.SDK_INT >= 11) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(view,
                    pvhX, pvhY);
            anime.setDuration(time);
            anime.setInterpolator(new AccelerateDecelerateInterpolator());
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public static void staticMoveViewSlowDown(View view, float x, float y, long time) {
        if (Build.VERSION.SDK_INT >= 11) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(view,
                    pvhX, pvhY);
            anime.setDuration(time);
            anime.setInterpolator(new DecelerateInterpolator());
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public static void staticOvershootView(View view, float x, float y, long time, float tension) {
        if (Build.VERSION.SDK_INT >= 11) {
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", x);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", y);
            ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
            anime.setDuration(time);
            anime.setInterpolator(new OvershootInterpolator(tension / 10));
            anime.start();
        } else {
            moveInOlderAPI(view, x, y);
        }
    }

    public void rotate(View view) {
        // Uses the context passed to the constructor; an XML view animation only transforms the
        // drawing, not the view's layout position.
        Animation ani = AnimationUtils.loadAnimation(context, R.anim.fixed_rotate);
        view.startAnimation(ani);
    }

    public void setBtnToggleToolbar(ImageButton imgBtn) {
        this.btnToggleToolbar = imgBtn;
    }

    /**
     * Compares the button's tag, as a string, with the resource id. A non-null tag that differs
     * plays the zoom and swaps the image at its end; a null or equal tag only stores the id and
     * leaves the image alone. Example: tag 5 and replacingView 5 give "5".equals("5"), so nothing
     * animates.
     */
    public static void moveZoom(final ImageButton view, Context mContext, final int replacingView) {
        if (view.getTag() != null && !view.getTag().toString().equals(replacingView + "")) {
            Animation ani = AnimationUtils.loadAnimation(mContext,
                    R.anim.clicked_zoom);
            view.startAnimation(ani);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // after animation finished
                    view.setImageResource(replacingView);
                    // Storing the new id as the tag lets a repeated call with the same id skip the
                    // zoom.
                    view.setTag(replacingView);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // On the first call the tag is null, so the id is recorded without setting the image;
            // the button keeps the image it already shows.
            view.setTag(replacingView);
        }
    }

    public static void moveInOlderAPI(View view, float x, float y) {
        // The cast requires the view's parent to be a FrameLayout; any other layout params type
        // throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
                .getLayoutParams();
        // Positions are truncated to whole pixels, so 12.7 becomes a margin of 12.
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }

    public static Animation animFadeOutAndScale(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.button_fade_scale);
    }

}
