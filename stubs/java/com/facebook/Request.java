package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (3.x): one call to the graph server. The server is the one the
 * app's shipped settings name (facebookGraphUrl: this machine); the answer is parsed as the SDK
 * does, a JSON "error" object or an HTTP failure giving the response's error.
 */
public class Request {
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	/** Called with the response. */
	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * The session is ignored, so no access token goes with the request, unlike the SDK, which adds
	 * the session's token to the parameters.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.method = httpMethod;
		this.callback = callback;
	}

	/** Sends the request, hands the response to the callback on this thread and returns it. */
	public final Response executeAndWait() {
		Response response;
		try {
			String query = encode(parameters);
			String url = graphUrl() + graphPath;
			HttpURLConnection conn;
			if (method == HttpMethod.POST) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// The body is URL-encoded, where the SDK posts multipart/form-data and sends
				// Bitmap parameters as file parts rather than as Base64 text.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			} else {
				conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (in != null && (n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			JSONObject json = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
			if (json.has("error")) {
				JSONObject error = json.getJSONObject("error");
				response = new Response(null, new FacebookRequestError(error.optInt("code", status), error.optString("message")));
			} else if (status / 100 != 2) {
				response = new Response(null, new FacebookRequestError(status, "HTTP " + status));
			} else {
				response = new Response(json, null);
			}
		} catch (Exception e) {
			response = new Response(null, new FacebookRequestError(-1, e.toString()));
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}

	/** The parameters as a form or query (the stand-in's own helper). */
	public static String encode(Bundle bundle) throws Exception {
		StringBuilder query = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			Object value = bundle.get(key);
			if (value instanceof Bitmap) {
				// An attached picture goes as PNG, in Base64 since the body is a form.
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
				value = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
			}
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		}
		return query.toString();
	}

	/** The graph server's address, ending in "/" (the stand-in's own helper). */
	public static String graphUrl() throws Exception {
		Properties settings = new Properties();
		InputStream in = Request.class.getResourceAsStream("/com/norratro/config/impl/settings.properties");
		settings.load(in);
		in.close();
		return settings.getProperty("facebookGraphUrl");
	}
}
