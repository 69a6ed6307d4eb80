/*
 * Finds image files for avatar changes: the fixed file in the app's external files directory that
 * the camera writes to, and the local path behind an image picked from the gallery.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class ImageUtility {

	/**
	 * The file the camera writes the photo to.
	 */
	public static File getFileTemp(Context context) {
		// The name never changes, so each photo overwrites the last one.
		return new File(context.getExternalFilesDir(null), "temp_photo.jpg");
	}

	/**
	 * The file path of an image picked from the gallery: the path of a file Uri, or the DATA column
	 * of a content Uri. Null when neither gives one.
	 */
	public static String getFilePathFromGallery(Context context, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return null;
		}
		// A file Uri already carries the path, so no query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// Only the first row's DATA column is read. An empty result or a null cursor falls
			// through to null.
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			// A failing query is logged and yields null instead of throwing.
			Log.e("ImageUtility", "query failed: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
