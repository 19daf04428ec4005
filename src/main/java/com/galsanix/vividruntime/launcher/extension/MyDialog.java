/*
 * Shows an alert dialog described by XML stored in SessionStore and reports which button was
 * pressed. showDialog parses and validates the parameters, then posts dialog creation to the
 * handler's thread. For every type except "message" it waits on a LoginWaiter until a button
 * click, a creation failure, pause or stop signals it. The shared result field carries the
 * outcome: 0 for yes, 1 for no, 2 for cancel, -1 for a creation failure and 3 after pause. Message
 * dialogs return 0 at once.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Handler;
import android.util.Xml;

import com.galsanix.vividruntime.launcher.Icons;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.service.SessionStore;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class MyDialog extends AbstractMyExtension {
	private Handler handler;
	/**
	 * Maps tag names to their text; filled by showDialog and read by the posted createDialogNomal.
	 */
	private HashMap dialogParams = null;
	/**
	 * Non-null only for waiting dialog types; button listeners signal only when it is set.
	 */
	LoginWaiter waitLock = null;
	int result = 0;
	Dialog dialog = null;
	
	public MyDialog(ExtensionManager extensionManager) {
		super(extensionManager);
		RuntimeLog.logVerbose("MyDialog create");
		handler = new Handler();
	}
	
	
	
	/**
	 * Returns -4 when SessionStore has no data at the path, and -5 for a missing dialog tag, empty
	 * text or an unknown type.
	 */
	public int showDialog(String dialog_xml_path) {
		RuntimeLog.logVerbose("MyDialog setDialog dialog_xml_path:" + dialog_xml_path);
		
		if(!SessionStore.hasData(dialog_xml_path)){
			return -4;
		}
		dialogParams = parseXml(dialog_xml_path);
		
		if (!dialogParams.containsKey("dialog")) {
			return -5;
		}
		if(!dialogParams.containsKey("text") || ((String)dialogParams.get("text")).length()<=0 )
		{
			return -5;
		}
		
		// An empty type passes this check and becomes "" below, which is not "message", so a
		// waiter is still created. createDialogNomal treats "" as message and shows only the yes
		// button.
		if(dialogParams.containsKey("type") && ((String)dialogParams.get("type")).length()>0 ){
			String dialogType = (String)dialogParams.get("type");
			if(!dialogType.equals("message") && !dialogType.equals("prompt") 
					&& !dialogType.equals("yesno") && !dialogType.equals("yesnocancel")){
				return -5;
			}
		}
		
		String dialogType = "message";
		if(dialogParams.containsKey("type")){
			dialogType = (String)dialogParams.get("type");
		}
		if(!dialogType.equals("message")){
			waitLock = new LoginWaiter();
		}
		
		handler.post(new Runnable() {
			public void run() {

				dialog = createDialogNomal(getActivity());

			}
		});
		
		// Non-message dialogs block until a button is pressed or the dialog is closed.
		if(!dialogType.equals("message")){
			waitLock.await();
			waitLock = null;
			return result;
		}else{
			return 0;
		}
		
		
	}
	
	/**
	 * Yes maps to the positive button, no to the neutral button and cancel to the negative button.
	 * Each label falls back to a string resource when its tag is missing or empty. The dialog is
	 * not cancelable, so only its buttons, pause or stop end the wait.
	 */
	final Dialog createDialogNomal(Activity activity) {
		Dialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			String dialogType = "message";
			if (dialogParams.containsKey("type")) {
				if (((String) dialogParams.get("type")).length() > 0) {
					dialogType = (String) dialogParams.get("type");
				}
			}

			if (dialogParams.containsKey("caption")) {
				if (((String) dialogParams.get("caption")).length() > 0) {
					builder.setTitle((String) dialogParams.get("caption"));
				}
			}
			
			builder.setMessage((String) dialogParams.get("text"));
			
			ErrorDialogs.applyKeyBlock(builder);

			builder.setCancelable(false);

			String yes = getContext().getString(StringIds.yes);
			if (dialogParams.containsKey("yes")) {
				String value = ((String) dialogParams.get("yes"));
				if (value.length() > 0) {
					yes = value;
				}
			}
			
			builder.setPositiveButton(yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							result = 0;
							if(waitLock!=null){
								waitLock.signal(true);
							}
						}
					});

			if(dialogType.equals("yesno")||dialogType.equals("yesnocancel")){
				String no = getContext().getString(StringIds.no);
				if (dialogParams.containsKey("no")) {
					String value = ((String) dialogParams.get("no"));
					if (value.length() > 0) {
						no = value;
					}
				}
				
				builder.setNeutralButton(no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result = 1;
									if(waitLock!=null){
										waitLock.signal(true);
									}
								}
							});
			}
			
			if(dialogType.equals("yesnocancel")){
				String cancel = getContext().getString(StringIds.cancel);
				if (dialogParams.containsKey("cancel")) {
					String value = ((String) dialogParams.get("cancel"));
					if (value.length() > 0) {
						cancel = value;
					}
				}
				
				builder.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result = 2;
									if(waitLock!=null){
										waitLock.signal(true);
									}
								}
							});
			}

			// An unrecognized icon value leaves the dialog without an icon.
			if (dialogParams.containsKey("icon")) {
				String iconType = (String) dialogParams.get("icon");
				if (iconType.equals("alert")) {
					builder.setIcon(Icons.alert);
				} else if (iconType.equals("error")) {
					builder.setIcon(Icons.error);
				} else if (iconType.equals("info")) {
					builder.setIcon(Icons.info);
				}
			}

			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			// Signalling here keeps a waiting showDialog from waiting on a dialog that was never
			// shown.
			result = -1;
			if(waitLock!=null){
				waitLock.signal(true);
			}
		}
		return dialog;

	}
	
	/**
	 * Example: <dialog><type>yesno</type><text>Hi</text></dialog> gives {dialog:"", type:"yesno",
	 * text:"Hi"}. Unlisted tags such as dialog are stored with empty text, which is what the
	 * dialog check tests. A repeated tag overwrites the earlier value, and any parse error returns
	 * the entries collected so far.
	 */
	private HashMap parseXml(String path) {
		HashMap hashParams = new HashMap();
		hashParams.clear();

		try {
			XmlPullParser xmlPullparser = Xml.newPullParser();
			xmlPullparser.setInput(new StringReader(new String(SessionStore
					.getBytes(path), "utf-8")));

			while (true) {
				// A failure while advancing ends parsing silently.
				try {
					xmlPullparser.next();
					if (xmlPullparser.getEventType() == XmlPullParser.END_DOCUMENT) {
						break;
					}
				} catch (Exception e) {
					break;
				}

				if (xmlPullparser.getEventType() == XmlPullParser.START_TAG) {

					String startTagName = xmlPullparser.getName();
					String tagText = "";
					if (startTagName.equals("type")
							|| startTagName.equals("icon")
							|| startTagName.equals("caption")
							|| startTagName.equals("text")
							|| startTagName.equals("yes")
							|| startTagName.equals("no")
							|| startTagName.equals("cancel")) {
						tagText = xmlPullparser.nextText();
					}

					hashParams.put(startTagName, tagText);
				}
			}

		} catch (Exception e) {
			RuntimeLog.logError("MyDialog parseXml error:" + e);

		}
		return hashParams;
	}



	@Override
	public void focusChange(boolean hasFocus) {
		RuntimeLog.logVerbose("focusChange:"+hasFocus);
	}

	/**
	 * result is set to 3 before signalling, so a waiting showDialog returns 3. stop leaves result
	 * unchanged.
	 */
	@Override
	public void pause() {
		RuntimeLog.logVerbose("MyDialog pause");
		result = 3;
		
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}

		if(waitLock!=null){
			waitLock.signal(false);
		}
	}
	
	
	@Override
	public void stop() {
		RuntimeLog.logVerbose("MyDialog stop");
		
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}
		
		if(waitLock!=null){
			waitLock.signal(false);
		}
	}

}
