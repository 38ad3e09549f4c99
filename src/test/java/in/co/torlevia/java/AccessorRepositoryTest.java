package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.click;
import static in.co.torlevia.java.AgentFixture.find;
import static in.co.torlevia.java.AgentFixture.proxy;
import static in.co.torlevia.java.AgentFixture.robot;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto-heal data, the accessor repository and the user library: the accessor repository and the
 * anchor on recorded steps, auto-heal data on recording and playback, and a user library with a
 * custom identifier, reloaded in debug mode.
 */
public class AccessorRepositoryTest {

	private static final String USER_JS = "target/user-test.js";

	@BeforeClass
	public static void startAgent() throws Exception {
		Files.write(Paths.get(USER_JS), ("_sahi._buttonId = function () { return 'btn-' + _sahi._currentProcessedComponent.getText(); };\n"
				+ "_sahi._greet = function () { return 'v1'; };\n").getBytes());
		System.setProperty("sahi.user.agent.js.path", USER_JS);
		System.setProperty("sahi.java.app.debug.mode", "true");
		Properties settings = AgentFixture.settings();
		settings.setProperty("autoHealEnabled", "true");
		AgentFixture.metadata = AgentFixture.metadata.replace("\"javax.swing.JButton\", \"attributes\": [", "\"javax.swing.JButton\", \"attributes\": [\"_sahi._buttonId()\", ");
		AgentFixture.start(settings, true, Arrays.asList("Example|_sahi._click(_sahi._jvJButton(\"Cancel\"))",
				"Example|_sahi._exists(_sahi._jvJButton(\"Nope\"))", "Example|_sahi._greet()"));
	}

	@Test
	public void recordedStepCarriesItsAccessorRepositoryKey() throws Exception {
		proxy.accessorRepository("[{\"key\":\"okButton\",\"accessor\":\"_sahi._jvJButton(\\\"btn-OK\\\")\",\"jsonAccessor\":\"[{\\\"step\\\":{}}]\"}]");
		robot.delay(500);
		click(find("OK"));
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJButton(\"btn-OK\"))  arKey=okButton arValue=_jvJButton(\"btn-OK\")");
		proxy.play("Example|_sahi._getValue(_sahi._jvJButton(1))");
		assertTrue(awaitLine(" _sahi._getValue(_sahi._jvJButton(1)) => ").contains("=> \"Cancel\""));
	}

	@Test
	public void anchoredRecordingCarriesNearOrInUntilCleared() throws Exception {
		proxy.anchor("Example|_sahi._jvJLabel(\"Name:\")");
		robot.delay(500);
		click(find("Bold"));
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJToggleButton(\"Bold\", _sahi._near(_sahi._jvJLabel(\"Name:\"))))"
				+ "  elAccessor=_jvJToggleButton(\"Bold\",_near(_sahi._jvJLabel(\"Name:\")))");
		proxy.anchor("Example|_sahi._parentNode(_sahi._jvJButton(\"btn-OK\"))");
		robot.delay(500);
		click(find("Bold"));
		awaitLine("_jvJToggleButton(\"Bold\", _sahi._in(_sahi._parentNode(");
		proxy.anchor(null);
		robot.delay(500);
		click(find("Open Dialog"));
		assertFalse(awaitLine("recorded: Example|_sahi._click(_sahi._jvJButton(\"btn-Open Dialog\"))").contains("_near"));
	}

	@Test
	public void autoHealDataGoesWithRecordedAndPlayedSteps() throws Exception {
		click(find("Red"));
		String recorded = awaitLine("recorded: Example|_sahi._click(_sahi._jvJRadioButton(\"Red\")");
		assertTrue(recorded, recorded.contains("elAccessor=_jvJRadioButton(\"Red\")__SAHIDELIMITER__"));
		assertTrue(recorded, recorded.contains("elInfoValue={\"INDEX\":0,\"POSITION\":\"["));
		assertTrue(awaitLine("result: 1 ").contains("elAccessor=_jvJButton(\"Cancel\")__SAHIDELIMITER__  elInfoValue={\"_SAHI._BUTTONID()\":\"btn-Cancel\""));
		assertTrue(awaitLine("result: 2 ").endsWith("=> false  elNotFoundAccessor=_jvJButton(\"Nope\")__SAHIDELIMITER__"));
		proxy.play("Example|_sahi._click(_sahi._jvJToggleButton(\"Bold\", _sahi._near(_sahi._jvJLabel(\"Name:\"))))");
		assertTrue(awaitLine(" _sahi._click(_sahi._jvJToggleButton(\"Bold\", _sahi._near(").contains("__SAHIDELIMITER___jvJToggleButton(\"Bold\",_near(_jvJLabel(\"Name:\")))__"));
	}

	@Test
	public void debugModeReloadsTheEditedUserLibrary() throws Exception {
		assertTrue(awaitLine("result: 3 ").endsWith("=> \"v1\""));
		Files.write(Paths.get(USER_JS), "_sahi._greet = function ( {".getBytes());
		proxy.play("Example|_sahi._greet();");
		assertTrue(awaitLine(" _sahi._greet(); => ").contains("=> ERROR "));
		Files.write(Paths.get(USER_JS), "_sahi._greet = function () { return 'v2'; };\n".getBytes());
		proxy.play("Example|_sahi._greet();;");
		assertTrue(awaitLine(" _sahi._greet();; => ").endsWith("=> \"v2\""));
	}
}
