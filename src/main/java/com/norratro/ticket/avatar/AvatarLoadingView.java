/*
 * Splash view shown while the avatar loads. It draws an optional app splash image from the app
 * folder and overlays an inflated layout whose loading text blinks. The whole view fades in once
 * it is built. hideSplash fades it out on the handler's thread and hides it after the same 500 ms.
 */
package com.norratro.ticket.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.SplashView;
import com.norratro.config.ResourceLookup;
import com.norratro.utils.android.RuntimeLog;

public final class AvatarLoadingView extends SplashView {
	/**
	 * コンストラクタ
	 */
	public AvatarLoadingView(Context context, Handler internalHandler) {
		super(context, internalHandler);

		// Splash image errors are only logged. The overlay below is still added either way.
		try {
			// スプラッシュ画像設定
			if (RequirementsUtil.getInstance().getSplashImage() != null && RequirementsUtil.getInstance().getSplashImage().length() != 0) {
				// The path is rootDir + "/" + appId + "/" + image name. For example, appId 42 and
				// "s.png" give "<root>/42/s.png".
				String splashImage = GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId() + "/" + RequirementsUtil.getInstance().getSplashImage();
				Bitmap bitmap = BitmapFactory.decodeFile(splashImage);
				// BitmapFactory.decodeFile returns null for a missing or undecodable file, and
				// that null is passed to makeGameSplash as is.
				makeGameSplash(bitmap);
			}

			// ロード中テキストを設定
			this.clearLoadingText(null);
		} catch (Exception e) {
			RuntimeLog.logError("makeLogo error:" + e.toString());
		}

		// アバタープラットフォームらしいメッセージを付ける
		LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
		View layoutView = layoutInflater.inflate(ResourceLookup.getInstance().getResourceId("layout",
						"ggee_avatar_platform"), null);
		RelativeLayout.LayoutParams kLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// The overlay fills the view. It is added after the splash, so it draws on top of it.
		this.addView(layoutView, kLayoutParams);

		TextView textView = (TextView) layoutView.findViewById(ResourceLookup.getInstance().getResourceId("id",
						"ggee_avatar_platform_loading"));
		// The text fades from opaque to clear over 1500 ms. With a repeat count of 10 it plays 11
		// times, about 16.5 s, then stops.
		Animation alphaanim = new AlphaAnimation(1.0f, 0.0f);
		alphaanim.setDuration(1500);
		alphaanim.setRepeatCount(10);
		textView.setAnimation(alphaanim);

		// 全体をアルファアニメーションで表示する
		Animation alphaanim2 = new AlphaAnimation(0.0f, 1.0f);
		// The whole view fades in over 1000 ms when constructed.
		alphaanim2.setDuration(1000);
		this.startAnimation(alphaanim2);
	}

	@Override
	public final void hideSplash() {
		// 全体をアルファアニメーションで非表示にする
		this.handler.post(new Runnable() {
			public void run() {
				Animation alphaanim2 = new AlphaAnimation(1.0f, 0.0f);
				alphaanim2.setDuration(500);
				AvatarLoadingView.this.startAnimation(alphaanim2);
			}
		});
		// 少したったら非表示にする
		this.hideViewDelayed(500);
	}

}
