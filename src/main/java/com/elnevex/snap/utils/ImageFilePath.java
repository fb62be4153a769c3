package com.elnevex.snap.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolves a picture's Uri to a file path.
 */
public class ImageFilePath {

    /**
     * A file Uri gives its path, a content Uri the file path the media store holds for it; null
     * when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Calling equalsIgnoreCase on the literal also handles a Uri without a scheme.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // The query gives null when no provider answers the Uri.
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // The index is -1 when the provider has no such column. An empty cursor gives
                    // null.
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index);
                    }
                } finally {
                    // Runs on every path, including the early return.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
