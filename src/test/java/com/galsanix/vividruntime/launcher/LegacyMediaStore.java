/*
 * A test media-store provider. install registers it under MediaStore.AUTHORITY in Robolectric's
 * resolver, so the app's inserts reach it. Each insert is kept in rows, letting a test read back
 * the values, the _data path among them, that the code under test wrote. Query, type, delete and
 * update answer nothing.
 */
package com.galsanix.vividruntime.launcher;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's media store as an app written for SDK 16 meets it: it lists a file that the app
 * wrote itself, named by its path (_data). Robolectric's own store refuses that path, as the
 * store does for apps written for SDK 29 on.
 */
public class LegacyMediaStore extends ContentProvider {

	/** The files listed, oldest first. */
	public final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** Puts a store in place of Robolectric's, and gives it. */
	public static LegacyMediaStore install() {
		final LegacyMediaStore store = new LegacyMediaStore();
		// Inserts reach this store only after this registration, so install must run before the
		// code under test writes to the media store.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		return store;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries get no cursor, so nothing here can report the rows back through the resolver;
		// tests read rows directly.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Deletes and updates report zero rows touched and leave rows unchanged.
		return 0;
	}
}
