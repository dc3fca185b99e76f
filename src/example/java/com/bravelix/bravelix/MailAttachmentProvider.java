package com.bravelix.bravelix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The mail app's part in the start example: hands out attached files as content:// URIs, with
 * their display names.
 */
public class MailAttachmentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.example.mail.attachments";
	private static final Map<String, File> files = new HashMap<String, File>();
	private static final Map<String, String> names = new HashMap<String, String>();

	/** Offers the file under the given display name and returns its URI. */
	public static Uri attach(File file, String displayName) {
		String id = String.valueOf(files.size() + 1);
		files.put(id, file);
		names.put(id, displayName);
		return Uri.parse("content://" + AUTHORITY + "/" + id);
	}

	/**
	 * Opens data as a mail app does: an implicit VIEW intent that the package manager resolves,
	 * launching the activity it names. Returns that activity's class name, or null when none views
	 * the data.
	 */
	public static String view(Context context, Uri data, String type) throws ClassNotFoundException {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(data, type);
		ResolveInfo viewer = context.getPackageManager().resolveActivity(view, 0);
		if (viewer == null) {
			return null;
		}
		String name = viewer.activityInfo.name;
		Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), view.setClassName(viewer.activityInfo.packageName, name)).setup();
		return name;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
		cursor.addRow(new Object[] {names.get(uri.getLastPathSegment())});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = files.get(uri.getLastPathSegment());
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
