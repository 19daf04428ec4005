package com.galsanix.vividruntime.stubserver;

import org.json.JSONObject;

/**
 * Stand-in for the platform's game-package server as the launcher's download service meets it:
 * the licence (rights-object) request, which this stand-in always refuses, and the status
 * reports that follow an install (application.downloaded, .installed, .updated), answered with
 * what was reported.
 */
public final class LauncherEndpoints {

	static final String LICENCE = "/api/ticket/application.download.ro";

	private LauncherEndpoints() {
	}

	public static void register() {
		StubServer.register(LICENCE, new StubServer.Endpoint() {
			public StubServer.Response handle(StubServer.Request request) throws Exception {
				return StubServer.Response.text(403, "text/plain", "no licence for " + request.param("appid"));
			}
		});
		for (final String status : new String[] { "downloaded", "installed", "updated" }) {
			StubServer.register("/api/ticket/application." + status, new StubServer.Endpoint() {
				public StubServer.Response handle(StubServer.Request request) throws Exception {
					return StubServer.Response.json(new JSONObject().put("status", status)
							.put("applicationId", request.param("applicationId"))
							.put("versionCode", request.param("versionCode")).toString());
				}
			});
		}
	}
}
