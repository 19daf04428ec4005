/*
 * Robolectric tests of the engine's blocking dialog extensions, each taken from a started Launcher
 * through Engine.ext. A test runs the blocking method through Engine.call, which gives a
 * FutureTask. It then answers the AlertDialog that Engine.dialog returns, by clicking a button or
 * by pausing the extensions, and reads the method's return with Engine.result. Engine.start in
 * setUp and Engine.stop in tearDown bracket every test.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.call;
import static com.galsanix.vividruntime.launcher.extension.Engine.dialog;
import static com.galsanix.vividruntime.launcher.extension.Engine.ext;
import static com.galsanix.vividruntime.launcher.extension.Engine.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.Runtime;

/**
 * The engine's blocking dialogs: each call returns once the dialog it opened is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogExtensionsTest {

	private Launcher activity;

	@Before
	public void setUp() throws Exception {
		activity = Engine.start();
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	@Test
	public void xmlDialogFromTheGamePackageReturnsTheButton() throws Exception {
		// The dialog is read from an XML file under the game's directory, and its yes element
		// gives the positive button's label.
		final File xml = new File(Engine.gameDir(), "dialog/quit.xml");
		xml.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(xml);
		out.write(("<dialog><type>yesnocancel</type><caption>Quit</caption><text>Quit the game?</text>"
				+ "<yes>Quit</yes></dialog>").getBytes("UTF-8"));
		out.close();
		final MyDialog dialog = ext("MyDialog");
		// A path with no file returns -4 straight away, which is why this call runs on the test
		// thread and not through Engine.call.
		assertEquals(-4, dialog.showDialog(Engine.gameDir() + "/dialog/none.xml"));
		final FutureTask<Integer> shown = call(() -> dialog.showDialog(xml.getPath()));
		final AlertDialog alert = dialog();
		assertEquals("Quit", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Quit the game?", shadowOf(alert).getMessage().toString());
		// In this yes-no-cancel dialog the neutral button makes showDialog return 1.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(1, (int) result(shown));
	}

	@Test
	public void popupAsksYesNoAndReportsTheButton() throws Exception {
		final MyPopup popup = ext("MyPopup");
		// Property 2 picks the popup's kind and property 0 holds comma-separated button labels,
		// where &#44; puts a comma inside a label, so the first label reads "Save, then quit".
		popup.setPropertycv(2, "yesno");
		popup.setPropertycv(1, "Save the game?");
		popup.setPropertycv(0, "Save&#44; then quit,Skip");
		final FutureTask<Integer> shown = call(popup::show);
		final AlertDialog dialog = dialog();
		assertEquals("Save, then quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Before the popup is answered it has no text.
		assertNull(popup.getText());
		// The negative button makes show return 0 and sets the popup's text to "1".
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(0, (int) result(shown));
		assertEquals("1", popup.getText());
	}

	@Test
	public void popupRadioOffersTheRangeAndPausingCancelsIt() throws Exception {
		final MyPopup popup = ext("MyPopup");
		popup.setPropertycv(2, "radio");
		// A radio value of "3-7-5" lists 3 through 7, which is five rows, with "5" at position 2.
		popup.setPropertycv(0, "3-7-5");
		final FutureTask<Integer> shown = call(popup::show);
		final AlertDialog dialog = dialog();
		assertEquals(5, dialog.getListView().getCount());
		assertEquals("5", dialog.getListView().getItemAtPosition(2));
		// Pausing the extension manager ends the pending popup as a cancel: show returns 1 and no
		// text is set.
		Runtime.getExtensionManager().pause();
		assertEquals(1, (int) result(shown));
		assertNull(popup.getText());
	}

	@Test
	public void popupLoadErrorMailsTheSupport() throws Exception {
		final MyPopup popup = ext("MyPopup");
		// Property 3 carries a load error code; the popup's negative button returns 0 and starts
		// an ACTION_SENDTO intent whose text contains that code.
		popup.setPropertycv(3, "e42");
		final FutureTask<Integer> shown = call(popup::show);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(0, (int) result(shown));
		final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("e42"));
	}

	@Test
	public void textInputGivesTheTypedText() throws Exception {
		final MyTextInput input = ext("MyTextInput");
		input.setPropertycv(1, "Name");
		input.setPropertycv(2, "Bob");
		// With property 1000 set to 5, the eleven typed characters come back as their first five.
		input.setPropertycv(1000, "5");
		final FutureTask<Integer> modal = call(input::doModal);
		final AlertDialog dialog = dialog();
		final EditText edit = findEdit((ViewGroup) dialog.getWindow().getDecorView());
		// Property 2 fills the field before anything is typed.
		assertEquals("Bob", edit.getText().toString());
		edit.setText("Alice Smith");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, (int) result(modal));
		assertEquals("Alice", input.getText());
	}

	@Test
	public void textInputCancelGivesNoText() throws Exception {
		final MyTextInput input = ext("MyTextInput");
		final FutureTask<Integer> modal = call(input::doModal);
		// Cancelling returns 1 and leaves the text null.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, (int) result(modal));
		assertNull(input.getText());
	}

	@Test
	public void errorDialogOffersTheTicketRestartAndTheInquiry() throws Exception {
		final MyErrorDialog error = ext("MyErrorDialog");
		error.setMessage("bad ticket");
		// setCode opens the error dialog and waits for its answer, so it also runs through
		// Engine.call.
		final FutureTask<Object> shown = call(() -> {
			error.setCode(0x0e030500);
			return null;
		});
		final AlertDialog dialog = dialog();
		// The message shows the code as 0x-prefixed hex, and the neutral button starts a mail
		// whose text holds the same eight digits.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("0x0e030500"));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		result(shown);
		final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("0e030500"));
	}

	@Test
	public void facebookFeedWaitsForTheDialog() throws Exception {
		final MyFacebook facebook = ext("MyFacebook");
		// facebookFeedMe stays pending while its dialog is open and returns 0 once the positive
		// button is clicked.
		final FutureTask<Integer> feed = call(() -> facebook.facebookFeedMe("{\"text\":\"hi\"}", 1));
		final AlertDialog dialog = dialog();
		assertFalse(feed.isDone());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, (int) result(feed));
	}

	/**
	 * Searches the dialog's view tree depth-first and returns the first EditText, or null if there
	 * is none.
	 */
	private static EditText findEdit(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof EditText) {
				return (EditText) group.getChildAt(i);
			}
			if (group.getChildAt(i) instanceof ViewGroup) {
				final EditText found = findEdit((ViewGroup) group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
