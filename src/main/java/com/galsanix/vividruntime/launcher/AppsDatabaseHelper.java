/*
 * Creates all three tables in onCreate, which SQLiteOpenHelper runs only when the database file
 * does not exist yet; the schema version passed to the super constructor is 1.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the launcher's database of installed games and creates its tables: apps (one row per
 * installed game, columns in AppStore's insert order), jacket (the app's banner setting) and
 * dl_failed (downloads that failed, to be offered again).
 */
public final class AppsDatabaseHelper extends SQLiteOpenHelper {

	public AppsDatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so a plain second insert for the same game id fails. playtime and
		// installed are integers; the other columns are text.
		db.execSQL("create table apps (id text primary key, title text, developer text, versionCode text,"
				+ " versionName text, icon text, playtime integer, appexe text, orientation text,"
				+ " fixedsize text, aspect text, installed integer);");
		db.execSQL("create table jacket (id text primary key, enabled integer, url text);");
		// dl_failed has no key, so the same id can appear more than once.
		db.execSQL("create table dl_failed (id text, title text, developer text, buildno text, size integer, arg1 text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
