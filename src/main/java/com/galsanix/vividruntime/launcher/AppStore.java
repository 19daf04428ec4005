/*
 * Static helpers over one SQLite database, opened through AppsDatabaseHelper with the name from
 * getDatabaseName, that track installed apps in the apps and jacket tables and failed downloads in
 * dl_failed. Every method opens its own helper and connection, runs one query or transaction, and
 * closes the database before returning, so no connection is shared between calls. The reading
 * methods log any exception and return a default of 0, "", false or null. The writing methods
 * commit only when setTransactionSuccessful is reached. registerApp parses an app's config.xml,
 * inserts its apps row and then its jacket row, and deleteApp removes both rows.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

import com.norratro.utils.android.RuntimeLog;

public final class AppStore {
	/**
	 * Counts dl_failed rows by selecting all of them and reading the cursor count, so a failure
	 * returns 0, the same value as an empty table.
	 */
	public static int countFailedDownloads(final Context activity) {
		int retval = 0;
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(
					activity, getDatabaseName(activity));
			db = helper.getWritableDatabase();
			try {
				cur = (SQLiteCursor) db.rawQuery("select * from dl_failed",
						null);
				retval = cur.getCount();
				if (cur != null) {
					cur.close();
				}
			} finally {
				// The inner finally closes the database even when the query throws; the outer
				// catch then turns that failure into the 0 return.
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("checkid error:" + e.toString());
		}
		return retval;
	}

	/**
	 * Same counting scheme as countFailedDownloads, applied to the apps table.
	 */
	public static int countApps(final Context activity) {
		int retval = 0;
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(
					activity, getDatabaseName(activity));
			db = helper.getWritableDatabase();
			try {
				cur = (SQLiteCursor) db.rawQuery("select * from apps", null);
				retval = cur.getCount();
				if (cur != null) {
					cur.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("checkid error:" + e.toString());
		}
		return retval;
	}

	/**
	 * Opening the database through the helper is the only effect here: no statement runs inside
	 * the transaction, and endTransaction without setTransactionSuccessful commits nothing.
	 */
	public static void createDatabase(final Context context) {
		final AppsDatabaseHelper hp = new AppsDatabaseHelper(
				context, getDatabaseName(context));

		try {
			final SQLiteDatabase db = hp.getReadableDatabase();
			db.beginTransaction();
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			RuntimeLog.logDebugWithThrowable("DatabaseData create error", e);
		}
	}

	/**
	 * True when at least one apps row matches appid through the bound parameter; a failed query is
	 * logged and reported as false.
	 */
	public static boolean hasApp(final Context act, final String appid) {
		boolean retval = false;
		RuntimeLog.logDebug("checkid:" + appid);
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(
					act, getDatabaseName(act));
			db = helper.getWritableDatabase();
			try {
				cur = (SQLiteCursor) db.rawQuery(
						"select * from apps WHERE id=?", new String[] { appid });
				if (cur.getCount() != 0) {
					retval = true;
				}
				if (cur != null) {
					cur.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("checkid error:" + e.toString());
		}
		RuntimeLog.logDebug("checkid end");
		return retval;
	}

	/**
	 * Returns the id of the first dl_failed row, or "" when the table is empty or the query fails.
	 */
	public static String getFailedAppId(final Context act, final int key) {
		String id = "";
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(
					act, getDatabaseName(act));
			db = helper.getWritableDatabase();
			try {
				cur = (SQLiteCursor) db.rawQuery("select * from dl_failed",
						null);
				RuntimeLog.logDebug("getIndexFailedList cnt:" + cur.getCount());
				if (cur.getCount() == 0) {
				} else {
					// Position 0 of an unordered select is whatever row the store returns first,
					// so callers get some failed download, not a chosen one.
					cur.moveToPosition(0);
					id = cur.getString(cur.getColumnIndexOrThrow("id"));
				}
				if (cur != null) {
					cur.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("checkid error:" + e.toString());
		}
		return id;
	}

	/**
	 * Inserts one positional row, so the six values must match dl_failed's column order. Insert
	 * errors are logged and rolled back, but the open on the next lines sits outside the try, so a
	 * failure there reaches the caller.
	 */
	public static void insertFailedDownload(final Context act,
			final String id, final String title, final String vendor,
			final String buildNo, final int size, final String extraArg) {
		RuntimeLog.logDebug("id:" + id);
		RuntimeLog.logDebug("title:" + title);
		RuntimeLog.logDebug("developer:" + vendor);
		RuntimeLog.logDebug("buildno:" + buildNo);
		RuntimeLog.logDebug("size:" + size);
		RuntimeLog.logDebug("arg1:" + extraArg);
		final AppsDatabaseHelper helper = new AppsDatabaseHelper(
				act, getDatabaseName(act));
		final SQLiteDatabase db = helper.getReadableDatabase();

		db.beginTransaction();
		try {
			final SQLiteStatement stmt = db
					.compileStatement("insert into dl_failed values (?, ?, ?, ?, ?, ?);");

			stmt.bindString(1, id);
			stmt.bindString(2, title);
			stmt.bindString(3, vendor);
			stmt.bindString(4, buildNo);
			// The int size widens to a long for binding.
			stmt.bindLong(5, size);
			stmt.bindString(6, extraArg);
			stmt.executeInsert();

			// Reached only when executeInsert returns; otherwise endTransaction rolls the insert
			// back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RuntimeLog.logDebug("insert error:" + e.toString());
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Removes every dl_failed row with this id. The outer catch discards open failures without
	 * logging, so the caller cannot tell whether anything was deleted.
	 */
	public static void deleteFailedDownload(final Context act,
			final String appId) {
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(act,
					getDatabaseName(act));
			final SQLiteDatabase db = helper.getWritableDatabase();

			db.beginTransaction();
			try {
				db.delete("dl_failed", "id=?", new String[] { appId });

				db.setTransactionSuccessful();
			} catch (Exception e) {
				RuntimeLog.logDebug("uninsert error:" + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads settings from path/key/config.xml, then stores the app in two separate transactions,
	 * first in apps and then in jacket. Any setting that config.xml does not supply stays "".
	 */
	public static void registerApp(final Context act, final String path,
			final String key, final String title, final String vendor,
			final String verCode) {
		String appexe = "";
		String build = "";
		String version = "";
		String ori = "";
		String fs = "";
		String asp = "";
		String icon = "";

		FileInputStream fis = null;

		try {
			final XmlPullParser xmlPP = Xml.newPullParser();
			fis = new FileInputStream(path + "/" + key + "/" + "config.xml");
			xmlPP.setInput(fis, "UTF-8");

			// Pulls events until END_DOCUMENT and acts only on start tags, so a repeated tag
			// overwrites the value from an earlier one.
			while (true) {
				final int eventType = xmlPP.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.START_TAG) {
					if ("application".equals(xmlPP.getName())) {
						// getAttributeValue returns null for an absent attribute; build and
						// version then keep an empty string, as when config.xml is unreadable.
						build = xmlPP.getAttributeValue(null, "build");
						if (build == null) {
							build = "";
						}
						version = xmlPP.getAttributeValue(null, "version");
						if (version == null) {
							version = "";
						}
					} else if ("icon".equals(xmlPP.getName())) {
						final String iconWidth = xmlPP.getAttributeValue(null, "width");
						// Only an icon whose width attribute is exactly "90" is kept, stored under
						// /res/<key>/. For example, key "abc" with text "icon.png" gives
						// "/res/abc/icon.png".
						if ("90".equals(iconWidth)) {
							icon = "/res/" + key + "/" + xmlPP.nextText();
						}
					} else if ("executable".equals(xmlPP.getName())) {
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the loop continues after this element.
						appexe = xmlPP.nextText();
					} else if ("orientation".equals(xmlPP.getName())) {
						ori = xmlPP.nextText();
					} else if ("fixedsize".equals(xmlPP.getName())) {
						fs = xmlPP.nextText();
					} else if ("aspect".equals(xmlPP.getName())) {
						asp = xmlPP.nextText();
					}
				}
			}
		} catch (Exception e) {
			// a missing or unreadable config.xml keeps the values read so far
		} finally {
			if (fis != null) {
				try {
					RuntimeLog.logDebug("in close:" + fis);
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		// A non-empty verCode from the caller wins; for "", the build attribute is used, so
		// verCode "" with build="12" stores "12". verCode must be non-null, because length() is
		// called before any insert.
		String appver = verCode;
		if (appver.length() == 0) {
			appver = build;
		}
		RuntimeLog.logDebug("id:" + key);
		RuntimeLog.logDebug("appexe:" + appexe);
		RuntimeLog.logDebug("title:" + title);
		RuntimeLog.logDebug("developer:" + vendor);
		RuntimeLog.logDebug("versionCode:" + appver);
		RuntimeLog.logDebug("versionName:" + version);
		RuntimeLog.logDebug("icon:" + icon);
		RuntimeLog.logDebug("orientation:" + ori);
		RuntimeLog.logDebug("fixedsize:" + fs);
		RuntimeLog.logDebug("aspect:" + asp);
		AppsDatabaseHelper helper = new AppsDatabaseHelper(act,
				getDatabaseName(act));
		SQLiteDatabase db = helper.getReadableDatabase();

		db.beginTransaction();
		try {
			// Twelve positional values. Columns 7 and 12 both get one Date in whole seconds;
			// integer division truncates, so 12,345,999 ms becomes 12,345.
			final SQLiteStatement stmt = db
					.compileStatement("insert into apps values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

			stmt.bindString(1, key);
			stmt.bindString(2, title);
			stmt.bindString(3, vendor);
			stmt.bindString(4, appver);
			stmt.bindString(5, version);
			stmt.bindString(6, icon);
			final Date now = new Date();
			stmt.bindLong(7, now.getTime() / 1000L);
			stmt.bindString(8, appexe);
			stmt.bindString(9, ori);
			stmt.bindString(10, fs);
			stmt.bindString(11, asp);
			stmt.bindLong(12, now.getTime() / 1000L);
			stmt.executeInsert();

			db.setTransactionSuccessful();
		} catch (Exception e) {
			RuntimeLog.logDebug("insert error:" + e.toString());
		} finally {
			db.endTransaction();
			db.close();
		}

		// A fresh connection inserts the jacket row in its own transaction, so this runs and can
		// commit even if the apps insert above failed and was rolled back.
		helper = new AppsDatabaseHelper(act, getDatabaseName(act));
		db = helper.getReadableDatabase();

		db.beginTransaction();
		try {
			final SQLiteStatement stmt = db
					.compileStatement("insert into jacket values (?, ?, ?);");

			stmt.bindString(1, key);
			// A new jacket row always starts with 1 and an empty string after the id.
			stmt.bindLong(2, 1L);
			stmt.bindString(3, "");
			stmt.executeInsert();

			db.setTransactionSuccessful();
		} catch (Exception e) {
			RuntimeLog.logDebug("insert error:" + e.toString());
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Both deletes share one transaction, so if either throws, neither commits.
	 */
	public static void deleteApp(final Context act, final String appId) {
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(act,
					getDatabaseName(act));
			final SQLiteDatabase db = helper.getWritableDatabase();

			db.beginTransaction();
			try {
				final String[] key = new String[] { appId };
				db.delete("apps", "id=?", key);
				db.delete("jacket", "id=?", key);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				RuntimeLog.logDebug("uninsert error:" + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the app at row position index of an unordered select, so the index is only stable
	 * while the table is unchanged. Returns null when the table is empty; an out-of-range index
	 * makes a column read throw, which is logged and also yields null.
	 */
	public static AppInfo getAppByIndex(final Context act, final int index) {
		AppInfo retval = null;
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(
					act, getDatabaseName(act));
			db = helper.getWritableDatabase();
			try {
				cur = (SQLiteCursor) db.rawQuery("select * from apps", null);
				RuntimeLog.logDebug("getIndexRRKData cnt:" + cur.getCount());
				if (cur.getCount() == 0) {
				} else {
					retval = new AppInfo();
					cur.moveToPosition(index);
					retval.appId = cur.getString(cur.getColumnIndexOrThrow("id"));
					retval.title = cur.getString(cur.getColumnIndexOrThrow("title"));
					retval.developer = cur.getString(cur.getColumnIndexOrThrow("developer"));
					retval.versionCode = cur.getString(cur.getColumnIndexOrThrow("versionCode"));
					retval.versionName = cur.getString(cur.getColumnIndexOrThrow("versionName"));
					retval.iconPath = cur.getString(cur.getColumnIndexOrThrow("icon"));
					retval.playtime = cur.getInt(cur.getColumnIndexOrThrow("playtime"));
					retval.executable = cur.getString(cur.getColumnIndexOrThrow("appexe"));
					retval.orientation = cur.getString(cur.getColumnIndexOrThrow("orientation"));
					retval.fixedSize = cur.getString(cur.getColumnIndexOrThrow("fixedsize"));
					retval.aspect = cur.getString(cur.getColumnIndexOrThrow("aspect"));
				}
				if (cur != null) {
					cur.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("checkid error:" + e.toString());
		}
		return retval;
	}

	/**
	 * Returns null when no row matches or the query fails. With several matching rows the first is
	 * used, and appId is copied from the argument rather than read from the row.
	 */
	public static AppInfo getAppById(final Context act, final String key) {
		AppInfo retval = null;
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;
		try {
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(
					act, getDatabaseName(act));
			db = helper.getWritableDatabase();
			try {
				cur = (SQLiteCursor) db.rawQuery(
						"select * from apps WHERE id=?", new String[] { key });
				if (cur.getCount() == 0) {
				} else {
					retval = new AppInfo();
					cur.moveToFirst();
					retval.appId = key;
					retval.title = cur.getString(cur.getColumnIndexOrThrow("title"));
					retval.developer = cur.getString(cur.getColumnIndexOrThrow("developer"));
					retval.versionCode = cur.getString(cur.getColumnIndexOrThrow("versionCode"));
					retval.versionName = cur.getString(cur.getColumnIndexOrThrow("versionName"));
					retval.iconPath = cur.getString(cur.getColumnIndexOrThrow("icon"));
					retval.playtime = cur.getInt(cur.getColumnIndexOrThrow("playtime"));
					retval.executable = cur.getString(cur.getColumnIndexOrThrow("appexe"));
					retval.orientation = cur.getString(cur.getColumnIndexOrThrow("orientation"));
					retval.fixedSize = cur.getString(cur.getColumnIndexOrThrow("fixedsize"));
					retval.aspect = cur.getString(cur.getColumnIndexOrThrow("aspect"));
				}
				if (cur != null) {
					cur.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("checkid error:" + e.toString());
		}
		return retval;
	}

	/**
	 * True only when the app is registered, its appexe column is non-null and the file
	 * rootDir/key/appexe exists.
	 */
	public static boolean checkAppExecutable(final Context act, final String key,
			final String rootDir) {
		boolean res = false;
		SQLiteDatabase db = null;
		SQLiteCursor cur = null;

		try {
			AppsDatabaseHelper helper = new AppsDatabaseHelper(act, getDatabaseName(act));
			db = helper.getWritableDatabase();

			try {
				cur = (SQLiteCursor) db.rawQuery("select * from apps WHERE id=?", new String[] { key });

				if (cur.getCount() == 0) {
					res = false;
				} else {
					cur.moveToFirst();
					final int colidx = cur.getColumnIndexOrThrow("appexe");
					final String str = cur.getString(colidx);
					RuntimeLog.logDebug("appexe:" + str);
					if (str != null) {
						// For example, rootDir "/data/x", key "abc" and appexe "run.js" check
						// "/data/x/abc/run.js".
						final File f = new File(rootDir + "/" + key + "/" + str);
						RuntimeLog.logDebug("f:" + f.getPath());
						res = f.exists();
						RuntimeLog.logDebug("res:" + res);
					}
				}
				if (cur != null) {
					cur.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("check_appexe error:" + e.toString());
		}

		return res;
	}

	/**
	 * Creates dataDir/runtime/com.galsanix.gamecenter/res/ if it is missing, ignoring the mkdirs
	 * result, then returns a fixed bare file name. The returned name does not include that
	 * directory, and every method calls this, so the check repeats on each call.
	 */
	public static String getDatabaseName(final Context act) {
		final String path = act.getApplicationInfo().dataDir + "/runtime/com.galsanix.gamecenter/res/";
		if (!new File(path).isDirectory()) {
			new File(path).mkdirs();
		}
		RuntimeLog.logDebug("path:" + path);
		return "vividruntime.db";
	}
}
