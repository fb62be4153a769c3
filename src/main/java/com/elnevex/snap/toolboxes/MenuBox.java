/*
 * Wires the main menu: createMenu finds the buttons and two overlays in the given layout, gives
 * the icon buttons their starting look and attaches one click handler per button. Most handlers
 * forward to the MenuClickedListener passed in, which keeps loading, saving, sharing and quitting
 * outside this view, and many then hide the overflow MenuOverlay. Help, About, Enter Key,
 * wallpaper and recommend are handled here through dialogs or started intents. The button fields
 * stay null until createMenu or a setter fills them, so the getters return null before then.
 */
package com.elnevex.snap.toolboxes;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elnevex.snap.R;
import com.elnevex.snap.dialog.DialogCreator;
import com.elnevex.snap.dialog.DialogEnterKey;
import com.elnevex.snap.dialog.DialogHelp;
import com.elnevex.snap.dialog.HelpOverlay;
import com.elnevex.snap.dialog.MenuOverlay;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.IntentCreator;

public class MenuBox extends Toolbox {

    /**
     * Assigned on each createMenu call; the handlers read this field at click time, so a later
     * createMenu also redirects handlers attached earlier.
     */
    private MenuClickedListener clickedListener;
    private ImageButton btnLoadPic, btnTakePic, btnSharePic, btnOverflow, btnAshWeb, btnStartScreenshotCapture, btnOpenScreenshotActivity;
    /**
     * Looked up as Buttons but stored as Views, so the getters expose only View methods.
     */
    private View btnSave, btnSettings, btnResetPic, btnDiscardPic, btnQuit;
    private HelpOverlay helpOverlay;
    private MenuOverlay mOverlay;

    public MenuBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuBox(Context context) {
        super(context);
    }

    /**
     * Most views found here are used without a null check, so mainLayout must contain these IDs or
     * setting a listener or look throws. adMobLayout is only handed to the Enter Key dialog.
     */
    public void createMenu(final Context mContext, View mainLayout, final LinearLayout adMobLayout, final MenuClickedListener menuClickedListener) {
        clickedListener = menuClickedListener;

        Button btnHelp = (Button) mainLayout.findViewById(R.id.help_btn);
        Button btnUseAsWp = (Button) mainLayout.findViewById(R.id.use_as_wp_btn);
        Button btnAbout = (Button) mainLayout.findViewById(R.id.about_btn);
        Button btnRecommend = (Button) mainLayout.findViewById(R.id.recommend_btn);

        btnQuit = (Button) mainLayout.findViewById(R.id.quit_btn);
        btnResetPic = (Button) mainLayout.findViewById(R.id.clear_btn);
        btnDiscardPic = (Button) mainLayout.findViewById(R.id.discard_btn);
        btnSettings = (Button) mainLayout.findViewById(R.id.settings_btn);
        btnSave = (Button) mainLayout.findViewById(R.id.save_btn);
        Button btnEnterKey = (Button) mainLayout.findViewById(R.id.enter_key_btn);
        // Divider that is shown together with the Enter Key button.
        View line = mainLayout.findViewById(R.id.enter_key_line);

        btnOpenScreenshotActivity = (ImageButton) mainLayout.findViewById(R.id.open_screenshot_activity_btn);
        btnLoadPic = (ImageButton) mainLayout.findViewById(R.id.load_pic_btn);
        btnTakePic = (ImageButton) mainLayout.findViewById(R.id.take_pic_btn);
        btnSharePic = (ImageButton) mainLayout.findViewById(R.id.share_btn);
        btnAshWeb = (ImageButton) mainLayout.findViewById(R.id.ash_web_btn);
        btnOverflow = (ImageButton) mainLayout.findViewById(R.id.overflow_btn);

        btnStartScreenshotCapture = (ImageButton) mainLayout.findViewById(R.id.snap_logo_btn);

        // mOverlay is the overflow menu that most item handlers hide after acting; helpOverlay is
        // only passed on to the help dialog.
        mOverlay = (MenuOverlay) mainLayout.findViewById(R.id.overflow_menu_layout);
        helpOverlay = (HelpOverlay) mainLayout.findViewById(R.id.help_overlay_layout);

        // Enter Key is shown unless isPro returns exactly 1; for example a result of 0 leaves
        // showEnterKey at 1, so the button is made visible below. When it is not shown, this
        // method never touches its visibility, so the layout's own value stays.
        int showEnterKey = 1;
        if (GeneralUtils.isPro(mContext) == 1) {
            showEnterKey = 0;
        }

        // Alpha 204 at scale 1.0 matches what resetHighlightButton sets, so these five icons start
        // in the state unhighlight returns them to. The two screenshot buttons are not given this
        // look.
        ButtonHighlighting.setAlphaAndScaleButton(btnLoadPic, 204, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnAshWeb, 204, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnTakePic, 204, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnSharePic, 204, 1.0f);
        ButtonHighlighting.setAlphaAndScaleButton(btnOverflow, 204, 1.0f);

        getBtnLoadPic().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery pick intent is only built here; the listener receives it and decides
                // how to start it and handle the result.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                clickedListener.onLoadPic(photoPickerIntent);
            }
        });
        getBtnSave().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overflow items run the callback first and then close the menu.
                clickedListener.onSave();
                mOverlay.hide();
            }
        });

        // Load, take, share, discard, recommend and both screenshot buttons leave the overflow
        // menu as it is.
        getBtnTakePic().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onTakePic();
            }
        });

        getBtnSharePic().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onShare();
            }
        });
        // A click on the overlay itself, rather than on one of its items, closes the menu.
        mOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverlay.hide();
            }
        });
        // Any visibility other than VISIBLE, INVISIBLE included, counts as hidden here, so the
        // next click shows the menu.
        btnOverflow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If overflow menu is hidden => show
                if (mOverlay.getVisibility() != View.VISIBLE) mOverlay.show();
                else mOverlay.hide();
            }
        });
        btnHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help dialog receives the helpOverlay found in the same layout.
                DialogHelp dialogHelp = new DialogHelp(mContext, helpOverlay);
                dialogHelp.show();
                mOverlay.hide();
            }
        });

        getBtnSettings().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onShowSettings();
                mOverlay.hide();
            }
        });
        getBtnResetPic().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onReset();
                mOverlay.hide();
            }
        });
        getBtnDiscardPic().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onDiscardPic();
            }
        });
        getBtnAshWeb().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onUseAshWeb();
                mOverlay.hide();
            }
        });
        getBtnQuit().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onQuit();
                mOverlay.hide();
            }
        });

        if (showEnterKey != 0) {
            btnEnterKey.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            // The listener is attached only when the button is shown, so otherwise nothing here
            // handles its clicks.
            btnEnterKey.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogEnterKey dialogEnterKey = new DialogEnterKey(mContext, adMobLayout);
                    dialogEnterKey.show();
                    mOverlay.hide();
                }
            });
        }
        btnAbout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogCreator.createAboutDialog(mContext);
                mOverlay.hide();
            }
        });

        btnUseAsWp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SET_WALLPAPER is wrapped in a chooser, so the user picks the app that
                // handles it; the chooser title comes from R.string.use_as_wallpaper.
                Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
                mContext.startActivity(Intent.createChooser(wallpaperIntent, mContext.getString(R.string.use_as_wallpaper)));
                mOverlay.hide();
            }
        });
        btnRecommend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recommend intent comes from IntentCreator and is started straight from the
                // given Context.
                Intent intentRec = IntentCreator.createRecommendIntent(mContext);
                mContext.startActivity(intentRec);
            }
        });

        btnStartScreenshotCapture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo button asks the listener to start capture; the other screenshot button
                // calls onShowScreenshotCaptureActivity instead.
                clickedListener.onStartScreenshotCapture();
            }
        });
        btnOpenScreenshotActivity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedListener.onShowScreenshotCaptureActivity();
            }
        });
    }

    /**
     * Both wrappers always return true; below Honeycomb the button is left unchanged because
     * ButtonHighlighting skips the whole change there.
     */
    public boolean highlight(ImageButton img) {
        ButtonHighlighting.highlightButton(img);
        return true;
    }

    public boolean unhighlight(ImageButton img) {
        ButtonHighlighting.resetHighlightButton(img);
        return true;
    }

    /**
     * Callbacks the host implements; click handlers call them on the UI thread, one per click, and
     * only onLoadPic receives a prepared intent.
     */
    public interface MenuClickedListener {
        void onLoadPic(Intent intent);

        void onTakePic();

        void onSave();

        void onShare();

        void onQuit();

        void onReset();

        void onShowSettings();

        void onDiscardPic();

        void onUseAshWeb();

        void onStartScreenshotCapture();

        void onShowScreenshotCaptureActivity();
    }

    /**
     * A setter replaces the field but does not move any listener: the handler attached by
     * createMenu stays on the button found then, and a later createMenu overwrites a value set
     * earlier.
     */
    public ImageButton getBtnLoadPic() {
        return btnLoadPic;
    }

    public void setBtnLoadPic(ImageButton loadPicBtn) {
        this.btnLoadPic = loadPicBtn;
    }

    public ImageButton getBtnAshWeb() {
        return btnAshWeb;
    }

    public void setBtnAshWeb(ImageButton ashWebBtn) {
        this.btnAshWeb = ashWebBtn;
    }

    public ImageButton getBtnTakePic() {
        return btnTakePic;
    }

    public void setBtnTakePic(ImageButton takePicBtn) {
        this.btnTakePic = takePicBtn;
    }

    public ImageButton getBtnSharePic() {
        return btnSharePic;
    }

    public void setBtnSharePic(ImageButton sharePicBtn) {
        this.btnSharePic = sharePicBtn;
    }

    public ImageButton getBtnOverflow() {
        return btnOverflow;
    }

    public void setBtnOverflow(ImageButton btnOverflow) {
        this.btnOverflow = btnOverflow;
    }

    public View getBtnSave() {
        return btnSave;
    }

    public View getBtnSettings() {
        return btnSettings;
    }

    public View getBtnResetPic() {
        return btnResetPic;
    }

    public View getBtnDiscardPic() {
        return btnDiscardPic;
    }

    public View getBtnQuit() {
        return btnQuit;
    }

    /**
     * Null until createMenu has run.
     */
    public MenuOverlay getmOverlay() {
        return mOverlay;
    }

    public ImageButton getBtnStartScreenshotCapture() {
        return btnStartScreenshotCapture;
    }

    public void setBtnStartScreenshotCapture(ImageButton btnStartScreenshotCapture) {
        this.btnStartScreenshotCapture = btnStartScreenshotCapture;
    }

}
