/*
 * Lets the user browse the file system from a start folder and returns a chosen folder, or in save
 * mode a folder plus a file name, to the calling activity as a result Intent. getDir lists a
 * folder into the list adapter with folders before files. It decodes up to five image thumbnails
 * at once and hands the rest to a background thread that runs postLoad, while updateThumbnails
 * re-sets the adapter a few times so the swapped icons appear. onListItemClick rebuilds the same
 * folders-first order from the path list to map a row back to a File, opens folders and fills the
 * file name field from clicked files. The select button checks the target and, through
 * createOverwriteDialog when the file exists, finishes with RESULT_OK.
 */
package com.elnevex.snap.dir;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.utils.PicOperations;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DirectoryChooser extends ListActivity {
	private Button btnSelect;
	private Button cancelBtn;
	private EditText editTextFileName;

	/**
	 * Paths in listFiles order, preceded by the parent when not at the root; onListItemClick
	 * reorders them folders-first to match the rows.
	 */
	private List<String> path = null;
	private TextView tvPath;
	/**
	 * At this path getDir adds no up entry.
	 */
	private String sRoot = "/";
	private String sSelectedFolderPath = "";
	private String sStartPath = Environment.getExternalStorageDirectory()
			.toString();
	private String sFileName = "";

	/**
	 * True in save mode, where a file name field is shown and the select button saves.
	 */
	private boolean containsFileName = false;
	private boolean isFileFormatJpg = false;

	private static final int THUMBNAIL_SIZE = 96;

	/**
	 * Holds the thread of the latest folder that had pending thumbnails; getDir interrupts it
	 * before listing again.
	 */
	private Thread postLoaderThread;
	/**
	 * Key is an index into the files part of the listing, value is the image still waiting for a
	 * thumbnail.
	 */
	private HashMap<Integer, File> postLoadHashMap;
	private ArrayList<Integer> keysForPostLoadHashMap;

	ThumbnailAndTextListAdapter iconTextListAdapt = new ThumbnailAndTextListAdapter(
			this);

	private Intent resultData = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_view);

		tvPath = (TextView) findViewById(R.id.path);
		btnSelect = (Button) findViewById(R.id.selectBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);

		// Without extras the chooser stays in folder mode with the layout's defaults and starts at
		// external storage.
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();

			// SetFileName only needs to be present; its value is not read.
			if (extras.containsKey("SetFileName")) {
				containsFileName = true;

				btnSelect.setText(R.string.save_btn_txt);
				editTextFileName = (EditText) findViewById(R.id.fileNameTextField);
				isFileFormatJpg = extras.getBoolean("FileFormatIsJpg");

				findViewById(R.id.file_name_layout).setVisibility(View.VISIBLE);
				if (!isFileFormatJpg) {
					((TextView) findViewById(R.id.tvFileFormat))
							.setText(".png");
				}
			} else {
				findViewById(R.id.file_name_layout).setVisibility(View.GONE);
				btnSelect.setText(getString(R.string.select_btn_txt));
			}

			// A StartPath that does not exist falls back to external storage.
			if (extras.getString("StartPath") != null) {
				String customPath = extras.getString("StartPath");

				File path = new File(customPath);

				if (path.exists()) {
					sStartPath = extras.getString("StartPath");
					sSelectedFolderPath = sStartPath;
				} else {
					sStartPath = Environment.getExternalStorageDirectory()
							.toString();
				}
			}
		}

		// Select acts on the shown folder until the user opens another.
		sSelectedFolderPath = sStartPath;
		getDir(sStartPath);

		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// sSelectedFolderPath starts as the shown folder and is never set to null here.
				if (sSelectedFolderPath != null) {
					// editTextFileName is set only in save mode, so this branch means saving, and
					// getExtras is non-null below.
					if (editTextFileName != null) {
						sFileName = editTextFileName.getText().toString();

						File file = null;

						// Example: folder /sdcard/Pics and name shot give /sdcard/Pics/shot.jpg,
						// or shot.png when FileFormatIsJpg is false.
						if (isFileFormatJpg) {
							file = new File(sSelectedFolderPath + "/"
									+ sFileName + ".jpg");
						} else {
							file = new File(sSelectedFolderPath + "/"
									+ sFileName + ".png");
						}

						// An existing file is only replaced after the user confirms in the
						// overwrite dialog, which then sets the result and finishes.
						if (file.exists()) {
							if (getIntent().getExtras().containsKey(
									"GetScreenshot")) {
								resultData.putExtra("GetScreenshot", true);
							}
							createOverwriteDialog();
						} else {
							if (getIntent().getExtras().containsKey(
									"GetScreenshot")) {
								resultData.putExtra("GetScreenshot", true);
							}
							resultData.putExtra("FileName", sFileName);
							resultData.putExtra("Folder", sSelectedFolderPath);
							setResult(RESULT_OK, resultData);
							finish();
						}
					} else {
						File selectedFolder = new File(sSelectedFolderPath);
						// Folder mode returns only a folder the app can both read and write;
						// otherwise the activity stays open and shows a message.
						if (selectedFolder.canRead() && selectedFolder.canWrite()) {
							resultData.putExtra("Folder", sSelectedFolderPath);
							setResult(RESULT_OK, resultData);
							finish();
						} else {
							Toast.makeText(
									getBaseContext(),
									getBaseContext().getString(
											R.string.cant_read_folder_message),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(getBaseContext(),
							getBaseContext().getString(R.string.please_select_a_folder),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DirectoryChooser.this.finish();
			}
		});
	}

	/**
	 * Confirming puts the same FileName and Folder extras a new file would get and closes the
	 * activity; cancelling only dismisses the dialog, leaving the user in the chooser.
	 */
	private boolean createOverwriteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.overwrite_message_text));
		builder.setIcon(R.drawable.ic_snap_logo);
		builder.setTitle(R.string.overwrite_btn_text);
		builder.setPositiveButton(getString(R.string.overwrite_btn_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						resultData.putExtra("FileName", sFileName);
						resultData.putExtra("Folder", sSelectedFolderPath);
						setResult(RESULT_OK, resultData);
						finish();

						dialog.cancel();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel_btn_txt),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
		return false;
	}

	public void getDir(String dirPath) {
		// set path in textview
		tvPath.setText(getString(R.string.location) + " " + dirPath);

		// Every navigation rebuilds the adapter, path list and post-load bookkeeping from scratch;
		// a thumbnail thread still busy with the previous folder is stopped.
		if (postLoaderThread != null) {
			postLoaderThread.interrupt();
		}
		iconTextListAdapt = new ThumbnailAndTextListAdapter(this);

		path = new ArrayList<String>();

		postLoadHashMap = new HashMap<Integer, File>();
		keysForPostLoadHashMap = new ArrayList<Integer>();

		// counter variable -> we need a maximum of 5 images that we load first,
		// the others are loaded later so that our UI is more fluent
		int picCounter = 0;
		File f = new File(dirPath);
		File[] files = f.listFiles();

		ArrayList<ThumbnailAndText> iconifiedFoldersArray = new ArrayList<ThumbnailAndText>();
		ArrayList<ThumbnailAndText> iconifiedFilesArray = new ArrayList<ThumbnailAndText>();

		// The up row takes position 0, and its target, the parent, is added to path first so rows
		// and paths stay aligned.
		if (!dirPath.equals(sRoot)) {
			iconTextListAdapt.addItem(new ThumbnailAndText("", getResources()
					.getDrawable(R.drawable.ic_menu_folder_up)));
			path.add(f.getParent());
		}

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				// Every entry is recorded, folder or file, so path holds one entry per row.
				path.add(file.getPath());

				if (file.isDirectory()) {
					iconifiedFoldersArray.add(new ThumbnailAndText(file.getName(),
							getResources()
									.getDrawable(R.drawable.ic_menu_folder)));
				} else {
					String fileName = file.toString();
					if (!PicOperations.isImageFile(fileName)) {
						iconifiedFilesArray.add(new ThumbnailAndText(file.getName(),
								getResources().getDrawable(
										R.drawable.ic_menu_file)));
					} else {
						// Example: with eight images, the first five get decoded thumbnails now
						// and the last three get the file icon and are queued for postLoad.
						if (picCounter < 5) {
							Drawable thumbnail = new BitmapDrawable(
									getResources(), getPreview(file.toURI()));

							iconifiedFilesArray.add(new ThumbnailAndText(file.getName(),
									thumbnail));

							picCounter++;
						} else {
							iconifiedFilesArray.add(new ThumbnailAndText(file.getName(),
									getResources().getDrawable(
											R.drawable.ic_menu_file)));
							// The key is the row's index inside iconifiedFilesArray, not inside
							// the adapter, because postLoad updates the objects in that list.
							int fileIndex = iconifiedFilesArray.size() - 1;
							postLoadHashMap.put(fileIndex, file);
							// map key = the position of the file in
							// iconifiedFilesArray
							// value = the File object needed for preview
							// creation
							keysForPostLoadHashMap.add(fileIndex);
						}
					}
				}
			}

			// Files are appended after folders; the adapter holds the same objects, so icons set
			// later by postLoad show up after a refresh.
			for (int i = 0; i < iconifiedFilesArray.size(); i++) {
				iconifiedFoldersArray.add(iconifiedFilesArray.get(i));
			}

			for (int i = 0; i < iconifiedFoldersArray.size(); i++) {
				iconTextListAdapt.addItem(iconifiedFoldersArray.get(i));
			}

			setListAdapter(iconTextListAdapt);

			// If nothing is pending, postLoaderThread keeps the previous, already interrupted
			// thread.
			if (!postLoadHashMap.isEmpty()) {
				final ArrayList<ThumbnailAndText> mThreadParam = iconifiedFilesArray;
				// The thread keeps this folder's map and keys; the next getDir replaces the fields.
				final HashMap<Integer, File> mThreadMap = postLoadHashMap;
				final ArrayList<Integer> mThreadKeys = keysForPostLoadHashMap;

				postLoaderThread = new Thread(new Runnable() {
					public void run() {
						postLoad(mThreadParam, mThreadMap, mThreadKeys);
					}
				});

				postLoaderThread.start();
			}

			// The adapter is re-set on a timer because postLoad changes icons without notifying
			// the list.
			if (postLoaderThread != null && postLoaderThread.isAlive()) {
				updateThumbnails();
			}
		}
	}

	/**
	 * Must run on the UI thread, since each Handler binds to the calling thread's looper. It posts
	 * seven re-sets of the current adapter, 200 ms apart from 500 to 1700 ms, so icons loaded by
	 * then appear; later ones wait for another refresh.
	 */
	private void updateThumbnails() {
		Runnable run = new Runnable() {
			public void run() {
				setListAdapter(iconTextListAdapt);
			}
		};
		(new Handler()).postDelayed(run, 500);
		(new Handler()).postDelayed(run, 700);
		(new Handler()).postDelayed(run, 900);
		(new Handler()).postDelayed(run, 1100);
		(new Handler()).postDelayed(run, 1300);
		(new Handler()).postDelayed(run, 1500);
		(new Handler()).postDelayed(run, 1700);
	}

	/**
	 * Runs off the UI thread and only mutates icons; it never touches views directly. It stops
	 * when interrupted, as getDir does on opening another folder.
	 */
	private void postLoad(ArrayList<ThumbnailAndText> iconifiedFilesArray,
			HashMap<Integer, File> postLoadHashMap, ArrayList<Integer> keysForPostLoadHashMap) {
		// The interrupt flag is checked before each image, so an interruption takes effect between
		// decodes, not during one.
		if (keysForPostLoadHashMap.size() > 0) {
			for (int i = 0; i < keysForPostLoadHashMap.size()
					&& !Thread.currentThread().isInterrupted(); i++) {
				if (keysForPostLoadHashMap.size() > i) {
					if (keysForPostLoadHashMap.get(i) != null) {
						File file = postLoadHashMap.get(keysForPostLoadHashMap
								.get(i));

						Drawable thumbnail = new BitmapDrawable(getResources(),
								getPreview(file.toURI()));

						// The size checks skip an index that no longer fits the list instead of
						// throwing.
						if (iconifiedFilesArray.size() > 0) {
							if (keysForPostLoadHashMap.size() >= i) {
								if (iconifiedFilesArray.size() > keysForPostLoadHashMap
										.get(i)) {
									iconifiedFilesArray.get(
											keysForPostLoadHashMap.get(i))
											.setIcon(thumbnail);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions are mapped through a folders-first copy of path, so this must follow the
		// same order getDir used for the rows.
		File file;

		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();

		// Example: path [parent, a.jpg, Dir1, b.txt] becomes [parent, Dir1, a.jpg, b.txt], so
		// position 1 opens Dir1.
		for (int i = 0; i < path.size(); i++) {
			file = new File(path.get(i));

			if (file.isDirectory()) {
				folders.add(file.getPath());
			} else {
				files.add(file.getPath());
			}
		}

		for (int i = 0; i < files.size(); i++) {
			folders.add(files.get(i));
		}

		file = new File(folders.get(position));

		if (file.isDirectory()) {
			if (file.canRead()) {
				getDir(folders.get(position));
				// getDir has already listed the folder; the selection follows it so Select acts on
				// the newly shown folder.
				sSelectedFolderPath = file.getAbsolutePath();
			} else {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_snap_logo)
						.setTitle(
								"[" + file.getName() + "] "
										+ getString(R.string.cant_read_folder_message))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
			}
		} else {
			// In folder mode clicking a file does nothing.
			if (containsFileName && file.canRead()) {
				sFileName = file.getName();
				// The last four characters are treated as an extension: shot.png becomes shot,
				// while abc stays abc.
				if (sFileName.length() >= 4) {
					sFileName = sFileName
							.substring(0, sFileName.length() - 4);
					editTextFileName.setText(sFileName);
				} else {
					editTextFileName.setText(sFileName);
				}
			}
		}
	}

	/**
	 * Returns null when the file's size can't be read as an image.
	 */
	Bitmap getPreview(URI uri) {
		File image = new File(uri);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// This first pass reads only the dimensions, so no pixel memory is allocated.
		BitmapFactory.decodeFile(image.getPath(), bounds);
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
			return null;

		int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
				: bounds.outWidth;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Example: a 4000x3000 image gives 4000 / 96 = 41, which the decoder rounds down to a
		// power of two, 32, giving 125x93; images under 96 pixels give 0 and decode at full size.
		opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
		opts.inPreferQualityOverSpeed = false;
		// ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		return BitmapFactory.decodeFile(image.getPath(), opts);
	}
}
