/*
 * Holds one editable picture at a time. loadScreenshot and loadPicFromGallery decode a file or a
 * gallery Uri into the shared bitmap field and record its path, name and orientation. The save,
 * autoSave and discard methods then write, replace or delete the file that this state points to.
 * Decoding uses a full-size or a display-reduced decode, chosen by ImageFileDecoder's size code.
 * Saving compresses to PNG or JPEG and then broadcasts a media scan so the gallery sees the file.
 * Static helpers map file paths to MediaStore content Uris, remove gallery entries before a file
 * is overwritten, and scale bitmaps down toward the display size.
 */
package com.elnevex.snap.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.ScreenshotCapturer.ScreenCaptureActivityUtils;
import com.elnevex.snap.dialog.MenuOverlay;
import com.elnevex.snap.settings.AppSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PicOperations extends Activity {

	public String screenshotPath = "";
	private String currentPictureName = "";
	/**
	 * Absolute file path of the loaded picture. loadPicFromGallery first stores the Uri string
	 * here, then replaces it with the resolved path.
	 */
	private String currentPicturePath = "";
	/**
	 * Orientation read from the gallery Uri; only loadPicFromGallery sets it.
	 */
	private int currentPictureOri = 0;
	/**
	 * The bitmap that the load, save and discard methods all share. loadPicFromGallery recycles it
	 * before decoding a new one.
	 */
	private Bitmap piEditedBitmap;

	/**
	 * A bitmap is scaled only when its pixel count exceeds this multiple of the display's pixel
	 * count. For example, a 1080x1920 display has 2,073,600 px, so the limit is about 2,280,960
	 * px.
	 */
	private static final float maxBmpSizeFactor = 1.1f;

	private static final String TAG = "Snap4Android (picops)";


	/**
	 * A null path leaves all state unchanged. Otherwise the path and name are stored even when
	 * decoding fails, and in that case the bitmap becomes null.
	 */
	public void loadScreenshot(String appPath, String path, DisplayMetrics displayMetrics, Context context) {
		if(path!=null){
			setCurrentPicturePath(path);
			setEditedBitmap(loadPicFromPath(path, displayMetrics, context));
			File file = new File(path);
			setCurrentPictureName(file.getName());
		}
	}
	/**
	 * Returns false when the Uri cannot be opened or when the size check returns neither 1 nor 2.
	 * Because the old bitmap is recycled before decoding, a failed load leaves the bitmap null.
	 */
	public boolean loadPicFromGallery(Context context, Intent data, ContentResolver contentResolver, DisplayMetrics displayMetrics) {
		ImageFileDecoder imgFileDec = new ImageFileDecoder();
		boolean loaded = true;
		
		final Uri selectedImagePath = data.getData();

		setCurrentPictureOri(ImageFileDecoder.getOrientationFromGalleryPic(context, selectedImagePath));

		setCurrentPicturePath(selectedImagePath.toString());
		InputStream imageStream;
		recycleEditedBitmap();

		try {
			imageStream = contentResolver.openInputStream(selectedImagePath);
			// The size check consumes the stream, so it is closed and the Uri is opened a second
			// time for the actual decode.
			int isBigStreamCode = imgFileDec.isStreamBigPic(imageStream,displayMetrics);
			try {
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageStream = contentResolver.openInputStream(selectedImagePath);
			// 2 = big pic, 1 = small pic
			if(isBigStreamCode == 2 ){
				setEditedBitmap(imgFileDec.decodeStreamBigPic(imageStream, displayMetrics));	
			}
			else if(isBigStreamCode == 1 ){
				setEditedBitmap(imgFileDec.decodeStreamSmallPic(imageStream));
			}
			else{
				// pic could not be loaded
				loaded = false;
			}
			try {
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			loaded = false;
		}
		// Replaces the Uri string stored above with the path that ImageFilePath resolves, whether
		// or not decoding succeeded.
		setCurrentPicturePath(ImageFilePath.getPath(context, selectedImagePath));

		return loaded;
	}
	/**
	 * Saves the shared bitmap through the static savePic and shows a toast with the saved path. A
	 * missing or recycled bitmap shows an "error" toast and returns null. When the static call
	 * itself returns null, no toast is shown here.
	 */
	public Uri savePic(String savePath, Boolean fileFormatIsJpg, int compression, Context context, boolean isTemporary,
			String fileName) {
		Uri savePicUri = null;
		if(getEditedBitmap()!=null && !getEditedBitmap().isRecycled()){
			savePicUri = savePic(getEditedBitmap(), savePath,fileFormatIsJpg, compression, context, isTemporary, fileName);
			if(savePicUri!=null){
				Toast.makeText(context, context.getString(R.string.saved_to)+" "+savePicUri.toString(), Toast.LENGTH_LONG)
				.show();
			}
		}
		else{
			Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
		}
		
		return savePicUri;
	}
	/**
	 * This is a substring match, so the marker may appear anywhere in a name or a path.
	 */
	private boolean isPicElnevexSnapPic(String fileName){
		return fileName.contains("elnevex_snap");	
	}
	/**
	 * Returns true as soon as a name and a bitmap are present. The result of the save only decides
	 * whether the original file is deleted.
	 */
	public boolean autoSave(String savePath, Context context, AppSettings mSettings){
		boolean saved = false;
		if(!currentPictureName.equals("") && getEditedBitmap()!=null){
			if(isPicElnevexSnapPic(currentPictureName)){
				// if snap4android screenshot -> override

				savePic(getEditedBitmap(), savePath, false, 100,context, false, currentPictureName.substring(0, currentPictureName.length()-4));
				// Strips the last four characters and saves as PNG at quality 100 under the same
				// base name, which overwrites the existing file. For example, elnevex_snap_3.png
				// becomes elnevex_snap_3 and is written back as elnevex_snap_3.png.
				setCurrentPicturePath(savePath+"/"+currentPictureName);
			}
			else{
				// find empty name
				File file;
				// Tries default_file_name followed by 1, 2, ... with ".png" until a name is free.
				// This pattern has no underscore, unlike the numbering inside the static savePic.
				int picCounter=1;
				do{
					file = new File(savePath, context.getString(R.string.default_file_name) +picCounter+".png");
					picCounter++;
				}while(file.exists());
				Uri savedUri = savePic(getEditedBitmap(), savePath, false, 100, context, false, file.getName().substring(0, file.getName().length()-4));
				// The original is removed only after a successful write, and only when the
				// keep-original setting is off.
				if(savedUri!=null && !mSettings.isKeepOriginal()){
					// delete original pic
					File originalFile = new File(currentPicturePath);
					originalFile.delete();
				}
				// Later saves and discards follow the new name and path.
				setCurrentPictureName(file.getName());
				setCurrentPicturePath(savePath+"/"+file.getName());
			}
			saved = true;
		}
		return saved;
	}

	// ------- Recycle the bitmaps
	public void recycleEditedBitmap() {
		// The field is nulled after recycling, so later null checks treat the picture as not
		// loaded.
		if (piEditedBitmap != null) {
			piEditedBitmap.recycle();
			piEditedBitmap = null;
		}
	}


	// ----------------------------------------- GETTERS & SETTERS
	// --------------------------------------------------------//

	public String getLastAutoSavePath(Context context){
		// Returns the first entry that ScreenCaptureActivityUtils.getImages lists for the snap
		// folder, or "" when that list is null or empty. The order of that list decides which file
		// counts as last.
		File file = AppSettings.getSnapPath(context);

		ArrayList<String> list = ScreenCaptureActivityUtils.getImages(file);
		if(list!=null && list.size()>0){
			return list.get(0);
		}

		return "";
	}

	public Bitmap getEditedBitmap(){
		return piEditedBitmap;
	}
	public String getCurrentPictureName() {
		return currentPictureName;
	}
	public void setCurrentPictureName(String currentPictureName) {
		this.currentPictureName = currentPictureName;
	}
	public void setEditedBitmap(Bitmap bitmap) {
		piEditedBitmap = bitmap;
	}
	/**
	 * Returns null for a null path or a missing file. Paths containing "elnevex_snap" skip the
	 * size check and decode at full size. Other paths decode at full size or reduced, following
	 * ImageFileDecoder's code, with a toast when the picture is reduced. A null decode is retried
	 * every 200 ms for up to 50 attempts, about 10 seconds, before a retry toast is shown and null
	 * is returned.
	 */
	public static Bitmap loadPicFromPath(String path, DisplayMetrics displayMetrics, Context context) {
		if(path!=null) {
			Bitmap origBitmap = null;

			boolean notLoaded = false;
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			int fileBigPicCode;
			int loopCounter = 0;

			ImageFileDecoder imgFileDec = new ImageFileDecoder();

			do {
				if (notLoaded) {
					return null;
				}
				loopCounter++;

				if (path.contains("elnevex_snap")) {
					// is elnevex screenshot
					fileBigPicCode = 1;
				} else {
					fileBigPicCode = imgFileDec.isFileBigPic(path, displayMetrics);

				}


				// 1 = small pic, 2 = big pic
				switch (fileBigPicCode) {
					case 1:
						origBitmap = imgFileDec.decodeFileSmallPic(path);
						break;
					case 2:
						origBitmap = imgFileDec.decodeFileBigPic(path, displayMetrics);
						Toast.makeText(context, context.getString(R.string.the_picture_was_resized_to_speed_up_editing),
								Toast.LENGTH_LONG).show();
						break;
				}

				if (origBitmap != null) {
					return origBitmap;
				} else {
					// sleep
					notLoaded = false;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (loopCounter != 50);
			//if not loaded after a time
			Toast.makeText(context, R.string.could_not_open_screenshot_please_retry, Toast.LENGTH_LONG).show();
		}
		return null;
	}
	/**
	 * Returns the absolute file path parsed as a Uri, or null when the bitmap is null or the file
	 * cannot be written. A given fileName overwrites any existing file with that name. Without a
	 * fileName, the first free name_N is used. A temporary save always goes to one fixed shared
	 * .jpg name.
	 */
	public static Uri savePic(Bitmap editedBitmap,String savePath, Boolean fileFormatIsJpg, int compression, Context context, boolean isTemporary, String fileName) {
		Uri returnUri = null;
		File file;

		if(editedBitmap == null){
			Toast.makeText(context, context.getString(R.string.could_not_save_the_pic), Toast.LENGTH_LONG).show();
			return null;
		}

		File saveFolder = null;

		if(savePath==null){
			// use snapfolder on external storage; created below if missing
			saveFolder = new File(android.os.Environment.getExternalStorageDirectory().toString(), context.getString(R.string.app_name));
		}
		else{
			saveFolder = new File(savePath);
		}
		// mkdir creates only the last path level, so the parent folder must already exist.
		checkFileForExistence(saveFolder);

		// get a unique file name
		if (!isTemporary) {
			if (fileName != null) {
				if (fileFormatIsJpg) {
					file = new File(saveFolder, fileName + ".jpg");
				} else {
					file = new File(saveFolder, fileName + ".png");
				}
			} else {
				// Example: with default_file_name_1.png and default_file_name_2.png present, the
				// loop tries 1 and 2, then settles on _3.png, leaving picCounter at 4.
				int picCounter = 1;

				do {
					if (fileFormatIsJpg) {
						file = new File(saveFolder, context.getString(R.string.default_file_name) + "_" + picCounter + ".jpg");
					} else {
						file = new File(saveFolder, context.getString(R.string.default_file_name) + "_" + picCounter + ".png");
					}

					picCounter++;

				} while (file.exists());
			}
		} else {
			file = new File(saveFolder, context.getString(R.string.default_shared_file_name) + ".jpg");
		}
		// remove thumbnail from image gallery if file exists
		if (file.exists()) {
			// Removes the MediaStore entry for the old file before the file is overwritten.
			deleteThumbnail(context, file);
		}

		OutputStream fout;
		try {
			fout = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}

		boolean compressed;
		// Temporary saves are JPEG whatever fileFormatIsJpg says, which matches the .jpg name
		// chosen above. For PNG, Android ignores the quality value.
		if (isTemporary||fileFormatIsJpg) {
			compressed = editedBitmap.compress(Bitmap.CompressFormat.JPEG, compression, fout);
		} else {
			compressed = editedBitmap.compress(Bitmap.CompressFormat.PNG, compression, fout);
		}
		if (compressed) {
			returnUri=Uri.parse(file.getAbsolutePath());
		}
		try {
			fout.flush();
			fout.close();
			// The scan broadcast is sent even when compress returned false. An IOException while
			// flushing or closing makes the result null.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		} catch (IOException e) {
			e.printStackTrace();
			returnUri = null;
		}

		return returnUri;
	}
	public static File createTempFile(Context context, String name, String tempPath) {
		// create temp dir if necessary
		File dir = new File(tempPath);
		if (!dir.exists()) {
			dir.mkdir();
		}

		return new File(dir, name);
	}
	/**
	 * Returns "" when there is no resolver, no Uri, no DATA column or no row.
	 */
	public static String getPathFromGalleryPath(Uri selectedImageUri,
			ContentResolver contentResolver) {
		// MEDIA GALLERY
		String[] projection = { MediaStore.Images.Media.DATA };
		if (contentResolver != null && selectedImageUri != null) {
			Cursor cursor = contentResolver.query(selectedImageUri,
					projection, null, null, null);

			if (cursor != null && cursor.getColumnCount() > 0) {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				// Only the first row is read. moveToFirst returns false when the result is empty.
				if (column_index != -1 && cursor.moveToFirst()) {
					String path = cursor.getString(column_index);
					cursor.close();
					return path;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return "";
	}
	public static Uri getImageContentUri(Context context, File imageFile) {
		// Without the permission, returns null. Otherwise it finds the MediaStore row whose DATA
		// equals the absolute path and builds the Uri from its _ID. If no row matches and the file
		// exists, a row holding only DATA is inserted and its Uri is returned, so this lookup can
		// add a gallery entry.
		if(PermissionUtils.hasPermission(context)) {
			String filePath = imageFile.getAbsolutePath();
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + "=? ",
					new String[]{filePath}, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.MediaColumns._ID));
				cursor.close();
				Uri baseUri = Uri.parse("content://media/external/images/media");
				return Uri.withAppendedPath(baseUri, "" + id);
			} else {
				if (cursor != null) {
					cursor.close();
				}
				if (imageFile.exists()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filePath);
					return context.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} else {
					return null;
				}
			}
		}else{
			return null;
		}
	}
	// delete thumbnail from image gallery and storage
	public static void deleteThumbnail(Context context, File imageFile) {

		// getImageContentUri inserts a row for an existing file that is not indexed, so this
		// lookup can create the very row it then deletes.
		Uri uri = getImageContentUri(context, imageFile);

		if (uri != null) {

			context.getContentResolver().delete(uri, null, null);
		}

	}
	// delete thumbnail from image gallery and storage
	public static void deleteThumbnailFromUri(Context context, Uri uri) {
		if (uri != null) {
			context.getContentResolver().delete(uri, null, null);
		}

	}
	/**
	 * Case-sensitive check of the last four characters: "a.jpg" passes, while "A.JPG" and ".jpeg"
	 * do not. Any path of four characters or fewer returns false.
	 */
	public static boolean isImageFile(String path) {
		return (path != null
				&& path.length() > 4 && (path.substring(
						path.length() - 4, path.length()).equals(".jpg")|| path
						.substring(path.length() - 4, path.length()).equals(
								".png")));
	}
	/**
	 * Creates a directory, not a file, when the path is missing.
	 */
	public static void checkFileForExistence(File file) {
		if (!file.exists()) {
			file.mkdir();
		}
	}
	/**
	 * Scales by the ratio of the bitmap's longer side to the display's longer side, which keeps
	 * the aspect ratio. Example: a 4000x3000 bitmap on a 1080x1920 display has 12,000,000 px,
	 * above 1.1 x 2,073,600. Then f = 4000/1920 ≈ 2.083, which gives 1920x1440. The f<1 guard
	 * prevents upscaling when the pixel count is high but the longer side already fits. The input
	 * bitmap is not recycled.
	 */
	public static Bitmap resizePicToDisplaySize(Bitmap newBitmap,DisplayMetrics dvDisplay) {
		float bmpSize = newBitmap.getWidth()*newBitmap.getHeight();
		// check if pic size > max size from maxBmpSizeFactor * displayWidth * displayHeight
		float disSize = dvDisplay.widthPixels*dvDisplay.heightPixels;
		if(bmpSize>maxBmpSizeFactor*disSize){
			float fBiggestBitmapSize;
			float fBiggestDisplaySize;
			if(newBitmap.getWidth()>newBitmap.getHeight()){
				fBiggestBitmapSize = newBitmap.getWidth();

			}
			else{
				fBiggestBitmapSize = newBitmap.getHeight();
			}
			if(dvDisplay.heightPixels>dvDisplay.widthPixels){
				fBiggestDisplaySize = dvDisplay.heightPixels;
			}
			else{
				fBiggestDisplaySize = dvDisplay.widthPixels;
			}

			float f = fBiggestBitmapSize/fBiggestDisplaySize;
			if(!(f<1)){

				int newWidth = (int)(newBitmap.getWidth()/f);
				int newHeight = (int)(newBitmap.getHeight()/f);

				newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, true);
			}

		}
		return newBitmap;
	}
	public String getCurrentPicturePath() {
		return currentPicturePath;
	}

	public void setCurrentPicturePath(String currentPicturePath) {
		this.currentPicturePath = currentPicturePath;
	}

	public int getCurrentPictureOri() {
		return currentPictureOri;
	}

	public void setCurrentPictureOri(int currentPictureOri) {
		this.currentPictureOri = currentPictureOri;
	}


	/**
	 * Deletes the file only when its path contains "elnevex_snap". Returns false when there is
	 * nothing loaded, or when the file exists but is not a snap file. A missing file counts as
	 * success.
	 */
	public boolean discardPic(String appPath, Context context){
		// only works, if image is an autosaved image
		boolean success = true;
		if(currentPicturePath == null || currentPictureName.equals("") || getEditedBitmap()==null)return false;
		File file = new File(currentPicturePath);
		if(!file.exists()){
			// When the stored path is gone, falls back to the same file name inside the app-named
			// folder on external storage.
			currentPicturePath = android.os.Environment.getExternalStorageDirectory().toString()+"/"+ context.getString(R.string.app_name) +"/"+currentPictureName;
			file = new File(currentPicturePath);
			if(!file.exists()){
				return success;
			}
		}

		// The marker is checked against the full path here, while isDiscardable checks only the
		// name.
		if(isPicElnevexSnapPic(currentPicturePath)){
			// if current path is in elnevex folder -> pic is discardable
			deleteFile(file);
			Toast.makeText(context, context.getString(R.string.screenshot_has_been_discarded), Toast.LENGTH_LONG).show();
		}
		else{
			if(file.exists()){
				success = false;
			}
		}

		return success;
	}
	/**
	 * True only for a snap-named picture that exists in the app-named folder on external storage.
	 * Unlike discardPic, it never looks at currentPicturePath.
	 */
	public boolean isDiscardable(String appPath, Context context){
		boolean discardable = false;
		if(currentPictureName.equals("") || getEditedBitmap()==null)return false;
		if(isPicElnevexSnapPic(currentPictureName)){
			File file = new File(android.os.Environment.getExternalStorageDirectory().toString(), context.getString(R.string.app_name)+"/"+currentPictureName);
			if(file.exists()){
				discardable = true;
			}
		}
		return discardable;
	}
	/**
	 * Returns false only when the file did not exist.
	 */
	public boolean deleteFile(File file) {
		boolean success = false;
		if(file.exists()){
			file.delete();
			success = true;
		}
		return success;
	}

	public void updateGallery(Context mContext, MenuOverlay mOverlay, File file){
		// From KitKat on, a scan of this single file is requested. Older versions get a
		// media-mounted broadcast for the parent folder instead. The overlay is hidden in both
		// cases.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			mContext.sendBroadcast(mediaScanIntent);
		}
		else{
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ file.getParent())));
		}


		mOverlay.hide();
	}

}
