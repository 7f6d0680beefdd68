/*
 * Serves only files passed to add, with the list index as the Uri's last segment.
 */
package com.zalnodor.cenianling.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's gallery: the media provider, which serves the photo files it is
 * given under content Uris and answers MediaStore.Images.Media.DATA with the file's path, and
 * the gallery app, which answers an activity's ACTION_PICK request with one of them.
 */
public class GalleryProvider extends ContentProvider {

	public static final String AUTHORITY = "gallery";

	private static final List<File> photos = new ArrayList<>();

	/** Puts a photo in the gallery and returns its content Uri. */
	public static Uri add(File photo) {
		Robolectric.setupContentProvider(GalleryProvider.class, AUTHORITY);
		photos.add(photo.getAbsoluteFile());
		return Uri.parse("content://" + AUTHORITY + "/images/" + (photos.size() - 1));
	}

	/** Answers the pick request the activity started: with the photo's Uri, or cancelled when it is null. */
	public static void pick(Activity activity, Uri photo) {
		Intent request = shadowOf(activity).getNextStartedActivity();
		if (photo == null)
			shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		else
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Selection, its arguments and the sort order are ignored, and every column except DATA
		// comes back null, unlike the media provider, which filters rows and fills its columns.
		MatrixCursor cursor = new MatrixCursor(projection);
		File photo = photos.get(Integer.parseInt(uri.getLastPathSegment()));
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (MediaStore.Images.Media.DATA.equals(projection[i]))
				row[i] = photo.getPath();
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The media provider accepts inserts, while this one always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
