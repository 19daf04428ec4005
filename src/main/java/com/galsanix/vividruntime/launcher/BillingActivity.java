/*
 * Shows a payment page in a WebView, posting the access token, payment id, an optional phone
 * number and the tracking query to the billing URL given in the launch intent. The page reports
 * back through the JsObj registered as "vividruntime": result stores a status and payment id, and
 * close ends the screen. finishWithResult always returns RESULT_OK with "status" and "paymentid"
 * extras, so a status of -1 tells the caller the page never reported one. The back key asks for
 * confirmation before finishing unless closeRequested is set.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.ServiceConstants;
import com.norratro.utils.service.TrackingParams;

import org.apache.http.util.EncodingUtils;

/**
 * 
 * 課金用WebView
 * 
 */
public class BillingActivity extends ActivityBase
{
	private WebView webView;
	private boolean backPressed = false;
	/**
	 * When true, releasing back finishes at once without the confirmation dialog.
	 */
	boolean closeRequested;
	/**
	 * Set to -1 in onCreate and replaced only when the page calls result.
	 */
	int status;
	String paymentId;

	// WebViewのJavascriptとのやり取り用クラス
	class JsObj implements noProguardInterface
	{
		// 呼び出し元のActivity
		final BillingActivity activity;

		public JsObj(BillingActivity this_)
		{
			this.activity = this_;
		}

		// JSから受け取る
		public void result(String status, String paymentId)
		{
			try
			{
				String mes = "result status:" + status + " paymentId:" + paymentId;
				// A non-numeric status throws before either field is written, so both keep their
				// previous values.
				this.activity.status = Integer.parseInt(status);
				this.activity.paymentId = paymentId;
			}
			catch (Exception e)
			{
			}
		}

		public void close()
		{
			this.activity.finishWithResult();
		}

		// ネイティブ側からJSに送る
		public String getDeviceTokenForPayPal()
		{
			// The page gets an empty string whether or not PayPal is enabled and even after a
			// logged error.
			try
			{
				ServiceFacade facade = ServiceFacade.getInstance();
				if (facade.isPaypal())
				{
					ServiceConstants consts = new ServiceConstants();
					Handler hand = activity.handler;
					Context cont = activity.getApplicationContext();
					String snsgu = this.activity.getString(StringIds.paypalDeviceTokenParam);
				}
			}
			catch (Exception e)
			{
				RuntimeLog.logErrorWithThrowable("getDeviceTokenForPayPal error:" + e.toString(), e);
			}
			return "";
		}
	}

	/**
	 * Created as the activity is constructed, so it is bound to the main thread's looper.
	 */
	final Handler handler = new Handler();

	final void finishWithResult()
	{
		final Intent intent = new Intent();

		// If the page never called result, the caller gets -1 and the payment id taken from the
		// launch intent.
		intent.putExtra("status", status);
		intent.putExtra("paymentid", paymentId);
		setResult(Activity.RESULT_OK, intent);
		RuntimeLog.logDebug("web_finish");
		BillingActivity.this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RuntimeLog.logDebug("BillingActivity onCreate");
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		closeRequested = false;
		status = -1;
		paymentId = "";
		setContentView(LayoutIds.billing);

		webView = (WebView)findViewById(ViewIds.billingWebView);
		// Passing true also clears cached files on disk, so earlier payment pages are not reused.
		webView.clearCache(true);

		webView.setWebChromeClient(new WebChromeClient()
		{
			// ウィンドウの進捗表示を更新する
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				RuntimeLog.logDebug("progress:" + progress);
				// 進捗表示が完了した時に進捗バーを非表示にする
				if (progress == 100)
				{
					BillingActivity.this.setProgressBarVisibility(false);
				}
				else
				{
					// 進捗をセットして進捗表示中にする
					BillingActivity.this.setProgress(progress * 100);
				}
			}
		});
		webView.setWebViewClient(new BillingWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

		// プログレスバーを表示
		setProgressBarVisibility(true);

		// JSとのやり取り用
		final JsObj jsObj = new JsObj(this);
		// noProguardによりProguardを回避
		webView.addJavascriptInterface(jsObj, "vividruntime");
		String url = "";
		String postData = "";
		try
		{
			final Intent intent = this.getIntent();
			url = intent.getStringExtra("billing_url");
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeExpiredCookie();

			String accessToken = intent.getStringExtra("access_token");
			// A missing extra gives null, and length() then throws; the catch below skips the
			// rest, and the page is posted with whatever body was built so far.
			if ((accessToken.length() != 0))
				postData += "accessToken=" + accessToken;
			String paymentId = intent.getStringExtra("payment_id");
			if (paymentId.length() != 0)
			{
				if (postData.length() != 0)
					postData += "&";
				// Kept so the caller gets this id back even if the page never reports one.
				this.paymentId = paymentId;
				postData += "paymentId=" + paymentId;
			}
			
            // ctn送信可否判定
            if (ServiceFacade.getInstance().isBillingCoinCtn())
            {
				if (postData.length() != 0)
					postData += "&";
				String phone = "";
				try
				{
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					phone = tm.getLine1Number();
					// getLine1Number can give null or the literal "null"; both, and any exception,
					// leave an empty number.
					if (phone == null)
					{
						phone = "";
					}
					if (phone.equals("null"))
					{
						phone = "";
					}
				}
				catch (Exception e)
				{
				}
				// The key is always sent while the feature is on, even with an empty value, for
				// example "accessToken=abc&paymentId=p1&ctn=&" followed by the query.
				postData += "ctn=" + phone;
            }
			
			// クエリをPOSTDATAに追加
			if (postData.length() != 0)
				postData += "&";
			postData += TrackingParams.getQuery();

		}
		catch (Exception e)
		{

		}
		String mes = "url:" + url + " postdata:" + postData;
		webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// バックキーを押した、かつリピート回数が0：初めて押された時。
			if (event.getRepeatCount() == 0)
			{
				// Only the first down event arms the flag, so holding back does not trigger
				// repeats, and an up with no matching down shows nothing.
				backPressed = true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Returning true for back stops the default key handling, so only the dialog or
		// closeRequested can end the screen.
		boolean ret = true;
		RuntimeLog.logDebug("onKeyUp:" + keyCode + " " + event);
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				if (closeRequested)
				{
					this.finishWithResult();
				}
				else
				{
					if (backPressed)
					{
						// Cleared before the dialog opens, so one press shows one dialog; "No"
						// simply dismisses it.
						backPressed = false;
						final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						ErrorDialogs.applyKeyBlock(alertDialog);
						alertDialog.setMessage(StringIds.billingExitConfirm);
						alertDialog.setPositiveButton(this.getString(StringIds.buttonYes), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								BillingActivity.this.finishWithResult();
							}
						});
						alertDialog.setNegativeButton(this.getString(StringIds.buttonNo), null);
						// The dialog cannot be dismissed with back, so the user must choose Yes or
						// No.
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
				}
				break;
			}
	
			default :
				ret = super.onKeyUp(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		RuntimeLog.logDebug("BillingActivity onPause");
	}

	@Override
	public String getPageName()
	{
		return "billing";
	}
}
