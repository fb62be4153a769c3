package com.elnevex.snap.tools;

import android.content.Context;
import android.graphics.Bitmap;

import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.utils.ImageFileDecoder;
import com.elnevex.snap.utils.PicOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Keeps full-size raw pixel dumps of edit states in the app's temp folder. The undo list's last
 * entry is the current state and the one before it is the undo target. The redo list's first entry
 * is the state current when the redo chain began.
 */
public class Undo {

	//undo / redo
	public boolean putOnUndoListEnabled = false;

	private String unOriginalPicPath;
	private boolean mutexOriginalPic = false;
	private volatile boolean putOnUndoing = false;
	private String unUndoFolderPath = "";

	/**
	 * Each entry is a file path. Any path whose file name contains "org" is the original picture
	 * and is never deleted when trimming.
	 */
	private ArrayList<String> unUndoStack = new ArrayList<String>();
	private ArrayList<String> unRedoStack = new ArrayList<String>();
	private int maxUndoFiles = 9;
	private int unUndoStackCount = 0;

	public Undo(Context context) {
		AppSettings unSettings = new AppSettings();

		unUndoStack = new ArrayList<String>();
		unSettings.loadSettings(context);
		unUndoFolderPath = unSettings.getAppPath() + "/temp";

		File f = new File(unUndoFolderPath);

		PicOperations.checkFileForExistence(f);
    }

	/**
	 * Puts the given bitmap on the undo list
	 * @param dvBitmap the bitmap object which shall be saved; its pixels are copied before the
	 *                 save thread starts, so the caller may draw on it or recycle it at once
	 */
	public void putOnUndoList(final Bitmap dvBitmap) {
		// Only one save runs at a time. A call made while a save is running is dropped rather than
		// queued.
		if(putOnUndoListEnabled && !putOnUndoing) {
			putOnUndoing = true;
			final Bitmap unBitmap = dvBitmap.copy(dvBitmap.getConfig(), false);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (Undo.this) {
						try {
							// Trimming happens before the add, so the list can reach maxUndoFiles + 2
							// entries: 11 with the default of 9.
							if (unUndoStack.size() > maxUndoFiles) {
								//delete the very first elem in the list
								File delFile = new File(unUndoStack.get(0));
								if (!delFile.getName().contains("org")) {
									delFile.delete();
								}
								unUndoStack.remove(0);
							}
							// The counter grows for the object's lifetime, so file names never repeat:
							// temp0, temp1, and so on.
							String tempFileName = "/temp" + unUndoStackCount;
							File file = new File(unUndoFolderPath + tempFileName);
							unUndoStackCount++;
							saveBitmapAsFile(unBitmap, file);
							// After an undo, the state this edit was made on goes back in as the undo
							// list's last entry, as a touch on the surface does through clearRedoList.
							if (!unRedoStack.isEmpty()) {
								clearRedoList();
							}
							unUndoStack.add(file.toString());

							// A new edit discards redo history. The new state becomes the redo list's
							// base element.
							unRedoStack.clear();
							unRedoStack.add(file.toString());
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Also after a failed save, so later edits are saved again.
							putOnUndoing = false;
						}
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * aktualisiert die undo liste und liefert das aktuelle bitmap zurück
	 * @return the current version bitmap
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public synchronized Bitmap undo() throws IOException, ClassNotFoundException {
		Bitmap ret = null;
		// The last entry is the current image, so size - 2 is the previous state. Fewer than two
		// entries leaves nothing to undo.
		int index = unUndoStack.size()-2;
		if(index < 0) {
			return null;
		}

		File file = new File(unUndoStack.get(index));
		ret = getBitmapFromFile(file);

		//fill the redo list
		if(unUndoStack.size() < index) {
			--index;
		}
		// The moved entry's file stays on disk so redo can load it later.
		unRedoStack.add(unUndoStack.get(index));
		unUndoStack.remove(index);
		return ret;
	}

	private void printStacks() {
		for(int i = 0; i < unRedoStack.size(); i ++) {
		}

		for(int i = 0; i < unUndoStack.size(); i ++) {
		}
	}

	/**
	 * @return the bitmap
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public synchronized Bitmap redo() throws IOException, ClassNotFoundException {

		Bitmap ret = null;
		// Index 0 is the redo base, so at least two entries are needed. The second-to-last entry
		// is the state to restore.
		int index = unRedoStack.size()-2;

		if(index < 0) {
			return null;
		}

		File file = new File(unRedoStack.get(index));
		ret = getBitmapFromFile(file);

		//ueberpruefe ob element dieses unRedoStack in unUndoStack
		if(unUndoStack.contains(unRedoStack.get(index))) {

			int replaceIndex = unUndoStack.indexOf(unRedoStack.get(index));

			unUndoStack.add(replaceIndex, unRedoStack.get(index+1));
			unUndoStack.remove(unRedoStack.get(index));
			unRedoStack.remove(index+1);
			unUndoStack.add(unRedoStack.get(index));
		} else {
			// The state left behind becomes the next undo target, before the list's last entry.
			unUndoStack.add(unUndoStack.size() - 1, unRedoStack.get(index+1));
			unRedoStack.remove(index+1);
		}

		return ret;
	}

	/**
	 * @return the original bitmap, or null if none was saved
	 */
	public Bitmap getOriginalBitmap() throws IOException {
		Bitmap ret = null;

		//wenn kein Original gespeichert ist, ist 'unOriginalPicPath' = null
		if(unOriginalPicPath != null) {
			File file = new File(unOriginalPicPath);
			ret = getBitmapFromFile(file);
		}

		return ret;
	}

	/**
	 * File layout: 4-byte width, 4-byte height, then width*height*4 ARGB_8888 bytes starting at
	 * offset 8. This must match saveBitmapAsFile.
	 */
	private Bitmap getBitmapFromFile(File file) throws IOException {
		Bitmap ret;
		int nWidth = 0;
		int nHeight = 0;
		FileInputStream fis = new FileInputStream(file);
		FileChannel channel = fis.getChannel();
		try {
			byte[] byArray = new byte[4];
			fis.read(byArray, 0, 4);
			nWidth = ImageFileDecoder.convertByteToInt(byArray);
			fis.read(byArray, 0, 4);
			nHeight = ImageFileDecoder.convertByteToInt(byArray);
			// For example, 1000x800 gives 3,200,000 bytes. Very large sizes overflow int.
			int nImageDataSize = nWidth * nHeight * 4;
			ByteBuffer byteBuf = ByteBuffer.allocate(nImageDataSize);

			ret = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			// Reads at absolute position 8, past the header, whatever the stream position is.
			channel.read(byteBuf, 8);
			byteBuf.rewind();
			ret.copyPixelsFromBuffer(byteBuf);

			byteBuf.clear();
		} finally {
			channel.close();
			fis.close();
		}

		return ret;

	}

	/**
	 * setzt das dvBitmap als Original
	 * @param dvBitmap its pixels are copied before the save thread starts, as in putOnUndoList
	 */
	public void setOriginalBitmap(final Bitmap dvBitmap) {

		final Bitmap orgBitmap = dvBitmap.copy(dvBitmap.getConfig(), false);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (Undo.this) {
					try {
						// Always the same name, so a new original overwrites the previous file. The
						// "org" name also protects it from trimming in putOnUndoList.
						String orgFileName = "/org";
						File file = new File(unUndoFolderPath + orgFileName);
						saveBitmapAsFile(orgBitmap, file);
						unUndoStack.add(file.toString());
						unRedoStack.clear();
						unOriginalPicPath = file.toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		thread.start();

	}

	/**
	 * Writes the format read by getBitmapFromFile. Pixels go to absolute offset 8, after the
	 * header that the stream wrote.
	 */
	private void saveBitmapAsFile(Bitmap dvBitmap, File file) throws IOException {

		FileOutputStream fos = new FileOutputStream(file, false);
		FileChannel channel = fos.getChannel();

		try {
			file.createNewFile();
			byte[] bArray = ImageFileDecoder.convertIntToByte(dvBitmap.getWidth());
			fos.write(bArray, 0, 4);
			bArray = ImageFileDecoder.convertIntToByte(dvBitmap.getHeight());
			fos.write(bArray, 0, 4);

			int nImageDataSize = dvBitmap.getWidth() * dvBitmap.getHeight() * 4;
			ByteBuffer byteBuf = ByteBuffer.allocate(nImageDataSize);
			dvBitmap.copyPixelsToBuffer(byteBuf);
			// flip sets the limit to the bytes copied, so only pixel data is written.
			byteBuf.flip();
			channel.write(byteBuf, 8);

			if(byteBuf != null) {
				byteBuf.clear();
			}
		} finally {
			channel.close();
			fos.close();
		}
	}

	/**
	 * Deletes every file in the temp folder, including the original. The lists are left unchanged.
	 */
	public void deleteAllTemporaryPics() {
		File f = new File(unUndoFolderPath);
		if (f.exists() && f.isDirectory()) {
			String[] files = f.list();
			if(files != null) {
				for (int i = 0; i < files.length; i++) {
					File del = new File(f.toString() + "/" + files[i]);
					del.delete();
				}
			}
		}
	}

	/**
	 * Expects both lists to be non-empty, or get() throws. The current redo state replaces the
	 * undo list's last entry.
	 */
	public synchronized void clearRedoList() {
		//set the element which is last element in unRedoStack as last elem in unUndoStack
		unUndoStack.add(unUndoStack.size() - 1, unRedoStack.get(unRedoStack.size() -1));
		//remove last element from undo stack
		unUndoStack.remove(unUndoStack.size() - 1);

		// Starts at 1 and skips the last element. The base and the current state keep their files,
		// and every intermediate redo file is deleted.
		for(int i = 1; i < unRedoStack.size(); i++) {
			File del = new File(unRedoStack.get(i));
			if(i != (unRedoStack.size() - 1)) {
				if (unUndoStack.contains(del.toString())) {
					int replaceIndex = unUndoStack.indexOf(del.toString());
					unUndoStack.remove(replaceIndex);
				}
				del.delete();
			}
		}

		//get rid of the elem at position 0 which is the current element
		unRedoStack.clear();
	}

	/**
	 * see if we still can redo something
	 * @return true if we can do something
	 */
	public boolean isRedoAble() {
		return unRedoStack.size() >= 2;
	}

	/**
	 * see if we still can undo something
	 * @return true if we can do something
	 */
	public boolean isUndoAble() {
		// Reports true while a save is still running, before its entry appears on the list.
		return putOnUndoing || unUndoStack.size() >= 2;
	}

	//getter and setter
	public ArrayList<String> getUnUndoStack() {
		return unUndoStack;
	}

	public void setUnUndoStack(ArrayList<String> unUndoStack) {
		this.unUndoStack = unUndoStack;
	}

	public ArrayList<String> getUnRedoStack() {
		return unRedoStack;
	}

	public void setUnRedoStack(ArrayList<String> unRedoStack) {
		this.unRedoStack = unRedoStack;
	}

	public boolean getMutex() {
		return mutexOriginalPic;
	}

	public void setMutex(boolean mutex) {
		this.mutexOriginalPic = mutex;
    }

}
