/*
 * Runs a modal text-entry dialog. setPropertycv stores the message, title, initial text, length
 * limit, input kind, image path and keyboard flag. doModal posts MESSAGE_SHOW_DIALOG to the
 * handler and then waits on modalResult, so showDialog builds the AlertDialog from those fields on
 * the handler's thread. The dialog's OK button and Enter end the wait through
 * modalResult.signal(true). Back, Cancel, cancelDialog and init end it through signal(false).
 * getText then reports the text that was last committed.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;

//-------------------------------------------
// Text入力エクステンション
//-------------------------------------------

public class MyTextInput extends AbstractMyExtension {

	/**
	 * Non-null only while a dialog is showing. Each closing path dismisses it and sets it back to
	 * null, and doModal refuses to start while it is set.
	 */
	AlertDialog 				dialog = null;		// 入力ダイアログ
	/**
	 * Created by doModal for each call and cleared once the wait returns. Every dialog outcome
	 * reports through it.
	 */
	LoginWaiter					modalResult = null;	// モーダルダイアログの結果
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so
	 * showDialog and cancelDialog run there when reached through these messages.
	 */
	private final Handler 		handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				// showDialog実行
				case MESSAGE_SHOW_DIALOG:
					showDialog();
					break;
				// cancelDialog実行
				case MESSAGE_CANCEL_DIALOG:
					cancelDialog();
					break;
			}
		}
	};

	// メッセージ種別
	final static private int MESSAGE_SHOW_DIALOG = 0;	// ダイアログ表示
	final static private int MESSAGE_CANCEL_DIALOG = 1;	// ダイアログキャンセル

	// プロパティID
	final static private int PROPID_TEXTINPUT_MESSAGE = 0;
	final static private int PROPID_TEXTINPUT_TITLE = 1;
	final static private int PROPID_TEXTINPUT_TEXT = 2;
	final static private int PROPID_TEXTINPUT_MAXLENGTH = 1000;
	final static private int PROPID_TEXTINPUT_TEXTTYPE = 1001;
	final static private int PROPID_TEXTINPUT_IMAGEPATH = 1002;
	final static private int PROPID_TEXTINPUT_SHOWKEYBOARDONFOCUS = 1003;

	// 入力種別
	final static private int INPUTTYPE_PASSWORD = 2000;
	final static private int INPUTTYPE_MULTI = 2001;
	final static private int INPUTTYPE_MAIL = 2002;
	final static private int INPUTTYPE_NUMBER = 2003;
	final static private int INPUTTYPE_IMAGE = 2004;

	// 入力ボックス等必要プロパティ変数
	private String message;		// メッセージ
	String text;				// 初期表示する文字列
	boolean showKeyboardOnFocus;// フォーカスが当たったらキーボードも表示する
	/**
	 * Reset only by init, so the cursor is moved to the end of the text once per reset, not once
	 * per dialog.
	 */
	boolean selectionSet;		// カーソルがすでに設定されているか

	private String title;			// タイトル
	EditText editText;				// Edittext
	private int maxLength;			// 最大入力文字数
	private int inputType;			// 入力種別
	private String imagePath;		// 画像ファイルパス

	// 結果格納プロパティ変数
	String resultText;	// 文字列結果
	boolean resultSet; // 結果がセットされたか

	public MyTextInput(ExtensionManager inManager) {
		super(inManager);
		init();
	}

	// 初期化
	private void init()
	{
		RuntimeLog.logDebug("init");
		
		message = "";
		title = "";
		text = "";
		resultText = "";
		resultSet = false;
		showKeyboardOnFocus = true;
		selectionSet = false;
		// A doModal call that is still waiting gets false, as if the dialog had been cancelled,
		// before the state is cleared.
		if (modalResult != null) {
			modalResult.signal(false);
		}
		modalResult = null;
		maxLength = 0;
		inputType = 0;
	}

	// ダイアログ表示処理
	final int showDialog() {
		Rect r = new Rect();
		getView().getDrawingRect(r);
		// The field is 10 pixels narrower than the view's drawing area, for example 720 gives 710.
		int width = r.width()-10;
		// EditText生成
		editText = new EditText(getContext());
		editText.setWidth(width);
		editText.setSingleLine();
		editText.setText( text, TextView.BufferType.NORMAL );
		// 文字数制限
		if (maxLength>0) {
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(filterArray);
		}
		// 入力タイプ
		switch (inputType) {
			case INPUTTYPE_PASSWORD:
				// パスワード
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			case INPUTTYPE_MULTI:
				// マルチ
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				break;
			case INPUTTYPE_MAIL:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case INPUTTYPE_NUMBER:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			// Image mode uses the same keyboard as email and also puts a picture above the field
			// further down.
			case INPUTTYPE_IMAGE:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			default:
				break;
		}
		
		// 改行・戻るが押された場合の対応
		editText.setOnKeyListener( new View.OnKeyListener() {
			public final boolean onKey( View v, int keyCode, KeyEvent event ) {
				RuntimeLog.logDebug("onKey: v:"+v+" keyCode:"+keyCode+" event:"+event);
				// Enter commits the text as OK does, but only for a key-down whose flags equal
				// exactly 22. Other Enter events pass through unchanged, because the listener
				// returns false.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getFlags() == 22)) {
					RuntimeLog.logDebug("onKey clear 1");
					// 改行の場合
					resultText = editText.getText().toString();
					resultSet = true;
					dialog.dismiss();
					dialog = null;
					modalResult.signal(true);
				}
				// Back closes the dialog without setting resultSet or changing resultText, so
				// getText keeps whatever it held before.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					RuntimeLog.logDebug("onKey clear 2");
					// 戻るの場合
					dialog.dismiss();
					dialog = null;
					modalResult.signal(false);
				}
				return false;
			}
			} );
		// AlertダイアログでText入力
		dialog = new AlertDialog(getContext()) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
			
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				// The keyboard request is posted to a new Handler instead of being called
				// directly, so it runs after this focus callback returns.
				Handler myHandler = new Handler();
				// フォーカスが当たったらキーボードを出す
				if (hasFocus && showKeyboardOnFocus) {
					myHandler.sendMessage(
						Message.obtain(myHandler, new Runnable() {
							public final void run() {
								InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.showSoftInput(editText, 0);	// 常にソフトキーボードを出す
								// 初回のフォーカス時のみテキストの最後にカーソルを移動
								if (!selectionSet) {
									selectionSet = true;
									try {
										editText.setSelection(text.length());
									} catch (Exception e) {}
								}
							}
						} ) );
						
					}
				}
			};
		// ダイアログの設定
		dialog.setCanceledOnTouchOutside(false);
		// The title and message are applied only when they are non-empty. Empty values, as after
		// init, leave the dialog without them.
		if (title.length()!=0) {
			dialog.setTitle(title);
		}
		if (message.length()!=0) {
			dialog.setMessage(message);
		}
		// LinearLayoutの生成(縦表示)
		LinearLayout linear = new LinearLayout(getContext());
		linear.setOrientation(LinearLayout.VERTICAL);
		// 画像入力の場合は画像表示を追加
		if (inputType == INPUTTYPE_IMAGE) {
			ImageView  imageView = new ImageView(getContext());
			try {
				// A path that fails to decode leaves the ImageView empty. The 100-pixel-high slot
				// is still added.
				imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			} catch(Exception e) {
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			linear.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT,100);
		}
		// EditTextを追加
		linear.addView(editText);
		// EditTextを含むLinearLayoutをセット
		dialog.setView(linear);
		// ボタン追加
		dialog.setButton(getContext().getString(StringIds.ok), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, int which) {
				// OK stores the current field text and marks a result as set before releasing the
				// waiting doModal with true.
				resultText = editText.getText().toString();
				resultSet = true;
				// 復帰
				dialog.dismiss();
				dialog = null;
				modalResult.signal(true);
			}
		});
		dialog.setButton2(getContext().getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, int which) {
				// Cancel empties resultText but leaves resultSet as it was. After an earlier OK,
				// getText therefore returns an empty string rather than null.
				resultText = "";
				// 復帰
				dialog.dismiss();
				dialog = null;
				modalResult.signal(false);
			}
		});
		// ダイアログ表示
		dialog.show();
		return 0;
	}

	// (override)
	public int destroy() {
		// Resets every property and result. A pending doModal is released with false.
		init();
		return 0;
	}

	// キャンセルダイアログ
	final int cancelDialog() {
		RuntimeLog.logDebug("cancelDialog");
		// Safe to call with nothing showing. Each step checks for null, so stop and pause can call
		// it at any time.
		if (dialog != null) {
			// キャンセル
			dialog.dismiss();
			dialog = null;
		}
		if (modalResult != null) {
			modalResult.signal(false);
		}
		return 0;
	}

	// (override)
	public int doModal() {
		// ダイアログ表示
		if (dialog != null || modalResult != null) {
			// ダイアログ表示中の場合はエラー
			return -8;
		}
		else {
			// Handlerのスレッドに実行させる
			modalResult = new LoginWaiter();
			// Setting modalResult before posting ensures the dialog's listeners find it when they
			// signal. The result is the boolean passed by whichever path signals. doModal returns
			// -8 if a dialog or wait is already active, 0 for OK or Enter, and 1 otherwise.
			Message message = handler.obtainMessage(MESSAGE_SHOW_DIALOG, 0, 0);
			handler.sendMessage(message);
			// 結果取得
			boolean result = modalResult.await();
			modalResult = null;
			if (result == true) {
				return 0;
			}
			else {
				// キャンセルされた場合
				return 1;
			}
		}
	}

	// (override)
	public String getText() {
		// Returns null until OK or Enter has set resultSet since the last init.
		if (!resultSet) {
			// 結果が設定されていない
			return null;
		}
		else {
			RuntimeLog.logDebug("getText mText:"+resultText);
			return resultText;
		}
	}

	// (override)
	public void pause() {
		try {
			// ダイアログを閉じる場合
			if (dialog != null) {
				RuntimeLog.logDebug("pause");
				PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
				RuntimeLog.logDebug("screen : " + pm.isScreenOn());
				// Pausing closes the dialog only when the screen is off. Otherwise it stays open
				// across the pause. Errors are logged rather than thrown.
				if (!pm.isScreenOn()) {
					cancelDialog();
				}
			}
		}
		catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("TextInput pause error:"+e.toString(), e);
		}
	}

	// (override)
	public void resume() {
		if (dialog != null) {
			RuntimeLog.logDebug("resume");
		}
	}

	// (override)
	public int setPropertycv(int param, String value) {
		try {
			// In message, title and text, every "&#44;" is turned into a comma. Failures such as a
			// non-numeric maxLength are logged, leave the field unchanged, and still return 0.
			RuntimeLog.logDebug("setProperycv param:"+ param +" value:" + value);
			switch (param) {
				case PROPID_TEXTINPUT_MESSAGE:
					// メッセージの設定
					message = value.replace("&#44;", "," );
					break;
				case PROPID_TEXTINPUT_TITLE:
					title = value.replace("&#44;", "," );
					break;
				case PROPID_TEXTINPUT_TEXT:
					// 初期テキストの設定
					text = value.replace("&#44;", "," );
					break;
				case PROPID_TEXTINPUT_MAXLENGTH:
					maxLength = Integer.parseInt(value);
					break;
				case PROPID_TEXTINPUT_TEXTTYPE:
					// パスワード
					if (value.equalsIgnoreCase("password")) {
						inputType = INPUTTYPE_PASSWORD;
					}
					// マルチライン
					else if (value.equalsIgnoreCase("multi")) {
						inputType = INPUTTYPE_MULTI;
					}
					// メール
					else if (value.equalsIgnoreCase("email")) {
						inputType = INPUTTYPE_MAIL;
					}
					// 数字モード
					else if (value.equalsIgnoreCase("number")) {
						inputType = INPUTTYPE_NUMBER;
					}
					// 画像モード
					else if (value.equalsIgnoreCase("image")) {
						inputType = INPUTTYPE_IMAGE;
					}
					break;
				case PROPID_TEXTINPUT_IMAGEPATH:
					// イメージPATHを設定
					imagePath = value;
					break;
				case PROPID_TEXTINPUT_SHOWKEYBOARDONFOCUS:
					// 表示されたらキーボードも出すフラグを設定
					if (value.equals("false")) {
						showKeyboardOnFocus = false;
					}
					else {
						showKeyboardOnFocus = true;
					}
					break;
			}
		}
		catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("Exception error[" + e.toString() + "]", e);
		}
		return 0;
	}

	// (override)
	public void stop() {
		RuntimeLog.logDebug("stop");
		cancelDialog();
	}
}
