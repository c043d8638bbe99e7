/*
 * The local replacement servers for the hosts the app talks to: an HTTP server on loopback port 80
 * and an HTTPS server on port 443 (the ports of the app's URLs; the hosts file handed to the JVM
 * points their names at 127.0.0.1) hand each request to the service registered for its Host header
 * and path prefix. The HTTPS certificate is in the keystore that the build makes with keytool
 * (javax.net.ssl.trustStore, which the JVM also trusts).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

	/** A service answers the requests under its prefix; null means 404. */
	public interface Service {
		Response handle(String method, String path, byte[] body) throws IOException;
	}

	public static final class Response {
		final int status;
		final String contentType;
		final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response json(String json) {
			return new Response(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}

		final Map<String, String> headers = new LinkedHashMap<String, String>();

		/** Adds a response header (e.g. Set-Cookie). */
		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	/** The request being answered on this thread, for services that read its query or headers. */
	private static final ThreadLocal<HttpExchange> EXCHANGE = new ThreadLocal<HttpExchange>();

	/** The raw query of the request being answered, or null. */
	static String query() {
		return EXCHANGE.get().getRequestURI().getRawQuery();
	}

	/** A header of the request being answered, or null. */
	static String requestHeader(String name) {
		return EXCHANGE.get().getRequestHeaders().getFirst(name);
	}

	private static final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private static HttpServer http;
	private static HttpsServer https;

	private StandIns() {
	}

	/**
	 * Starts the servers once per JVM, with every service registered.
	 */
	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		register("services.flightapp.example", "/api2_0_0/Users/", AccountService.INSTANCE);
		TileService.register();
		AerialService.register();
		register("flightplanner.aopa.example", "/api/", AopaRouteService.INSTANCE);
		DownloadsService.register();
		register("services.flightapp.example", "/api2_0_0/Subscription/", AccountService.INSTANCE);
		SampleWeather.register();
		register("services.flightapp.example", "/api2_0_0/FlightPlan/", FlightPlanService.INSTANCE);
		register("services.flightapp.example", "/api2_0_0/Tracks/", TrackService.INSTANCE);
		register("www.registration.example", "/", RegistrationPage.INSTANCE);
		register("afss.flightplan.example", "/", AfssPages.INSTANCE);
		http = waitToBind(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 16));
		https = waitToBind(() -> HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16));
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new Dispatcher());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	private interface Binding<T> {
		T bind() throws IOException;
	}

	/**
	 * Another run on this machine may hold the port: waits (up to ten minutes) for it to end rather
	 * than answer from its servers.
	 */
	private static <T> T waitToBind(Binding<T> binding) throws IOException {
		for (int tries = 0;; tries++) {
			try {
				return binding.bind();
			} catch (java.net.BindException e) {
				if (tries == 600) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException interrupted) {
					throw new IOException(interrupted);
				}
			}
		}
	}

	private static SSLContext serverContext() throws IOException {
		try {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
			keyStore.load(in, password);
			in.close();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (Exception e) {
			throw new IOException("The stand-in keystore can't be read", e);
		}
	}

	static void register(String host, String prefix, Service service) {
		services.put(host + prefix, service);
	}

	private static final class Dispatcher implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			Response response = null;
			EXCHANGE.set(exchange);
			try {
				byte[] body = exchange.getRequestBody().readAllBytes();
				for (Map.Entry<String, Service> e : services.entrySet()) {
					if ((host + path).startsWith(e.getKey())) {
						response = e.getValue().handle(exchange.getRequestMethod(),
								path.substring(e.getKey().length() - host.length()) + (query == null ? "" : "?" + query), body);
						break;
					}
				}
			} catch (RuntimeException ex) {
				response = new Response(500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
			}
			if (response == null) {
				response = new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().set("Content-Type", response.contentType);
			for (Map.Entry<String, String> h : response.headers.entrySet()) {
				exchange.getResponseHeaders().set(h.getKey(), h.getValue());
			}
			exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response.body);
			out.close();
		}
	}
}
