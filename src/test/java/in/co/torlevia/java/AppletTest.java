package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.click;
import static in.co.torlevia.java.AgentFixture.onEdt;
import static in.co.torlevia.java.AgentFixture.robot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.stubs.SwingExample;

/**
 * Applets: an applet in a browser's embedded frame, whose page (the JSObject stand-in) gives the
 * session key and title and opens the controller.
 */
public class AppletTest {

	private static Frame frame;

	@BeforeClass
	public static void startAgent() throws Exception {
		Files.write(Paths.get("target/page-test.js"), ("var _sahi = {sid: 'page-sid-7', _title: function () { return 'Page Title'; },"
				+ " openController: function () { java.lang.System.setProperty('page.controller', 'opened'); }};").getBytes());
		System.setProperty("jsobject.page.script", "target/page-test.js");
		AgentFixture.startAgent(AgentFixture.settings(), false, Arrays.asList(
				"ExampleApplet|SahiJavaAgent.getApplicationType() + ' ' + SahiJavaAgent.getModeSessionKey()",
				"ExampleApplet|_sahi._getWindowName()", "ExampleApplet|_sahi._isBrowserWindow()",
				"ExampleApplet|_sahi._takeScreenShot('target/applet-shot.png', 'png')"));
		AgentFixture.robot = new Robot();
		frame = onEdt(() -> SwingExample.showApplet());
	}

	@Test
	public void sessionKeyAndTitleComeFromThePage() {
		assertTrue(awaitLine("result: 1 ").endsWith("=> \"JAVA_APPLET page-sid-7\""));
		assertTrue(awaitLine("result: 2 ").endsWith("=> \"Page Title\""));
	}

	@Test
	public void browserWindowScreenshotIsTakenOfItsApplet() {
		assertTrue(awaitLine("result: 3 ").endsWith("=> true"));
		awaitLine("result: 4 ");
		assertTrue(new File("target/applet-shot.png").length() > 0);
	}

	@Test
	public void anAppletAfterAContainerWithoutOneIsFound() {
		Container top = new Container();
		top.add(new Container());
		Applet applet = new Applet();
		top.add(applet);
		assertSame(applet, JavaAutomation.findAppletInsideFrame(top));
	}

	@Test
	public void altDoublePressOpensTheControllerThroughThePage() throws Exception {
		awaitLine("result: 1 ");
		robot.keyPress(KeyEvent.VK_ALT);
		try {
			click(frame, 150, 75, InputEvent.BUTTON1_DOWN_MASK, 2);
		} finally {
			robot.keyRelease(KeyEvent.VK_ALT);
		}
		robot.delay(500);
		assertEquals("opened", System.getProperty("page.controller"));
	}
}
