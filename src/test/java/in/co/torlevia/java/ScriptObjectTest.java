package in.co.torlevia.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.script.ScriptObject;

/**
 * Job 15: a recorded step read from JSON and written back, its prefix, and application types.
 */
public class ScriptObjectTest {

	private static final String JSON = "{\"event\":\"_click\",\"type\":\"_jvJButton\",\"value\":\"x\",\"popup\":\"Example\","
			+ "\"shortHand\":[\"\\\"OK\\\"\",\"a\"],\"accessor\":[{\"type\":\"_jvJButton\",\"shortHand\":[\"\\\"OK\\\"\"]}]}";

	@Test
	public void readFromJsonAndWrittenBackKeepsItsFields() {
		ScriptObject again = new ScriptObject(new ScriptObject(JSON).toJson());
		assertEquals("_click", again.getEvent());
		assertEquals("_jvJButton", again.getType());
		assertEquals("x", again.getValue());
		assertEquals("Example", again.getPopup());
		assertArrayEquals(new Object[] { "\"OK\"", "a" }, (Object[]) again.getShortHand());
		Map<?, ?> accessor = (Map<?, ?>) ((Object[]) again.getAccessor())[0];
		assertEquals("_jvJButton", accessor.get("type"));
		assertArrayEquals(new Object[] { "\"OK\"" }, (Object[]) accessor.get("shortHand"));
		assertNull(again.getArKey());
	}

	@Test
	public void prefixJoinsTheSetPartsOnly() {
		ScriptObject so = new ScriptObject();
		assertEquals("", so.getPrefix());
		so.setDomain("d\"1");
		assertEquals("domain:d\\\"1", so.getPrefix());
		so.setPopup("p");
		so.setWebContext("w");
		assertEquals("popup:p__SAHIDELIMITER__domain:d\\\"1__SAHIDELIMITER__webcontext:w", so.getPrefix());
	}

	@Test
	public void applicationTypeIgnoresCaseAndFallsBackToBrowser() {
		assertEquals(ApplicationType.JAVA_APPLET, ApplicationType.getApplicationType("java_applet"));
		assertEquals(ApplicationType.BROWSER, ApplicationType.getApplicationType(null));
		assertEquals(ApplicationType.BROWSER, ApplicationType.getApplicationType("JAVAFX"));
	}
}
