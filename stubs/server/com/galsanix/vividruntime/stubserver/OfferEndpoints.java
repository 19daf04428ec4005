package com.galsanix.vividruntime.stubserver;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in for the ad networks' offer servers (SponsorPay and Flurry AppCircle), with the offers of
 * data/offers/offers.json. SponsorPay requests (offers/coins, offers/unlock) must carry a hashkey
 * made with the app's secret; the answer is signed the same way, sha1 of body and secret, in the
 * X-Signature header. AppCircle lists the offers of a publisher key (offers/appcircle). Images come
 * from offers/img/, and an offer's page (offers/go/) just says it was accepted.
 */
final class OfferEndpoints {

	private static final File DATA = new File("stubs/server/data/offers");

	private OfferEndpoints() {
	}

	static void register() {
		final StubServer.Endpoint sponsorPay = new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final JSONObject data = data(request).getJSONObject("sponsorpay");
				final String secret = data.getJSONObject("secrets").optString(request.param("appid"), null);
				final Map<String, String> params = new TreeMap<String, String>(request.params);
				params.remove("hashkey");
				final StringBuilder signed = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					signed.append(param.getKey()).append('=').append(param.getValue()).append('&');
				}
				if (secret == null || !sha1(signed + secret).equals(request.param("hashkey"))) {
					return StubServer.Response.text(401, "application/json",
							"{\"code\":\"ERROR_INVALID_HASHKEY\",\"message\":\"unknown app or bad hashkey\"}");
				}
				final String kind = request.path.substring(request.path.lastIndexOf('/') + 1);
				final String body = data.getJSONObject(kind).toString();
				return StubServer.Response.json(body).header("X-Signature", sha1(body + secret));
			}
		};
		StubServer.register("/offers/coins", sponsorPay);
		StubServer.register("/offers/unlock", sponsorPay);
		StubServer.register("/offers/appcircle", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final JSONObject lists = data(request).getJSONObject("appcircle");
				return StubServer.Response.json(lists.has(request.param("key"))
						? lists.getJSONArray(request.param("key")).toString() : "[]");
			}
		});
		StubServer.register("/offers/img/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final File image = new File(DATA, new File(request.path).getName());
				return image.isFile() ? new StubServer.Response(200, "image/png", Files.readAllBytes(image.toPath()))
						: StubServer.Response.text(404, "text/plain", "no image");
			}
		});
		StubServer.register("/offers/go/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) {
				return StubServer.Response.text(200, "text/html", "<p>Offer accepted.</p>");
			}
		});
	}

	/** The offer data, with {base} made this server's address as the request reached it. */
	private static JSONObject data(StubServer.Request request) throws Exception {
		final String text = new String(Files.readAllBytes(new File(DATA, "offers.json").toPath()), "UTF-8");
		return new JSONObject(text.replace("{base}", StubServer.baseUrl(request.secure)));
	}

	private static String sha1(String text) throws Exception {
		final StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA1").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
