/*
 * Keeps the screenshot editor's preferences (paths, image format, pen, marker and text styles, and
 * several one-time prompt flags) in fields, and stores them in settings.txt under the app-name
 * folder on external storage. saveSettings writes every field as a positional "key=value#" record.
 * loadSettings reads the file back and getContentFromFile assigns the values by position, ignoring
 * the keys. Getters therefore show defaults until loadSettings succeeds, and setter changes last
 * only once saveSettings runs. The save folder is also written to SharedPreferences by
 * setSavePath, and getSavePath moves images from the older "Elnevex Snap" folder into the app-name
 * folder.
 */
package com.elnevex.snap.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import com.elnevex.snap.R;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.utils.GeneralUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class AppSettings {
  /**
   * The literal text "null" marks a path as unset. saveSettings and getSavePath test it with
   * startsWith("null"), so any stored path beginning with those four letters is also treated as
   * unset and replaced.
   */
  private String sScreenshotPath = "null";  //contains base screen shots
  private String sSavePath = "null";  //contains edited screen shots
  private String sAppPath = "null";  //contains app settings
  private boolean isFileFormatJpg = true;
  private int nCompression = 85;
  private boolean isObserverOn = true;

  private boolean analyticsOn = false;
  private boolean notificationOn = false;

  private int paintColor = Color.rgb(0, 123, 234);
  private int paintStrokeWidth = 30;

  private int markerColor = Color.rgb(255, 255, 0);
  private int markerStrokeWidth = 42;

  private int textSize = 72;
  private int textShadowSize = 0;

  /**
   * Alpha of the pen paint as copied in setDefaultSettings, so 255 means fully opaque.
   */
  private int opacity = 255;
  private int font = 0;

  private boolean paintOutlineEnabled = false;
  private boolean paintShadowEnabled = true;

  private boolean rateAskAgain = true;
  //used to check if AshWeb legal appears on each start or only the first time
  //if set true it will not show again
  private boolean ashWebLegalDontAskAgain = false;

  private int lastTimeAdWasShown = 0;

  //used to check if to keep the original image in the on edit view
  private boolean keepOriginal = true;

  private boolean showShareMessage = true;
  private boolean showLastImageOnStart = true;


  /**
   * Returns true only when settings.txt was read and parsed without an exception. On false, fields
   * keep their defaults, or keep whatever values the parser assigned before it failed. sAppPath is
   * set first either way, so getAppPath is valid after any call.
   */
  public boolean loadSettings(Context context) {
    String aBuffer = "";
    sAppPath = getAppDataDirPath(context);
    try {
      File path = new File(sAppPath);

      // Creating the folder here lets a later saveSettings create settings.txt in it. On a first
      // run the file is still missing, the stream constructor throws, and the method returns
      // false.
      if (!path.exists()) {
        path.mkdir();
      }
      File path1 = new File(sAppPath + "/settings.txt");
      FileInputStream fIn = new FileInputStream(path1);
      BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));

      String aDataRow = "";

      // Lines are joined with no separator, so the parser depends only on '=' and '#' and a
      // newline inside a value is lost.
      while ((aDataRow = myReader.readLine()) != null) {
        aBuffer += aDataRow;
      }
      myReader.close();
      // A NumberFormatException or StringIndexOutOfBoundsException from parsing also lands in the
      // catch below and makes the method return false.
      getContentFromFile(aBuffer);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * This function saves settings to settings.txt
   */
  public void saveSettings(Context context) {
    // Lets saveSettings run before loadSettings has ever been called on this instance.
    if (sAppPath.startsWith("null")) {
      sAppPath = getAppDataDirPath(context);
    }

    // With no save folder chosen, edited images default to the same folder that holds
    // settings.txt.
    if (sSavePath.startsWith("null")) {
      sSavePath = sAppPath;
    }

    // The order of fields here must match the stringIndex numbers in getContentFromFile, because
    // the reader uses only position. A new field has to go at the end, after font as number 23, or
    // every later value shifts. The space before each key falls on the key side of '=', so values
    // carry no leading space. A value containing '=' or '#' would break the parse.
    String settingsString = "ScreenshotPath=" + sScreenshotPath + "#" + " SavePath=" + sSavePath + "#" +
        " FileFormatIsJpg=" + isFileFormatJpg + "#" + " Compression=" + nCompression + "#" + " ObserverOn=" + isObserverOn + "#" +
        " paintColor=" + paintColor + "#" + " paintStrokeWidth=" + paintStrokeWidth + "#" +
        " markerColor=" + markerColor + "#" + " markerStrokeWidth=" + markerStrokeWidth + "#" +
        " textSize=" + textSize + "#" + " textShadowSize=" + textShadowSize + "#" +
        " analytics=" + analyticsOn + "#" +
        " notification=" + notificationOn + "#" +
        " paintOutlineEnabled=" + paintOutlineEnabled + "#" +
        " paintShadowEnabled=" + paintShadowEnabled + "#" +
        " opacity=" + opacity + "#" +
        " rateAskAgain=" + rateAskAgain + "#" +
        " lastTimeAdWasShown=" + lastTimeAdWasShown + "#" +
        " ashWebLegalDontAskAgain=" + ashWebLegalDontAskAgain + "#" +
        " keepOriginal=" + keepOriginal + "#" +
        " showShareMessage=" + showShareMessage + "#" +
        " showLastImageOnStart=" + showLastImageOnStart + "#" +
        " font=" + font + "#";


    try {
      File settingsFile = new File(sAppPath + "/settings.txt");
      // If the file already exists, FileOutputStream truncates it, so the whole record is
      // rewritten each time.
      settingsFile.createNewFile();
      FileOutputStream fOut = new FileOutputStream(settingsFile);
      try {
        OutputStreamWriter outWriter = new OutputStreamWriter(fOut);
        outWriter.write(settingsString.toCharArray());
        outWriter.close();
      } finally {
        fOut.close();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Each value is the text between the latest '=' and the next '#'. For example,
   * "ScreenshotPath=/a# SavePath=/b#" gives sScreenshotPath "/a" at the first '#' and sSavePath
   * "/b" at the second. Files with fewer than 23 records leave the later fields untouched, and
   * records after the 23rd are ignored.
   */
  public void getContentFromFile(String aBuffer) {
    // Each of the seven passes rescans the same buffer from the start with fresh counters and
    // assigns the same values again.
    for (int i = 0; i < 7; i++) {
      int startIndex = 0;
      int stringIndex = 1;
      // Scanning starts at 1, so a '=' or '#' at position 0 is never seen. A saved record always
      // starts with the letter of its first key.
      for (int index = 1; index < aBuffer.length(); index++)
      {
        // Only the last '=' before a '#' counts, so a '=' inside a value moves the start of that
        // value past it.
        if (aBuffer.charAt(index) == '=') {
          startIndex = index + 1;
        }

        // stringIndex counts the '#' seen so far and picks the field. A '#' inside a path shifts
        // every later field down by one.
        if (aBuffer.charAt(index) == '#') {
          if (stringIndex == 1) {
            sScreenshotPath = aBuffer.substring(startIndex, index);
          }
          if (stringIndex == 2) {
            sSavePath = aBuffer.substring(startIndex, index);
          }

          if (stringIndex == 3) {
            // Only the first character is tested, so "true" gives 't' and "false" gives 'f'.
            // Dropping the last character turns an empty value (startIndex equal to index) into a
            // begin greater than end, which throws.
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            isFileFormatJpg = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 4) {
            String subStringCompression = aBuffer.substring(startIndex, index);
            // A non-numeric value throws NumberFormatException here. This ends the whole parse,
            // and loadSettings then returns false.
            nCompression = Integer.parseInt(subStringCompression);
          }
          if (stringIndex == 5) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            isObserverOn = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 6) {
            String subStringPaintColor = aBuffer.substring(startIndex, index);
            paintColor = Integer.parseInt(subStringPaintColor);
          }
          if (stringIndex == 7) {
            String subStringPaintStrokeWidth = aBuffer.substring(startIndex, index);
            paintStrokeWidth = Integer.parseInt(subStringPaintStrokeWidth);
          }

          if (stringIndex == 8) {
            String subStringMarkerColor = aBuffer.substring(startIndex, index);
            markerColor = Integer.parseInt(subStringMarkerColor);
          }
          if (stringIndex == 9) {
            String subStringMarkerStrokeWidth = aBuffer.substring(startIndex, index);
            markerStrokeWidth = Integer.parseInt(subStringMarkerStrokeWidth);
          }

          if (stringIndex == 10) {
            String subStringTextSize = aBuffer.substring(startIndex, index);
            textSize = Integer.parseInt(subStringTextSize);
          }
          if (stringIndex == 11) {
            String subStringTextShadowSize = aBuffer.substring(startIndex, index);
            textShadowSize = Integer.parseInt(subStringTextShadowSize);
          }

          if (stringIndex == 12) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            analyticsOn = (trueOrFalse == 't') ? true : false;
          }

          if (stringIndex == 13) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            notificationOn = (trueOrFalse == 't') ? true : false;
          }

          if (stringIndex == 14) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            paintOutlineEnabled = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 15) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            paintShadowEnabled = (trueOrFalse == 't') ? true : false;
          }

          if (stringIndex == 16) {
            String subStringOpacity = aBuffer.substring(startIndex, index);
            opacity = Integer.parseInt(subStringOpacity);
          }
          if (stringIndex == 17) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            rateAskAgain = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 18) {
            String sbStringLastTimeAdWasShown = aBuffer.substring(startIndex, index);
            lastTimeAdWasShown = Integer.parseInt(sbStringLastTimeAdWasShown);
          }
          if (stringIndex == 19) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            ashWebLegalDontAskAgain = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 20) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            keepOriginal = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 21) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            showShareMessage = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 22) {
            char trueOrFalse = aBuffer.substring(startIndex, index - 1).charAt(0);
            showLastImageOnStart = (trueOrFalse == 't') ? true : false;
          }
          if (stringIndex == 23) {
            String subFont = aBuffer.substring(startIndex, index);
            font = Integer.parseInt(subFont);
          }
          // Values past 23 still raise the counter but match no branch.
          stringIndex++;
        }
      }
    }
  }

  /**
   * Uses a throwaway instance, so it reads settings.txt each call and ignores whether loading
   * worked. A failed load leaves the "null" sentinel, so getSavePath returns the app-name folder.
   */
  public static File getSnapPath(Context context) {
    AppSettings _appSettings = new AppSettings();
    _appSettings.loadSettings(context);

    return new File(_appSettings.getSavePath(context));
  }

  /**
   * creates a string from the current date and time
   *
   * @return String with date
   */
  public static String getCurrentDate() {
    Calendar c = Calendar.getInstance();

    // Month is zero-based in Calendar, hence the +1. HOUR_OF_DAY is the 24-hour clock, so 14:05
    // gives "14h5m". Nothing is zero-padded.
    return "_" + c.get(Calendar.YEAR) + "."
        + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH)
        + "_" + c.get(Calendar.HOUR_OF_DAY) + "h" + c.get(Calendar.MINUTE)
        + "m" + c.get(Calendar.SECOND) + "s";
  }

  public void setScreenshotPath(String path) {
    sScreenshotPath = path;
  }

  public String getScreenshotPath() {
    return sScreenshotPath;
  }

  /**
   * Any non-empty stored path triggers the folder migration. The stored value is returned; the
   * "null" sentinel of unloaded settings gives the app-name folder.
   */
  public String getSavePath(Context context) {
    if(sSavePath != null && !sSavePath.equals("")) {
      // When the old folder exists, the migration calls setSavePath and replaces sSavePath with
      // the app-name folder, even if a different path had been stored.
      String appPath = renamePathSnapToDroidScreenshot(context);
      if (sSavePath.startsWith("null")) {
        sSavePath = appPath;
      }
    } else {
      // Reached for a null or empty path. The app-name folder is created and recorded both in the
      // field and in SharedPreferences.
      File appPath = new File(Environment.getExternalStorageDirectory().toString(),context.getString(R.string.app_name));
      appPath.mkdirs();
      setSavePath(context, appPath.getAbsolutePath());
    }
    return sSavePath;
  }

  /**
   * Moves the old "Elnevex Snap" folder into the app-name folder. If the target is missing, the
   * whole folder is renamed. Otherwise files are copied over and the originals deleted. Entries
   * whose target inside appPath is a directory are left in place. The app-name path is returned
   * whether or not the old folder existed.
   */
  private String renamePathSnapToDroidScreenshot(Context context){
    File file = new File(Environment.getExternalStorageDirectory().toString() + "/Elnevex Snap");
    File appPath = new File(Environment.getExternalStorageDirectory().toString(),context.getString(R.string.app_name));
    if(file.exists()) {
      if(!appPath.exists()){
         file.renameTo(appPath);
      } else if(appPath.exists()) {
        try {
          File[] files = file.listFiles();
          // listFiles gives null when the path is not a readable directory, and then only the
          // folder delete below is tried.
          if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
              File newFileName = new File(appPath.getAbsolutePath(), files[i].getName());
              if (!newFileName.isDirectory()) {
                GeneralUtils.copy(files[i], newFileName);
                files[i].delete();
              }
            }
          }
          // File.delete removes only an empty directory, so the old folder stays if any entry was
          // left behind or failed to copy.
          file.delete();
        } catch (IOException e) {
          // An IOException from copy stops the loop, so the rest of the files stay in the old
          // folder. The save path is still set to the app-name folder afterwards.
          e.printStackTrace();
        }
      }
      setSavePath(context,appPath.getAbsolutePath());
    }
    return appPath.getAbsolutePath();
  }

  public void setSavePath(Context context, String savePath) {
    // The path goes to SharedPreferences as well as to the field, but loadSettings reads only
    // settings.txt. A later load sees this path only after saveSettings has written it to the
    // file.
    SharedPreferences settings = context.getSharedPreferences("AshPreferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("savePath", savePath);
    // commit writes synchronously, so the value is stored before this method returns.
    editor.commit();
    this.sSavePath = savePath;
  }

  public boolean isFileFormatJpg() {
    return isFileFormatJpg;
  }

  public void setFileFormatIsJpg(boolean fileFormatIsJpg) {
    isFileFormatJpg = fileFormatIsJpg;
  }

  public int getCompression() {
    return nCompression;
  }

  public void setCompression(int compression) {
    nCompression = compression;
  }

  public boolean isObserverOn() {
    return isObserverOn;
  }

  public void setObserverOn(boolean observerOn) {
    isObserverOn = observerOn;
  }

  public String getAppPath() {
    return sAppPath;
  }

  public int getPaintColor() {
    return paintColor;
  }

  public void setPaintColor(int paintColor) {
    this.paintColor = paintColor;
  }

  public int getPaintStrokeWidth() {
    return paintStrokeWidth;
  }

  public void setPaintStrokeWidth(int paintStrokeWidth) {
    this.paintStrokeWidth = paintStrokeWidth;
  }

  public int getMarkerColor() {
    return markerColor;
  }

  public void setMarkerColor(int markerColor) {
    this.markerColor = markerColor;
  }

  public int getMarkerStrokeWidth() {
    return markerStrokeWidth;
  }

  public void setMarkerStrokeWidth(int markerStrokeWidth) {
    this.markerStrokeWidth = markerStrokeWidth;
  }

  public int getTextSize() {
    return textSize;
  }

  public void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  public int getTextShadowSize() {
    return textShadowSize;
  }

  public void setTextShadowSize(int textShadowSize) {
    this.textShadowSize = textShadowSize;
  }

  public boolean isAnalyticsOn() {
    return analyticsOn;
  }

  public void setAnalyticsOn(boolean isAnalyticsAllowed) {
    this.analyticsOn = isAnalyticsAllowed;
  }

  public boolean isNotificationOn() {
    // On API 26 (Android O) and above the stored flag is ignored and true is always returned.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return true;
    }
    return notificationOn;
  }

  public void setNotificationOn(boolean notificationOn) {
    this.notificationOn = notificationOn;
  }


  public boolean isPaintOutlineEnabled() {
    return paintOutlineEnabled;
  }

  public void setPaintOutlineEnabled(boolean paintOutlineEnabled) {
    this.paintOutlineEnabled = paintOutlineEnabled;
  }

  public boolean isPaintShadowEnabled() {
    return paintShadowEnabled;
  }

  public void setPaintShadowEnabled(boolean paintShadowEnabled) {
    this.paintShadowEnabled = paintShadowEnabled;
  }

  public int getOpacity() {
    return opacity;
  }

  public void setOpacity(int opacity) {
    this.opacity = opacity;
  }

  public boolean isRateAskAgain() {
    return rateAskAgain;
  }

  public void setRateAskAgain(boolean rateAskAgain) {
    this.rateAskAgain = rateAskAgain;
  }

  public int getLastTimeAdWasShown() {
    return lastTimeAdWasShown;
  }

  public void setLastTimeAdWasShown(int lastTimeAdWasShown) {
    this.lastTimeAdWasShown = lastTimeAdWasShown;
  }

  public boolean isAshWebLegalDontAskAgain() {
    return ashWebLegalDontAskAgain;
  }

  public void setAshWebLegalDontAskAgain(boolean ashWebLegalDontAskAgain) {
    this.ashWebLegalDontAskAgain = ashWebLegalDontAskAgain;
  }

  public void setKeepOriginal(boolean keepOriginal){
    this.keepOriginal = keepOriginal;
  }
  public boolean isKeepOriginal(){
    return this.keepOriginal;
  }

  public void setShowShareMessage(boolean showShareMessage) {
    this.showShareMessage = showShareMessage;
  }

  public boolean isShareMessageShown() {
    return showShareMessage;
  }

  public boolean isShowLastImageOnStart() {
    return showLastImageOnStart;
  }

  public void setShowLastImageOnStart(boolean showLastImageOnStart) {
    this.showLastImageOnStart = showLastImageOnStart;
  }

  public static String getAppDataDirPath(Context context) {
    // This is the same folder getSavePath uses as its default, so settings.txt and saved images
    // share it unless another save path is set.
    return Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name);
  }

  /**
   * Copies the current pen, marker, text and font state from the DrawView into the fields without
   * writing anything. Call saveSettings to keep the values.
   */
  public void setDefaultSettings(DrawView mDrawView) {
    setPaintColor(mDrawView.getDvPenPaintKeeper().getPaint().getColor());
    // The cast truncates, so a stroke width of 30.7 is stored as 30.
    setPaintStrokeWidth((int) mDrawView.getDvPenPaintKeeper().getPaint().getStrokeWidth());

    setMarkerColor(mDrawView.getMarkerPaint().getColor());
    setMarkerStrokeWidth((int) mDrawView.getMarkerPaint().getStrokeWidth());

    // Without a text tool, the text size and shadow keep their previous values.
    if (mDrawView.getDvText() != null) {
      setTextSize((int) mDrawView.getDvText().getPaint().getTextSize());
      setTextShadowSize(mDrawView.getDvText().getShadowSeekbarProgress());
    }

    setPaintOutlineEnabled(mDrawView.getDvPenPaintKeeper().isOutlineEnabled());
    setPaintShadowEnabled(mDrawView.getDvPenPaintKeeper().isShadowEnabled());

    setOpacity(mDrawView.getDvPenPaintKeeper().getPaint().getAlpha());
    // The font comes from the pen paint keeper, not from the text tool.
    setFont(mDrawView.getDvPenPaintKeeper().getFont());
  }

  public int getFont() {
    return font;
  }

  public void setFont(int font) {
    this.font = font;
  }
}
