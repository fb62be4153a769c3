/*
 * Holds general, paint and management preferences in memory and persists them to settings.txt in
 * an app folder on external storage. saveSettings writes every field as one line of "key=value#"
 * pairs in a fixed order; loadSettings reads the file back and passes the text to
 * getContentFromFile, which assigns values by their position among the '#' separators, not by key.
 * The write order and the parser's numbered cases must stay in step. Setters change only memory;
 * nothing reaches disk until saveSettings runs.
 */
package com.elnevex.snap.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.elnevex.snap.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class Settings {
	// General settings
	private String sScreenshotPath = "null";
	/**
	 * The literal text "null", not a Java null, marks an unset path; saveSettings compares against
	 * it.
	 */
	private String sSavePath = "null";
	private String sAppPath = "null";
	private boolean isFileFormatJpg = true;
	/**
	 * Stored and parsed as a plain integer; no range is enforced anywhere here.
	 */
	private int nCompression = 85;
	private boolean isObserverOn = true;
	private boolean analyticsOn = false;
	private boolean notificationOn = true;

	// Default Paint settings
	private int paintColor = Color.rgb(0, 153, 204);
	private int paintStrokeWidth = 25;
	private int markerColor = Color.rgb(255, 255, 0);
	private int markerStrokeWidth = 30;
	private int textSize = 48;
	private int textShadowSize = 0;
	private int opacity = 255;
	private boolean paintOutlineEnabled = true;
	private boolean paintShadowEnabled = true;

	// Management settings
	private boolean rateAskAgain = true;
	private boolean ashWebLegalDontAskAgain = false;
	private int lastTimeAdWasShown = 0;
	private boolean keepOriginal = true;
	private boolean showShareMessage = true;

	/**
	 * Returns true only when the file was read and every value parsed. A missing file, read error
	 * or malformed value returns false; fields the parser already reached keep their new values,
	 * the rest keep their previous ones.
	 */
	public boolean loadSettings(Context context) {
		String aBuffer = "";
		// Set before the try, so the path is usable by saveSettings even when loading fails.
		sAppPath = Environment.getExternalStorageDirectory().toString() + "/"
				+ context.getString(R.string.app_name);

		try {
			// Check if application folder exists
			File path = new File(sAppPath);
			// mkdir creates only the last folder level and its result is ignored; if it fails,
			// opening the file below throws and the method returns false.
			if (!path.exists())
				path.mkdir();

			// Open settings file
			File path1 = new File(sAppPath + "/settings.txt");
			FileInputStream fIn = new FileInputStream(path1);
			BufferedReader myReader = new BufferedReader(
					new InputStreamReader(fIn));
			// readLine drops line ends, so lines are joined with nothing between them;
			// saveSettings writes the whole record as one line.
			String aDataRow = "";

			// Get content from file
			while ((aDataRow = myReader.readLine()) != null)
				aBuffer += aDataRow;
			// The file is closed before the values are applied, so a parse exception here makes
			// the method return false without skipping the close.
			myReader.close();

			getContentFromFile(aBuffer);
			return true;
		} // if any I/O error occurs
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Replaces the "null" app and save paths before writing, so after one save getSavePath returns
	 * the app folder. Any exception is swallowed and the caller gets no sign of failure.
	 */
	public void saveSettings(Context context) {
		// If the preference-savePath equals null, then restore the application
		// path as savePath
		if (sAppPath.equals("null"))
			sAppPath = Environment.getExternalStorageDirectory().toString()
					+ "/" + context.getString(R.string.app_name);
		// The key order below is the order getContentFromFile decodes by position; a new field
		// belongs at the end here with the next case number there. Example: the default paint
		// colour Color.rgb(0, 153, 204) is written as -16737844, negative because of the full
		// alpha byte.
		if (sSavePath.equals("null"))
			sSavePath = sAppPath;

		// Build settings string
		String aString = "ScreenshotPath=" + sScreenshotPath + "# SavePath="
				+ sSavePath + "# FileFormatIsJpg=" + isFileFormatJpg
				+ "# Compression=" + nCompression + "# ObserverOn="
				+ isObserverOn + "# paintColor=" + paintColor
				+ "# paintStrokeWidth=" + paintStrokeWidth + "# markerColor="
				+ markerColor + "# markerStrokeWidth=" + markerStrokeWidth
				+ "# textSize=" + textSize + "# textShadowSize="
				+ textShadowSize + "# analytics=" + analyticsOn
				+ "# notification=" + notificationOn + "# paintOutlineEnabled="
				+ paintOutlineEnabled + "# paintShadowEnabled="
				+ paintShadowEnabled + "# opacity=" + opacity
				+ "# rateAskAgain=" + rateAskAgain + "# lastTimeAdWasShown="
				+ lastTimeAdWasShown + "# ashWebLegalDontAskAgain="
				+ ashWebLegalDontAskAgain + "# keepOriginal=" + keepOriginal
				+ "# showShareMessage=" + showShareMessage + "#";

		// Try to save the file
		try {
			// Create file
			File settingsFile = new File(sAppPath + "/settings.txt");
			// createNewFile does nothing if the file exists; the FileOutputStream opened next
			// truncates it, so old content is replaced rather than appended to.
			settingsFile.createNewFile();

			// Output file
			FileOutputStream fOut = new FileOutputStream(settingsFile);
			// The finally closes the raw stream even if the write throws; normally the writer's
			// close has already closed it and a second close has no effect.
			try {
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				myOutWriter.write(aString.toCharArray());
				myOutWriter.close();
			} finally {
				fOut.close();
			}

		} // If any I/O error occurs
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Walks the characters, remembering the position after the latest '=' as the value start; at
	 * each '#' it takes the text up to that '#' as the value of the field whose number the counter
	 * holds, then advances the counter. Keys are never compared.
	 */
	public void getContentFromFile(String aBuffer) {
		// Each of the seven passes resets the start and counter and reassigns the same fields from
		// the same text, so the result matches a single pass.
		for (int queue = 0; queue < 7; queue++) {
			int stringFirstCharacterIndex = 0;
			int whatVariableAreWeTalkingAbout = 1;

			for (int index = 1; index < aBuffer.length(); index++) {
				// A value containing '=' moves the start past it, so only the text after its last
				// '=' is kept: a path "/a=b" loads as "b".
				if (aBuffer.charAt(index) == '=')
					stringFirstCharacterIndex = index + 1;

				if (aBuffer.charAt(index) == '#') {
					if (whatVariableAreWeTalkingAbout == 1) {
						sScreenshotPath = aBuffer.substring(
								stringFirstCharacterIndex, index);
					}
					if (whatVariableAreWeTalkingAbout == 2) {
						sSavePath = aBuffer.substring(
								stringFirstCharacterIndex, index);
					}
					// Booleans use only the first character, cut one short of the '#': "true#"
					// gives "tru" and 't', "false#" gives "fals" and 'f'. Anything not starting
					// with 't' reads false; a value of one character or none makes charAt throw.
					if (whatVariableAreWeTalkingAbout == 3) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							isFileFormatJpg = true;
						else
							isFileFormatJpg = false;
					}
					if (whatVariableAreWeTalkingAbout == 4) {
						String substringCompression = aBuffer.substring(
								stringFirstCharacterIndex, index);
						// parseInt accepts the leading minus that colour values carry; empty or
						// non-numeric text throws NumberFormatException, which loadSettings turns
						// into a false return.
						nCompression = Integer.parseInt(substringCompression);

					}
					if (whatVariableAreWeTalkingAbout == 5) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							isObserverOn = true;
						else
							isObserverOn = false;
					}
					if (whatVariableAreWeTalkingAbout == 6) {
						String substringPaintColor = aBuffer.substring(
								stringFirstCharacterIndex, index);
						paintColor = Integer.parseInt(substringPaintColor);

					}
					if (whatVariableAreWeTalkingAbout == 7) {
						String substringPaintStrokeWidth = aBuffer.substring(
								stringFirstCharacterIndex, index);
						paintStrokeWidth = Integer
								.parseInt(substringPaintStrokeWidth);

					}
					if (whatVariableAreWeTalkingAbout == 8) {
						String substringMarkerColor = aBuffer.substring(
								stringFirstCharacterIndex, index);
						markerColor = Integer.parseInt(substringMarkerColor);

					}
					if (whatVariableAreWeTalkingAbout == 9) {
						String substringMarkerStrokeWidth = aBuffer.substring(
								stringFirstCharacterIndex, index);
						markerStrokeWidth = Integer
								.parseInt(substringMarkerStrokeWidth);

					}
					if (whatVariableAreWeTalkingAbout == 10) {
						String substringTextSize = aBuffer.substring(
								stringFirstCharacterIndex, index);
						textSize = Integer.parseInt(substringTextSize);

					}
					if (whatVariableAreWeTalkingAbout == 11) {
						String substringTextShadowSize = aBuffer.substring(
								stringFirstCharacterIndex, index);
						textShadowSize = Integer
								.parseInt(substringTextShadowSize);

					}
					if (whatVariableAreWeTalkingAbout == 12) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							analyticsOn = true;
						else
							analyticsOn = false;
					}
					if (whatVariableAreWeTalkingAbout == 13) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							notificationOn = true;
						else
							notificationOn = false;
					}

					if (whatVariableAreWeTalkingAbout == 14) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							paintOutlineEnabled = true;
						else
							paintOutlineEnabled = false;
					}

					if (whatVariableAreWeTalkingAbout == 15) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							paintShadowEnabled = true;
						else
							paintShadowEnabled = false;
					}

					if (whatVariableAreWeTalkingAbout == 16) {
						String substringOpacity = aBuffer.substring(
								stringFirstCharacterIndex, index);
						opacity = Integer.parseInt(substringOpacity);
					}

					// Ask for rate again
					if (whatVariableAreWeTalkingAbout == 17) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							rateAskAgain = true;
						else
							rateAskAgain = false;
					}

					// AdWasShown
					if (whatVariableAreWeTalkingAbout == 18) {
						String sbStringLastTimeAdWasShown = aBuffer.substring(
								stringFirstCharacterIndex, index);
						lastTimeAdWasShown = Integer
								.parseInt(sbStringLastTimeAdWasShown);
					}

					// AshWebLegal Dialog
					if (whatVariableAreWeTalkingAbout == 19) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							ashWebLegalDontAskAgain = true;
						else
							ashWebLegalDontAskAgain = false;
					}

					// KeepOriginal
					if (whatVariableAreWeTalkingAbout == 20) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							keepOriginal = true;
						else
							keepOriginal = false;
					}

					// ShowShareMessage
					if (whatVariableAreWeTalkingAbout == 21) {
						char c = aBuffer.substring(stringFirstCharacterIndex,
								index - 1).charAt(0);
						if (c == 't')
							showShareMessage = true;
						else
							showShareMessage = false;
					}
					// Every '#' advances the counter, including the trailing one, so pairs past
					// the 21st are ignored and text with fewer pairs leaves later fields
					// unchanged.
					whatVariableAreWeTalkingAbout++;

				}
			}
		}
	}

	/**
	 * Builds a suffix from the current local time, starting with '_'. Numbers are not zero-padded,
	 * so seven minutes and five seconds give "7m5s" and the text length varies.
	 */
	public static String getCurrentDate() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence +1. HOUR_OF_DAY is the 24-hour clock (0–23), so a
		// morning time and an evening time give different text.
		return "_" + c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1)
				+ "." + c.get(Calendar.DAY_OF_MONTH) + "_"
				+ c.get(Calendar.HOUR_OF_DAY) + "h" + c.get(Calendar.MINUTE) + "m"
				+ c.get(Calendar.SECOND) + "s";
	}

	//
	// Getter + Setter
	//

	public void setScreenshotPath(String path) {
		sScreenshotPath = path;
	}

	/**
	 * Returns the literal "null" until a path is set or loaded.
	 */
	public String getScreenshotPath() {
		return sScreenshotPath;
	}

	public String getSavePath() {
		return sSavePath;
	}

	public void setSavePath(String savePath) {
		sSavePath = savePath;
	}

	public boolean isFileFormatJpg() {
		return isFileFormatJpg;
	}

	public void setFileFormatIsJpg(boolean fileFormatIsJpg) {
		this.isFileFormatJpg = fileFormatIsJpg;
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

	/**
	 * Has no setter; only loadSettings and saveSettings assign it, so it returns "null" before
	 * either runs.
	 */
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

	/**
	 * Defaults to 255; no range is enforced here.
	 */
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

	public void setKeepOriginal(boolean keepOriginal) {
		this.keepOriginal = keepOriginal;
	}

	public boolean isKeepOriginal() {
		return keepOriginal;
	}

	public void setShowShareMessage(boolean showShareMessage) {
		this.showShareMessage = showShareMessage;
	}

	/**
	 * Returns the showShareMessage flag despite the different name.
	 */
	public boolean isShareMessageShown() {
		return showShareMessage;
	}
}
