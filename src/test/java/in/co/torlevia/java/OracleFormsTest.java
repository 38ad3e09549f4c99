package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.click;
import static in.co.torlevia.java.AgentFixture.onEdt;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.stubs.SwingExample;
import oracle.forms.ui.FormsTabPanel;

/**
 * Oracle Forms: a window holding a FormsTabPanel is an Oracle Forms application; its tab changes
 * are recorded and played back through OracleJavaAutomation.setSelectedOracle.
 */
public class OracleFormsTest {

	private static FormsTabPanel tabs;

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentFixture.startAgent(AgentFixture.settings(), true, Arrays.asList(
				"Forms|SahiJavaAgent.javaAutomation().getClass().getName() + ' ' + SahiJavaAgent.javaAutomation().getEvents().getClass().getName()",
				"Forms|_sahi._setSelected(_sahi._jvFormsTabPanel(\"formsTabs\"), \"Customers\")",
				"Forms|_sahi._getValue(_sahi._jvFormsTabPanel(\"formsTabs\"))",
				"Forms|_sahi._setSelected(_sahi._jvFormsTabPanel(\"formsTabs\"), 2)",
				"Forms|_sahi._getValue(_sahi._jvFormsTabPanel(\"formsTabs\"));", "Forms|_sahi._windowAction(\"focus\")"));
		AgentFixture.robot = new Robot();
		Frame frame = onEdt(() -> SwingExample.showForms());
		tabs = (FormsTabPanel) frame.getComponent(0);
		awaitLine("result: 6 ");
	}

	@Test
	public void formsWindowSelectsTheOracleAutomationAndEvents() {
		assertTrue(awaitLine("result: 1 ").endsWith("=> \"in.co.torlevia.java.oracle.OracleJavaAutomation in.co.torlevia.java.oracle.OracleJAutoEvents\""));
	}

	@Test
	public void playedSetSelectedPicksThePageByLabelAndByIndex() {
		assertTrue(awaitLine("result: 3 ").endsWith("=> \"Customers\""));
		assertTrue(awaitLine("result: 5 ").endsWith("=> \"Invoices\""));
	}

	@Test
	public void windowActionWorksOnAPlainTitledFrame() {
		assertTrue(awaitLine("result: 6 ").endsWith("=> "));
	}

	@Test
	public void tabChangeIsRecordedWithItsLabel() throws Exception {
		click(tabs, 10, 10, InputEvent.BUTTON1_DOWN_MASK, 1);
		awaitLine("recorded: Forms|_sahi._setSelected(_sahi._jvFormsTabPanel(\"formsTabs\"), \"Orders\")");
	}
}
