/*
 * Opens each menu dialog on a Robolectric activity and works it through its buttons, reading the
 * newest dialog from ShadowAlertDialog each time. Button clicks are handled through the main
 * looper, so each click is followed by idling it before the test looks at the started intent or at
 * whether the activity is finishing.
 */
package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The launcher's menu dialogs: the load error with its mail to support, the versions, and the
 * licence text paged 5000 characters at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Built fresh for every test by setUp. It is passed as both of showErrorDialog's first two
	 * arguments, so it is the activity that starts the mail and the one that ends up finishing.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The dialog shown most recently. After a second dialog opens, this returns the new one, which
	 * is why the error test calls it again rather than keeping the first.
	 */
	private static AlertDialog shown() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void theLoadErrorMailsItsCodeToSupportOrCloses() {
		ErrorDialogs.showErrorDialog(activity, activity, 0x1f);
		// The code 0x1f appears zero-padded to eight hex digits with 0x in the message, and as
		// 0000001f without the prefix in the mail text below.
		assertTrue(shadowOf(shown()).getMessage().toString().endsWith("error code : 0x0000001f"));
		shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button's click handler is run by the looper, so without idling no started intent
		// would be recorded yet.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@localhost", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Error code: 0000001f"));

		// A second dialog is needed because the first was closed by its negative button.
		ErrorDialogs.showErrorDialog(activity, activity, 0x1f);
		shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theVersionsShowTogether() {
		new VersionDialog(activity).showVersions("2.1", PackageUtils.getVersionLabel(activity));
		assertEquals("Game Version : 2.1\nPlatform Version : 1.0 REL",
				shadowOf(shown()).getMessage().toString());
	}

	@Test
	public void aLongLicenceIsPagedWithMore() throws Exception {
		final File file = new File(activity.getFilesDir(), "LICENSE.txt");
		final FileWriter out = new FileWriter(file);
		// 1200 words of ten ASCII characters each, such as "licence-3 ", so the file holds 12000
		// characters and characters and bytes agree.
		for (int i = 0; i < 1200; i++) {
			out.write("licence-" + (i % 10) + " ");
		}
		out.close();
		new LicenseFileDialog(activity, file.getPath()).show();
		// The dialog's view holds one group whose first child is the text and whose second is the
		// More button; the test relies on this child order.
		final ViewGroup page = (ViewGroup) ((ViewGroup) shadowOf(shown()).getView()).getChildAt(0);
		final TextView text = (TextView) page.getChildAt(0);
		final Button more = (Button) page.getChildAt(1);
		// Pages are 5000 characters: 5000 at first, 10000 after one More, then the remaining 2000
		// give 12000 and the button hides because nothing is left.
		assertEquals(5000, text.length());
		assertEquals("More", more.getText().toString());
		more.performClick();
		assertEquals(10000, text.length());
		more.performClick();
		assertEquals(12000, text.length());
		assertEquals(View.GONE, more.getVisibility());

		new LicenseAssetDialog(activity).show();
		final ViewGroup assetPage = (ViewGroup) ((ViewGroup) shadowOf(shown()).getView()).getChildAt(0);
		// The bundled licence is expected to fit a single page, so its More button starts hidden.
		assertTrue(((TextView) assetPage.getChildAt(0)).getText().length() > 0);
		assertEquals(View.GONE, assetPage.getChildAt(1).getVisibility());
	}
}
