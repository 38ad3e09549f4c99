package in.co.torlevia.java;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.FileReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import in.co.torlevia.stubs.ProxyStandIn;
import in.co.torlevia.stubs.SwingExample;
import net.sf.torlevia.util.Utils;

/**
 * Starts the proxy stand-in, the real agent (premain) against it and the Swing example, as a user
 * does; one per test JVM. Robot helpers drive the example's window.
 */
class AgentFixture {

	static ProxyStandIn proxy;
	static JFrame frame;
	static Robot robot;
	// the metadata the proxy serves; a test may change it before starting
	static String metadata = Utils.readFileAsString("src/main/config/metadata.json");

	static Properties settings() throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader("stubs/proxy.properties")) {
			settings.load(reader);
		}
		return settings;
	}

	static void start(Properties settings, boolean record, List<String> steps) throws Exception {
		startAgent(settings, record, steps);
		robot = new Robot();
		robot.setAutoDelay(20);
		SwingUtilities.invokeAndWait(() -> frame = SwingExample.show());
		robot.waitForIdle();
		robot.delay(1000);
	}

	/**
	 * The proxy stand-in and the agent, without an application window.
	 */
	static void startAgent(Properties settings, boolean record, List<String> steps) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		proxy = new ProxyStandIn(settings, metadata, record, steps, System.out);
		proxy.start(port);
		System.setProperty("sahi.proxy.port", "" + port);
		System.setProperty("sahi.agent.js.path", "src/main/js/JavaAutomation.lib");
		SahiJavaAgent.premain(null, null);
	}

	static String awaitLine(String part) {
		for (int i = 0; i < 300; i++) {
			for (String line : proxy.lines()) {
				if (line.contains(part)) return line;
			}
			robot.delay(100);
		}
		fail("the proxy printed no line with " + part);
		return null;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static Component find(String name) throws Exception {
		return onEdt(() -> find(frame, name));
	}

	private static Component find(Component c, String name) {
		if (name.equals(c.getName()) || name.equals(text(c))) return c;
		if (c instanceof java.awt.Container) {
			for (Component child : ((java.awt.Container) c).getComponents()) {
				Component found = find(child, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(Component c) {
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		return c instanceof JLabel ? ((JLabel) c).getText() : null;
	}

	/**
	 * Moves to x, y inside the component and clicks the given button count times.
	 */
	static void click(Component c, int x, int y, int button, int count) throws Exception {
		Point p = onEdt(() -> c.getLocationOnScreen());
		robot.mouseMove(p.x + x, p.y + y);
		for (int i = 0; i < count; i++) {
			robot.mousePress(button);
			robot.mouseRelease(button);
		}
		robot.waitForIdle();
	}

	static void click(Component c) throws Exception {
		click(c, c.getWidth() / 2, c.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK, 1);
	}
}
