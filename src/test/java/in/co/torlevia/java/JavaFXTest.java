package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.robot;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.stubs.FxExample;

/**
 * JavaFX applications: a JavaFX application, with -Dsahi.java.applicationType=JAVAFX, is found by
 * polling, recorded, identified and played back through JavaFXAutomation.
 */
public class JavaFXTest {

	private static Stage stage;
	private static final List<Throwable> UNCAUGHT = new CopyOnWriteArrayList<Throwable>();

	@BeforeClass
	public static void startAgent() throws Exception {
		System.setProperty("sahi.java.applicationType", "JAVAFX");
		// actions run later on the FX thread, so their results are read after a pause
		AgentFixture.startAgent(AgentFixture.settings(), true, Arrays.asList("FX Example|_sahi._setValue(_sahi._jvTextField(\"nameField\"), \"Bob\")",
				"FX Example|_sahi._click(_sahi._jvCheckBox(\"Agree\"))", "FX Example|_sahi._setSelected(_sahi._jvComboBox(\"colors\"), \"Blue\")",
				"FX Example|java.lang.Thread.sleep(300)", "FX Example|_sahi._getValue(_sahi._jvTextField(\"nameField\"))",
				"FX Example|_sahi._checked(_sahi._jvCheckBox(\"Agree\"))", "FX Example|_sahi._getValue(_sahi._jvComboBox(\"colors\"))",
				"FX Example|_sahi._printNodes()", "FX Example|_sahi._count(\"_jvTextField\", \"nameField\")",
				"FX Example|_sahi._exists(_sahi._jvButton(\"OK\", _sahi._near(_sahi._jvLabel(\"Missing\"))))",
				"FX Example|var combo = _sahi._jvComboBox(\"colors\"); Packages.javafx.application.Platform.runLater(function () { combo.setValue(null); })"));
		CompletableFuture<Stage> shown = new CompletableFuture<Stage>();
		// the agent sets the default handler, so the FX thread gets its own
		Platform.startup(() -> {
			Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> UNCAUGHT.add(e));
			shown.complete(FxExample.show());
		});
		stage = shown.get();
		// AWT's Robot only after JavaFX has loaded its GTK library
		AgentFixture.robot = new Robot();
		awaitLine("result: 11 ");
	}

	private static void moveTo(String selector, double dx, double dy) throws Exception {
		CompletableFuture<Bounds> bounds = new CompletableFuture<Bounds>();
		Platform.runLater(() -> {
			Node node = stage.getScene().lookup(selector);
			bounds.complete(node.localToScreen(node.getBoundsInLocal()));
		});
		Bounds b = bounds.get();
		robot.mouseMove((int) (b.getMinX() + dx), (int) (b.getMinY() + dy));
		robot.delay(300);
	}

	private static void click() {
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(500);
	}

	@Test
	public void playedStepsActOnTheNodes() {
		assertTrue(awaitLine("result: 5 ").endsWith("=> \"Bob\""));
		assertTrue(awaitLine("result: 6 ").endsWith("=> true"));
		assertTrue(awaitLine("result: 7 ").endsWith("=> \"Blue\""));
		assertTrue(awaitLine("result: 9 ").endsWith("=> 1"));
		// a relation whose element is missing matches nothing
		assertTrue(awaitLine("result: 10 ").endsWith("=> false"));
	}

	@Test
	public void windowPollingDoesNotKeepTheJvmAlive() {
		List<Thread> polling = new ArrayList<Thread>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (stack.length > 1 && stack[stack.length - 2].getClassName().startsWith(GlobalListener.class.getName())) polling.add(thread);
		});
		assertFalse(polling.isEmpty());
		assertTrue(polling.stream().allMatch(Thread::isDaemon));
	}

	@Test
	public void clearingTheComboWhileRecordingRaisesNoError() {
		awaitLine("result: 11 ");
		robot.delay(500);
		assertTrue(UNCAUGHT.toString(), UNCAUGHT.isEmpty());
	}

	@Test
	public void nodePrinterListsTheScene() {
		assertTrue(awaitLine("result: 8 _sahi._printNodes() => [").contains("styleClass=button]'OK'"));
	}

	@Test
	public void buttonActionTextChangeAndComboSelectionAreRecorded() throws Exception {
		moveTo(".button", 10, 10);
		click();
		awaitLine("recorded: FX Example|_sahi._click(_sahi._jvButton(\"OK\"))");
		moveTo("#nameField", 50, 10);
		click();
		robot.keyPress(KeyEvent.VK_END);
		robot.keyRelease(KeyEvent.VK_END);
		robot.keyPress(KeyEvent.VK_X);
		robot.keyRelease(KeyEvent.VK_X);
		awaitLine("recorded: FX Example|_sahi._setValue(_sahi._jvTextField(\"nameField\"), \"Bobx\")");
		moveTo("#colors", 10, 10);
		click();
		moveTo("#colors", 10, 45);
		click();
		awaitLine("recorded: FX Example|_sahi._setSelected(_sahi._jvComboBox(\"colors\"), \"Red\")");
	}

	@Test
	public void ctrlHoverIdentifiesANode() throws Exception {
		moveTo(".check-box", 30, 60);
		robot.keyPress(KeyEvent.VK_CONTROL);
		try {
			moveTo("#nameField", 100, 10);
			moveTo("#nameField", 103, 11);
			awaitLine("SHOWACCESSOR");
			robot.delay(1000);
			for (String line : AgentFixture.proxy.lines()) {
				assertTrue(line, !line.contains("SHOWACCESSOR") || line.contains("\"type\":\"_jvTextField\""));
			}
		} finally {
			robot.keyRelease(KeyEvent.VK_CONTROL);
		}
	}
}
