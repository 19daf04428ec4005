package com.galsanix.vividruntime.stubserver;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the jacket server's footer data (jacket/1.0.0/footer/): footer.json, the footer
 * configuration, whose page URLs point at this server, and the button images, where
 * "footer_1_pressed.png", "menu_2_pressed.png" and "ticket_pressed.png" are the image of the
 * pressed state ("released", "pressed", "highlight", "opened_pressed"), and the footer's
 * backgrounds go by their own names. Data: stubs/server/data/sns. The social pages that the footer
 * and the app open (jacket/mypage/, ..., and the redirect to a social page, posted with its
 * target page code) are plain pages that name themselves.
 */
public final class SnsEndpoints {

	private static final File DATA = new File("stubs/server/data/sns");

	private SnsEndpoints() {
	}

	public static void register() {
		StubServer.register("/jacket/1.0.0/footer/*", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				final String name = request.path.substring(request.path.lastIndexOf('/') + 1);
				final File file = new File(DATA, name.replaceFirst("^(footer|menu)_\\d+_|^ticket_", ""));
				if (!file.isFile()) {
					return StubServer.Response.text(404, "text/plain", "not found: " + name);
				}
				if (name.endsWith(".json")) {
					final String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
					return StubServer.Response.json(json.replace("${base}", StubServer.baseUrl(true)));
				}
				return new StubServer.Response(200, "image/png", Files.readAllBytes(file.toPath()));
			}
		});
		StubServer.register("/jacket/1.0.0/view/jacket/redirectToSocial.html", new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) {
				return TicketEndpoints.page("Social page", "<p>" + (request.param("targetPageCode") + " of "
						+ request.param("applicationId")).replaceAll("[<>&\"]", "") + "</p>");
			}
		});
		for (final String name : new String[] { "mypage/", "circle/top", "friend/", "news/", "mailSetting", "help/", "profile/",
				"invite/", "settings/" }) {
			StubServer.register("/jacket/" + name, new StubServer.Endpoint() {
				public StubServer.Response handle(StubServer.Request request) {
					return TicketEndpoints.page("Jacket page " + name, "");
				}
			});
		}
	}
}
