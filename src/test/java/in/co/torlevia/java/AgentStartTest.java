package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.click;
import static in.co.torlevia.java.AgentFixture.find;
import static in.co.torlevia.java.AgentFixture.proxy;
import static in.co.torlevia.java.AgentFixture.robot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Agent start, pinging and the Apache HTTP client mode: premain loads the proxy's settings;
 * pinging starts with the first window, each answer reaches processJSON, and KILL ends it. No
 * request goes through the JDK's HttpURLConnection, which asks the CookieHandler.
 */
public class AgentStartTest {

	private static int jdkRequests = 0;

	@BeforeClass
	public static void startAgent() throws Exception {
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				jdkRequests++;
				return Map.of();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		System.setProperty("sahi.java.app.useApache", "true");
		Properties settings = AgentFixture.settings();
		settings.setProperty("accessorIgnoreCase", "true");
		settings.setProperty("ignoreElementsJava", "javax.swing.JButton");
		AgentFixture.start(settings, true, Arrays.asList("Example|_sahi._exists(_sahi._jvJButton(\"ok\"))"));
	}

	@Test
	public void proxySettingsAreAppliedThroughTheApacheClient() throws Exception {
		awaitLine("result: 1 _sahi._exists(_sahi._jvJButton(\"ok\")) => true");
		click(find("OK"));
		click(find("Agree"));
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJCheckBox(\"Agree\")");
		for (String line : proxy.lines()) {
			assertFalse(line, line.contains("_jvJButton(\"OK\")"));
		}
		assertEquals(0, jdkRequests);
	}

	@Test
	public void killStopsThePinging() throws Exception {
		awaitLine("result: 1 ");
		proxy.kill();
		awaitLine("proxy: answered KILL");
		robot.delay(1000);
		assertEquals(1, proxy.lines().stream().filter(line -> line.equals("proxy: answered KILL")).count());
	}
}
