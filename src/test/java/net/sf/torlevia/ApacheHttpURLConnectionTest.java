/*
 * Runs ApacheHttpURLConnection against an in-process HttpServer on a free port. The server's
 * contexts echo, redirect, gzip, fail, count, or answer late. Tests open connections with a
 * session name, read the response through getResponseCode and the streams, and read the private
 * httpClient field by reflection to compare or use a connection's client.
 */
package net.sf.torlevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.util.Utils;

/**
 * Apache HTTP client mode: ApacheHttpURLConnection's public calls against a local HTTP server.
 */
public class ApacheHttpURLConnectionTest {

	private static HttpServer server;
	private static String base;
	/**
	 * Counts hits on /count only; the assert that expects 1 relies on no other test calling it.
	 */
	private static final AtomicInteger REQUESTS = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port; base is built from the actual port once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Echoes the X-Test values as a list's text, for example "[a, b]", or "null" if the
			// header is absent.
			exchange.getResponseHeaders().add("X-Seen", "" + exchange.getRequestHeaders().get("X-Test"));
			// An empty request body, as with a GET, gets "hello"; anything else is echoed back.
			send(exchange, 200, body.length == 0 ? "hello".getBytes() : body);
		});
		server.createContext("/redirect", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/echo");
			send(exchange, 302, new byte[0]);
		});
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write("zipped text".getBytes());
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			send(exchange, 200, bytes.toByteArray());
		});
		server.createContext("/missing", exchange -> send(exchange, 404, "nope".getBytes()));
		server.createContext("/count", exchange -> send(exchange, 200, ("" + REQUESTS.incrementAndGet()).getBytes()));
		server.createContext("/slow", exchange -> {
			try {
				// 1500 ms is well above the 300 ms read timeout set in
				// readTimeoutEndsASlowRequest.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			send(exchange, 200, "late".getBytes());
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
		// HttpServer takes -1 to mean no body; 0 would mean a chunked body of any length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static String body(java.io.InputStream in) throws Exception {
		return new String(Utils.getBytes(in, -1), StandardCharsets.UTF_8);
	}

	@Test
	public void getReadsTheBodyAndHeaders() throws Exception {
		ApacheHttpURLConnection connection = ApacheHttpURLConnection.openConnection(new URL(base + "/echo"), "s1");
		connection.setRequestProperty("X-Test", "a");
		// set followed by add sends two values for X-Test, and the server returns them as "[a,
		// b]"; the header is then looked up in lower case.
		connection.addRequestProperty("X-Test", "b");
		assertEquals(200, connection.getResponseCode());
		assertEquals("hello", body(connection.getInputStream()));
		assertEquals("[a, b]", connection.getHeaderField("x-seen"));
	}

	@Test
	public void postSendsTheBodyWrittenToTheOutputStream() throws Exception {
		ApacheHttpURLConnection connection = ApacheHttpURLConnection.openConnection(new URL(base + "/echo"), "s1");
		connection.setRequestMethod("POST");
		connection.getOutputStream().write("posted".getBytes());
		assertEquals(200, connection.getResponseCode());
		assertEquals("posted", body(connection.getInputStream()));
	}

	@Test
	public void redirectIsFollowedOnlyWhenAsked() throws Exception {
		// Without the extra flag the 302 is returned as is; with true the redirect to /echo is
		// followed.
		assertEquals(302, ApacheHttpURLConnection.openConnection(new URL(base + "/redirect"), "s1").getResponseCode());
		ApacheHttpURLConnection followed = ApacheHttpURLConnection.openConnection(new URL(base + "/redirect"), "s1", true);
		assertEquals(200, followed.getResponseCode());
		assertEquals("hello", body(followed.getInputStream()));
	}

	@Test
	public void gzipBodyIsDecodedAndErrorsComeOnTheErrorStream() throws Exception {
		ApacheHttpURLConnection gzip = ApacheHttpURLConnection.openConnection(new URL(base + "/gzip"), "s1");
		assertEquals(200, gzip.getResponseCode());
		assertEquals("zipped text", body(gzip.getInputStream()));
		ApacheHttpURLConnection missing = ApacheHttpURLConnection.openConnection(new URL(base + "/missing"), "s1");
		assertEquals(404, missing.getResponseCode());
		assertEquals("nope", body(missing.getErrorStream()));
	}

	@Test
	public void ntlmClientIsKeptForItsSessionDomainAndUserUntilRemoved() throws Exception {
		URL url = new URL(base + "/echo");
		Object first = client(ApacheHttpURLConnection.openConnection(url, "s2", true, "DOM", "user", "pw", null, false));
		// Same session, domain and user give the same client; another user gets a new one, and so
		// does the same user after removal.
		assertSame(first, client(ApacheHttpURLConnection.openConnection(url, "s2", true, "DOM", "user", "pw", null, false)));
		assertNotSame(first, client(ApacheHttpURLConnection.openConnection(url, "s2", true, "DOM", "other", "pw", null, false)));
		ApacheHttpURLConnection.removeApacheCommonsClient("s2", "DOM", "user");
		assertNotSame(first, client(ApacheHttpURLConnection.openConnection(url, "s2", true, "DOM", "user", "pw", null, false)));
	}

	@Test
	public void theRequestIsSentOnceWhateverReadsTheResponse() throws Exception {
		ApacheHttpURLConnection connection = ApacheHttpURLConnection.openConnection(new URL(base + "/count"), "s1");
		assertEquals(200, connection.getResponseCode());
		// A second getResponseCode sends nothing, so the counter still reads 1 after the body is
		// read.
		assertEquals(200, connection.getResponseCode());
		assertEquals("1", body(connection.getInputStream()));
		assertEquals(1, REQUESTS.get());
	}

	@Test
	public void aRequestThatCannotBeBuiltFailsWithAnIOException() throws Exception {
		// The URL is built with a space in the host; only getResponseCode may throw, because
		// openConnection runs before assertThrows is entered.
		assertThrows(IOException.class, ApacheHttpURLConnection.openConnection(new URL("http://bad host/"), "s1")::getResponseCode);
	}

	@Test
	public void readTimeoutEndsASlowRequest() throws Exception {
		ApacheHttpURLConnection connection = ApacheHttpURLConnection.openConnection(new URL(base + "/slow"), "s1");
		connection.setReadTimeout(300);
		// The server answers only after 1500 ms, so a 300 ms read timeout must end the call.
		assertThrows(SocketTimeoutException.class, connection::getResponseCode);
	}

	@Test
	public void disconnectClosesTheConnectionsOwnClient() throws Exception {
		// Disconnecting a connection that never sent anything must not disturb the next
		// connection.
		ApacheHttpURLConnection.openConnection(new URL(base + "/echo"), "s1").disconnect();
		ApacheHttpURLConnection connection = ApacheHttpURLConnection.openConnection(new URL(base + "/echo"), "s1");
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
		// Once the client is closed, executing a request on it throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ((CloseableHttpClient) client(connection)).execute(new HttpGet(base + "/echo")));
	}

	private static Object client(ApacheHttpURLConnection connection) throws Exception {
		// httpClient is private, so it is read by reflection.
		Field field = ApacheHttpURLConnection.class.getDeclaredField("httpClient");
		field.setAccessible(true);
		return field.get(connection);
	}
}
