/*
 * Checks that a ScriptObject survives a JSON round trip unchanged, builds its prefix from the
 * parts that are set, and that ApplicationType parsing falls back to BROWSER.
 */
package in.co.torlevia.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.mozilla.javascript.Context;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.script.ScriptObject;

/**
 * The shared classes: a recorded step read from JSON and written back, its prefix, and
 * application types.
 */
public class ScriptObjectTest {

	/**
	 * The space after the comma in shortHand and the key order must both come back unchanged.
	 */
	private static final String JSON = "{\"event\":\"_click\",\"type\":\"_jvJButton\",\"shortHand\":[\"\\\"OK\\\"\", \"a\"],\"value\":\"x\","
			+ "\"popup\":\"Example\",\"accessor\":[{\"type\":\"_jvJButton\",\"shortHand\":[\"\\\"OK\\\"\"]}]}";

	@Test
	public void readFromJsonAndWrittenBackKeepsItsFields() {
		assertEquals(JSON, new ScriptObject(JSON).toJson());
	}

	@Test
	public void parsingLeavesNoContextEntered() {
		new ScriptObject(JSON);
		// No Rhino Context may be left entered on this thread after parsing.
		assertNull(Context.getCurrentContext());
	}

	@Test
	public void prefixJoinsTheSetPartsOnly() {
		ScriptObject so = new ScriptObject();
		// With nothing set, the prefix is empty.
		assertEquals("", so.getPrefix());
		so.setDomain("d\"1");
		// A quote in a part is escaped as \" in the prefix.
		assertEquals("domain:d\\\"1", so.getPrefix());
		so.setPopup("p");
		so.setWebContext("w");
		// Parts always come in the order popup, domain, webcontext, even though domain was set
		// first.
		assertEquals("popup:p__SAHIDELIMITER__domain:d\\\"1__SAHIDELIMITER__webcontext:w", so.getPrefix());
	}

	@Test
	public void applicationTypeIgnoresCaseAndFallsBackToBrowser() {
		assertEquals(ApplicationType.JAVA_APPLET, ApplicationType.getApplicationType("java_applet"));
		assertEquals(ApplicationType.BROWSER, ApplicationType.getApplicationType(null));
		// A name that matches no type, or null, gives BROWSER.
		assertEquals(ApplicationType.BROWSER, ApplicationType.getApplicationType("JAVAFX"));
	}
}
