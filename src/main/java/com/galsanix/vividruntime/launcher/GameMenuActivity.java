/*
 * Decides, on each launch, whether to open a game's menu screen or go straight to the game, and
 * later relaunches into other apps. onCreate reads the "appid" and "playtype" extras and the
 * static isGameStart flag. It either calls startGame, which forwards the same intent to Launcher,
 * or builds the layout and a MenuHandler that takes key and option-menu events. onNewIntent and
 * the launchDirect methods hand the request to IntentReceiverActivity, finish this activity and
 * kill the current process. onNewIntent may first ask the user in a dialog.
 */
package com.galsanix.vividruntime.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.TrackingParams;

/**
 * <p>
 * GGEEガジェット用
 * </p>
 */
public class GameMenuActivity extends ActivityBase 
{
	/**
	 * Set only when onCreate finds the app in AppStore; used as the confirmation dialog title and
	 * passed to the menu on item selection, otherwise left null.
	 */
	private String mTitle;				// APP名
	
	/**
	 * Assigned in onCreate and used only there, for the session key request.
	 */
	Context mContext = null;			// Context
	/**
	* ゲームを起動済みかどうかの判定
	*/
	static boolean isGameStart = false;
	/**	Application ID from the intent */
	String mAppId = null;
	/**	サービスに応じたLayoutID **/
	int mLayoutID;
	
	/** メニュー */
	MenuHandler mMenu = null;
		
    /**
     * ゲームを起動します
     */
    final void startGame()
    {
		// When onCreate takes the direct path, mMenu is still null, so the version check throws
		// and is only logged and the game still starts; only a real check returning false stops
		// the launch.
		RuntimeLog.logDebug( "startGame : " + this);
		
		try {
			if (!mMenu.checkRuntimeVersion(this, mAppId)) {
				return ;
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("not use mMenu");
		}
		
		// Static, so any later onCreate of this activity in the same process skips the menu and
		// calls startGame at once.
		isGameStart = true;
		
		Intent intent = getIntent();
		// Reuses the incoming intent, so every extra such as "appid" and "playtype" reaches
		// Launcher unchanged; only its target class is switched within this package.
		intent.setClassName(getApplicationContext().getPackageName(), Launcher.class.getName());
		
		startActivity(intent);
    // Finishing keeps the menu out of the back stack once the game is running.
    finish();
	}

    /**
     * マーケットを直接起動します
     */
    void launchDirectMarket(String appId)
    {
    	try {
    		RuntimeLog.logDebug("launchDirectMarket:" + appId);
    		// The activity is finished before the handoff, and the process is killed right after
    		// startActivity, so nothing of this menu survives; the receiver gets arguments {appId,
    		// "gototop"}.
    		finish();
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.setComponent(new ComponentName(getPackageName(), IntentReceiverActivity.class.getName()));
    		intent.putExtra("arguments", new String[] { appId, "gototop" });
    		startActivity(intent);
    		android.os.Process.killProcess(android.os.Process.myPid());
    	} catch (Exception e) {
    		// IGNORE
    	}
    }

    /**
     * ランタイムを直接起動します
     */
    void launchDirectRuntime(String appId)
    {
    	try {
    		RuntimeLog.logDebug("launchDirectRuntime:" + appId);
    		// Same app and no pending menu parameters: start the game in place. Otherwise relaunch
    		// through the receiver with playtype "direct"; the receiver sends that to
    		// GameMenuActivity, whose onCreate sees "direct" and goes straight to startGame.
    		if (mAppId.equals(appId) && (mMenu == null || mMenu.getParameters() == null)) {
    			startGame();
    		} else {
    			finish();
    			Intent intent = new Intent(Intent.ACTION_MAIN);
    			intent.setComponent(new ComponentName(getPackageName(), IntentReceiverActivity.class.getName()));
    			intent.putExtra("appid", appId);
    			intent.putExtra("playtype", "direct");
    			if (mMenu != null && mMenu.getParameters() != null) {
    				// Parameters are moved into "arguments" and cleared, so they are handed off
    				// only once.
    				intent.putExtra("arguments", mMenu.getParameters());
    				mMenu.clearParameters();
    			}
    			startActivity(intent);
    			android.os.Process.killProcess(android.os.Process.myPid());
    		}
    	} catch (Exception e) {
    		// IGNORE
    	}
    }

    /**
     * マーケットのサインインを直接起動します
     */
    void launchDirectMarketLogin()
    {
    	try {
    		RuntimeLog.logDebug("launchDirectMarketLogin:" + mAppId);
    		finish();
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.setComponent(new ComponentName(getPackageName(), IntentReceiverActivity.class.getName()));
    		// The empty first element stands where launchDirectMarket puts an app id; "signin"
    		// takes its second slot.
    		intent.putExtra("arguments", new String[] { "", "signin" });
    		startActivity(intent);
    		android.os.Process.killProcess(android.os.Process.myPid());
    	} catch (Exception e) {
    		// IGNORE
    	}
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public String getPageName() {
    	return "sns";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RuntimeLog.logDebug("onCreate");
        mContext = this;
        
        Intent intent = getIntent();
        // Skips the menu when there is no app id, a game was already started in this process, or
        // playtype is "direct"; in that case mMenu, mAppId and the layout are never set.
        if (! intent.hasExtra("appid") || isGameStart ||
        	(intent.hasExtra("playtype") && intent.getStringExtra("playtype").equals("direct"))) {
        	// Start gameactivity
        	startGame();
        	
        } else {
			// Tracking, cookie sync and the session key are set up only on the menu path.
			TrackingParams.initQuery(this);
			SessionCookies.initCookieSync(this);
			SessionCookies.getKey(mContext, ServiceUrls.getApiBaseUrl(), true, true);
	
        	mAppId = intent.getStringExtra("appid");
	        ServiceFacade.getInstance().setAppId(mAppId);
	        
	        AppInfo appInfo = AppStore.getAppById(this, mAppId);
	        // An app id that AppStore doesn't know gets no menu and starts at once.
	        if (appInfo != null) {
				mTitle = appInfo.title;	// title
				
				// Android requires window features to be requested before setContentView, so this
				// must stay ahead of the layout step.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        
		        // Service ids 0, 1 and 11 get menuStandard and any other id gets menuAlternate;
		        // for example id 5 gives menuAlternate.
		        if (0 != ServiceFacade.getInstance().getServiceId()
		        	&& 1 != ServiceFacade.getInstance().getServiceId()
		        	&& 11 != ServiceFacade.getInstance().getServiceId()) {
		        	mLayoutID = LayoutIds.menuAlternate;
		        } else {
		        	mLayoutID = LayoutIds.menuStandard;
		        }
		        
		        // View の設定
		        setContentView(mLayoutID);
		        
		        // メニューの初期化
		        mMenu = new MenuHandler(this);
		        mMenu.attach(this);
	        } else {
	        	// 起動
	        	startGame();	
	        }
        }
    }

    /** The avatar platform that the menu opened hands back its start. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, is ignored; the returned intent is
        // started as it is.
        if (requestCode == 65545 && resultCode == RESULT_OK) {
            startActivity(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true always shows the menu the handler filled.
		mMenu.createOptionsMenu(this, menu, false, false, true);
		return true;
    }
    
    /** {@inheritDoc} */
    @Override
	public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        RuntimeLog.logDebug("onKeyDown:" + keyCode + " " + event);

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back-down is shown to the menu but not consumed; the default handling still runs.
        	mMenu.dispatchKeyDown(event);

            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        RuntimeLog.logDebug("onKeyUp:" + keyCode + " " + event);

        boolean rc = false;

        switch (keyCode) {
        // With a menu, back-up is given to it and consumed; without one it falls through to
        // default and the superclass handles it.
        case KeyEvent.KEYCODE_BACK:
            if (mMenu != null) {
            	mMenu.dispatchKeyUp(event);
            	rc = true;
            	break;
            }
            // メニューがなければ既定の処理へ

        default:
            return super.onKeyUp(keyCode, event);
        }
        return rc;
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		RuntimeLog.logDebug("onNewIntent : " + intent.toString());

		// ret true means a confirmation dialog is shown; false launches at once.
		boolean ret = false;

		try {
			RuntimeLog.logDebug("action:" + intent.getAction());

			String appid = intent.getStringExtra("appid");
			if (appid != null) {
				RuntimeLog.logDebug("appid:" + appid);
				RuntimeLog.logDebug("mAppId:" + mAppId);

				// Only when the current app is "com.galsanix.gamecenter" and the requested app is
				// not installed does the launch skip the confirmation dialog.
				if (!AppStore.hasApp(this, appid) && mAppId.equals("com.galsanix.gamecenter")) {
					ret = false;
				} else {
					ret = true;
				}
			} else {
				ret = true;
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("error:" + e.toString(), e);
			// If reading the request fails, nothing is launched and the menu stays.
			return;
		}

		// Unless the facade reports this is not the vivid launcher, the request is sent on to
		// IntentReceiverActivity; otherwise the intent keeps its own target.
		if (!ServiceFacade.isNotVividLauncher(this)) {
			intent.setClassName(getPackageName(), IntentReceiverActivity.class.getName());
		}

		// アプリを起動する
		if (!ret) {
	    	// ダイアログなしで起動
		    finish();
	    	try {
	    		startActivity(intent);
	    	} catch (Exception e) {
	    		// INGORE
	    	}
	    	// The process is killed even if startActivity failed, so the menu closes either way.
	    	android.os.Process.killProcess(android.os.Process.myPid());
			
		} else {
			// 確認ダイアログを表示
	    	String title = "";
			try {
				// Title rules: no app id gives the default name; an unknown app gives the raw app
				// id only for playtype "manager", else the default name; a known app gives its
				// stored title.
				String appId = intent.getStringExtra("appid");
				if (appId == null) {
					title = getString(StringIds.defaultAppName);
				} else {
					AppInfo appInfo = AppStore.getAppById(this, appId);
					if (appInfo == null) {					
						if (!(intent.hasExtra("playtype") && intent.getStringExtra("playtype").equals("manager"))) {
							title = getString(StringIds.defaultAppName);		
						} else {
							title = appId;
						}
					} else {						
						title = appInfo.title;
					}
				}
			} catch (Exception e) {
				title = getString(StringIds.defaultAppName);
			}
			
	    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			ErrorDialogs.applyKeyBlock(dlg);
			// The dialog title is the current menu app's title; the message names the target app.
			dlg.setTitle(mTitle);
			dlg.setMessage(getString(StringIds.launchConfirmMessage, title));
			dlg.setPositiveButton(getString(StringIds.positiveButton), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    finish();
			    	try {
			    		// The handler uses the intent passed to onNewIntent, already retargeted
			    		// above, so Yes launches exactly what the no-dialog path would.
			    		startActivity(intent);
			    	} catch (Exception e) {
			    		// INGORE
			    	}
			    	android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			dlg.setNegativeButton(getString(StringIds.negativeButton), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel
				}
			});
			// The dialog can't be dismissed by back or outside touch; No just closes it and the
			// menu stays open.
			dlg.setCancelable(false);
			dlg.show();
			RuntimeLog.logDebug("Popup show");
		}
	}	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Returns false whatever the handler did with the item.
    	mMenu.onOptionsItemSelected(this, item, mTitle);
    	return false;
    }
}
