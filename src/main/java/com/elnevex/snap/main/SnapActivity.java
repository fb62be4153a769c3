/*
 * Hosts the picture editor, whose starting picture comes from a SCREENSHOT extra, a view, edit or
 * send intent, the last auto-save or a default picture, in that priority. The picture is wrapped
 * in a DrawView with its toolboxes. onResume waits for privacy acceptance, then startApp checks
 * permissions, loads settings and the picture, builds the menu, registers the screenshot observer
 * and prepares ads. Menu actions launch other activities through startActivityForResult, and
 * onActivityResult applies their results. mPicOps carries the edited bitmap from the loaders to
 * createDrawView and back in autoSave. isAutoSaveAllowed lets a menu action skip the next onPause
 * auto-save.
 */
package com.elnevex.snap.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.elnevex.snap.R;
import com.elnevex.snap.ScreenshotCapturer.FloatingScreenshotService;
import com.elnevex.snap.ScreenshotCapturer.ScreenCaptureActivity;
import com.elnevex.snap.ScreenshotCapturer.Shortcut;
import com.elnevex.snap.dialog.DialogAshWeb;
import com.elnevex.snap.dialog.DialogAshWebLegal;
import com.elnevex.snap.dialog.DialogCreator;
import com.elnevex.snap.dialog.DialogHowToScreenshot;
import com.elnevex.snap.dialog.DialogPrivacy;
import com.elnevex.snap.dialog.DialogUpgradeToPro;
import com.elnevex.snap.dialog.HelpOverlay;
import com.elnevex.snap.dialog.NDialogAshAd;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.draw.EditMode;
import com.elnevex.snap.observer.ObserveScreenshotService;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.toolboxes.MenuBox;
import com.elnevex.snap.toolboxes.ToolSettingsBox;
import com.elnevex.snap.toolboxes.Toolbox;
import com.elnevex.snap.utils.AdManager;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.ImageFileDecoder;
import com.elnevex.snap.utils.IntentCreator;
import com.elnevex.snap.utils.LicenseKey;
import com.elnevex.snap.utils.PermissionUtils;
import com.elnevex.snap.utils.PicOperations;
import com.elnevex.snap.utils.SharedPrefsUtils;
import com.elnevex.snap.utils.SnapAnimation;
import com.elnevex.snap.utils.ViewUtils;

import java.io.File;

public class SnapActivity extends Activity {

    /**
     * Request codes sent with startActivityForResult and matched in onActivityResult's switch;
     * each must stay distinct from the others or results would be routed to the wrong case.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int LOAD_PHOTO = 100;
    /**
     * Extra key holding a picture path, read by the observer receiver and by
     * checkAndLoadScreenshot; both remove it once loaded.
     */
    public static final String SCREENSHOT = "Screenshot";
    public static final String DONT_DELETE = "dont_delete";
    private static final int SHARE_FILE = 400;
    private static final int SAVE_FILE = 300;
    private static final int SETTINGS = 90;
    /**
     * When the launch intent has this extra, createDrawView skips the toolbox fade-in and
     * loadScreenshot posts its redraw at once instead of after 1700 ms.
     */
    public static final String FAST = "fast";
    private ImageButton btnZoom;
    public DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    private Context mContext = this;
    private Intent mIntent;
    private Intent mScreenshotIntent;
    private FrameLayout mainLayout;
    private ToolSettingsBox mToolSettingsBox;
    /**
     * Static counter shared by all instances; startApp prepares an Appnext interstitial when it is
     * even, and onBackPressed shows one when it is divisible by 3.
     */
    public static int adShown = 0;

    private AppSettings mSettings;
    private Toolbox mToolbox;
    private PicOperations mPicOps = new PicOperations();
    private Uri photoUri;
    /**
     * onPause auto-saves only while this is true; a false value skips exactly one auto-save,
     * because onPause then sets it back to true.
     */
    private boolean isAutoSaveAllowed = true;
    /**
     * Set once the privacy dialog is dismissed or the policy was already accepted; after that
     * onResume calls startApp directly.
     */
    private boolean hasSetUp = false;

    private File file;

    protected boolean hasJustReceived = false;
    protected boolean isFirstStart = false;
    /**
     * Remembered by zoomClicked so that leaving zoom mode restores the tool in use before it; it
     * starts as ZOOMING.
     */
    private int lastEditMode = EditMode.ZOOMING;
    /**
     * Set just before the camera is launched and passed to handleCameraRequest with the result.
     */
    protected long captureTime = 0;

    private DrawView mDrawView;
    private Handler loadHandler;

    private MenuBox menu;

    public Handler ashAdHandler;
    private DialogPrivacy dialogPrivacy;

    private Interstitial interstitial_Ad;

    /**
     * Registered through ObserveScreenshotService.createObserver in startApp when the observer
     * setting is on. A broadcast carrying a SCREENSHOT extra loads that path and is kept in
     * mScreenshotIntent so the SAVE_FILE result can reload it later.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey(SCREENSHOT)) {
                mPicOps.setEditedBitmap(null);
                mScreenshotIntent = intent;
                loadScreenshot(mScreenshotIntent.getExtras().getString(SCREENSHOT));
                hasJustReceived = true;
                // Removing the extra from the cached launch intent keeps checkAndLoadScreenshot
                // from loading it again on the next resume.
                mIntent.removeExtra(SCREENSHOT);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // App shortcuts need API 25 (N_MR1), so the shortcut update runs only there and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            Shortcut.updateShowScreenshotButton(this);
        }

        // Built here and handed to MenuBox in createMenu. Each action that leaves for another
        // activity clears isAutoSaveAllowed, so the onPause that follows does not auto-save a
        // second time.
        clickedListener = new MenuBox.MenuClickedListener() {
            @Override
            public void onLoadPic(Intent photoPickerIntent) {
                startActivityForResult(photoPickerIntent, LOAD_PHOTO);
            }

            @Override
            public void onStartScreenshotCapture() {
                // Drawing is finished and saved now, and the next onPause auto-save is suppressed,
                // because this activity finishes right after handing over to the capture activity
                // in a cleared task.
                wrapUpDrawing();
                autoSave();
                isAutoSaveAllowed = false;
                Intent intent = new Intent(mContext, ScreenCaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Only when the floating service is not running does the capture activity get the
                // "start" extra and action.
                if(!FloatingScreenshotService.isRunning) {
                    intent.putExtra("start", true);
                    intent.setAction("start");
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void onShowScreenshotCaptureActivity() {
                wrapUpDrawing();
                autoSave();
                isAutoSaveAllowed = false;
                Intent intent = new Intent(mContext, ScreenCaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSave() {
                isAutoSaveAllowed = false;
                // The current drawing is stored in mPicOps before the folder chooser opens; the
                // SAVE_FILE result then writes it with savePic.
                mPicOps.setEditedBitmap(mDrawView.getBitmap());
                Intent intent = IntentCreator.createDirIntent(mContext, mSettings);
                startActivityForResult(intent, SAVE_FILE);
            }

            @Override
            public void onTakePic() {
                autoSave();
                isAutoSaveAllowed = false;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "image.jpg");

                // A new MediaStore entry is inserted only when checkPermissions returns false;
                // otherwise photoUri keeps its earlier value, possibly null, and that value is
                // passed as the capture output.
                if(!PermissionUtils.checkPermissions(mContext)) {
                    photoUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                mDrawView.setEditMode(EditMode.ZOOMING, false);

                captureTime = System.currentTimeMillis();

                // If no installed app handles the capture intent, nothing is started.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, CAMERA_REQUEST);
                }
            }

            @Override
            public void onShare() {
                // autoSave runs before the null check because it does nothing without a draw view;
                // the share intent is built from mPicOps after that save.
                autoSave();
                if (mDrawView == null) {
                    return;
                }
                mDrawView.setEditMode(EditMode.ZOOMING, false);
                isAutoSaveAllowed = false;
                Intent intent = IntentCreator.createShareIntent(mContext, mPicOps, mSettings);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), SHARE_FILE);
            }

            @Override
            public void onShowSettings() {
                isAutoSaveAllowed = false;
                Intent intent = IntentCreator.createToggleSettingsIntent(mContext, mSettings);
                startActivityForResult(intent, SETTINGS);
            }

            @Override
            public void onReset() {
                mDrawView.getDvEditMode().clear();
            }

            @Override
            public void onDiscardPic() {
                // Discarding is tried only when the draw view yields a bitmap. On success the
                // gallery is refreshed and a new start picture is shown. Otherwise a dialog asks
                // about deleting the file at the current path, and both of its buttons finish the
                // activity.
                mPicOps.setEditedBitmap(mDrawView.getBitmap());
                boolean deleted = false;
                if (mPicOps.getEditedBitmap() != null) {
                    deleted = mPicOps.discardPic(mSettings.getSavePath(mContext), mContext);
                }
                isAutoSaveAllowed = false;
                // The path is captured before the dialog opens, so the Yes button deletes the file
                // that was current at this moment.
                file = new File(mPicOps.getCurrentPicturePath());
                if (deleted) {
                    Toast.makeText(mContext, mContext.getString(R.string.screenshot_has_been_discarded), Toast.LENGTH_SHORT).show();
                    mPicOps.updateGallery(mContext, menu.getmOverlay(), file);
                    createFirstPic();
                } else {
                    AlertDialog.Builder builder = DialogCreator.createDeleteDialog(mContext);
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            mPicOps.deleteFile(file);
                            Toast.makeText(mContext, mContext.getString(R.string.screenshot_has_been_discarded), Toast.LENGTH_SHORT).show();
                            d.cancel();
                            mPicOps.updateGallery(mContext, menu.getmOverlay(), file);

                            finish();
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onUseAshWeb() {
                // When isPro returns 0, the upgrade dialog appears instead of the web feature.
                if (GeneralUtils.isPro(mContext) == 0) {
                    DialogUpgradeToPro dialog = new DialogUpgradeToPro(mContext, true);
                    dialog.show();
                } else {
                    // Unlike the other actions, this one keeps auto-save enabled for the next
                    // pause.
                    isAutoSaveAllowed = true;
                    mPicOps.setEditedBitmap(mDrawView.getBitmap());
                    // The legal dialog is skipped once its don't-ask-again setting is stored.
                    if (mSettings.isAshWebLegalDontAskAgain()) {
                        DialogAshWeb ashWebDialog = new DialogAshWeb(mContext, mPicOps, mSettings);
                        ashWebDialog.show();
                    } else {
                        DialogAshWebLegal ashWebLegal = new DialogAshWebLegal(mContext, mSettings, mPicOps);
                        ashWebLegal.show();
                    }
                }
            }

            @Override
            public void onQuit() {
                // The observer service is stopped and the temporary undo pictures deleted only
                // when the observer setting is off; with it on, both are kept.
                if (!mSettings.isObserverOn()) {
                    Intent stopIntent = new Intent(mContext, ObserveScreenshotService.class);
                    mContext.stopService(stopIntent);
                    if (mDrawView != null && mDrawView.getDvUndo() != null) {
                        mDrawView.getDvUndo().deleteAllTemporaryPics();
                    }
                }

                wrapUpDrawing();

                finish();
            }
        };
    }

    /**
     * Null-safe, because it is called from menu actions and results that may come before any draw
     * view exists; it switches the view to zooming with false as setEditMode's second argument.
     */
    private void wrapUpDrawing(){
        if(mDrawView != null){
            mDrawView.setEditMode(EditMode.ZOOMING, false);
        }
    }

    /*
    * Load saved file and settings or create new ones
    * */
    @Override
    protected void onResume() {
        super.onResume();
        // The layout is shown here and hidden again in onStop.
        findViewById(R.id.main_layout).setVisibility(View.VISIBLE);

        // On first use startApp waits until the privacy dialog is dismissed. The dialogPrivacy
        // null check keeps a second resume from opening another dialog while the first is still
        // pending.
        if (!hasSetUp) {
            if (!SharedPrefsUtils.hasAcceptedPrivacyPolicy(this)) {
                if (dialogPrivacy == null) {
                    dialogPrivacy = new DialogPrivacy(this);
                    dialogPrivacy.show();

                    dialogPrivacy.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            startApp();
                            hasSetUp = true;
                        }
                    });
                }
            }
            else {
                hasSetUp = true;
                startApp();
            }
        } else {
            startApp();
        }
    }


    @Override
    protected void onPause() {
        if (mainLayout != null) {
            mainLayout.setAlpha(1);
        }

        // A false flag means a menu action already saved or left on purpose; it is re-armed for
        // the next pause.
        if(isAutoSaveAllowed) {
            autoSave();
        } else {
            isAutoSaveAllowed = true;
        }

        // Window and transition animations are set to zero on both sides of super.onPause, so
        // leaving the activity shows no transition.
        getWindow().setWindowAnimations(0);
        overridePendingTransition(0, 0);

        super.onPause();
        getWindow().setWindowAnimations(0);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        findViewById(R.id.main_layout).setVisibility(View.GONE);
        super.onStop();
    }

    /**
     * Runs on every resume after setup, so the intent, menu, observer and ads are re-evaluated
     * each time. If permissions are needed and not asked too often, it counts the request and asks
     * again. If they are still needed after that, it shows a toast and finishes. Only with
     * permissions in place does the full setup run.
     */
    private void startApp(){
        if (PermissionUtils.arePermissionsNeeded(mContext) && !PermissionUtils.askedTooOften()) {
            PermissionUtils.deniedPermission++;
            PermissionUtils.checkPermissions(mContext);
        } else if (PermissionUtils.arePermissionsNeeded(mContext)) {
            Toast.makeText(this, getString(R.string.permission_needed), Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (mainLayout != null) {
                mainLayout.setAlpha(1);
            }

            // For free builds, a return of 0 from isPro triggers the promo-time check; when not
            // unlocked, online and isPro returns 2, the license key is verified online.
            if (GeneralUtils.isFree(mContext)) {
                if (GeneralUtils.isPro(mContext) == 0) {
                    GeneralUtils.checkAppTurboPromoTime(mContext);
                }
                if (!GeneralUtils.isAppTurboUnlocked(mContext) && GeneralUtils.isOnline(mContext)) {
                    if (GeneralUtils.isPro(mContext) == 2) {
                        LicenseKey.checkKeyFileOnline(mContext);
                    }
                }
            }
            btnZoom = (ImageButton) findViewById(R.id.zoom_btn);

            getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

            // onNewIntent replaces the activity intent with setIntent, so copying it here lets the
            // following resume process a newly delivered intent.
            if (getIntent() != null) {
                mIntent = getIntent();
            }
            // Settings are loaded once per instance; createSettings sets isFirstStart when loading
            // fails.
            if (mSettings == null) {
                createSettings();
            }


            // Temporary undo pictures of the previous drawing are removed before a new picture is
            // chosen.
            if (mDrawView != null && mDrawView.getDvUndo() != null) {
                mDrawView.getDvUndo().deleteAllTemporaryPics();
            }
            // The extra is removed at once, so later resumes fall through to
            // checkAndLoadScreenshot instead of reloading the latest auto-save.
            if (mIntent.hasExtra("get_last_screenshot")) {
                mIntent.removeExtra("get_last_screenshot");
                createLatestScreenshot();
                if (mPicOps.getEditedBitmap() != null) {
                    createDrawView(mPicOps.getEditedBitmap());
                }
            } else {
                // When no screenshot or external picture was loaded, an online check gates the ash
                // ad. showAshAd returns the new isFirstStart, and its callback posts an
                // isAdAvailable message when an ad exists. createFirstPic runs only if mPicOps
                // holds no bitmap yet.
                if (!checkAndLoadScreenshot()) {
                    if (GeneralUtils.isOnline(mContext)) {
                        isFirstStart = AdManager.showAshAd(mContext, mSettings, isFirstStart, new Runnable() {
                            public void run() {
                                ashAdHandler = GeneralUtils.createAshAdHandler(mContext);
                                if (NDialogAshAd.checkIfAdAvailable()) {
                                    Message msg = ashAdHandler.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isAdAvailable", true);
                                    msg.setData(bundle);
                                    ashAdHandler.sendMessage(msg);
                                }
                            }
                        });
                    }
                    if (mPicOps.getEditedBitmap() == null) {
                        createFirstPic();
                    }
                }
            }
            // The menu is rebuilt on every startApp, and the observer is registered each time its
            // setting is on.
            createMenu();
            if (mSettings.isObserverOn()) {
                ObserveScreenshotService.createObserver(this, receiver);
            }

            if (mainLayout != null) {
                mainLayout.setAlpha(1);
            }
            // The interstitial is prepared only when online, isPro returns 0 and adShown is even;
            // closing it runs adClosed.
            if (GeneralUtils.isOnline(mContext) && GeneralUtils.isPro(mContext) == 0) {
                if (adShown % 2 == 0) {
                    Appnext.init(mContext);
                    interstitial_Ad = AdManager.createAppnextAd(this, interstitial_Ad, new Runnable() {
                        @Override
                        public void run() {
                            adClosed();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver not registered on this
        // context, for example with the observer off; that case is only logged.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException excp) {
            Log.d("%%%", "unregister receiver " + excp.getMessage());
        }
        if (mDrawView != null && mDrawView.getDvUndo() != null) {
            mDrawView.getDvUndo().deleteAllTemporaryPics();
        }

        super.onDestroy();
    }

    /*
     * Receive intent when invoked from external apps
     * */
    @Override
    protected void onNewIntent(Intent intent) {
        // Only view, edit and send actions or intents with extras replace the activity intent; the
        // following onResume reads it into mIntent through startApp.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW) ||
                    intent.getAction().equals(Intent.ACTION_EDIT) ||
                    intent.getAction().equals(Intent.ACTION_SEND)) {
                setIntent(intent);
            }
        }
        if (intent.getExtras() != null) {
            setIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultHandler resultHandler = new ResultHandler();

        switch (requestCode) {
            case SETTINGS:
                if (resultCode == RESULT_OK) {
                    resultHandler.handleSettings(this, data, mPicOps, mSettings);
                }
                break;
            case LOAD_PHOTO:
                if (resultCode == RESULT_OK) {
                    wrapUpDrawing();
                    // The draw view is built only when handleSelectPhoto succeeds. The picture
                    // name is then taken from the gallery file when that path can be resolved.
                    if (resultHandler.handleSelectPhoto(mContext, data, mPicOps, getContentResolver(), mDisplayMetrics)) {
                        createDrawView(mPicOps.getEditedBitmap());

                        String galleryPath = PicOperations.getPathFromGalleryPath(data.getData(), getContentResolver());
                        if (galleryPath != null) {
                            File file = new File(galleryPath);
                            mPicOps.setCurrentPictureName(file.getName());
                        }
                    }
                }
                break;
            case SHARE_FILE:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.pic_was_shared), Toast.LENGTH_SHORT).show();
                }
                break;
            case SAVE_FILE:
                if (resultCode == RESULT_OK) {
                    // Folder and file name come back from the directory chooser; savePic writes
                    // the bitmap stored by onSave using the format and compression settings.
                    String folder = data.getStringExtra("Folder");
                    String fileName = data.getStringExtra("FileName");
                    mPicOps.savePic(folder, mSettings.isFileFormatJpg(), mSettings.getCompression(), this, false, fileName);
                    // After saving, a screenshot that arrived through the receiver and is still
                    // held in mScreenshotIntent is loaded when the result asks for it with
                    // GetScreenshot.
                    if (data != null && data.hasExtra("GetScreenshot") &&
                            mScreenshotIntent.getExtras() != null) {
                        loadScreenshot(mScreenshotIntent.getExtras().getString(SCREENSHOT));
                    }
                }
                break;
            case CAMERA_REQUEST:
                if (resultCode == RESULT_OK) {
                    if (resultHandler.handleCameraRequest(this, data, mPicOps, mSettings, mDisplayMetrics, getContentResolver(),
                            captureTime, photoUri)) {
                        createDrawView(mPicOps.getEditedBitmap());
                    }
                } else {
                    // On cancel, the MediaStore entry created before launching the camera is
                    // removed again.
                    PicOperations.deleteThumbnailFromUri(mContext, photoUri);
                }
                break;
        }
    }

    /**
     * Runs when the interstitial closes. Example: adShown 0 on back press shows the ad and becomes
     * 1. Closing it calls onBackPressed with 1, which is not divisible by 3, so it becomes 2 and
     * the activity leaves. This increment then makes 3, so the next back press shows an ad again.
     */
    private void adClosed() {
        onBackPressed();
        adShown++;
    }

    @Override
    public void onBackPressed() {
        // Every branch increments adShown. Without an ad, the activity finishes when the floating
        // service runs; otherwise the task moves to the back and the activity stays alive.
        if (GeneralUtils.isOnline(mContext) && GeneralUtils.isPro(mContext) == 0) {
            if (adShown % 3 == 0) {
                adShown++;
                interstitial_Ad = AdManager.createAppnextAd(this, interstitial_Ad, new Runnable() {
                    @Override
                    public void run() {
                        adClosed();
                    }
                });
                interstitial_Ad.showAd();
            } else {
                adShown++;
                if(FloatingScreenshotService.isRunning){
                    finish();
                } else {
                    moveTaskToBack(true);
                }
            }
        } else {
            adShown++;
            if(FloatingScreenshotService.isRunning){
                finish();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * The show-last-image setting chooses between the latest auto-save and the default picture; a
     * draw view is built only if one of them yields a bitmap.
     */
    private void createFirstPic() {
        if (!mSettings.isShowLastImageOnStart()) {
            createDefaultPic();
        } else {
            createLatestScreenshot();
        }

        if (mPicOps.getEditedBitmap() != null) {
            createDrawView(mPicOps.getEditedBitmap());
        }
    }

    /*
     * Load the last auto-saved picture, falling back to the default picture
     * */
    private void createLatestScreenshot() {
        String lastPic = mPicOps.getLastAutoSavePath(mContext);
        // Only an auto-save path containing "elnevex" is loaded. If that load yields no bitmap,
        // the default picture is used, so mPicOps always ends with a bitmap unless the start
        // picture fails to decode.
        if (!lastPic.contains("elnevex")) {
            createDefaultPic();
        } else {
            mPicOps.loadScreenshot(mSettings.getSavePath(mContext), lastPic, mDisplayMetrics, this);
        }
        if (mPicOps.getEditedBitmap() == null) {
            createDefaultPic();
        }
    }

    private void createSettings() {
        mSettings = new AppSettings();
        if (!mSettings.loadSettings(this)) {
            isFirstStart = true;
        }
    }

    /**
     * The start picture is decoded scaled to the current display metrics and named after the
     * default file name with ".png".
     */
    private void createDefaultPic() {
        mPicOps.setEditedBitmap(ImageFileDecoder.decodeStartPicScaled(mDisplayMetrics, mContext));
        mPicOps.setCurrentPictureName(mContext.getString(R.string.default_file_name) + ".png");
    }

    private void createMenu() {
        // The menu gets the main layout, the ad layout and the listener created in onCreate.
        menu = (MenuBox) findViewById(R.id.menu_box);
        menu.createMenu(mContext, findViewById(R.id.main_layout), (LinearLayout) findViewById(R.id.adMobLayout), clickedListener);

        // The logo shows its rotated drawable while the floating service is running.
        if (FloatingScreenshotService.isRunning) {
            ((ImageButton) findViewById(R.id.snap_logo_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_snap_logo_rot));
        } else {
            ((ImageButton) findViewById(R.id.snap_logo_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_snap_logo));
        }
    }

    private MenuBox.MenuClickedListener clickedListener;

    /**
     * Returns false and changes nothing for a null or recycled bitmap. Otherwise the DrawView is
     * created once and reinitialised on later calls. The picture is copied, rotated when needed
     * and installed, and the passed bitmap is recycled, so the caller's bitmap, usually mPicOps'
     * edited one, is unusable afterwards.
     */
    private synchronized boolean createDrawView(Bitmap editedBitmap) {
        boolean drawn = false;
        if (editedBitmap != null && !editedBitmap.isRecycled()) {
            if (mDrawView == null) {
                mainLayout = (FrameLayout) findViewById(R.id.draw_layout);
                EditText editText = (EditText) findViewById(R.id.drawViewEditText);
                mDrawView = new DrawView(this, mainLayout, mDisplayMetrics, mSettings, editText);
                // mainLayout is cleared right after constructing the DrawView, so the later null
                // checks in onPause, startApp and onConfigurationChanged see null.
                mainLayout = null;
            } else {
                mDrawView.init(mSettings);
            }

            if (!getIntent().hasExtra(FAST)) {
                Animation animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.toolbox_fade_in);
                RelativeLayout tbLayout = (RelativeLayout) findViewById(R.id.toolboxes_layer);
                tbLayout.startAnimation(animFadeIn);
                animFadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showZoomBtn();
                    }
                });
            } else {
                showZoomBtn();
            }

            createToolBox();
            // Requests a collection before the full-size copy below is allocated.
            System.gc();

            // The mutable ARGB_8888 copy is what the DrawView draws on; the source is recycled
            // further down.
            Bitmap bitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Matrix mat;
            // A stored orientation above 0 rotates the copy through a matrix, with filtering,
            // before display.
            if (mPicOps.getCurrentPictureOri() > 0) {
                mat = ImageFileDecoder.getOrientationRotationMatrix(mPicOps.getCurrentPictureOri(),
                        editedBitmap.getWidth(), editedBitmap.getHeight());
                if (mat != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && !bitmap.isRecycled()) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                }
            }
            ImageFileDecoder.checkOrientation(bitmap, mPicOps.getCurrentPicturePath());
            mDrawView.setBitmap(bitmap);
            // The orientation is reset so a later createDrawView for the same picture does not
            // rotate it twice.
            mPicOps.setCurrentPictureOri(0);

            // The draw view and then its background are moved to index 0 of their parents, so the
            // toolboxes stay drawn above them.
            moveToBack(mDrawView);
            moveToBack(mDrawView.getDvBackground());

            createAds();
            createZoomButton();

            editedBitmap.recycle();

            // On first start the help overlay is shown and, through its callback, the how-to
            // dialog; the screenshot-button help row is visible only on API 21 and above.
            if(SharedPrefsUtils.isFirstStart(mContext)){
                HelpOverlay ho = (HelpOverlay) findViewById(R.id.help_overlay_layout);
                ho.setVisibility(View.VISIBLE);
                ho.callback = new Runnable() {
                    @Override
                    public void run() {
                        DialogHowToScreenshot dialog = new DialogHowToScreenshot(mContext);
                        dialog.show();
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    findViewById(R.id.liLaShowScreenshotButtonHelp).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.liLaShowScreenshotButtonHelp).setVisibility(View.GONE);
                }
            }
            drawn = true;
        }
        return drawn;
    }

    private void showZoomBtn() {
        // The visibility check keeps repeated calls from replaying the show animation.
        if (btnZoom.getVisibility() != View.VISIBLE) {
            Animation animShowZoomBtn = AnimationUtils.loadAnimation(mContext, R.anim.show_zoom_btn);
            btnZoom.startAnimation(animShowZoomBtn);
            btnZoom.setVisibility(View.VISIBLE);
        }
    }

    private void createZoomButton() {
        btnZoom.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // It acts only on ACTION_UP and returns false, so the touch is not consumed and
                // the button's own handling still runs.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    zoomClicked();
                }
                return false;
            }
        });
    }

    /**
     * Toggles zoom. Outside zoom it saves the current mode, animates with that mode's icon and
     * switches to zooming, passing whether the tool finished drawing. In zoom it restores the
     * colour button icon and lastEditMode. Because lastEditMode starts as ZOOMING, toggling before
     * any tool is picked stays in zoom.
     */
    private void zoomClicked() {
        if (mDrawView.EDIT_MODE != EditMode.ZOOMING) {
            lastEditMode = mDrawView.EDIT_MODE;
            SnapAnimation.moveZoom(btnZoom, mContext, GeneralUtils.getIcon(lastEditMode));
            if (mDrawView.getDvTool().finishedDrawing()) {
                mDrawView.setEditMode(EditMode.ZOOMING, true);
            } else {
                mDrawView.setEditMode(EditMode.ZOOMING, false);
            }

        } else {
            mToolSettingsBox.getBtnPickColor().setImageResource(GeneralUtils.getIcon(lastEditMode));
            SnapAnimation.moveZoom(btnZoom, mContext, R.drawable.ic_menu_hand);
            mDrawView.setEditMode(lastEditMode, false);
        }
    }

    public void createAds() {
        // The get-pro bottom dialog is set up only when isPro returns 0.
        if (GeneralUtils.isPro(mContext) == 0) {
            LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.adMobLayout);
            AdManager.setUpGetProBottomDialog(mContext, adMobLayout);
        }
    }

    /**
     * The order matters: the settings box is created first because the toolbox and the draw view
     * are given it. Its content starts in ZOOMING, and the toolbox content is passed to the draw
     * view only after createToolbox builds it.
     */
    private void createToolBox() {
        mToolbox = (Toolbox) findViewById(R.id.scrollable_toolbox);

        mToolSettingsBox = (ToolSettingsBox) findViewById(R.id.toolSettingsBox1);

        mToolSettingsBox.createToolSettingsBox(mSettings, Toolbox.BOX_HORIZONTAL, mDrawView, mToolbox,
                (ImageButton) findViewById(R.id.btnOk), (ImageButton) findViewById(R.id.btnCancel));

        mToolbox.setToolSettingsBox(mToolSettingsBox);

        mDrawView.setDvToolSettingsBox(mToolSettingsBox);

        mDrawView.getDvToolSettingsBox().createContent(EditMode.ZOOMING);

        ScrollView tb = (ScrollView) findViewById(R.id.toolboxScrollView);

        mToolbox.createToolbox(mSettings, Toolbox.BOX_VERTICAL, mDrawView, btnZoom, tb);

        mDrawView.setDvToolboxContent(mToolbox.getToolBoxContent());

        mToolSettingsBox.moveToolboxOutOfSight();
    }

    /*
     * Check incoming intents and load screenshot
     * The screenshot can be sent through app or received from an external app
     * */
    private boolean checkAndLoadScreenshot() {
        // Returns true when a SCREENSHOT extra or a view, edit or send intent was handled. The
        // extra is removed or the action blanked, so the next resume does not load the same
        // picture again.
        boolean hasLoaded = true;
        if (mIntent.getExtras() != null && mIntent.getExtras().containsKey(SCREENSHOT)) {
            loadScreenshot(mIntent.getExtras().getString(SCREENSHOT));
            mIntent.removeExtra(SCREENSHOT);
        } else if (mIntent.getAction() != null && (mIntent.getAction().equals(Intent.ACTION_VIEW) ||
                mIntent.getAction().equals(Intent.ACTION_EDIT) || mIntent.getAction().equals(Intent.ACTION_SEND))) {
            String path;
            // When the intent path is not an image file, the path is resolved again through the
            // gallery from the intent's data URI.
            path = ImageLoader.getPathFromIntent(mIntent, mSettings, getContentResolver());
            if (!PicOperations.isImageFile(path)) {
                path = PicOperations.getPathFromGalleryPath(mIntent.getData(), getContentResolver());
            }
            if (mDrawView != null) {
                mDrawView.setEditMode(EditMode.ZOOMING, false);
            }
            loadScreenshot(path);
            mIntent.setAction("");
        } else {
            hasLoaded = false;
        }
        return hasLoaded;
    }

    private synchronized void loadScreenshot(String path) {
        // Loading suppresses the next onPause auto-save.
        isAutoSaveAllowed = false;

        // When the stored screenshot folder is the string "null", the first path containing
        // "Screenshot" sets it to its parent folder with a slash. Example:
        // ".../Pictures/Screenshots/a.png" stores ".../Pictures/Screenshots/".
        if(mSettings.getScreenshotPath().equals("null") && path != null && path.contains("Screenshot")){
            File newScreenshotFolder = new File(path);
            if(newScreenshotFolder.getParent() != null) {
                String newScreenshotPath = newScreenshotFolder.getParent() + "/";
                mSettings.setScreenshotPath(newScreenshotPath);
                mSettings.saveSettings(mContext);
            }
        }

        // The draw view is hidden until the deferred runnable below shows it again with a fade and
        // builds it from the new bitmap.
        if (mDrawView != null) {
            mDrawView.setVisibility(View.GONE);
        }

        mPicOps.loadScreenshot(mSettings.getSavePath(mContext), path, mDisplayMetrics, getApplicationContext());
        // Without a drawing surface yet, a picture that could not be loaded gives the default one.
        if (mPicOps.getEditedBitmap() == null && mDrawView == null) {
            createDefaultPic();
        }

        Runnable runLoadDrawable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if(mDrawView != null && mDrawView.getVisibility() != View.VISIBLE) {
                            mDrawView.setVisibility(View.VISIBLE);
                            ViewUtils.fadeInView(mContext, mDrawView, true);
                        }
                        if (mPicOps.getEditedBitmap() != null) {
                            createDrawView(mPicOps.getEditedBitmap());
                        }
                    }
                });
            }
        };

        if (loadHandler == null) {
            loadHandler = new Handler();
        } else {
            loadHandler.removeCallbacks(runLoadDrawable);
        }

        // Without FAST the redraw waits 1700 ms; with FAST it is posted at once.
        if(!getIntent().hasExtra( FAST )) {
            loadHandler.postDelayed(runLoadDrawable, 1700);
        } else {
            loadHandler.post(runLoadDrawable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes are applied only after privacy acceptance and once a draw view
        // exists; fresh display metrics are passed to handleOriChange.
        if(SharedPrefsUtils.hasAcceptedPrivacyPolicy(this)) {
            if (mDrawView != null) {
                getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
                mDrawView.handleOriChange(mDisplayMetrics);
                if (mainLayout != null) {
                    createAds();
                }
            }
        }
    }

    /*
     * Save the current picture and settings automatically
     * */
    private void autoSave() {
        // Does nothing without a draw view. It restores the last edit mode with true as
        // setEditMode's second argument, takes the view's bitmap, auto-saves it when present, then
        // stores the view's tool settings as defaults and saves the settings.
        if (mDrawView != null) {
            mDrawView.setEditMode(mDrawView.getDvEditMode().lastEditMode, true);
            mPicOps.setEditedBitmap(mDrawView.getBitmap());
            if (mPicOps.getEditedBitmap() != null) {
                mPicOps.autoSave(mSettings.getSavePath(mContext), this, mSettings);
            }
            if (mSettings != null) {
                mSettings.setDefaultSettings(mDrawView);
                mSettings.saveSettings(mContext);
            }
        }
    }

    /**
     * bringChildToFront moves a child to the end, so moving child 0 index times puts the view at
     * index 0 and keeps the others in order. Example: [A,B,V,C] with index 2 becomes [B,V,C,A],
     * then [V,C,A,B].
     */
    public void moveToBack(View currentView) {
        ViewGroup vg = (ViewGroup) currentView.getParent();
        int index = vg.indexOfChild(currentView);
        for (int i = 0; i < index; i++) {
            vg.bringChildToFront(vg.getChildAt(0));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each denied permission shows a toast and is counted with PermissionUtils.denied.
        // Granting external storage write access stops the observer service and starts it again by
        // sending a PendingIntent for the same service intent.
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, mContext.getString(R.string.permission_needed), Toast.LENGTH_LONG).show();
                PermissionUtils.denied();
            }
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Intent stopIntent = new Intent(mContext, ObserveScreenshotService.class);
                mContext.stopService(stopIntent);

                // Restart service
                PendingIntent pi = PendingIntent.getService(mContext, 0, stopIntent, 0);
                try {
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
