/*
 * Accepts connections on the loopback port taken from the app's settings, with one daemon thread
 * per connection. Each request is answered by the endpoint registered for its exact path, or else
 * by the longest registered prefix that ends in "*". A connection whose first byte is 0x16 is
 * wrapped in TLS when a keystore was given; otherwise that consumed byte is replayed ahead of the
 * raw stream. Every parsed request is added to a shared list before it is answered, so tests read
 * it through requests() and reset it with clearRequests().
 */
package com.galsanix.vividruntime.stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the platform's servers (store, jacket, ticket, push registration, offers): one
 * small HTTP server on this machine, which the app reaches through the hosts of its shipped
 * settings. It speaks plain HTTP and TLS on the same port (TLS with the key that the build
 * makes, which only the tests and the start command trust). Each area registers the endpoints
 * that its code calls; every request is kept so that a test can see what the app sent.
 */
public final class StubServer {

	/** One request as the app sent it. */
	public static final class Request {
		public String method;
		public String path;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];
		public boolean secure;

		public String param(String name) {
			final String value = params.get(name);
			return value == null ? "" : value;
		}

		public String header(String name) {
			final String value = headers.get(name.toLowerCase());
			return value == null ? "" : value;
		}

		/** The value of a cookie that the request carries, or "". */
		public String cookie(String name) {
			for (String pair : header("cookie").split(";")) {
				final String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
			return "";
		}

		public String bodyText() {
			try {
				return new String(body, "UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The answer to a request. */
	public static final class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(int status, String contentType, String text) {
			try {
				return new Response(status, contentType + "; charset=UTF-8", text.getBytes("UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public static Response json(String text) {
			return text(200, "application/json", text);
		}

		public static Response xml(String text) {
			return text(200, "text/xml", text);
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	/** Answers the requests of one path. */
	public interface Endpoint {
		Response handle(Request request) throws Exception;
	}

	private static final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
	private static final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
	private static ServerSocket serverSocket = null;
	private static SSLContext tls = null;
	private static int port = 0;

	private StubServer() {
	}

	/**
	 * Starts the server once, on the port of the app's settings, with every area's endpoints.
	 */
	public static synchronized void start() throws Exception {
		if (serverSocket != null) {
			return;
		}
		final Properties settings = new Properties();
		final InputStream in = StubServer.class.getResourceAsStream("/com/norratro/config/impl/settings.properties");
		settings.load(in);
		in.close();
		port = Integer.parseInt(settings.getProperty("host.market").split(":")[1]);
		final String keystore = System.getProperty("stub.keystore", "");
		if (keystore.length() > 0) {
			final KeyStore keys = KeyStore.getInstance("PKCS12");
			final FileInputStream keyIn = new FileInputStream(keystore);
			keys.load(keyIn, "changeit".toCharArray());
			keyIn.close();
			// The JDK's own TLS, which can take over a connection whose first bytes were read.
			final KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			factory.init(keys, "changeit".toCharArray());
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(factory.getKeyManagers(), null, null);
			// Its first use builds its curve tables through the first security provider; the
			// host's own provider (Conscrypt) lacks some curves, so they are built without it.
			final Provider first = Security.getProviders()[0];
			final boolean host = first.getName().equals("Conscrypt");
			if (host) {
				Security.removeProvider(first.getName());
			}
			try {
				tls.createSSLEngine();
			} finally {
				if (host) {
					Security.insertProviderAt(first, 1);
				}
			}
		}
		// Each area's endpoints.
		LauncherEndpoints.register();
		OfferEndpoints.register();
		PushEndpoints.register();
		StoreEndpoints.register();
		SnsEndpoints.register();
		UtilsEndpoints.register();
		TicketEndpoints.register();
		ExtensionEndpoints.register();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "stub-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static int getPort() {
		return port;
	}

	/** The address of the server's root, ending in "/". */
	public static String baseUrl(boolean secure) {
		return (secure ? "https" : "http") + "://localhost:" + port + "/";
	}

	/** Answers the path with the endpoint; a path ending in "*" answers every path it begins. */
	public static void register(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	/** The requests received so far on the path (on any path for null), oldest first. */
	public static List<Request> requests(String path) {
		final List<Request> list = new ArrayList<Request>();
		synchronized (received) {
			for (Request request : received) {
				if (path == null || request.path.equals(path)) {
					list.add(request);
				}
			}
		}
		return list;
	}

	public static void clearRequests() {
		received.clear();
	}

	private static void accept() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				final Thread worker = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "stub-server-conn");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serve(Socket socket) {
		try {
			final InputStream raw = socket.getInputStream();
			final int first = raw.read();
			if (first < 0) {
				socket.close();
				return;
			}
			final byte[] consumed = new byte[] { (byte) first };
			Socket conn = socket;
			InputStream in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(consumed), raw));
			boolean secure = false;
			if (first == 0x16 && tls != null) {
				final SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket,
						new ByteArrayInputStream(consumed), true);
				ssl.setUseClientMode(false);
				conn = ssl;
				in = new BufferedInputStream(ssl.getInputStream());
				secure = true;
			}
			final OutputStream out = conn.getOutputStream();
			Request request;
			// Requests on one connection are served in turn until an empty line or the end of the
			// stream; unlike an HTTP/1.1 server, a Connection: close header does not end the loop.
			while ((request = read(in)) != null) {
				request.secure = secure;
				received.add(request);
				write(out, answer(request), request.method.equals("HEAD"));
			}
			conn.close();
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static Response answer(Request request) {
		Endpoint endpoint = endpoints.get(request.path);
		if (endpoint == null) {
			int longest = -1;
			for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
				final String key = entry.getKey();
				if (key.endsWith("*") && request.path.startsWith(key.substring(0, key.length() - 1))
						&& key.length() > longest) {
					longest = key.length();
					endpoint = entry.getValue();
				}
			}
		}
		if (endpoint == null) {
			return Response.text(404, "text/plain", "not found: " + request.path);
		}
		try {
			return endpoint.handle(request);
		} catch (Exception e) {
			return Response.text(500, "text/plain", e.toString());
		}
	}

	private static String readLine(InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("UTF-8");
	}

	private static Request read(InputStream in) throws IOException {
		final String requestLine = readLine(in);
		if (requestLine == null || requestLine.length() == 0) {
			return null;
		}
		final String[] parts = requestLine.split(" ");
		final Request request = new Request();
		request.method = parts[0];
		final String target = parts[1];
		final int q = target.indexOf('?');
		request.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			parseForm(target.substring(q + 1), request.params);
		}
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			final int colon = line.indexOf(':');
			request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(request.header("transfer-encoding"))) {
			int size;
			while ((size = Integer.parseInt(readLine(in).trim(), 16)) > 0) {
				copy(in, body, size);
				readLine(in);
			}
			// After the zero-size chunk only one line is read, so unlike HTTP/1.1 chunked parsing,
			// trailer headers are not skipped and a trailer line would be taken as the next
			// request line.
			readLine(in);
		} else if (request.header("content-length").length() > 0) {
			copy(in, body, Integer.parseInt(request.header("content-length")));
		}
		request.body = body.toByteArray();
		if (request.header("content-type").startsWith("application/x-www-form-urlencoded")
				|| (request.method.equals("POST") && request.header("content-type").length() == 0)) {
			parseForm(request.bodyText(), request.params);
		}
		return request;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int size) throws IOException {
		final byte[] buffer = new byte[4096];
		while (size > 0) {
			final int n = in.read(buffer, 0, Math.min(buffer.length, size));
			if (n < 0) {
				throw new IOException("body cut short");
			}
			out.write(buffer, 0, n);
			size -= n;
		}
	}

	private static void parseForm(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			final String[] kv = pair.split("=", 2);
			try {
				into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			} catch (Exception e) {
				into.put(kv[0], kv.length == 2 ? kv[1] : "");
			}
		}
	}

	private static void write(OutputStream out, Response response, boolean headOnly) throws IOException {
		final StringBuilder head = new StringBuilder();
		// Unlike an HTTP server, the reason phrase does not follow the status code: every status
		// below 400 gets OK and every other status gets Error.
		head.append("HTTP/1.1 ").append(response.status).append(response.status < 400 ? " OK" : " Error").append("\r\n");
		head.append("Content-Type: ").append(response.contentType).append("\r\n");
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		if (!headOnly) {
			out.write(response.body);
		}
		out.flush();
	}
}
