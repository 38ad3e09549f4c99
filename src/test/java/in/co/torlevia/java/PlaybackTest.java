package in.co.torlevia.java;

import static in.co.torlevia.java.AgentFixture.awaitLine;
import static in.co.torlevia.java.AgentFixture.find;
import static in.co.torlevia.java.AgentFixture.frame;
import static in.co.torlevia.java.AgentFixture.onEdt;
import static in.co.torlevia.java.AgentFixture.robot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playback and queries: steps from the proxy, played through processJSON on the example, act on
 * the elements their accessors find and send their values back.
 */
public class PlaybackTest {

	private static final List<String> STEPS = new ArrayList<String>();

	private static String step(String statement) {
		STEPS.add("Example|" + statement);
		return statement;
	}

	/**
	 * A click is queued on the event thread; the next step waits for it.
	 */
	private static String clickStep(String statement) {
		step(statement);
		STEPS.add("Example|java.lang.Thread.sleep(300)");
		return statement;
	}

	// identifiers and relations
	static final String BY_INDEX = step("_sahi._getValue(_sahi._jvJButton(1))");
	static final String BY_NAME_INDEX = step("_sahi._getValue(_sahi._jvJButton(\"/O/[1]\"))");
	static final String IN = step("_sahi._getValue(_sahi._jvJLabel(0, _sahi._in(_sahi._jvJTabbedPane(\"tabs\"))))");
	static final String NEAR = step("_sahi._fetch(_sahi._jvJTextField(0, _sahi._near(_sahi._jvJLabel(\"Name:\"))), \"Name\")");
	static final String RIGHT_OF = step("_sahi._fetch(_sahi._jvJTextField(0, _sahi._rightOf(_sahi._jvJLabel(\"Name:\"), 5)), \"Name\")");
	static final String LEFT_OF = step("_sahi._getValue(_sahi._jvJLabel(0, _sahi._leftOf(_sahi._jvJTextField(\"nameField\"), 5)))");
	static final String UNDER = step("_sahi._getValue(_sahi._jvLabel(0, _sahi._under(_sahi._jvJTabbedPane(\"tabs\"), 5)))");
	static final String ABOVE = step("_sahi._fetch(_sahi._jvJTabbedPane(0, _sahi._above(_sahi._jvLabel(\"AWT Label\"), 30)), \"Name\")");
	static final String ABOVE_OR_UNDER = step("_sahi._count(\"_jvJTabbedPane\", 0, _sahi._aboveOrUnder(_sahi._jvLabel(\"AWT Label\"), 30))");
	static final String LEFT_OR_RIGHT_OF = step("_sahi._getValue(_sahi._jvJButton(0, _sahi._leftOrRightOf(_sahi._jvJLabel(\"Name:\"), 5)))");
	static final String MISSING = step("_sahi._click(_sahi._jvJButton(\"Missing\"))");
	static final String MISSING_INDEX = step("_sahi._getValue(_sahi._jvJTable(7))");
	// nothing selected yet: a missing item leaves no row to click
	static final String MISSING_LIST_ITEM = clickStep("_sahi._click(_sahi._jvJListItem(_sahi._jvJList(\"fruits\"), \"Missing\"))");
	static final String MISSING_TREE_ITEM = clickStep("_sahi._click(_sahi._jvJTreeItem(_sahi._jvJTree(\"tree\"), \"Missing\"))");
	// actions
	static final String SET_VALUE = step("_sahi._setValue(_sahi._jvJTextField(\"nameField\"), \"Alice\")");
	static final String KEY_PRESS = step("_sahi._keyPress(_sahi._jvJTextField(\"nameField\"), \"x\")");
	static final String VALUE = step("_sahi._getValue(_sahi._jvJTextField(\"nameField\"))");
	static final String SELECT_RANGE = step("_sahi._selectRange(_sahi._jvJTextField(\"nameField\"), 0, 3)");
	static final String SELECTION = step("_sahi._getSelectionText(_sahi._jvJTextField(\"nameField\"))");
	static final String SELECT_TEXT = step("_sahi._selectTextRange(_sahi._jvJTextField(\"nameField\"), \"ice\", \"\")");
	static final String SELECTION_2 = step("_sahi._getSelectionText(_sahi._jvJTextField(\"nameField\"));");
	static final String TYPE = step("_sahi._type(_sahi._jvJTextArea(\"notes\"), \"Hi\")");
	static final String TYPED = step("_sahi._getValue(_sahi._jvJTextArea(\"notes\"))");
	static final String CLICK = clickStep("_sahi._click(_sahi._jvJCheckBox(\"Agree\"))");
	static final String CHECKED = step("_sahi._checked(_sahi._jvJCheckBox(\"Agree\"))");
	static final String CHECK = clickStep("_sahi._check(_sahi._jvJToggleButton(\"Bold\"))");
	static final String CHECKED_2 = step("_sahi._checked(_sahi._jvJToggleButton(\"Bold\"))");
	static final String NATIVE_CLICK = clickStep("_sahi._clickNative(_sahi._jvJRadioButton(\"Red\"))");
	static final String NATIVE_CHECKED = step("_sahi._checked(_sahi._jvJRadioButton(\"Red\"))");
	static final String XY_CLICK = clickStep("_sahi._clickNative(_sahi._xy(_sahi._jvJTable(\"people\"), 10, 40))");
	static final String SELECTED_ROW = step("_sahi._fetch(_sahi._jvJTable(\"people\"), \"SelectedRow\")");
	static final String COMBO = step("_sahi._setSelected(_sahi._jvJComboBox(\"colors\"), \"Blue\")");
	static final String COMBO_TEXT = step("_sahi._getSelectedText(_sahi._jvJComboBox(\"colors\"))");
	static final String LIST = step("_sahi._setSelected(_sahi._jvJList(\"fruits\"), \"Apple[1]\")");
	static final String LIST_INDEX = step("_sahi._fetch(_sahi._jvJList(\"fruits\"), \"SelectedIndex\")");
	static final String LIST_ITEM = clickStep("_sahi._click(_sahi._jvJListItem(_sahi._jvJList(\"fruits\"), \"Cherry\"))");
	static final String LIST_TEXT = step("_sahi._getSelectedText(_sahi._jvJList(\"fruits\"))");
	static final String EXPAND = step("_sahi._expand(_sahi._jvJTree(\"tree\"), \"Fruits\")");
	static final String EXPANDED = step("_sahi._exists(_sahi._jvJTreeItem(_sahi._jvJTree(\"tree\"), \"Banana\"))");
	static final String COLLAPSE = step("_sahi._collapse(_sahi._jvJTree(\"tree\"), \"Fruits\")");
	static final String COLLAPSED = step("_sahi._exists(_sahi._jvJTreeItem(_sahi._jvJTree(\"tree\"), \"Banana\"));");
	static final String DOUBLE_CLICK = clickStep("_sahi._doubleClick(_sahi._jvJTreeItem(_sahi._jvJTree(\"tree\"), \"Vegetables\"))");
	static final String DOUBLE_CLICKED = step("_sahi._exists(_sahi._jvJTreeItem(_sahi._jvJTree(\"tree\"), \"Carrot\"))");
	static final String RIGHT_CLICK = step("_sahi._rightClick(_sahi._jvJLabel(\"Name:\"))");
	static final String SLIDER = step("_sahi._setValue(_sahi._jvJSlider(\"volume\"), 75)");
	static final String SLIDER_VALUE = step("_sahi._getValue(_sahi._jvJSlider(\"volume\"))");
	static final String MOUSE_OVER = step("_sahi._mouseOver(_sahi._jvJButton(\"Cancel\"), false, \"CTRL\")");
	static final String DRAG_DROP = step("_sahi._dragDropNative(_sahi._jvJListItem(_sahi._jvJList(\"fruits\"), \"Banana\"), _sahi._jvJTextArea(\"notes\"))");
	static final String HIGHLIGHT = step("_sahi._highlight(_sahi._jvJLabel(\"Name:\"))");
	static final String OPAQUE = step("_sahi._fetch(_sahi._jvJLabel(\"Name:\"), \"isOpaque()\")");
	static final String FOCUS = step("_sahi._focus(_sahi._jvJPasswordField(\"password\"))");
	static final String FOCUSED = step("_sahi._fetch(_sahi._jvJPasswordField(\"password\"), \"Caret.isSelectionVisible()\")");
	static final String SCREENSHOT = step("_sahi._takeScreenShot(\"target/playback-shot.png\", \"png\")");
	// queries
	static final String VISIBLE = step("_sahi._isVisible(_sahi._jvJButton(\"OK\"))");
	static final String ENABLED = step("_sahi._isEnabled(_sahi._jvJButton(\"OK\"))");
	static final String COUNT = step("_sahi._count(\"_jvJButton\", \"/O/\")");
	static final String COUNT_ALL = step("_sahi._count(\"_jvJButton\")");
	static final String STRICT = step("_sahi._setStrictVisibilityCheck(true)");
	static final String COUNT_VISIBLE = step("_sahi._count(\"_jvJButton\");");
	static final String NOT_STRICT = step("_sahi._setStrictVisibilityCheck(false)");
	static final String ATTRIBUTE = step("_sahi._getAttribute(_sahi._jvJButton(\"Cancel\"), \"sahiIndex\")");
	static final String OPTIONS = step("_sahi._getOptions(_sahi._jvJComboBox(\"colors\"))");
	static final String TABLE_SIZE = step("_sahi._getTableSize(_sahi._jvJTable(\"people\"))");
	static final String TABLE_CONTENTS = step("_sahi._getTableContents(_sahi._jvJTable(\"people\"), [\"Age\"], 1, 3)");
	static final String CELL = step("_sahi._getValue(_sahi._jvCell(_sahi._jvJTable(\"people\"), 1, \"Age\"))");
	static final String CELL_INDEX = step("_sahi._getCellIndex(_sahi._jvJTable(\"people\"), \"Bob\")");
	static final String IMAGE_TEXT = step("_sahi._imageText(_sahi._jvJLabel(1))");
	static final String CONTAINS = step("_sahi._contains(_sahi._jvJTabbedPane(\"tabs\"), _sahi._jvJLabel(\"first tab\"))");
	static final String ALIGNED = step("_sahi._areHorizontallyAligned(_sahi._jvJButton(\"OK\"), _sahi._jvJButton(\"Cancel\"), \"top\")");
	static final String NOT_ALIGNED = step("_sahi._areVerticallyAligned(_sahi._jvJButton(\"OK\"), _sahi._jvJButton(\"Cancel\"), \"left\")");
	static final String INSIDE = step("_sahi._isVisiblyInside(_sahi._jvJLabel(\"first tab\"), _sahi._jvJTabbedPane(\"tabs\"))");
	static final String OUTSIDE = step("_sahi._isVisiblyOutside(_sahi._jvJButton(\"OK\"), _sahi._jvJButton(\"Cancel\"))");
	static final String VISIBLY_ON = step("_sahi._areVisiblyOn(_sahi._jvJLabel(\"first tab\"), _sahi._jvJTabbedPane(\"tabs\"), null, [-200, 0])");
	static final String ELEMENTS_INFO = step("_sahi._collectElementsInfo(\"_jvJButton\", \"/Ca/\")");
	static final String ATTRIBUTES = step("_sahi._collectAttributes(\"_jvJButton\", \"Text\", \"/O/\")");
	static final String TREE = step("_sahi._getWindowElementsTree()");
	static final String HIERARCHY = step("_sahi._dumpHierarchy()");
	static final String ELEMENT_INFO = step("_sahi._dumpElementInfo(_sahi._jvJButton(\"OK\"))");
	// the table's renderer pane has no metadata
	static final String NO_METADATA_INFO = step("SahiJavaAgent.javaAutomation().dumpElementInfo(_sahi._jvJTable(\"people\").getComponent(0), \"Example\").startsWith(\"--------Sahi Identifiers End\")");
	static final String FIRST_IDENTIFIER = step("SahiJavaAgent.javaAutomation().xgetIdentifier(_sahi._jvJButton(\"OK\"))[1]");
	static final String PARENT = step("_sahi._fetch(_sahi._parentNode(_sahi._jvJLabel(\"first tab\"), \"_jvJTabbedPane\"), \"Name\")");
	static final String POSITION = step("_sahi._position(_sahi._jvJButton(\"OK\"))");
	static final String SIZE = step("_sahi._dimensions(_sahi._jvJButton(\"OK\"))");
	static final String FETCH = step("_sahi._fetch(_sahi._jvJTable(\"people\"), \"getValueAt(int:0,int:1)\")");
	static final String WINDOWS = step("_sahi._getWindows()");
	static final String EMPTY_CELL = step("_sahi._jvJTable(\"people\").setValueAt(null, 2, 1)");
	static final String ROWS_BY_TEXT = step("_sahi._getTableContents(_sahi._jvJTable(\"people\"), [\"Age\"], \"Bob\")");
	// windows
	static final String TITLE = step("_sahi._setWindowTitle(\"Renamed\")");
	static final String RENAMED = step("_sahi._windowExists(\"Renamed\")");
	static final String CLOSE;
	static {
		STEPS.add("Renamed|_sahi._closeWindow()");
		CLOSE = "_sahi._closeWindow()";
	}

	private static final List<MouseEvent> RELEASES = new CopyOnWriteArrayList<MouseEvent>();
	private static final List<Object> LABEL_BACKGROUNDS = new CopyOnWriteArrayList<Object>();
	private static final List<Throwable> UNCAUGHT = new CopyOnWriteArrayList<Throwable>();
	private static Rectangle notes;

	@BeforeClass
	public static void startAgent() throws Exception {
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == MouseEvent.MOUSE_RELEASED) RELEASES.add((MouseEvent) e);
		}, AWTEvent.MOUSE_EVENT_MASK);
		// the agent sets the default handler, so the event thread gets its own
		SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> UNCAUGHT.add(e)));
		AgentFixture.start(AgentFixture.settings(), false, STEPS);
		Component area = find("notes");
		notes = onEdt(() -> new Rectangle(area.getLocationOnScreen(), area.getSize()));
		find("Name:").addPropertyChangeListener("background", e -> LABEL_BACKGROUNDS.add(e.getNewValue()));
	}

	private static String result(String statement) {
		String line = awaitLine(" " + statement + " => ");
		return line.substring(line.indexOf(" => ") + 4);
	}

	@Test
	public void identifiersAndEachRelationNarrowTheSearch() {
		assertEquals("\"Cancel\"", result(BY_INDEX));
		assertEquals("\"Open Dialog\"", result(BY_NAME_INDEX));
		assertEquals("\"first tab\"", result(IN));
		assertEquals("\"nameField\"", result(NEAR));
		assertEquals("\"nameField\"", result(RIGHT_OF));
		assertEquals("\"Name:\"", result(LEFT_OF));
		assertEquals("\"AWT Label\"", result(UNDER));
		assertEquals("\"tabs\"", result(ABOVE));
		assertEquals("1", result(ABOVE_OR_UNDER));
		assertEquals("\"OK\"", result(LEFT_OR_RIGHT_OF));
	}

	@Test
	public void aStepOnAMissingElementReportsItWasNotFound() {
		assertEquals("ERROR Element not found: _jvJButton(\"Missing\")", result(MISSING));
		assertEquals("ERROR Element not found: _jvJTable(7)", result(MISSING_INDEX));
		result(MISSING_LIST_ITEM);
		result(MISSING_TREE_ITEM);
		robot.waitForIdle();
		assertTrue(UNCAUGHT.toString(), UNCAUGHT.isEmpty());
	}

	@Test
	public void textActionsSetTypeAndSelect() {
		result(SET_VALUE);
		result(KEY_PRESS);
		assertEquals("\"Alicex\"", result(VALUE));
		result(SELECT_RANGE);
		assertEquals("\"Ali\"", result(SELECTION));
		result(SELECT_TEXT);
		assertEquals("\"ice\"", result(SELECTION_2));
		result(TYPE);
		assertEquals("\"Hi\"", result(TYPED));
	}

	@Test
	public void clicksChecksAndSelectionsChangeTheElements() {
		result(CLICK);
		assertEquals("true", result(CHECKED));
		result(CHECK);
		assertEquals("true", result(CHECKED_2));
		result(NATIVE_CLICK);
		assertEquals("true", result(NATIVE_CHECKED));
		result(XY_CLICK);
		assertEquals("2", result(SELECTED_ROW));
		result(COMBO);
		assertEquals("\"Blue\"", result(COMBO_TEXT));
		result(LIST);
		assertEquals("3", result(LIST_INDEX));
		result(LIST_ITEM);
		assertEquals("\"[Cherry]\"", result(LIST_TEXT));
		result(SLIDER);
		assertEquals("\"75\"", result(SLIDER_VALUE));
		result(RIGHT_CLICK);
		result(DRAG_DROP);
		robot.waitForIdle();
		assertTrue(RELEASES.stream().anyMatch(MouseEvent::isPopupTrigger));
		assertTrue(RELEASES.stream().anyMatch(e -> e.getSource() instanceof JList && notes.contains(e.getLocationOnScreen())));
	}

	@Test
	public void treeExpandCollapseAndDoubleClick() {
		result(EXPAND);
		assertEquals("true", result(EXPANDED));
		result(COLLAPSE);
		assertEquals("false", result(COLLAPSED));
		result(DOUBLE_CLICK);
		assertEquals("true", result(DOUBLE_CLICKED));
	}

	@Test
	public void mouseEventsHighlightFocusAndScreenshot() {
		result(MOUSE_OVER);
		assertTrue(awaitLine("SHOWACCESSOR").contains("\"value\":\"Cancel\""));
		result(HIGHLIGHT);
		// red while highlighted, then the label's own look (not opaque) again
		assertTrue(LABEL_BACKGROUNDS.contains(Color.RED));
		assertEquals("false", result(OPAQUE));
		result(FOCUS);
		assertEquals("true", result(FOCUSED));
		result(SCREENSHOT);
		assertTrue(new File("target/playback-shot.png").length() > 0);
	}

	@Test
	public void queriesReturnTheElementsState() throws Exception {
		assertEquals("true", result(VISIBLE));
		assertEquals("true", result(ENABLED));
		assertEquals("2", result(COUNT));
		result(STRICT);
		assertTrue(Integer.parseInt(result(COUNT_VISIBLE)) < Integer.parseInt(result(COUNT_ALL)));
		result(NOT_STRICT);
		assertEquals("1", result(ATTRIBUTE));
		assertEquals("[\"Red\",\"Green\",\"Blue\"]", result(OPTIONS));
		assertEquals("[3,2]", result(TABLE_SIZE));
		assertEquals("[[\"30\"],[\"25\"]]", result(TABLE_CONTENTS));
		assertEquals("\"25\"", result(CELL));
		assertEquals("[1,0]", result(CELL_INDEX));
		assertEquals("[\"logo\"]", result(IMAGE_TEXT));
		assertEquals("true", result(CONTAINS));
		assertEquals("true", result(ALIGNED));
		assertEquals("false", result(NOT_ALIGNED));
		assertEquals("true", result(INSIDE));
		assertEquals("true", result(OUTSIDE));
		assertEquals("true", result(VISIBLY_ON));
		assertTrue(result(ELEMENTS_INFO).contains("\"Text\":\"Cancel\""));
		assertEquals("[\"OK\",\"Open Dialog\"]", result(ATTRIBUTES));
		assertTrue(result(TREE).contains("\"api\":\"_jvJTable\""));
		assertTrue(result(HIERARCHY).contains("javax.swing.JButton"));
		assertTrue(result(ELEMENT_INFO).contains("Text = OK"));
		assertEquals("true", result(NO_METADATA_INFO));
		assertEquals("\"OK\"", result(FIRST_IDENTIFIER));
		assertEquals("\"tabs\"", result(PARENT));
		Component ok = find("OK");
		int[] position = onEdt(() -> new int[] { ok.getX() + ok.getParent().getX(), ok.getWidth() });
		assertTrue(result(POSITION).startsWith("[" + position[0] + ","));
		assertTrue(result(SIZE).startsWith("[" + position[1] + ","));
		assertEquals("\"30\"", result(FETCH));
		assertTrue(result(WINDOWS).contains("\"windowTitle\":\"Example\""));
		result(EMPTY_CELL);
		assertEquals("[[\"25\"]]", result(ROWS_BY_TEXT));
	}

	@Test
	public void windowTitleAndClose() throws Exception {
		result(TITLE);
		assertEquals("true", result(RENAMED));
		result(CLOSE);
		robot.delay(3000);
		assertFalse(onEdt(() -> frame.isDisplayable()));
	}
}
