/*
 * Counts taps on the logo button and reacts at set totals: every tap buzzes the logo, and the
 * count selects toasts, a shake of the drawing view and the about dialog. createSnapLogoBtn must
 * run before any tap, because it stores the context and views that the click listener reads.
 */
package com.elnevex.snap.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogCreator;

public class SuperSecret {
    private ImageButton snapLogo;
    private Context context;
    private View view;
    /**
     * Kept per instance and never reset, so each fixed milestone fires once, and calling
     * createSnapLogoBtn again keeps the old count.
     */
    private int superSecretCounter = 0;

    public void createSnapLogoBtn(Context mContext, ImageButton btnSnapLogo, View drawView) {
        this.snapLogo = btnSnapLogo;
        this.context = mContext;
        this.view = drawView;

        // Loaded once and reused on every tap; starting an animation on the logo replaces the one
        // still running.
        final Animation animBuzz = AnimationUtils.loadAnimation(context, R.anim.buzz_snap_logo);
        final Animation animBuzz3 = AnimationUtils.loadAnimation(context, R.anim.buzz3_snap_logo);
        final Animation animBuzzz = AnimationUtils.loadAnimation(context, R.anim.bzz_snap_logo);

        btnSnapLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                superSecretCounter++;
                snapLogo.startAnimation(animBuzz);
                // A separate if outside the chain below; the count 3 matches none of the later
                // branches, so nothing else runs on that tap.
                if (superSecretCounter == 3) {
                    Toast.makeText(context, "Hihi ..", Toast.LENGTH_SHORT).show();
                }
                if (superSecretCounter == 6) {
                    Toast.makeText(context, "Yey!", Toast.LENGTH_SHORT).show();
                    view.startAnimation(animBuzz3);
                } else if (superSecretCounter == 9) {
                    Toast.makeText(context, "YEYYYY !!!", Toast.LENGTH_SHORT).show();
                    DialogCreator.createAboutDialog(context);
                } else if (superSecretCounter == 10) {
                    Toast.makeText(context, "YEYYYY !!!", Toast.LENGTH_SHORT).show();
                } else if (superSecretCounter == 13) {
                    Toast.makeText(context, ". . .", Toast.LENGTH_SHORT).show();
                    snapLogo.startAnimation(animBuzzz);
                } else if (superSecretCounter == 18) {
                    Toast.makeText(context, "Lina war hier", Toast.LENGTH_LONG).show();
                    snapLogo.startAnimation(animBuzzz);
                } else if (superSecretCounter > 18) {
                    snapLogo.startAnimation(animBuzzz);
                    if (superSecretCounter % 9 == 0) {
                        view.startAnimation(animBuzz3);
                    }
                }
            }
        });

    }
}
