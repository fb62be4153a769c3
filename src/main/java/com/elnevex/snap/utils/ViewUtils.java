/*
 * Static helpers that play XML view animations and, through animation listeners, switch a view's
 * visibility and string tag when the animation starts or ends. The tag is state shared between
 * calls: the slide, bump and fade methods set markers such as "slidein", "slideout", "active",
 * "visible" or "gone", and skip starting when the view already carries their own marker, so a
 * repeated call does not restart a running animation. A view holds one tag, so these methods
 * overwrite each other's markers; that is what lets a slide-out start right after a slide-in. The
 * file also converts dp to pixels and builds a one-off translation with a completion callback.
 */
package com.elnevex.snap.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.elnevex.snap.R;

public class ViewUtils {

    /**
     * When madeVisible is false, the view fades out and gets finalVisibility (View.GONE or
     * View.INVISIBLE, for example) only when the fade ends, so the fade itself stays on screen.
     * When it is true, the view fades in and is forced VISIBLE at the start, and finalVisibility
     * is ignored.
     */
    public static void changeViewAppearance(final Context fragContext, final View view, final boolean madeVisible, final int finalVisibility) {
        if (!madeVisible) {
            final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                    R.anim.fade_out);
            anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // hide controls after animation finished
                    view.setVisibility(finalVisibility);
                    // Forces a relayout so surrounding views can take up the space freed when the
                    // view becomes GONE.
                    view.requestLayout();
                }
            });
            view.startAnimation(anim1);
        } else {
            final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                    (R.anim.fade_in));
            anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    // Visibility is switched at the start because a GONE or INVISIBLE view would
                    // not draw the fade-in.
                    view.requestLayout();
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                }
            });
            view.startAnimation(anim1);
        }
    }

    /**
     * Uses the tag as a flag: it becomes "visible" once a fade-in starts and "gone" when a
     * fade-out starts and again when it ends. A fade-in is skipped while the tag holds "visible",
     * so repeated fade-in calls do not restart it.
     */
    public static void fadeInOrOutAlphaOnlyVisible(final Context fragContext, final View view, final boolean fadeIn) {
        if (fadeIn) {
            final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                    R.anim.fade_in_alpha_only_visible);
            anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    view.setVisibility(View.VISIBLE);
                    // Set on start rather than on end, so a second fade-in requested while this
                    // one runs is already skipped.
                    view.setTag("visible");
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    view.setVisibility(View.VISIBLE);
                }
            });
            // Compares against the literal stored in onAnimationStart, so a call made after a
            // fade-in has started finds "visible" and does nothing.
            if (!fadeIn || view.getTag() != "visible") {
                view.startAnimation(anim1);
            }
        } else {
            final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                    R.anim.fade_out_alpha_only_visible);
            anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    // The view is shown while it fades out so the fade is drawn even if the view
                    // was hidden when the call came.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // hide view after animation finished
                    view.setVisibility(View.GONE);
                    view.setTag("gone");
                }
            });
            // Marked gone as the fade-out starts, so a fade-in asked for while it runs is not skipped.
            view.setTag("gone");
            view.startAnimation(anim1);
        }

    }

    /**
     * Shows the view for the whole fade cycle and leaves it VISIBLE at the end, unlike
     * fadeInFadeOutView, which hides it.
     */
    public static void fadeInFadeOutViewStayVisibleOnce(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_fade_out_once);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(anim1);
    }


    /**
     * Same animation resource as fadeInFadeOutViewStayVisible, but the listener makes the view
     * VISIBLE at the start and GONE at the end.
     */
    public static void fadeInFadeOutView(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_fade_out);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // hide view after animation finished
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(anim1);
    }

    /**
     * No listener, so visibility stays as it was; a hidden view is not drawn during the animation.
     */
    public static void fadeInFadeOutViewStayVisible(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_fade_out);
        view.startAnimation(anim1);
    }

    public static void fadeOutAndIn(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_fade_out_alpha_only);
        view.startAnimation(anim1);
    }

    public static void rotate(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.rotate);
        view.startAnimation(anim1);
    }

    /**
     * While the bump runs, the tag is "active", and a call that finds that marker does nothing, so
     * taps during a bump do not restart it. The tag is set to an empty string at the end, which
     * lets the next call play.
     */
    public static void bump(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.mini_bump);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setTag("active");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setTag("");
            }
        });
        if (view.getTag() != "active") {
            view.startAnimation(anim1);
        }
    }

    /**
     * Makes the view VISIBLE before starting and has no tag guard, so each call restarts the
     * slide.
     */
    public static void slideInShortly(Context context, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.slide_in_shortly);
        view.setVisibility(View.VISIBLE);
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        view.startAnimation(anim1);
    }

    /**
     * The "slidein" marker set on start is not cleared on end here, so later calls are skipped
     * until another method, such as a slide-out, replaces the tag.
     */
    public static void slideInFromBottom(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.slide_in_from_bottom);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setTag("slidein");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        if (view.getTag() != "slidein") {
            view.startAnimation(anim1);
            // Made VISIBLE in the same call, so a view that was GONE can draw the slide.
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guarded by "slideout", so repeated calls during the slide are ignored; the end handler
     * clears the tag and hides the view with GONE.
     */
    public static void slideOutToBottom(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.slide_out_from_bottom);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setTag("slideout");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // hide view after animation finished
                view.setTag("");
                view.setVisibility(View.GONE);
            }
        });
        if (view.getTag() != "slideout") {
            view.startAnimation(anim1);
            // Shown first so a hidden view can be drawn sliding out before the end handler hides
            // it.
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as slideOutToBottom with a different resource. Both use the "slideout" marker, so
     * either one blocks the other while it runs.
     */
    public static void slideOutToBottomFromEight(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.slide_out_from_bottom_eight);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setTag("slideout");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // hide view after animation finished
                view.setTag("");
                view.setVisibility(View.GONE);
            }
        });
        if (view.getTag() != "slideout") {
            view.startAnimation(anim1);
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * No tag guard: each call restarts the animation, and the view is left VISIBLE at both start
     * and end. A null view only skips the start call.
     */
    public static void slideOutSlideIn(Context context, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.slide_out_slide_in);
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }
        });
        if (view != null) {
            view.startAnimation(anim1);
        }
    }

    /**
     * Unlike slideInFromBottom, this clears the "slidein" marker when the slide ends, so later
     * calls run again once it has finished.
     */
    public static void slideIn(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.slide_in);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setTag("slidein");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setTag("");
            }
        });
        if (view.getTag() != "slidein") {
            view.startAnimation(anim1);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the view visible only in onAnimationStart, then hides it with GONE and clears the tag
     * at the end; a call made while the tag is "slideout" is ignored.
     */
    public static void slideOut(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.slide_out);
        anim1.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
                view.setTag("slideout");
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // hide view after animation finished
                view.setVisibility(View.GONE);
                view.setTag("");
            }
        });
        if (view.getTag() != "slideout") {
            view.startAnimation(anim1);
        }
    }

    /**
     * Plays an alpha animation only; visibility is never changed, so a GONE view shows nothing.
     */
    public static void fadeInView(final Context fragContext, final View view, final boolean fadeIn) {
        if (!fadeIn) {
            final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                    R.anim.fade_out_alpha_only);
            view.startAnimation(anim1);
        } else {
            final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                    R.anim.fade_in_alpha_only);
            view.startAnimation(anim1);
        }
    }

    public static void fadeInTilesView1(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_alpha_only_tile);
        // setFillAfter keeps the final alpha after the animation ends instead of snapping back to
        // the view's own alpha.
        anim1.setFillAfter(true);
        view.startAnimation(anim1);
    }

    public static void fadeInTilesView2(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_alpha_only_tile2);
        anim1.setFillAfter(true);
        view.startAnimation(anim1);
    }

    public static void fadeInLayouts(final Context fragContext, final View view) {
        final Animation anim1 = AnimationUtils.loadAnimation(fragContext,
                R.anim.fade_in_layouts);
        anim1.setFillAfter(true);
        view.startAnimation(anim1);
    }

    /**
     * Converts dp to pixels as size times the display density, so 16 dp at density 2.0 gives 32.0
     * px.
     */
    public static float getDpSize(int size, DisplayMetrics disMetrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, disMetrics);
    }

    /**
     * Same conversion, using the metrics from the context's resources, for callers that have no
     * DisplayMetrics at hand.
     */
    public static float getDpSizeSimple(Context context, int size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, metrics);
    }

    /**
     * Random ranges: above 0.7 (30%) plays bump; above 0.5 up to 0.7 (20%) slides in from the
     * bottom; above 0.2 up to 0.5 (30%) rotates; 0.2 or less (20%) keeps crazy_anim. For example,
     * 0.6 fails the first test and picks the slide. The default resource is loaded even when a
     * later branch replaces it.
     */
    public static void makeRandomAnimation(final Context context, final View v) {
        // pick one of several animations based on a random number between 0.0 and 1.0
        double randomNumber = Math.random();
        // default crazy_anim
        Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.crazy_anim);
        // change animation a bit
        if (randomNumber > 0.7) {
            anim1 = AnimationUtils.loadAnimation(context, R.anim.bump);
        } else if (randomNumber > 0.5) {
            anim1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
        } else if (randomNumber > 0.2) {
            anim1 = AnimationUtils.loadAnimation(context, R.anim.rotate);
        }
        v.startAnimation(anim1);
    }

    public static void scaleSmaller(final Context context, final View v) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.scale_smaller);
        // Fill-after keeps the shrunk drawing once the animation is done; because this is a view
        // animation, the layout bounds and touch area stay at the original size.
        anim1.setFillAfter(true);
        v.startAnimation(anim1);
    }

    public static void scaleBigger(final Context context, final View v) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.scale_bigger);
        anim1.setFillAfter(true);
        v.startAnimation(anim1);
    }

    public static void dragSlideUp(final Context context, final View v) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.slide_drag_up);
        // The dragged position persists only in the drawing; the view's layout position does not
        // move.
        anim1.setFillAfter(true);
        v.startAnimation(anim1);
    }

    public static void dragSlideDown(final Context context, final View v) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.slide_drag_down);
        anim1.setFillAfter(true);
        v.startAnimation(anim1);
    }

    public static void lightning(final Context context, final View v) {
        final Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.lightning);
        anim1.setFillAfter(true);
        v.startAnimation(anim1);
    }

    public static void rotateForever(final Context context, final View v) {
        Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.rotate_infin);
        v.startAnimation(anim1);
    }

    public static void rotateOnce(final Context context, final View v) {
        Animation anim1 = AnimationUtils.loadAnimation(context,
                R.anim.rotate_once);
        v.startAnimation(anim1);
    }

    /**
     * Builds a translation in code from deltas relative to the view's current position: start (10,
     * 20) and end (50, 5) give a move of 40 right and 15 up. It runs for 100 ms and keeps the end
     * offset drawn afterwards.
     */
    public static void translateTo(Context context, final View v, float startX, float startY,
                            float endX, float endY, final Runnable callback) {
        float fromXDelta = 0;
        float toXDelta = endX - startX;
        float fromYDelta = 0;
        float toYDelta = endY - startY;
        Animation animation = new TranslateAnimation(fromXDelta,toXDelta,fromYDelta,toYDelta);
        animation.setDuration(100);
        animation.setFillAfter( true );
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once the slide finishes; callback must be non-null, or this throws
                // NullPointerException at the end of the animation.
                callback.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }
}
