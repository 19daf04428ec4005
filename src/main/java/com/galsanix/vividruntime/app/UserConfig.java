/*
 * Keeps the volume, mute and vibration settings in one shared instance, reads them from
 * game_config.xml under a base and app directory, and writes them back on demand. load must run
 * before save, because it records the two directories that save uses to rebuild the same path. The
 * setters change memory only, so a change lasts across runs only after save is called.
 */
package com.galsanix.vividruntime.app;

import android.util.Xml;

import com.norratro.utils.FileUtils;
import com.norratro.utils.android.RuntimeLog;

import java.io.FileOutputStream;

import org.xmlpull.v1.XmlSerializer;

// ユーザ設定ユーティリティ
public final class UserConfig
{
	// クラス変数
	private static UserConfig mInstance = new UserConfig();
	private String mBaseDir = "";
	private String mAppDir = "";
	private int mVolume = 100;
	private boolean mVolumeMute = false;
	private boolean mVibration = true;

	public static UserConfig getInstance()
	{
		return mInstance;
	}

	private UserConfig()
	{
	}

	// 初期化
	public final void load(String baseDir, String appDir)
	{
		try
		{
			mBaseDir = baseDir;
			mAppDir = appDir;
			String maybeFile = String.format("%s/%s/game_config.xml", mBaseDir, mAppDir);
			String str;
			// A missing volume element leaves mVolume as it was (100 on the first load), and text
			// that is not an integer is ignored in the same way.
			str = FileUtils.readXmlText(maybeFile, "volume");
			if (str != null)
			{
				try {
					mVolume = Integer.parseInt(str);
				} catch (Exception e) { } 
			}
			str = FileUtils.readXmlText(maybeFile, "volume_mute");
			// Mute is false only when the element is missing or reads exactly "false"; any other
			// text, such as "FALSE" or "0", turns it on.
			if ((str != null) && !(str.equals("false")))
			{
				mVolumeMute = true;
			}
			else
			{
				mVolumeMute = false;
			}
			str = FileUtils.readXmlText(maybeFile, "vibration");
			// Vibration stays on when the element is missing; any value other than exactly "true",
			// such as "1", turns it off.
			if ((str == null) || (str.equals("true")))
			{
				mVibration = true;
			}
			else
			{
				mVibration = false;
			}
		}
		catch (Exception e)
		{
			// Fields already read before the exception keep their new values, and the later ones
			// keep their old values.
			RuntimeLog.logError("UtilUserConfig init error" + e.toString());
		}
		RuntimeLog.logDebug("init mVolume:" + mVolume + " mVolumeMute:" + mVolumeMute + " mVibration:" + mVibration);
	}

	public final void save()
	{
		try
		{
			String maybeFile = String.format("%s/%s/game_config.xml", mBaseDir, mAppDir);
			XmlSerializer serializer = Xml.newSerializer();
			// The whole file is overwritten with an application root holding the three elements,
			// so any other content in it is lost.
			FileOutputStream fos = new FileOutputStream(maybeFile);
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "application");

			serializer.startTag("", "volume");
			// Values are written in Java's string form, such as "80" or "false", which is exactly
			// what load compares against.
			serializer.text("" + mVolume);
			serializer.endTag("", "volume");

			serializer.startTag("", "volume_mute");
			serializer.text("" + mVolumeMute);
			serializer.endTag("", "volume_mute");

			serializer.startTag("", "vibration");
			serializer.text("" + mVibration);
			serializer.endTag("", "vibration");

			serializer.endTag("", "application");
			serializer.endDocument();
			serializer.flush();
			fos.close();
		}
		catch (Exception e)
		{
			RuntimeLog.logError("UtilUserConfig save error" + e.toString());
		}
	}

	// ボリューム設定
	public final void setVolume(int volume)
	{
		mVolume = volume;
	}

	// ボリューム設定を取得
	public final int getVolume()
	{
		return mVolume;
	}

	// ミュート設定
	public final void setVolumeMute(boolean mute)
	{
		mVolumeMute = mute;
	}

	// ミュート設定を取得
	public final boolean getVolumeMute()
	{
		return mVolumeMute;
	}

	// バイブレーション設定
	public final void setVibration(boolean vib)
	{
		mVibration = vib;
	}

	// バイブレーション設定を取得
	public final boolean getVibration()
	{
		return mVibration;
	}

}
