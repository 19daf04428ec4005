package com.norratro.utils.service;

/**
apiのコールバックを受け取るインターフェース.
@hide
*/
public interface ResultListener {
	/**
	APIの呼び出し結果を受け取るコールバック.
	@param status 処理の成否を示すステータスコード。
	@param value 読み込んだ内容の長さ
	@param userdata データに応じてセットされるコード
	@param callid コール毎に異なるID
	@param state 呼び出し元の状態
	*/
	void onResult(int status, int value, int userdata, int callid, int state);
}
