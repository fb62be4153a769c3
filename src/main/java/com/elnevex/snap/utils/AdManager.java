/*
 * Builds a black upgrade bar inside a given layout, decides from a stored day of year whether an
 * ad runnable may run, and creates an Appnext interstitial on demand. Both the bar's text and its
 * button flash once shortly after setup, and each opens the Play Store 400 ms after a tap.
 * showAshAd reads and writes the last-ad day through AppSettings, so its decision depends on
 * earlier calls. createAppnextAd hands back any interstitial it is given, so callers keep the
 * returned instance and pass it in again.
 */
package com.elnevex.snap.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;

import java.util.Calendar;

public class AdManager {

    private static String APP_NEXT_POPUP_ID = "YOUR_APPNEXT_PLACEMENT_ID";

    public boolean active = true;
    private Context context;

    private int timeout = 60;
    private int timeoutCount = 0;
    private LinearLayout liLaAds;

    public AdManager(){
    }

    private AdManager getInstance(){
        return this;
    }

    /**
     * Clears the layout and refills it with the button followed by the text. The layout takes taps
     * too, so a tap anywhere on the bar outside the button also leads to the store. The Handlers
     * are built without a Looper argument, so this must run on a thread that has a Looper,
     * normally the UI thread.
     */
    public static void setUpGetProBottomDialog(final Context mContext, final LinearLayout adMobLayout) {

        adMobLayout.setPadding((int) GeneralUtils.getDpSize(mContext, 12), 2, 5, 2);
        adMobLayout.removeAllViews();
        adMobLayout.setBackgroundColor(Color.BLACK);
        adMobLayout.setOrientation(LinearLayout.HORIZONTAL);

        // text
        final TextView tvUpgrade = new TextView(mContext);
        AdManager.generateRandomUpgradeText(mContext, tvUpgrade);
        tvUpgrade.setPadding(20, -2, 0, 0);
        tvUpgrade.setTextColor(Color.LTGRAY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            //noinspection WrongConstant
            tvUpgrade.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        }
        tvUpgrade.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tvUpgrade.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        }
        tvUpgrade.setMinLines(1);
        tvUpgrade.setMaxLines(2);
        tvUpgrade.getPaint().setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // button
        final Button btnUpgrade = new Button(mContext);
        btnUpgrade.setText(mContext.getString(R.string.get_pro_2_how_about_an_upgrade_txt));
        btnUpgrade.setTextSize(12);
        btnUpgrade.setTextColor(Color.WHITE);
        btnUpgrade.setBackgroundResource(R.drawable.style_upgrade_button);
        btnUpgrade.setMaxWidth((int) GeneralUtils.getDpSize(mContext, 250));

        // The text flashes first, and the store opens 400 ms later.
        View.OnClickListener barClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.fadeOutAndIn(mContext, tvUpgrade);
                Handler han = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        GeneralUtils.linkToPlayStore(mContext);
                    }
                };
                han.postDelayed(run, 400);
            }
        };

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.fadeOutAndIn(mContext, btnUpgrade);
                Handler han = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        GeneralUtils.linkToPlayStore(mContext);
                    }
                };
                han.postDelayed(run, 400);

            }
        };

        btnUpgrade.setOnClickListener(buttonClickListener);
        adMobLayout.setOnClickListener(barClickListener);

        // This is a one-time cue at setup. The button flashes at 700 ms and the text 200 ms after
        // that, so the text's flash starts 900 ms after setup.
        Handler han = new Handler();
        Runnable run = new Runnable() {

            @Override
            public void run() {
                ViewUtils.fadeOutAndIn(mContext, btnUpgrade);
                Handler han = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.fadeOutAndIn(mContext, tvUpgrade);

                    }
                };
                han.postDelayed(run, 200);
            }
        };
        han.postDelayed(run, 700);

        adMobLayout.addView(btnUpgrade);
        adMobLayout.addView(tvUpgrade);
    }

    /**
     * Picks one of two cuts of the same string with equal odds. Above 0.5 it drops the last
     * character, otherwise the first two. For example, a 20-character string gives characters 0 to
     * 18 or 2 to 19. The second cut needs at least two characters, or substring throws.
     */
    private static void generateRandomUpgradeText(final Context mContext, final TextView tvUpgrade) {

        double randomNumber = Math.random();
        if(randomNumber > 0.5){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tvUpgrade.setLayoutParams(params);
            tvUpgrade.setText(mContext.getString(R.string.get_pro_5_no_more_advertising).substring(0,mContext.getString(R.string.get_pro_5_no_more_advertising).length() - 1));
        }
        else{
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tvUpgrade.setLayoutParams(params);
            tvUpgrade.setText(mContext.getString(R.string.get_pro_5_no_more_advertising).substring(2,mContext.getString(R.string.get_pro_5_no_more_advertising).length()));
        }
    }

    /**
     * Starts the runnable on a new thread when an ad is due and returns false after a first start,
     * so the caller can record that the first start is over.
     */
    public static boolean showAshAd(final Context mContext, AppSettings mSettings, boolean isFirstStart, final Runnable runnable){
        int lastTimeAdWasShown = mSettings.getLastTimeAdWasShown();

        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        // This groups as (not first start and gap above 2) or gap below 0. With a last day of 10
        // and today 13, the gap is 3, so the runnable runs on a normal start. With a last day of
        // 360 and today 5, the gap is negative after the year turns, so it runs even on a first
        // start.
        if(!isFirstStart && (today - lastTimeAdWasShown > 2) || (today - lastTimeAdWasShown) < 0){
            lastTimeAdWasShown = today;
            Thread checkerThread = new Thread(new Runnable() {
                public void run() {
                    // Gives the new thread a Looper, so Looper-bound objects such as Handlers can
                    // be created inside the runnable.
                    Looper.prepare();
                    runnable.run();
                }
            });
            checkerThread.start();
        }
        if(isFirstStart){
            isFirstStart = false;
            lastTimeAdWasShown = today;
        }
        // Saves today when an ad started or on a first start, and otherwise the earlier day again.
        mSettings.setLastTimeAdWasShown(lastTimeAdWasShown);
        return isFirstStart;
    }

    /**
     * Only with null does it build, mute, start loading and attach the close callback. A non-null
     * ad comes back unchanged, and the callback passed in is not used.
     */
    public static Interstitial createAppnextAd(Context context, Interstitial interstitial_Ad, final Runnable callback) {
        if(interstitial_Ad == null) {
            interstitial_Ad = new Interstitial(context, AdManager.APP_NEXT_POPUP_ID);
            interstitial_Ad.setMute(true);
            interstitial_Ad.loadAd();
            interstitial_Ad.setOnAdClosedCallback(new OnAdClosed() {
                public void onAdClosed() {
                    callback.run();
                }
            });
        }
        return interstitial_Ad;
    }
}
