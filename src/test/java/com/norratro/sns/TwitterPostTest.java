/*
 * Runs the social bridge task with a twitterPost command and decodes the script it hands back to
 * get the result code. Sign-in is read from the callback and posting from the log. tweet resets
 * both fields on every call, so each assertion sees only the latest run. posted scans the Twitter
 * log tag for the exact status line. The first test relies on the token kept between two calls;
 * the second relies on a token planted in preferences beforehand.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PrefsUtil;

/**
 * A game page asks the social bridge to tweet: the user is signed in to Twitter when no valid
 * token is kept, and the status is posted with the stored token.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterPostTest {
	private Activity activity;
	/**
	 * Set true by onTokenChecked, which the tests treat as a sign-in having happened.
	 */
	private boolean signedIn;
	/**
	 * The script the task passes to onResult; it stays null until the task answers.
	 */
	private String script;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLog.clear();
	}

	private int tweet(String text, String url) throws Exception {
		signedIn = false;
		script = null;
		final SocialGameBridgeTask task = new SocialGameBridgeTask();
		task.setCallback(new SocialGameCallback() {
			public void onResult(String result) {
				script = result;
			}

			public void onTokenChecked() {
				signedIn = true;
			}

			public void onTrialUnsupported() {
			}

			public void onError() {
			}
		});
		final JSONObject command = new JSONObject().put("cmd", "twitterPost").put("text", text).put("url", url);
		// The parameters form a JSON array of the callback id, the command as a JSON string, and
		// "s"; the reply is expected to carry the id as cb7, without the leading comma.
		final String params = new JSONArray().put(",cb7").put(command.toString()).put("s").toString();
		task.execute(params, ServiceFacade.getInstance().getAppId(), new View(activity),
				new Handler(Looper.getMainLooper()), activity);
		// Polls up to 500 times, about five seconds, letting the main looper run the task's posts.
		// On timeout script is still null and the substring below throws.
		for (int i = 0; i < 500 && script == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// javascript:window.postMessage("res:[\"cb7\",\"{\\\"result\\\":0}\"]", '*');
		final String quoted = script.substring(script.indexOf('(') + 1, script.lastIndexOf(", '*')"));
		final JSONArray res = new JSONArray(new JSONArray("[" + quoted + "]").getString(0).substring(4));
		assertEquals("cb7", res.getString(0));
		return new JSONObject(res.getString(1)).getInt("result");
	}

	private boolean posted(String status) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Twitter")) {
			if (item.msg.equals("status posted: " + status)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void signsInOnceThenTweetsWithTheStoredToken() throws Exception {
		assertEquals(0, tweet("Cleared stage 3", "https://localhost/s/1"));
		assertTrue(signedIn);
		assertTrue(posted("Cleared stage 3 https://localhost/s/1"));

		assertEquals(0, tweet("Cleared stage 4", "https://localhost/s/2"));
		// The second tweet reuses the token kept by the first, so onTokenChecked must not fire.
		assertTrue(!signedIn);
		assertTrue(posted("Cleared stage 4 https://localhost/s/2"));
	}

	@Test
	public void aRefusedTokenIsDroppedAndTheUserSignsInAgain() throws Exception {
		// The same value is stored under both token keys. The test expects the service to refuse
		// it, the task to drop it, and a fresh sign-in to follow.
		PrefsUtil.putString(activity, "ggee_tw_token_key", "revoked", "uobw7ckmnopb02pc");
		PrefsUtil.putString(activity, "ggee_tw_tokens_key", "revoked", "uobw7ckmnopb02pc");

		assertEquals(0, tweet("Back again", "https://localhost/s/3"));
		assertTrue(signedIn);
		assertTrue(posted("Back again https://localhost/s/3"));
	}
}
