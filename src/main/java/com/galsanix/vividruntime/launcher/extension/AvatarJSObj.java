/*
 * Acts as the bridge object registered into an avatar web view as a JavaScript interface. Each
 * instance is bound to one view type. Page calls are forwarded either to Android activity launches
 * or into Runtime.AvatarJavaScript, and some functions return text results.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.Intent;
import android.net.Uri;

import com.galsanix.vividruntime.launcher.WebViewLayout;
import com.galsanix.vividruntime.launcher.Runtime;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.io.UnsupportedEncodingException;

class AvatarJSObj
implements noProguardInterface
{

	final MyAvatar avatar;
	final int type;

	AvatarJSObj(MyAvatar parent, int type){
		this.avatar = parent;
		this.type = type;
	}

	public void avatar_browserLaunch(String uri_name){
		RuntimeLog.logVerbose("avatar_browserLaunch uri_name:"+uri_name);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_name));
		try {
			avatar.getContext().startActivity(intent);
		}catch(Exception e){
			RuntimeLog.logError("avatar_browserLaunch url:"+uri_name);
			return;
		}
	}

	/**
	 * uri_name is expected as "package/class"; for example, "com.example.app/com.example.app.Main"
	 * splits into a package and an activity class. If there is no slash or the activity cannot
	 * start, the exception falls through to opening url with ACTION_VIEW instead.
	 */
	public void avatar_launchApp(String uri_name, String url){
		RuntimeLog.logVerbose("avatar_launchApp name:"+uri_name+" url:"+url);

		try{
			String[] names = uri_name.split("/");
			Intent intent = new Intent();
            intent.setClassName(names[0], names[1]);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            avatar.getContext().startActivity(intent);
		}catch(Exception e){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				avatar.getContext().startActivity(intent);
			}catch(Exception e2){
				RuntimeLog.logError("avatar_browserLaunch url:"+url);
				return;
			}
		}
	}

	public void avatar_launchGameByID(String str_id){
		RuntimeLog.logVerbose("avatar_launchGameByID appid:"+str_id);

		Runtime.launchRuntime(str_id);
	}

	public void avatar_storeLaunch(String appid){
		RuntimeLog.logVerbose("avatar_storeLaunch appid:"+appid);

		Runtime.launchMarket(appid);
	}

	/**
	 * Sends "close" for this view type with an empty value and a 0x100000-byte (1 MiB) buffer. The
	 * returned size and the buffer contents are ignored.
	 */
	public void close(){
		Runtime.AvatarJavaScript(
				this.type,
				"close",
				"",
				new byte[0x100000]
		);

	}

	public String proxy(String func, String val){
		String ret = "";

		RuntimeLog.logVerbose("func:"+func+"  val:"+val);

		// Calls from a hidden view are dropped and return "". The first "tabTouched" marks the
		// view as load-finished and is forwarded. Later "tabTouched" calls return early while that
		// flag stays set.
		if( WebViewLayout.isVisible(this.type) ){
			if(func.equals("tabTouched") && WebViewLayout.isLoadFinished(this.type) ){
				return ret;
			}else{
				if(func.equals("tabTouched")){
					WebViewLayout.setLoadFinished(this.type,true);
				}
				byte[] BuffData = new byte[0x100000];
				int Size = Runtime.AvatarJavaScript(
					this.type,
					func,
					val,
					BuffData
				);

				RuntimeLog.logVerbose("return size:"+Size);

				//アバター取得が来た。
				if( func.equals("getCaptureImage") && Size > 0 ){
					try {
						ret = new String(BuffData,0,Size,"ISO-8859-1");
					} catch (UnsupportedEncodingException e) {
					}

					RuntimeLog.logVerbose("BASE64DATA:"+ret);
				}
				if( func.equals("getWearingItemList") && Size > 0 ){
					try {
						ret = new String(BuffData,0,Size,"ISO-8859-1");
					} catch (UnsupportedEncodingException e) {
					}

					RuntimeLog.logVerbose("BASE64DATA:"+ret);
				}
			}
		}else{
			return ret;
		}
		return ret;
	}

	public void reloadStart()
	{
		WebViewLayout.reloadUrl(this.type);
	}
}
