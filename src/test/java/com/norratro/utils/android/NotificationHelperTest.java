/*
 * Builds banner notifications against the local stub server and inflates their remote views to
 * check what they show. The first call fetches a real picture from the server. The second points
 * at a file the server lacks and still expects a notification, with an empty picture.
 */
package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.R;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.RegionUrls;

/**
 * An alarm or push banner: the picture comes from the platform's web server, a news item gets
 * the news icon in the status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

	@Test
	public void theBannerShowsThePictureFromTheServer() throws Exception {
		// The banner picture is fetched over HTTP, so the stub server must be running before the
		// notification is built.
		StubServer.start();
		final Application app = RuntimeEnvironment.getApplication();
		final String banner = RegionUrls.getInstance().getMarketUrl(2) + "utils/data/banner.png";
		final Notification notification = NotificationHelper.createBannerNotification(app, "Event",
				"Double coins today", banner, true, null);

		assertEquals(R.drawable.ggee_statusbar_news, notification.getSmallIcon().getResId());
		assertEquals(R.layout.ggee_notification_banner, notification.contentView.getLayoutId());
		final View view = notification.contentView.apply(app, null);
		assertEquals("Double coins today",
				((TextView) view.findViewById(R.id.ggee_id_banner_notification_message)).getText().toString());
		final ImageView picture = (ImageView) view.findViewById(R.id.ggee_id_banner_notification_image);
		// The stub server's banner.png is 320 pixels wide, so this width proves the downloaded
		// image itself was set.
		assertEquals(320, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		final Notification without = NotificationHelper.createBannerNotification(app, "Event", "Text only",
				banner.replace("banner.png", "gone.png"), false, null);
		final View plain = without.contentView.apply(app, null);
		// A picture that cannot be fetched leaves the image view without a drawable rather than
		// preventing the notification.
		assertNull(((ImageView) plain.findViewById(R.id.ggee_id_banner_notification_image)).getDrawable());
	}
}
