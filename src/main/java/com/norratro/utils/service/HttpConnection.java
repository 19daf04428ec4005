/*
 * Runs one GET, HEAD or POST request over HttpURLConnection. connect() builds the final URL once,
 * adding tracking query parameters, and opens the connection with method, timeouts, user agent and
 * cookies; addHeader, setPostKey and setPostValue then fill in headers and form data. execute()
 * sends the request with retries, records the header text and reads the first body block into a
 * shared 4096-byte buffer, and getBody or readBodyAsync copy readSize bytes out of it.
 * ResultListener notices carry status, byte count, tag, sequence and state, and close() releases
 * the stream and connection.
 */
package com.norratro.utils.service;

import android.app.ActivityManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.utils.android.PrefsUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpGet、HttpHead、HttpPost を実行するクラス.
 * @hide
 */
public final class HttpConnection {

	/** デバッグフラグ */
	private boolean debug = false;

	/**
	 * Set only by execute(), even when sending failed; until then getHeader, getResponseCode,
	 * getHeaderLength and getStatus return their not-connected values.
	 */
	private boolean connected;

	/**
	 * HTTPステータスコード .
	 */
	private int responseCode;

	/**
	 * 0以外の場合は結果をリスナーに通知する.
	 */
	private int state = 0;

	/**
	 * 通信を実行した場合のタグ.
	 */
	private int tag = 0;

	/**
	 * リクエストID.
	 */
	private int sequence;

	/**
	 * 入力ストリームの読み込みサイズ(バイト).
	 */
	private int readSize;

	/**
	 * ヘッダのバッファ.
	 */
	private String headerData;

	/**
	 * 入力ストリーム.
	 */
	private InputStream inputStream;

	/**
	 * POSTメソッドのデータ出力オブジェクト.
	 */
	private DataOutputStream postStream;

	/**
	 * 接続先URL.
	 */
	private String url;

	/**
	 * Receives onResult calls from execute and readChunk; readChunk calls it only when state is
	 * nonzero, and a null listener means nothing is reported.
	 */
	private ResultListener listener;

	/**
	 * クッキーの追加.
	 */
	private boolean sendCookies;

	/**
	 * アプリケーションのコンテキスト.
	 */
	private Context context;

	/**
	 * Field name placed before each value that setPostValue appends to postData; set only through
	 * setPostKey while method is 2 (POST).
	 */
	private String postKey;

	/**
	 * Lets startAsync start a session thread only once per object; reset() clears it.
	 */
	private boolean started;

	/**
	 * 接続するための実データ.
	 */
	private HttpURLConnection connection;

	/** ブロック読み出し用バッファ. */
	private byte[] buffer;

	/**
	 * リクエストのメソッド.
	 */
	private int method;

	/**
	 * 読み込み時のタイムアウトの継続時間(ミリ秒).
	 */
	private int readTimeout;

	/**
	 * コネクション開始時のタイムアウトの継続時間(ミリ秒).
	 */
	private int connectTimeout;

	/** 状態を指定して生成する. */
	public HttpConnection(int state) {
		// reset() sets state to 0, so it must run before the caller's state is stored.
		reset();
		this.state = state;
	}

	/** コンテキストを指定して生成する. */
	public HttpConnection(Context context) {
		reset();
		// A tag of -1 makes connectWithRetry retry, because it stops after one try only when state
		// and tag are both 0, while state stays 0 so readChunk sends no listener calls.
		this.tag = -1;
		this.context = context;
	}

	/** ポストデータの文字列。 */
	private String postData;

	/** ポストデータの追加. */
	private int setPostData(final String key, final String data) {
		// Appends key=encoded data, with '&' before every pair but the first; only the value is
		// URL-encoded. From an empty postData, ("a","x y") then ("b","1") give "a=x+y&b=1".
		// Returns -18 when encoding throws.
		int result = 0;
		try {
			String sendKey = key;
			if (postData.length() != 0) {
				sendKey = "&" + key;
			}
			sendKey = sendKey + "=";
			postData = postData + sendKey;
			sendKey = URLEncoder.encode(data, "UTF-8");
			postData = postData + sendKey;
		} catch (Exception e) {
			String msg = "********** SetPostData[" + e.toString() + "]";
			result = -18;
		}
		return (result);
	}

	/**
	 * HTTPの接続で例外が起きた場合にリトライする.
	 *
	 * @param cntRetry 最大試行回数
	 *
	 * @return true if normal , false if error
	 */
	private boolean connectWithRetry(int cntRetry) {
		// Each attempt writes postData through the output stream when there is body data, or else
		// calls connect(); a response code other than -1 ends the loop. On failure the connection
		// is dropped, the thread waits 300 ms, and connect() opens a new one from the stored url,
		// which is not rebuilt because url is already set; the new connection has only what
		// connect() sets. Returns false if anything throws.
		boolean result = false;
		try {
			while (cntRetry > 0) {
				try {
					/* POSTはデータがある場合のみ。 */
					if (postData.length() != 0) {
						if (debug) {
							String msg = "POST mPostRequest:" + postData;
						}
						postStream = new DataOutputStream(connection.getOutputStream());
						/* データ送信とフラッシュを行う。 */
						postStream.writeBytes(postData);
						postStream.flush();
						/* 出力ストリームを閉じる。 */
						postStream.close();
					} else {
						connection.connect();
					}
					if(connection.getResponseCode() != -1){
						String msg = "url:" + url + " query:" + postData + " response:" + connection.getResponseCode();
						break;
					}
				} catch (Exception e) {
					String msg = "***************** Connect exception**************** e:" + e;
				}
				// With state and tag both 0 no retry happens, and the current connection is read
				// after the loop as it is.
				if(state == 0 && tag == 0) break;
				if(debug){
					String msg = "***************** Connect error**************** cntRetry:" + cntRetry;
				}
				connection.disconnect();
				connection = null;
				Thread.sleep( 300 );	// 0.3秒待ってから再接続する
				connect(url, method, sequence);
				// cntRetry counts attempts: with 5, five attempts run, and after a fifth failure
				// the connection opened by the last reconnect is the one read below.
				--cntRetry;
			}
			responseCode = connection.getResponseCode();
			// For statuses of 400 and above the body comes from getErrorStream, so error pages can
			// still be read through readChunk.
			inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			result = true;
		} catch( IOException e ) {
			String msg = "********** connect IOException error[" + e.toString() + "]";
		} catch( Exception e ) {
			String msg = "********** connect Exception error[" + e.toString() + "]";
		}
		return (result);
	}

	/**
	 * Builds headerData as "Key: value\r\n" lines, stopping at the first index where both key and
	 * value are null; a field with a null key but a value, such as the status line, is skipped.
	 * While sendCookies is on, each Set-Cookie value goes into the CookieManager for url and to
	 * SessionCookies.setSharedKey. Returns 0 when the headers exist or were built, and -1 without
	 * a connection or on most exceptions.
	 */
	private int makeHeader() {
		int result = -1;

		try {
			if (this.connection == null)
				return result;

			// ヘッダがすでにある場合は処理を行わない。
			if (!headerData.equals("")) {
				// A non-empty headerData was built by an earlier call, so the lines are not
				// appended a second time.
				return 0;
			}
			int index = 0;
			String hdrKey = null, hdrVal = null;
			for (;;) {
				hdrKey = this.connection.getHeaderFieldKey(index);
				hdrVal = this.connection.getHeaderField(index);
				if (hdrKey == null) {
					if (hdrVal == null) {
						break;
					}
				} else {
					headerData = headerData + hdrKey;
					headerData = headerData + ": ";
					headerData = headerData + hdrVal;
					headerData = headerData + "\r\n";
					if (debug) {
						String msg = "hdrKey:" + hdrKey + " hdrVal:" + hdrVal;
					}
					if(sendCookies) {
						if (hdrKey.equalsIgnoreCase("set-cookie")) {
							CookieManager manager = CookieManager.getInstance();
							manager.setCookie(url, hdrVal);
							SessionCookies.setSharedKey(context, hdrVal);
						}
						// Sync runs after every header line while sendCookies is on, not only
						// after Set-Cookie lines.
						CookieSyncManager.getInstance().sync();
					}
				}
				++index;
			}
		} catch (IllegalStateException e) {
			String msg = "********** makeHeader IllegalStateException error[" + e.toString() + "]";
			// IllegalStateException counts as success and keeps whatever header lines were
			// collected up to that point.
			return 0;
		} catch (Exception e) {
			String msg = "********** makeHeader IOException error[" + e.toString() + "]";
			return (result);
		}
		result = 0;
		if (debug) {
			String msg = "mHeaderData:" + headerData;
		}
		return (result);
	}

	/**
	 * HttpURLConnectionインスタンスをリセットする.
	 */
	private int closeStreams() {
		// An IOException from close returns -18 before the fields below are cleared. Otherwise
		// headerData becomes null and state and tag go back to 0; url, postData and connected keep
		// their values.
		int result = 0;
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (IOException e) {
			String msg = "********** end error[" + e.toString() + "]";
			return -18;
		}
		inputStream = null;
		headerData = null;
		postStream = null;
		state = 0;
		tag = 0;
		return (result);
	}

	/**
	 * Returns true at once when state is nonzero. Otherwise it finds this process by pid among the
	 * running app processes and returns true only when its name lacks the character written as
	 * '\072'. Any exception, such as a null context, gives false. connect() stores the result in
	 * sendCookies.
	 */
	private boolean checkMainProcess() {
		boolean ret = false;
		try{
			ActivityManager activity_manager = null;
			List<ActivityManager.RunningAppProcessInfo> process_infos = null;

			Context parent = this.context;
			if(state != 0){
				return true;
			}else{
				int myPid = android.os.Process.myPid();
				activity_manager = (ActivityManager)(parent.getSystemService(Context.ACTIVITY_SERVICE));
				process_infos = activity_manager.getRunningAppProcesses();
				ret = false;
				for(int i = 0; i < process_infos.size(); i++){
					if(process_infos.get(i).pid == myPid){
						if(process_infos.get(i).processName.indexOf('\072') == -1) ret = true;
						break;
					}
				}
			}
		}catch(Exception e){
			String msg = "checkMainProcess error:"+e.toString();
			ret = false;
		}
		String msg = "checkMainProcess ret:"+ret;
		return ret;
	}

	/**
	 * Defaults are a 4096-byte buffer, a 10000 ms connect timeout, a 35000 ms read timeout,
	 * cookies on, and empty header and post data; url, method and sequence are left as they are.
	 */
	private void reset() {
		state = 0;
		tag = 0;
		started = false;
		connected = false;
		connection = null;
		postStream = null;
		headerData = "";
		postData = "";
		buffer = new byte[4096];
		context = null;
		connectTimeout = 10000;
		readTimeout = 35000;
		sendCookies = true;
		listener = null;
	}

	/**
	 * 現在実行されている接続を切断し、オブジェクトを初期化する.
	 */
	public int close() {
		boolean https = false;
		try {
			// The type is checked before closeStreams() sets connection to null, which would make
			// the check always false; for HTTPS a garbage collection is requested after closing.
			if( this.connection instanceof HttpsURLConnection ) https = true;
		} catch (Exception e) {
			https = false;
		}
		int result = this.closeStreams();
		if( https ) System.gc();
		return (result);
	}

	/**
	 * 通信を実行する番号を登録する.
	 *
	 * @param tag 通信種別を示す番号
	 * @return 常に0。
	 */
	public int setTag(int tag) {
		// A nonzero tag turns on retries in connectWithRetry and is passed to the listener as its
		// userdata argument.
		this.tag = tag;
		return (0);
	}

	/**
	 * ヘッダを追加する.
	 *
	 * @return 成功すれば0
	 */
	public int addHeader(String source) {
		int result = 0;
		try {
			if (debug) {
				String msg = "addHeader header:" + source;
			}
			// Headers go onto the open connection, so connect() must succeed first; -17 is also
			// returned when the text has no colon.
			if (this.connection == null) {
				return -17;
			}
			// The split is on the first colon only, so "Host: a:80" gives the key "Host" and the
			// value " a:80". The value keeps any leading space.
			String[] work = source.split(":", 2);
			if (work.length == 2) {
				this.connection.setRequestProperty( work[0], work[1] );
			} else {
				/* ヘッダの指定が正しくない */
				result = -17;
			}
		} catch (Exception e) {
			String msg = "********** addHeader error[" + e.toString() + "]";
			result = -18;
		}
		return (result);
	}

	/**
	 * HTTP接続する.
	 *
	 * @param source 接続先URL
	 * @param method 接続方法
	 * @param sequence リクエストID
	 * @return 成功すれば0
	 */
	public int connect(String source, int method, int sequence) {
		// Only sources that start with "http" are used, others give -17. On the first call, while
		// url is null, it sets sendCookies, appends the hashed IMEI and IMSI values and rebuilds
		// the query with encoded values. Later calls ignore source and reopen the stored url.
		// Returns 0 on success, -25 when openConnection gives null, and -18 on any exception.
		int result = -17;
		try {
			if (debug) {
				String msg = "ConnectUrl:" + source + " method:" + method;
			}
			this.sequence = sequence;
			if (source.startsWith("http")) {
				this.method = method;
				if (url == null) {
					sendCookies = this.checkMainProcess();
					int queryPos = source.lastIndexOf('?');
					String strQuery = source;
					if (queryPos == -1) {
						strQuery = strQuery + "?";
					} else {
						strQuery = strQuery + "&";
					}
					strQuery = strQuery + TrackingParams.getHashedImei();
					strQuery = strQuery + "&";
					strQuery = strQuery + TrackingParams.getHashedImsi();
					if (debug) {
						String msg = "Added URL Query:" + strQuery;
					}
					queryPos = strQuery.lastIndexOf('?');
					if (queryPos == -1) {
						url = strQuery;
					} else {
						url = strQuery.substring(0, queryPos);
						strQuery = strQuery.substring(queryPos);
						String[] param = strQuery.split("&");
						for (int i = 0; i < param.length; ++i) {
							String[] keyval = param[i].split("=");
							if (keyval.length == 2) {
								url = url + keyval[0];
								url = url + "=";
								url = url + URLEncoder.encode(keyval[1], "UTF-8");
								if (i != param.length - 1) {
									url = url + "&";
								}
							}
						}
					}
					// setPostValue needs method 2, which is set only here, so post pairs always
					// come after this tracking query, and setPostData puts '&' before them.
					if (method == 2) {
						postData = postData + TrackingParams.getQuery();
					} else {
						url = url + "&" + TrackingParams.getQuery();
					}
				}
				if (debug) {
					String msg = "mUrl:" + url;
				}
				URL requestUrl = new URL(url);
				this.connection = (HttpURLConnection) requestUrl.openConnection();
				if (this.connection == null) {
					return (-25);
				}

				// Codes are 0 GET, 1 HEAD, 2 POST; any other value keeps HttpURLConnection's
				// default, GET.
				switch (method) {
				case 0:
					connection.setRequestMethod("GET");
					break;
				case 2:
					connection.setRequestMethod("POST");
					/* ポストではoutputが必要 */
					connection.setDoOutput(true);
					break;
				case 1:
					connection.setRequestMethod("HEAD");
					break;
				default:
					break;
				}
				/* キャッシュは無効にする */
				connection.setUseCaches(false);
				String userAgent = TrackingParams.getUserAgent();
				connection.setRequestProperty("USER-AGENT", userAgent);

				// Zero timeouts are skipped; setTimeouts never stores zero, so the reset()
				// defaults apply unless they are replaced before this call.
				if (connectTimeout != 0) {
					connection.setConnectTimeout( connectTimeout );
				}
				if (readTimeout != 0) {
					connection.setReadTimeout( readTimeout );
				}

				// Outside the main process only HTTPS requests get a Cookie header, taken from the
				// session key saved in preferences; in the main process the CookieManager's
				// cookies for url are sent.
				if (!sendCookies) {
					if (this.connection instanceof HttpsURLConnection) {
						String cookie = PrefsUtil.getString(context, "local_lsik", "nvme0oda4tyu3gjs");
						if(cookie.length() > 0){
							connection.setRequestProperty("Cookie", cookie);
						}
					}
				} else {
					try {
						CookieManager manager = null;
						manager = CookieManager.getInstance();
						if(manager.getCookie(url) != null){
							manager.setAcceptCookie(true);
							connection.setRequestProperty("Cookie", manager.getCookie(url));
						}
					}catch ( IllegalStateException e ) {
						String msg = "********** init cookie sync error[" + e.toString() + "]";
					}
				}
				result = 0;
			}
		} catch (IOException e) {
			String msg = "********** init error[" + e.toString() + "]";
			if( this.connection != null ) {
				String httpMsg = "********** mHttp:" + this.connection.toString();
			}
			if( this.url != null ) {
				String urlMsg = "********** mUrl:" + this.url.toString();
			}
			result = -18;
		} catch( Exception e ) {
			// 他の例外（NullPointerException）も-18として返す。
			String msg = "********** init error[" + e.toString() + "]";
			if( this.connection != null ) {
				String httpMsg = "********** mHttp:" + this.connection.toString();
			}
			if( this.url != null ) {
				String urlMsg = "********** mUrl:" + this.url.toString();
			}
			result = -18;
		}
		return (result);
	}

	/**
	 * A zero keeps the current value; new values apply to connections opened by later connect()
	 * calls, retries included.
	 */
	public void setTimeouts(int connect, int read) {
                if(connect != 0) {
        		this.connectTimeout = connect;
                }
                if(read != 0) {
        		this.readTimeout = read;
                }
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * ヘッダ情報を取得する.
	 *
	 * @return ヘッダ情報
	 * @return エラー時 "KD_ENOTCONN"
	 */
	public String getHeader(String key) {
		// Before execute() the result is "KD_ENOTCONN". An empty key returns all of headerData;
		// otherwise the values of every field whose name matches key, ignoring case, are joined
		// with nothing between them, so Set-Cookie values "a=1" and "b=2" give "a=1b=2".
		String result;
		if( this.connected != true ) {
			result = "KD_ENOTCONN";
		} else {

			result = "";
			if (!key.equals("")) {

				String hdrKey = null, hdrVal = null;
				int i=0;
				for(;;) {
					hdrKey = this.connection.getHeaderFieldKey(i);
					hdrVal = this.connection.getHeaderField(i);
					if(hdrKey == null) {
						if(hdrVal == null) {
							break;
						}
					} else {
						if(hdrKey.equalsIgnoreCase(key)) {
							result = result + hdrVal;
						}
					}
					++i;
				}
			} else {
				result = this.headerData;
			}
		}
		return (result);
	}

	/**
	 * 接続を行う.
	 */
	public void execute() {
		// Runs the whole request on the calling thread and ignores connectWithRetry's result. If
		// the first read fails and state is nonzero, the listener gets -18 with 0 bytes; an
		// exception here reports the last response code, or -18 when it is not positive, whatever
		// the state.
		try {
			responseCode = 0;

			connectWithRetry(5);

			// connected must be true before getResponseCode(), which returns -1 until it is set.
			this.connected = true;
			this.makeHeader();
			responseCode = 0;
			responseCode = getResponseCode();
			if (readChunk() == -1) {
				if(state != 0) {
					if(listener != null) {
						listener.onResult(-18, 0, tag, sequence, state);
					}
				}
			}
		} catch(Exception e) {
			if(!(e instanceof NullPointerException)) {
				String msg = "********** connect Exception error[" + e.toString() + "]";
		  	}
			if (listener != null) {
				listener.onResult(responseCode > 0 ? responseCode : -18, 0, tag, sequence, state);
		  	}
		}
	}

	/**
	 * 入力ストリームからの読み込みを行う.
	 *
	 * @return 読み込みが正常に終了すれば 0、エラー時は -1。
	 */
	public int readChunk() {
		// Reads up to 4096 bytes into buffer and keeps the count in readSize, with end of stream
		// stored as 0. With a nonzero state the listener gets the response code and readSize,
		// where 0 marks the end of the body. An exception, including a null stream, returns -1
		// with readSize 0. Each call overwrites buffer.
		int result = -1;
		try {
			readSize = inputStream.read(buffer);
			if (readSize < 0) {
				readSize = 0;
			}
			if (state != 0) {
				if (readSize <= 0) {
					readSize = 0;
					if (debug) {
						String msg = "getNextBody read size:" + readSize  + " read end";
					}
					if (listener != null) {
						listener.onResult(responseCode, 0, tag, sequence, state);
					}
				} else {
					if (listener != null) {
						listener.onResult(responseCode, readSize, tag, sequence, state);
					}
				}
			}
			result = 0;
		} catch (Exception e) {
			if (!(e instanceof NullPointerException)) {
				String msg = "********** getNextBody Exception error[" + e.toString() + "]";
			}
			readSize = 0;
		}
		return (result);
	}

	/**
	 * ポストデータの種類を追加する.
	 *
	 * @param key ポストメソッド時のkey
	 * @return 成功すれば 0 、POST以外では -17
	 */
	public int setPostKey(String key) {
		// Valid only after connect() with method 2; otherwise -17 is returned and postKey keeps
		// its old value.
		int result;
		if (debug) {
			String msg = "SetPostKey data:" + key;
		}
		if(method != 2) {
			result = -17;
		} else {
			postKey = key;
			result = 0;
		}
		return (result);
	}

	/**
	 * HTTPステータスを取得する.
	 *
	 * @return HTTPステータスコード。未接続時やエラー時は -1。
	 */
	public int getResponseCode() {
		int result;
		if( this.connected != true ) {
			result = -1;
		} else {
			result = -1;
			try {
				if(this.connection != null) {
					if( debug ) {
						String msg = "mHttp.getResponseCode:" + this.connection.getResponseCode();
					}
					// getResponseCode blocks until the status line is read and sends the request
					// if it has not gone out yet.
					result = this.connection.getResponseCode();
				}
			} catch (Exception e) {
				String msg = "********** getResponseCode Exception error[" + e.toString() + "]";
			}
		}
		return  (result);
	}

	/**
	 * ポストメソッド時のデータを設定する.
	 *
	 * @return 成功すれば 0、POST以外では -17。
	 */
	public int setPostValue( final String data ) {
		// Empty data adds nothing. Values must be added before execute(), which writes postData; 0
		// is returned even when setPostData reports -18.
		int result = 0;
		if( debug ) {
			String msg = "SetPostValue data:" + data;
		}
		if(method != 2) {
			result = -17;
		} else {
			if(data.length() != 0) {
				setPostData(postKey, data);
			}
		}
		return (result);
	}

	/**
	 * ヘッダ情報の長さを取得する.
	 *
	 * @return ヘッダの長さ。
	 * @return エラー時は、-1。
	 */
	public int getHeaderLength() {
		if (this.connected != true) {
			return (-1);
		} else {
			// Counts the characters of the header text that makeHeader built.
			return (headerData.length());
		}
	}

	/**
	 * 入力ストリームから1ブロック分のデータ（4096バイト以内）を取得する.
	 *
	 * @return 取得したデータ。
	 */
	public byte[] getBody() {
		// readSizeは readChunk() で設定されている。
		byte[] readBuff = new byte[readSize];
		// Copies the last block read; readSize is 0 before any read, and is at most 4096.
		for(int i=0; i<readSize; i++)
			readBuff[i] = buffer[i];
		return (readBuff);
	}

	/**
	 * 読み込んだデータのサイズを取得する.
	 *
	 * @return 読み込んだデータのサイズ。
	 */
	public int getReadSize() {
		return (readSize);
	}

	/**
	 * 接続処理を別スレッドで開始する.
	 */
	public int startAsync() {
		// Needs connect() to have opened a connection (-1 otherwise) and returns -28 on a second
		// call. It starts a SessionThread with argument 0 and returns -8 if creating or starting
		// it throws.
		int ret = 0;
		if(started){
			ret = -28;
		}else{
			if (this.connection == null) {
				ret = -1;
			} else {
				try {
					this.started = true;
					SessionThread seTask = new SessionThread(this, 0);
					if(debug) {
						String msg = "create ok" + seTask.toString();
					}
					seTask.start();
				} catch( Exception e ) {
					String msg = "********** connect Exception error[" + e.toString() + "]" + "url:" + this.url;
					ret = -8;
				}
			}
		}
		return (ret);
	}

	/**
	 * asynchronousのスレッドの状態取得する.
	 *
	 * @return スレッドのステータス。
	 */
	public int getStatus() {
		// Returns -28 before execute(), -29 when the last read got no bytes, and 0 when it got
		// data.
		int ret = 0;
		if(!this.connected){
			ret = -28;
		}else{
			if(this.readSize == 0){
				ret = -29;
			}
		}
		return (ret);
	}

	/**
	 * 読み取っているデータを取得し、次の読み込みを開始する.
	 *
	 * @return データを読み取ったバッファ.
	 */
	public byte[] readBodyAsync() {
		// The current block is copied before the SessionThread with argument 1 starts, so later
		// writes into buffer cannot change the returned bytes.
		byte[] inBuff = new byte[readSize];
		for(int i = 0; i < readSize; i++){
			inBuff[i] = buffer[i];
		}
		SessionThread setsk = new SessionThread(this, 1);
		setsk.start();
		return inBuff;
	}

}
