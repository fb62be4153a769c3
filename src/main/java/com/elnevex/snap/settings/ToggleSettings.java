/*
 * Runs a settings screen that receives the app's current settings as intent extras, shows them in
 * checkboxes, radio buttons, a seek bar and two folder buttons, and sends back only the settings
 * the user changed. Each control's listener updates its field and puts the new value into one
 * shared result intent. The back button returns that intent as RESULT_OK if it holds any extra,
 * and RESULT_CANCELED otherwise. Folder buttons open DirectoryChooser for a result, and a picked
 * folder is accepted only if it differs from the other folder. Restore buttons reset either folder
 * to a default worked out on the device.
 */
package com.elnevex.snap.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.dir.DirectoryChooser;

import java.io.File;

public class ToggleSettings extends Activity {

    protected static final int FOLDER = 0;
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which folder
     * button a chooser result answers.
     */
    protected static final int SCREENSHOT_FOLDER = 1;
    protected static final int SAVE_FOLDER = 2;
    private String sScreenshotPath = "";
    private String sSavePath = "";
    private Button btnChooseScrnFolder;
    private Button btnChooseSaveFolder;
    private Button btnRestoreScreenshotFolder;
    private Button btnRestoreSavePath;
    private RadioButton rbFormatJPG;
    private RadioButton rbFormatPNG;
    private CheckBox cbObserver;
    private CheckBox cbNotification;
    private CheckBox cbKeepOriginal;
    private CheckBox cbShowLastImage;
    private CheckBox cbShowShareMessage;
    private SeekBar sbCompression;
    private boolean isFileFormatJpg = true;
    private boolean isObserverOn = true;
    private boolean analyticsOn = false;
    private boolean notificationOn = true;
    private boolean keepOriginal = true;
    private boolean showShareMessage = true;
    private boolean showLastImage = true;
    private int nCompression = 85;
    private TextView tvComprProgress;
    private TextView tvComprTitle;
    /**
     * Collects only the settings changed on this screen, one extra per key. A later change to the
     * same key overwrites the earlier value, and onBackPressed picks the result code by whether
     * anything was put here at all.
     */
    private Intent resultData;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, since getExtras returns null when it has none. A
        // missing string key reads as null, a missing int as 0 and a missing boolean as false.
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.settings_view);

        sScreenshotPath = extras.getString("ScreenshotPath");
        sSavePath = extras.getString("SavePath");
        nCompression = extras.getInt("Compression");
        isFileFormatJpg = extras.getBoolean("FileFormatIsJpg");
        isObserverOn = extras.getBoolean("isObserverOn");
        notificationOn = extras.getBoolean("NotificationOn");
        keepOriginal = extras.getBoolean("KeepOriginal");
        showShareMessage = extras.getBoolean("ShowShareMessage");
        showLastImage = extras.getBoolean("ShowLastImage");

        btnChooseScrnFolder = (Button) findViewById(R.id.chooseScreenshotFolder);
        btnChooseSaveFolder = (Button) findViewById(R.id.chooseSaveFolder);
        btnRestoreScreenshotFolder = (Button) findViewById(R.id.btnRestoreScreenshotFolder);
        btnRestoreSavePath = (Button) findViewById(R.id.btnRestoreSavePath);
        rbFormatJPG = (RadioButton) findViewById(R.id.radioJPG);
        rbFormatPNG = (RadioButton) findViewById(R.id.radioPNG);
        cbObserver = (CheckBox) findViewById(R.id.observerCheckBox);
        cbNotification = (CheckBox) findViewById(R.id.notificationsCheckBox);
        cbKeepOriginal = (CheckBox) findViewById(R.id.keepOriginalCheckBox);
        cbShowLastImage = (CheckBox) findViewById(R.id.showLastImageCheckBox);
        cbShowShareMessage = (CheckBox) findViewById(R.id.showShareMessageCheckBox);
        sbCompression = (SeekBar) findViewById(R.id.seekBarCompr);
        tvComprProgress = (TextView) findViewById(R.id.comprProgressTextView);
        tvComprTitle = (TextView) findViewById(R.id.qualityTitle);


        // Controls are set before any listener is attached below, so these starting values trigger
        // no listener and put nothing into resultData.
        btnChooseScrnFolder.setText(sScreenshotPath);
        // The save path is stored without a trailing "/" and only shown with one.
        btnChooseSaveFolder.setText(sSavePath + "/");
        rbFormatJPG.setChecked(isFileFormatJpg);
        rbFormatPNG.setChecked(!isFileFormatJpg);
        cbObserver.setChecked(isObserverOn);
        cbNotification.setChecked(notificationOn);
        sbCompression.setProgress(nCompression);
        tvComprProgress.setText(nCompression + " %");
        cbKeepOriginal.setChecked(keepOriginal);
        cbShowShareMessage.setChecked(showShareMessage);
        cbShowLastImage.setChecked(showLastImage);
        resultData = new Intent();

        // If both folders were handed in as the same directory, e.g. "/x/Shots" and "/x/Shots/",
        // both are reset to their defaults. This also puts both paths into resultData, so leaving
        // without touching anything still returns RESULT_OK.
        if (samePaths(sSavePath, sScreenshotPath)){
            restoreSavePath();
            restoreScreenshotFolder();
        }

        // From Android 8.0 (API 26) the notification box is hidden, so its incoming value stays as
        // it is and is never returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cbNotification.setVisibility(View.GONE);
        }

        showOrHideQuality(isFileFormatJpg);


        btnChooseScrnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent nextScreen = new Intent(getApplicationContext(), DirectoryChooser.class);
                // Screenshot paths picked in this screen are stored with a trailing "/", which is
                // dropped before the path is handed to the chooser. For example,
                // "/sdcard/Pictures/Screenshots/" becomes "/sdcard/Pictures/Screenshots". A restored
                // path has none and goes as it is.
                nextScreen.putExtra("StartPath", sScreenshotPath.endsWith("/") ? sScreenshotPath.substring(0,sScreenshotPath.length()-1) : sScreenshotPath);
                startActivityForResult(nextScreen, SCREENSHOT_FOLDER);

            }
        });

        btnChooseSaveFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent nextScreen = new Intent(getApplicationContext(), DirectoryChooser.class);
                // Passed as it is, because the save path is kept without a trailing "/".
                nextScreen.putExtra("StartPath", sSavePath);
                startActivityForResult(nextScreen, SAVE_FOLDER);

            }
        });

        sbCompression.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Updates the field and label on every change, including changes
                                // not made by dragging. Only onStopTrackingTouch below writes the
                                // value into the result.
                                nCompression = seekBar.getProgress();
                tvComprProgress.setText(nCompression + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                nCompression = seekBar.getProgress();
                tvComprProgress.setText(nCompression + " %");
                resultData.putExtra("Compression", nCompression);

            }


        });

        rbFormatJPG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking JPG unchecks PNG, which fires the PNG listener. That listener sees PNG
                // unchecked and does nothing, so each switch writes FileFormatIsJpg once. The same
                // guard ignores the callback when JPG itself is unchecked.
                if (rbFormatJPG.isChecked()) {
                    isFileFormatJpg = true;
                    rbFormatPNG.setChecked(false);
                    showOrHideQuality(isFileFormatJpg);
                    resultData.putExtra("FileFormatIsJpg", isFileFormatJpg);
                }
            }
        });

        rbFormatPNG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (rbFormatPNG.isChecked()) {
                    isFileFormatJpg = false;
                    rbFormatJPG.setChecked(false);
                    showOrHideQuality(isFileFormatJpg);
                    resultData.putExtra("FileFormatIsJpg", isFileFormatJpg);
                }
            }
        });



        cbObserver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                isObserverOn = cbObserver.isChecked();
                // Written under "ObserverOn", a different key from the "isObserverOn" read in
                // onCreate.
                resultData.putExtra("ObserverOn", isObserverOn);
            }
        });

        cbNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    notificationOn = cbNotification.isChecked();
                    resultData.putExtra("NotificationOn", notificationOn);


            }
        });

        cbKeepOriginal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the box state straight into the result. The keepOriginal field keeps the
                // value read in onCreate.
                resultData.putExtra("KeepOriginal", isChecked);


            }
        });

        cbShowShareMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showShareMessage = cbShowShareMessage.isChecked();
                resultData.putExtra("ShowShareMessage", showShareMessage);


            }
        });


        cbShowLastImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showLastImage = isChecked;
                resultData.putExtra("ShowLastImage", showLastImage);
            }
        });

        btnRestoreScreenshotFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreScreenshotFolder();
            }
        });
        btnRestoreSavePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSavePath();
            }
        });

    }

    /**
     * Resets the save folder to the app data directory given by AppSettings and records it. The
     * button shows it without the trailing "/" used elsewhere for this button.
     */
    private void restoreSavePath() {

        sSavePath = AppSettings.getAppDataDirPath(getApplicationContext());

        btnChooseSaveFolder.setText(sSavePath);

        resultData.putExtra("SavePath", sSavePath);

    }

    private void restoreScreenshotFolder() {



        // Three candidate folders, each with a trailing "/" that File drops when the path is read
        // back.
        String sSuspectedScreenshotPath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots/";
        String sSuspectedScreenshotPath2 = Environment.getExternalStorageDirectory() + "/Screenshots/";
		String sSuspectedScreenshotPath3 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Screenshots/";

        File Folder1 = new File(sSuspectedScreenshotPath);
        File Folder2 = new File(sSuspectedScreenshotPath2);
		File Folder3 = new File(sSuspectedScreenshotPath3);
        File finalFolder;

        // The first non-empty folder wins, in the order DCIM, then storage root, then Pictures.
        // listFiles returns null for a missing folder or one that is not a directory. For example,
        // if DCIM/Screenshots is empty and the root Screenshots folder holds one file, the root
        // folder is chosen.
        if (Folder3 != null && Folder3.exists() && Folder3.listFiles() != null && Folder3.listFiles().length > 0){
            finalFolder = Folder3;
        }
        else if (Folder2 != null && Folder2.exists() && Folder2.listFiles() != null && Folder2.listFiles().length > 0){
            finalFolder = Folder2;
        }
        else{
            // Pictures/Screenshots is used even when it does not exist or is empty.
            finalFolder = Folder1;// default restore
        }


        // File drops the trailing slash, so a restored path is stored as ".../Screenshots", unlike
        // a path picked in this screen.
        sScreenshotPath = finalFolder.toString();

        btnChooseScrnFolder.setText(sScreenshotPath);

        resultData.putExtra("ScreenshotPath", sScreenshotPath);
    }

    /**
     * Compares two paths as File normalizes them, without a trailing or doubled "/". This makes
     * "/a/b/" equal "/a/b", while "/ab" and "/a/b" stay different.
     */
    private boolean samePaths(String path1, String path2) {
        String string1 = new File(path1).getPath();
        String string2 = new File(path2).getPath();
        return string1.equals(string2);
    }

    @Override
    public void onBackPressed() {
        // getExtras returns null when no extra was ever put, which is how an untouched screen
        // reports RESULT_CANCELED.
        Bundle params = resultData.getExtras();
            if (params != null) {
            setResult(Activity.RESULT_OK, resultData);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path;

        if (requestCode == SCREENSHOT_FOLDER && resultCode == Activity.RESULT_OK) {
            // The screenshot path is kept with a trailing "/", while the save path in the next
            // branch is kept without one. samePaths ignores a trailing slash, so the clash check
            // still works across both forms.
            path = data.getStringExtra("Folder") + "/";
            // A clashing pick shows a toast and leaves the previous path, button text and result
            // unchanged.
            if (samePaths(path, sSavePath)) {
                Toast.makeText(this, "Error! Screenshot path = Save Path", Toast.LENGTH_SHORT).show();
            } else {
                sScreenshotPath = path;
                btnChooseScrnFolder.setText(sScreenshotPath);
                resultData.putExtra("ScreenshotPath", sScreenshotPath);
            }
        }

        if (requestCode == SAVE_FOLDER && resultCode == Activity.RESULT_OK) {
            // Kept without a trailing slash but shown on the button with one, matching how
            // onCreate shows it.
            path = data.getStringExtra("Folder");
            if (samePaths(path, sScreenshotPath)) {
                Toast.makeText(this, "Error! Screenshot path = Save Path", Toast.LENGTH_SHORT).show();
            } else {
                sSavePath = path;
                btnChooseSaveFolder.setText(sSavePath + "/");
                resultData.putExtra("SavePath", sSavePath);
            }
        }
    }

    /**
     * Shows the seek bar, its value label and its title when the argument is true, and removes all
     * three from the layout (GONE) when it is false. Callers pass isFileFormatJpg, so the quality
     * controls appear only while JPG is selected.
     */
    private void showOrHideQuality(boolean isShown) {
        if(isShown){
            sbCompression.setVisibility(View.VISIBLE);
            tvComprProgress.setVisibility(View.VISIBLE);
            tvComprTitle.setVisibility(View.VISIBLE);
        }
        else{
            sbCompression.setVisibility(View.GONE);
            tvComprProgress.setVisibility(View.GONE);
            tvComprTitle.setVisibility(View.GONE);
        }
    }
}
