/*
 * Drives the example window with real mouse and keyboard input and checks the lines reported for
 * each action. startAgent runs once before every test, so all tests share one agent, one proxy and
 * one window, and nothing resets widget state between them. Each test acts through click and
 * robot, then passes the text it expects to awaitLine. Fixed delays sit where a popup or window
 * has to appear first, or where the test checks that a line is absent.
 */
package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.click;
import static in.co.torlevia.java.AgentFixture.find;
import static in.co.torlevia.java.AgentFixture.onEdt;
import static in.co.torlevia.java.AgentFixture.robot;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Agent start, recording, identify and the security dialog auto-click: the agent started by
 * premain records what a user does in the example's window, identifies elements under Ctrl and
 * clicks the listed dialog through; a snippet played while recording is not recorded.
 */
public class RecordingTest {

	/**
	 * Button mask for a plain left click, passed to click along with a click count.
	 */
	private static final int LEFT = InputEvent.BUTTON1_DOWN_MASK;

	@BeforeClass
	public static void startAgent() throws Exception {
		// Runs once for the class, so the agent and its output persist across all tests below.
		AgentFixture.start(AgentFixture.settings(), true, new ArrayList<String>());
	}

	@Test
	public void buttonAndMenuItemClicksAreRecorded() throws Exception {
		click(find("OK"));
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJButton(\"OK\"))");
		// The File menu has to be opened first so that the Open item is showing and can be
		// clicked.
		click(find("File"));
		click(find("Open"));
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJMenuItem(\"Open\"))");
	}

	@Test
	public void aSnippetPlayedWhileRecordingIsNotRecorded() throws Exception {
		AgentFixture.proxy.play("Example|_sahi._click(_sahi._jvJButton(\"Cancel\"))");
		awaitLine("result: 1 ");
		// Leaves time for a late recorded line to arrive; without it the assertFalse below could
		// pass before such a line had been written.
		robot.delay(1000);
		assertFalse(AgentFixture.proxy.lines().toString().contains("recorded: Example|_sahi._click(_sahi._jvJButton(\"Cancel\"))"));
	}

	@Test
	public void tableCellClickDoubleClickAndHeaderAreRecorded() throws Exception {
		JTable table = (JTable) find("people");
		Rectangle cell = onEdt(() -> table.getCellRect(0, 0, true));
		// Offsetting 5 pixels from the cell's top-left corner keeps the click inside cell (0, 0)
		// and off the grid lines; a count of 1 is recorded as _click.
		click(table, cell.x + 5, cell.y + 5, LEFT, 1);
		awaitLine("recorded: Example|_sahi._click(_sahi._jvCell(_sahi._jvJTable(\"people\"), 0, \"Name\"))");
		Rectangle cell2 = onEdt(() -> table.getCellRect(1, 1, true));
		// Count 2 on cell (1, 1) must come out as _doubleClick, with the column named by its
		// header, "Age".
		click(table, cell2.x + 5, cell2.y + 5, LEFT, 2);
		awaitLine("recorded: Example|_sahi._doubleClick(_sahi._jvCell(_sahi._jvJTable(\"people\"), 1, \"Age\"))");
		Component header = onEdt(() -> table.getTableHeader());
		Rectangle age = onEdt(() -> table.getTableHeader().getHeaderRect(1));
		// The header is a separate component, so the click goes to it at the header rectangle of
		// column 1.
		click(header, age.x + 5, age.y + 5, LEFT, 1);
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJTableHeader(_sahi._jvJTable(\"people\"), \"Age\"))");
	}

	@Test
	public void checkboxAndRightClickAreRecordedWithTheirValue() throws Exception {
		click(find("Agree"));
		// A checkbox click records the box's new state as a second argument, here "true" after the
		// first click.
		awaitLine("recorded: Example|_sahi._click(_sahi._jvJCheckBox(\"Agree\"), \"true\")");
		Component label = find("Name:");
		// Right button mask; the step is recorded as _rightClick.
		click(label, 5, 5, InputEvent.BUTTON3_DOWN_MASK, 1);
		awaitLine("recorded: Example|_sahi._rightClick(_sahi._jvJLabel(\"Name:\"))");
	}

	@Test
	public void textChangeIsRecordedWhenFocusMoves() throws Exception {
		click(find("nameField"));
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.keyPress(KeyEvent.VK_B);
		robot.keyRelease(KeyEvent.VK_B);
		// Moving focus to another field is what makes the typed "ab" show up as a single
		// _setValue.
		click(find("password"));
		awaitLine("recorded: Example|_sahi._setValue(_sahi._jvJTextField(\"nameField\"), \"ab\")");
	}

	@Test
	public void listComboTabAndTreeSelectionsAreRecorded() throws Exception {
		Component list = find("fruits");
		// The point (20, 25) lies in the row the expected line names, "Banana".
		click(list, 20, 25, LEFT, 1);
		awaitLine("recorded: Example|_sahi._setSelected(_sahi._jvJList(\"fruits\"), \"Banana\")");

		JComboBox<?> combo = (JComboBox<?>) find("colors");
		click(combo);
		// Gives the popup time to open before its list is read.
		robot.delay(300);
		// The cast assumes the combo UI's first accessible child is its popup, which supplies the
		// list of items.
		JList<?> popupList = onEdt(() -> ((ComboPopup) combo.getUI().getAccessibleChild(combo, 0)).getList());
		// Index 1 of the popup list is the item expected as "Green".
		Rectangle green = onEdt(() -> popupList.getCellBounds(1, 1));
		click(popupList, green.x + 5, green.y + 5, LEFT, 1);
		awaitLine("recorded: Example|_sahi._setSelected(_sahi._jvJComboBox(\"colors\"), \"Green\")");

		JTabbedPane tabs = (JTabbedPane) find("tabs");
		Rectangle second = onEdt(() -> tabs.getBoundsAt(1));
		click(tabs, second.x + 5, second.y + 5, LEFT, 1);
		awaitLine("recorded: Example|_sahi._setSelected(_sahi._jvJTabbedPane(\"tabs\"), \"Second\")");

		JTree tree = (JTree) find("tree");
		Rectangle fruits = onEdt(() -> tree.getRowBounds(1));
		// Row 1 of the tree is the "Fruits" node; a single click records a selection.
		click(tree, fruits.x + 20, fruits.y + 5, LEFT, 1);
		awaitLine("recorded: Example|_sahi._setSelected(_sahi._jvJTree(\"tree\"), \"Fruits\")");
		// Keeps the double click that follows apart from the single click before it.
		robot.delay(600);
		// Double-clicking the same row is recorded as _expand, not as another selection.
		click(tree, fruits.x + 20, fruits.y + 5, LEFT, 2);
		awaitLine("recorded: Example|_sahi._expand(_sahi._jvJTree(\"tree\"), \"Fruits\")");
	}

	@Test
	public void sliderValueIsRecorded() throws Exception {
		Component slider = find("volume");
		// Clicking near the right end moves the slider, and the end value is not fixed, so only
		// the start of the line is checked.
		click(slider, slider.getWidth() - 10, slider.getHeight() / 2, LEFT, 1);
		awaitLine("recorded: Example|_sahi._setValue(_sahi._jvJSlider(\"volume\"), \"");
	}

	@Test
	public void ctrlHoverIdentifiesButtonTableCellAndListItemAndShiftSendsCoordinates() throws Exception {
		Component cancel = find("Cancel");
		// a list whose items are no strings, in a window of its own
		JList<Integer> numbers = onEdt(() -> new JList<Integer>(new Integer[] { 1, 2, 3 }));
		JFrame window = onEdt(() -> {
			JFrame f = new JFrame("Numbers");
			numbers.setName("numbers");
			f.add(numbers);
			f.setBounds(600, 600, 200, 100);
			f.setVisible(true);
			return f;
		});
		// Leaves time for the new window to show before it is hovered.
		robot.delay(1000);
		// Moves the pointer to a point away from the components before Ctrl goes down.
		robot.mouseMove(5, 500);
		robot.keyPress(KeyEvent.VK_CONTROL);
		try {
			// Mask 0 and count 0 send no button; with Ctrl held the reply must carry "Cancel" as
			// its value.
			click(cancel, 10, 10, 0, 0);
			assertTrue(awaitLine("controller: {\"command\":\"$__FORMATSCRIPT_AND_SHOWACCESSOR__\"").contains("\"value\":\"Cancel\""));
			JTable table = (JTable) find("people");
			Rectangle cell = onEdt(() -> table.getCellRect(2, 1, true));
			click(table, cell.x + 5, cell.y + 5, 0, 0);
			click(table, cell.x + 8, cell.y + 6, 0, 0);
			// Row 2 of column "Age", so the short form must name the table, the row and the
			// header.
			awaitLine("\"shortHand\":[\"<java_prefix>_jvJTable(\\\"people\\\"), 2, \\\"Age\\\"\"");
			Rectangle two = onEdt(() -> numbers.getCellBounds(1, 1));
			click(numbers, two.x + 5, two.y + 5, LEFT, 1);
			awaitLine("<java_prefix>_jvJList(\\\"numbers\\\"), \\\"2\\\"");
			robot.mouseMove(5, 500);
			// Shift together with Ctrl makes the next hover report coordinates through
			// showPosition.
			robot.keyPress(KeyEvent.VK_SHIFT);
			click(cancel, 10, 10, 0, 0);
			awaitLine("controller: {\"command\":\"showPosition\",\"value\":[");
		} finally {
			robot.keyRelease(KeyEvent.VK_SHIFT);
			robot.keyRelease(KeyEvent.VK_CONTROL);
			onEdt(() -> {
				window.dispose();
				return null;
			});
		}
	}

	@Test
	public void listedDialogIsClickedThrough() throws Exception {
		// Copy-on-write list because the listener adds windows on another thread while the test
		// thread reads them.
		List<Window> opened = new CopyOnWriteArrayList<Window>();
		// Registered before the click so that the dialog's WINDOW_OPENED event cannot be missed.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED) opened.add(((WindowEvent) e).getWindow());
		}, AWTEvent.WINDOW_EVENT_MASK);
		click(find("Open Dialog"));
		// Polls for up to 100 × 100 ms, 10 s, until a window has opened and the first one is no
		// longer displayable.
		for (int i = 0; i < 100 && (opened.isEmpty() || opened.get(0).isDisplayable()); i++) robot.delay(100);
		JDialog dialog = (JDialog) opened.get(0);
		// The dialog's first component must be a checkbox that ends up selected, and the dialog
		// itself must be gone.
		assertTrue(((JCheckBox) onEdt(() -> dialog.getContentPane().getComponent(0))).isSelected());
		assertFalse(onEdt(() -> dialog.isDisplayable()));
	}
}
