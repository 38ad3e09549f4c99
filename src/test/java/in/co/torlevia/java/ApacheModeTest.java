package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.click;
import static in.co.torlevia.java.AgentFixture.find;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14: with sahi.java.app.useApache=true every request to the proxy goes through
 * ApacheHttpURLConnection.
 */
public class ApacheModeTest {

	@BeforeClass
	public static void startAgent() throws Exception {
		System.setProperty("sahi.java.app.useApache", "true");
		Properties settings = AgentFixture.settings();
		settings.setProperty("accessorIgnoreCase", "true");
		AgentFixture.start(settings, true, Arrays.asList("Example|_sahi._exists(_sahi._jvJButton(\"ok\"))"));
	}

	@Test
	public void settingsAreLoadedAndAStepIsRecorded() throws Exception {
		awaitLine("result: 1 _sahi._exists(_sahi._jvJButton(\"ok\")) => true");
		click(find("OK"));
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJButton(\"OK\"))");
	}
}
