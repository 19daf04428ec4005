/*
 * Parses a JSON string into a list of footer elements and a list of URL pattern strings. The
 * constructor only stores the text, so parse must run before the getters return anything but null.
 */
package com.norratro.sns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norratro.utils.android.RuntimeLog;

public final class FooterConfig {
	private ArrayList footerElements;
	private ArrayList visibleUrlPatterns;
	private String json = "";
	
	public FooterConfig(final String json){
		this.json = json;
	}
	
	public final ArrayList getFooterElements(){
		return footerElements;
	}
	
	public final ArrayList getVisibleUrlPatterns(){
		return visibleUrlPatterns;
	}
	
	/**
	 * Returns false if the JSON is malformed, a required key or field is missing, or
	 * footer_elements is empty. Any exception is logged and swallowed, and a partly filled list is
	 * kept.
	 */
	public final boolean parse(){
		boolean result = true;
		try {
			JSONObject
			jsonJacketConfig = new JSONObject(json);
			
			// footer_elements
			JSONArray jsonFooterArray = jsonJacketConfig.getJSONArray("footer_elements");
			// When the footer array is empty, the pattern array is never read, so
			// visibleUrlPatterns is left unset.
			if (jsonFooterArray.length() > 0) {
				footerElements = new ArrayList();
				for (int i = 0; i < jsonFooterArray.length(); i++) {
					JSONObject jsonFooter = jsonFooterArray.getJSONObject(i);
					String position = jsonFooter.getString("position");
					int index = jsonFooter.getInt("index");
					String url = jsonFooter.getString("url");
					FooterElement footerElement = new FooterElement(
							position, index, url);
					footerElements.add(footerElement);
				}
				
				// visible_url_patterns
				JSONArray jsonPatternArray = jsonJacketConfig.getJSONArray("visible_url_patterns");
				// An empty pattern array is not a failure; the result stays true and the pattern
				// list is left unset.
				if(jsonPatternArray.length() > 0){
					visibleUrlPatterns = new ArrayList();
					for (int i = 0; i < jsonPatternArray.length(); i++) {
						String pattern = jsonPatternArray.getString(i);
						visibleUrlPatterns.add(pattern);
					}
				}
			}else{
				result = false;
			}
			
		} catch (JSONException e) {
			RuntimeLog.logError("JSONException");
			result = false;
		} catch (Exception e) {
			RuntimeLog.logError("Exception");
			result = false;
		}
		return result;
	}
}
