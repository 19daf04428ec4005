/*
 * File helpers. Two pull-parser readers return the text or an attribute of the first element with
 * a given tag. There is also a channel-based file copy, three directory cleanups of different
 * reach, and a stream copy. The copies pass IOExceptions on unchecked through rethrowUnchecked.
 */
package com.norratro.utils;

import android.util.Xml;

import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.xmlpull.v1.XmlPullParser;

public final class FileUtils {

	/**
	 * Returns the text of the first start tag named s1; event 1 is END_DOCUMENT and event 2 is
	 * START_TAG. Reaching the end of the document, or an error from next(), returns an empty
	 * string.
	 */
	public static String readXmlText(String s, String s1) {
		String s2 = null;
		FileInputStream fileinputstream = null;
		try {
			try {
				XmlPullParser xmlpullparser = Xml.newPullParser();
				fileinputstream = new FileInputStream(s);
				xmlpullparser.setInput(fileinputstream, "UTF-8");
				while (true) {
					try {
						xmlpullparser.next();
					} catch (Exception exception) {
						s2 = "";
						break;
					}
					if (xmlpullparser.getEventType() == 1) {
						s2 = "";
						break;
					}
					if (xmlpullparser.getEventType() == 2
							&& s1.equals(xmlpullparser.getName())) {
						s2 = xmlpullparser.nextText();
						break;
					}
				}
			} catch (Exception exception1) {
				// A missing file, or nextText meeting child elements, lands here and returns null,
				// unlike the empty string returned for an absent tag.
				if (fileinputstream != null) {
					try {
						RuntimeLog.logDebug((new StringBuilder("in close: result:"))
								.append(s2).append(" path:").append(s)
								.append(" tag:").append(s1).toString());
						fileinputstream.close();
					} catch (Exception exception3) {
					}
				}
				return s2;
			}
		} catch (Throwable throwable) {
			if (fileinputstream != null) {
				try {
					RuntimeLog.logDebug((new StringBuilder("in close: result: path:"))
							.append(s).append(" tag:").append(s1).toString());
					fileinputstream.close();
				} catch (Exception exception6) {
				}
			}
			throw throwable;
		}
		try {
			RuntimeLog.logDebug((new StringBuilder("in close: result:"))
					.append(s2).append(" path:").append(s).append(" tag:")
					.append(s1).toString());
			fileinputstream.close();
		} catch (Exception exception2) {
		}
		return s2;
	}

	/**
	 * Same scan as readXmlText, but returns the named attribute of the first matching tag. An
	 * absent tag or a parse error gives an empty string, while a tag without the attribute gives
	 * getAttributeValue's null.
	 */
	public static String readXmlAttribute(String s, String s1, String s2) {
		String s3 = "";
		FileInputStream fileinputstream = null;
		try {
			try {
				XmlPullParser xmlpullparser = Xml.newPullParser();
				fileinputstream = new FileInputStream(s);
				xmlpullparser.setInput(fileinputstream, "UTF-8");
				while (true) {
					try {
						xmlpullparser.next();
					} catch (Exception exception) {
						break;
					}
					if (xmlpullparser.getEventType() == 1) {
						break;
					}
					if (xmlpullparser.getEventType() == 2
							&& s1.equals(xmlpullparser.getName())) {
						s3 = xmlpullparser.getAttributeValue(null, s2);
						break;
					}
				}
			} catch (Exception exception1) {
				if (fileinputstream != null) {
					try {
						RuntimeLog.logDebug((new StringBuilder("in close: result: path:"))
								.append(s).append(" tag:").append(s1)
								.append(" attribute:").append(s2).toString());
						fileinputstream.close();
					} catch (Exception exception3) {
					}
				}
				return s3;
			}
		} catch (Throwable throwable) {
			if (fileinputstream != null) {
				try {
					RuntimeLog.logDebug((new StringBuilder("in close: result: path:"))
							.append(s).append(" tag:").append(s1)
							.append(" attribute:").append(s2).toString());
					fileinputstream.close();
				} catch (Exception exception6) {
				}
			}
			throw throwable;
		}
		try {
			RuntimeLog.logDebug((new StringBuilder("in close: result:"))
					.append(s3).append(" path:").append(s).append(" tag:")
					.append(s1).append(" attribute:").append(s2).toString());
			fileinputstream.close();
		} catch (Exception exception2) {
		}
		return s3;
	}

	/**
	 * Copies the source with one transferTo call, overwriting the target. It returns true or
	 * throws the IOException unchecked.
	 */
	public static boolean copyFile(File file, File file1) {
		try {
			FileChannel filechannel = (new FileInputStream(file)).getChannel();
			FileChannel filechannel1 = (new FileOutputStream(file1))
					.getChannel();
			try {
				filechannel
						.transferTo(0L, filechannel.size(), filechannel1);
			} finally {
				if (filechannel != null) {
					filechannel.close();
				}
				if (filechannel1 != null) {
					filechannel1.close();
				}
			}
			return true;
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Deletes only plain files directly inside the directory, leaving subdirectories and their
	 * contents. It returns true even when a delete fails or file is not a directory.
	 */
	public static boolean deleteFilesInDir(File file) {
		if (file.isDirectory()) {
			String names[] = file.list();
			for (int i = 0; i < names.length; i++) {
				File file1 = new File(file, names[i]);
				if (file1.isFile()) {
					file1.delete();
				}
			}
		}
		return true;
	}

	/**
	 * Works depth first, so children are removed before their directory. The first failed delete
	 * stops the walk and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteRecursively(File file) {
		boolean flag = false;
		if (file.isDirectory()) {
			String names[] = file.list();
			for (int i = 0; i < names.length; i++) {
				if (!deleteRecursively(new File(file, names[i]))) {
					return flag;
				}
			}
		}
		flag = file.delete();
		return flag;
	}

	/**
	 * Example: dir/a.txt and dir/sub/b.txt end up removed, while dir and dir/sub remain, now
	 * empty. The walk stops at the first file that fails to delete.
	 */
	public static boolean deleteTree(File file) {
		boolean flag = false;
		if (file.isDirectory()) {
			String names[] = file.list();
			for (int i = 0; i < names.length; i++) {
				if (!deleteTree(new File(file, names[i]))) {
					return flag;
				}
			}
		}
		// Only plain files are deleted; directories are left in place.
		flag = !file.isFile() ? true : file.delete();
		return flag;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, then flushes. Both streams are closed in
	 * every case, so callers must not reuse them. A close failure is only printed, while a read or
	 * write failure is rethrown unchecked.
	 */
	public static void copyStream(InputStream inputstream, OutputStream outputstream) {
		try {
			byte buffer[] = new byte[4096];
			int i;
			try {
				while ((i = inputstream.read(buffer, 0, buffer.length)) != -1) {
					outputstream.write(buffer, 0, i);
				}
				outputstream.flush();
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outputstream != null) {
					try {
						outputstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			throw rethrowUnchecked(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception propagates as is.
		// The return type only lets callers write throw rethrowUnchecked(e).
		throw (T) thrown;
	}

}
