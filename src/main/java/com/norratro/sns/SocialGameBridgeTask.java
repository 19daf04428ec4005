/*
 * Executes one command sent from page JavaScript and answers it with a postMessage script.
 * doInBackground passes the raw arguments to runCommand, which parses the request, dispatches on
 * its cmd field and returns a JSON result string or null. onPostExecute then wraps a non-null
 * result with buildCallbackScript and hands it to the SocialGameCallback. callbackTarget is stored
 * by runCommand and read later by buildCallbackScript, so each task instance serves one request.
 * setCallback must be called before the task runs, since postTwitter and onPostExecute both call
 * the callback.
 */
package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.norratro.alarm.AlarmScheduler;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookManager;
import com.norratro.utils.android.CompatAsyncTask;
import com.norratro.utils.android.LoadingDialog;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.TwitterManager;
import com.norratro.utils.service.UrlLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialGameBridgeTask extends CompatAsyncTask {

    private String callbackTarget;

    private String requestJson;

    private SocialGameCallback callback;

    /**
     * Wraps a status code as a one-key object; for example -9 becomes {"result":-9}.
     */
    private static String buildResultJson(int result) throws JSONException {
        JSONObject resultObj = new JSONObject();
        resultObj.put("result", result);
        return resultObj.toString();
    }

    /**
     * Splits callbackTarget at commas: the first part names the frame and the second is the
     * callback id. The JSON array [id, result] is prefixed with res:, quoted as a JavaScript
     * string literal and posted with target origin '*'. For "game,cb1" the script starts
     * javascript:window.frames["game"].postMessage, while ",cb1" posts to window itself. With no
     * second part, as in "game" or "game,", targets[1] throws and the catch returns null.
     */
    private String buildCallbackScript(String result) {
        try {
            JSONArray array = new JSONArray();

            String targets[] = callbackTarget.split(",");
            String frameName = "";
            if (0 != targets[0].length()) {
                frameName = "window.frames[" + JSONObject.quote(targets[0]) + "]";
            } else {
                frameName = "window";
            }

            array.put(targets[1]);
            array.put(result);

            String res = "res:" + array.toString();
            return "javascript:" + frameName + ".postMessage(" +
                JSONObject.quote(res) + ", '*');";

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("getCallbacMsg error", e);
        }
        return null;
    }

    /**
     * params follow runCommand's layout: index 1 is the app id, 3 the Handler and 4 the Activity.
     * Returns null when that app id differs from the service's, which makes onPostExecute send
     * nothing. Otherwise it returns a result JSON: a nonzero OAuth status as is, -9 when the token
     * is still missing or the post fails, 0 on success, and -1 after any exception.
     */
    private String postTwitter(Object[] params, String tweet, String shortUrl)
            throws JSONException {

        final String appId = (String) params[1];
        final Handler handler = (Handler) params[3];
        final Activity activity = (Activity) params[4];
        boolean rc;
        String result = null;

        RuntimeLog.logDebug("twitterPost:" + tweet + " url:" + shortUrl);

        if (!appId.equals(ServiceFacade.getInstance().getAppId())) {
            RuntimeLog.logDebug(
                    "trial not support twitterPost");
            callback.onTrialUnsupported();
            return result;

        }

        LoadingDialog loadingDialog = null;
        // The loading dialog is shown only around each blocking TwitterManager call. The catch
        // dismisses it again so an exception does not leave it open.
        try {
            loadingDialog = new LoadingDialog(handler, activity);

            loadingDialog.show();
            rc = TwitterManager.getInstance().checkAccessToken(activity);
            loadingDialog.dismiss();

            if (!rc) {
                loadingDialog.show();
                int status = TwitterManager.getInstance().requestOAuthToken(
                        activity, ServiceFacade.getInstance().getAppId());
                loadingDialog.dismiss();
                if (0 != status) {
                    return buildResultJson(status);
                }

                // Reported only after an OAuth request returns status 0, before the token is
                // checked a second time.
                callback.onTokenChecked();

                RuntimeLog.logDebug("Twitter check access token");

                TwitterManager.getInstance();
                rc = TwitterManager.hasAccessToken(activity);
                if (!rc) {
                    RuntimeLog.logDebug("Twitter check access error");
                    return buildResultJson(-9);
                }
            }

            loadingDialog.show();
            rc = TwitterManager.getInstance().tweet(activity, tweet, shortUrl);
            loadingDialog.dismiss();
            Thread.sleep(100);
            if (rc) {
                result = buildResultJson(0);
            } else {
                result = buildResultJson(-9);
            }

        } catch (Exception e) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            RuntimeLog.logErrorWithThrowable("twitterPost error", e);
            callback.onError();
            result = buildResultJson(-1);
        }

        return result;
    }

    /**
     * args[0] is a JSON array string [callbackTarget, requestJson, tag]. args[1] is the app id,
     * args[2] a View, args[3] a Handler and args[4] an Activity, each cast only by the commands
     * that use it. The result starts as -2 and stays that way for an unrecognized cmd. Any parse
     * or cast failure is logged and yields null, so no script is posted.
     */
    private String runCommand(Object... args) {
        try {
            String result = buildResultJson(-2);

            String params = (String) args[0];

            JSONArray array = new JSONArray(params);

            for (int i = 0; i < array.length(); i++) {
                RuntimeLog.logDebug("value:" + array.getString(i));
            }

            callbackTarget = array.getString(0);

            requestJson = array.getString(1);

            // Only requests tagged "s" are handled; any other tag returns null and gets no reply.
            if (!array.getString(2).equals("s")) {
                RuntimeLog.logDebug("not system tag return");
                result = null;
                return result;
            }

            final JSONObject resultObject = new JSONObject(requestJson);

            final String api = resultObject.getString("cmd");
            RuntimeLog.logDebug("api:" + api);

            // Replies with keys result (0), width and height of the view as currently laid out,
            // and deviceID hashed from the view's context and the app id.
            if (api.equals("getInfo")) {

                final String appId = (String) args[1];
                final View view = (View) args[2];
                final JSONObject jo = new JSONObject();
                jo.put("result", 0);
                jo.put("width", view.getWidth());
                jo.put("height", view.getHeight());
                jo.put("deviceID", DeviceId.getHashedDeviceId(
                        view.getContext(), appId));

                result = jo.toString();

            } else if (api.equals("alarmNotification")) {

                int id = resultObject.getInt("id");
                long time = resultObject.getLong("time");
                String message = resultObject.getString("message");

                String title = resultObject.getString("title");
                String banner = resultObject.getString("banner");

                RuntimeLog.logDebug("alarmNotification"
                        + " notificationID:" + id
                        + " time:" + time
                        + " message:" + message
                        + " title:" + title
                        + " banner:" + banner);

                final String appId = (String) args[1];
                final Activity activity = (Activity) args[4];
                // A time of zero or more schedules the banner with time multiplied by 1000 in long
                // arithmetic, so 90 becomes 90000. A negative time removes the alarm with this id
                // instead. Either way the reply is 0.
                if (0 <= time) {
                    AlarmScheduler.setAlarmBanner(
                            activity, (time * 1000L), id, appId,
                            message, title, banner);
                } else {
                    AlarmScheduler.removeAlarmBanner(activity, appId, id);
                }

                result = buildResultJson(0);

            } else if (api.equals("twitterPost")) {
                final String tweet = resultObject.getString("text");
                final String shortUrl = resultObject.getString("url");

                result = postTwitter(args, tweet, shortUrl);

            } else if (api.equals("facebookFeedMe")) {
                final String json = resultObject.getString("json");
                final String appId = (String) args[1];
                final Activity activity = (Activity) args[4];
                int rc = 0;

                RuntimeLog.logDebug("facebookFeedMe:" + json);

                if (!appId.equals(ServiceFacade.getInstance().getAppId())) {
                    RuntimeLog.logDebug("trial not support facebookFeedMe");
                    callback.onTrialUnsupported();
                    result = null;
                    return result;
                }

                // Same app id rule as postTwitter. The feed call's -6 is reported as -9, the code
                // postTwitter also uses for a failed post; other codes pass through unchanged.
                rc = FacebookManager.getInstance().getCallback().facebookFeedMe(
                        activity, json, 0);
                if (rc == -6) {
                    rc = -9;
                }
                result = buildResultJson(rc);

            } else if (api.equals("linePost")) {
                final String lineUrl = resultObject.getString("text");
                final Handler handler = (Handler) args[3];
                final Activity activity = (Activity) args[4];

                final UrlLauncher launcher = new UrlLauncher(activity, 0x00);

                final String result_line_url = "ggee:line?"
                        + lineUrl;

                // The launch is posted to the handler, so it runs on the handler's thread, and 0
                // is returned before the launch has happened.
                handler.post(new Runnable() {
                    public void run() {
                        launcher.launch(result_line_url);
                    }
                });

                result = buildResultJson(0);

            } else if (api.equals("kakaoPost")) {

                final String kakaoUrl = resultObject.getString("text");
                final Handler handler = (Handler) args[3];
                final Activity activity = (Activity) args[4];

                final UrlLauncher launcher = new UrlLauncher(activity, 0x00);

                final String result_kakao_url = "ggee:kakao?"
                        + kakaoUrl;

                // Posted to the handler like linePost; only the ggee:kakao? prefix differs.
                handler.post(new Runnable() {
                    public void run() {
                        launcher.launch(result_kakao_url);
                    }
                });

                result = buildResultJson(0);
            }

            return result;

        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("doInBackground error", e);
        }

        return null;
    }

    final void setCallback(SocialGameCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] result) {
        return runCommand(result);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A null result from an untagged request, a foreign app id or a failure produces no
        // callback. A non-null one is passed on even if buildCallbackScript returns null.
        if (result == null)  {
            return;
        }
        callback.onResult(buildCallbackScript((String) result));
    }
}
