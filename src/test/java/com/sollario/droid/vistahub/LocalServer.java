package com.sollario.droid.vistahub;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one HTTP server on 127.0.0.1 for the whole JVM. Every http URL the code opens goes
 * to it through the default ProxySelector, every https URL through an "https" handler that opens
 * http://same-host/same-file instead; the server answers from routes a test sets and records each
 * full URL it was asked for. Routes and the log live in the system properties, so that they are
 * shared by every class loader Robolectric makes.
 */
public final class LocalServer {

	/**
	 * Only static helpers; never instantiated.
	 */
	private LocalServer() {}

	@SuppressWarnings("unchecked")
	private static Map<String, Object[]> routes() {
		return (Map<String, Object[]>) System.getProperties().get("localserver.routes");
	}

	/** The full URLs asked for since the last reset, oldest first. */
	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		return (List<String>) System.getProperties().get("localserver.requests");
	}

	/**
	 * Starts the server and routes the code's traffic to it, once per JVM; lets downloads that an
	 * earlier test queued finish, then clears routes and log.
	 */
	public static synchronized void reset() throws IOException, InterruptedException {
		// Queues a no-op behind whatever AsyncTask.SERIAL_EXECUTOR already holds. Once it runs,
		// downloads an earlier test queued have finished, so their requests cannot land in this
		// test's log. The wait is capped at 10 seconds, and reset goes on after that either way.
		CountDownLatch idle = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
		idle.await(10, TimeUnit.SECONDS);
		// Null routes means this is the first call in the JVM, and every later call only clears.
		// This block must run just once, because URL.setURLStreamHandlerFactory throws an Error on
		// a second call.
		if (routes() == null) {
			final Map<String, Object[]> routes = new ConcurrentHashMap<String, Object[]>();
			final List<String> log = Collections.synchronizedList(new ArrayList<String>());
			final List<Object[]> exchanges = Collections.synchronizedList(new ArrayList<Object[]>());
			System.getProperties().put("localserver.routes", routes);
			System.getProperties().put("localserver.requests", log);
			System.getProperties().put("localserver.exchanges", exchanges);
			// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String url = exchange.getRequestURI().toString();
				if (!url.startsWith("http")) url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
				exchanges.add(new Object[] {url, exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()});
				log.add(url);
				Object[] answer = null;
				String best = "";
				// The longest key contained in the URL wins, whatever the map order: "devices/"
				// and "devices/register" both match ".../devices/register", and the second is
				// used. Between keys of equal length the winner is whichever ConcurrentHashMap
				// yields first.
				for (Map.Entry<String, Object[]> route : routes.entrySet()) {
					if (url.contains(route.getKey()) && route.getKey().length() > best.length()) {
						best = route.getKey(); answer = route.getValue();
					}
				}
				// With no matching route the answer is a 404 with an empty body.
				byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
				if (answer != null) {
					exchange.getResponseHeaders().set("Content-Type", (String) answer[2]);
					String[] headers = (String[]) answer[3];
					// A trailing name that has no value is skipped.
					for (int i = 0; i + 1 < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
				}
				// For HttpServer a length of 0 means chunked and -1 means no body. A declared
				// Content-Length is sent as given, even when it differs from the body.
				String declared = exchange.getResponseHeaders().getFirst("Content-Length");
				boolean chunked = "chunked".equals(exchange.getResponseHeaders().getFirst("Transfer-Encoding"));
				exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0],
						chunked ? 0 : declared != null ? Integer.parseInt(declared) : body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			});
			server.start();
			System.setProperty("localserver.base", "http://127.0.0.1:" + server.getAddress().getPort());
			ProxySelector.setDefault(through(server.getAddress()));
			// Returning null for every other protocol keeps the JDK's own handlers. An https URL
			// is reopened as http with the same host and file (path plus query), dropping any
			// port, so the proxy then sends it here.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http://" + u.getHost() + u.getFile()).openConnection();
				}
			});
		}
		// Every call clears all three stores, so a test sees only its own routes and requests.
		routes().clear();
		requests().clear();
		exchanges().clear();
	}

	/** A ProxySelector that sends every URL to the server listening at {@code address}. */
	public static ProxySelector through(SocketAddress address) {
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
		return new ProxySelector() {
			@Override public List<Proxy> select(URI uri) { return Collections.singletonList(proxy); }
			@Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
		};
	}

	/** http://127.0.0.1:port of the server, for library calls that take their URL from the caller. */
	public static String base() {
		return System.getProperty("localserver.base");
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> exchanges() {
		return (List<Object[]>) System.getProperties().get("localserver.exchanges");
	}

	/**
	 * Answers every URL containing {@code part} (the longest matching part wins), adding the
	 * response headers given as name, value pairs; "Transfer-Encoding", "chunked" sends no length,
	 * and a "Content-Length" longer than the body makes the server drop the connection short.
	 */
	public static void answer(String part, int status, String body, String... headers) {
		answer(part, status, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8", headers);
	}

	public static void answer(String part, int status, byte[] body, String type, String... headers) {
		routes().put(part, new Object[] {status, body, type, headers});
	}

	/** The last request whose URL contains {@code part}: {url, Headers, body bytes}, or null. */
	private static Object[] last(String part) {
		// The synchronized list locks on itself, so holding it here keeps the indexed walk
		// consistent with adds from server threads.
		synchronized (exchanges()) {
			// The walk runs newest first, so a repeated URL returns its latest exchange.
			for (int i = exchanges().size() - 1; i >= 0; i--) {
				if (((String) exchanges().get(i)[0]).contains(part)) return exchanges().get(i);
			}
		}
		return null;
	}

	/** A header the last request to {@code part} sent (first value, any case), or null. */
	public static String requestHeader(String part, String name) {
		Object[] exchange = last(part);
		return exchange == null ? null : ((com.sun.net.httpserver.Headers) exchange[1]).getFirst(name);
	}

	/** The body the last request to {@code part} sent, as UTF-8 text, or null. */
	public static String requestBody(String part) {
		Object[] exchange = last(part);
		return exchange == null ? null : new String((byte[]) exchange[2], StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds, letting background threads finish. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 10 seconds, and the failure message lists every request seen so far.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; requests: " + requests());
			// The main looper is idled and then the thread sleeps 20 ms so background threads can
			// post their results.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		// One more idle runs callbacks posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
