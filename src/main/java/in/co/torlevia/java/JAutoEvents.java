/*
 * Watches AWT events for an automation agent and turns them into identifier strings for a
 * controller and, while recording is on, into recorded script steps. handleEvents takes the raw
 * mouse and focus events. addSahiListeners walks a container tree and attaches one shared
 * SahiRecordListeners instance for change, selection, action, item and adjustment events. Both
 * paths build identifiers from the accessor maps that getComponentIdentificationInfo returns and
 * hand results to the JavaAutomation instance. lastComp, lastCompValue and lastCompInfo carry text
 * state from one focus event to the next, and parentCompMap lets a component with no window be
 * identified through its JTable.
 */
package in.co.torlevia.java;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.List;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import net.sf.torlevia.util.Utils;

/**
 * Holds per-session listener bookkeeping for one JavaAutomation instance; every identification,
 * metadata lookup and recording call is delegated to that instance.
 */
public class JAutoEvents {

	/**
	 * Component that last gained focus and had significant metadata, together with its text when
	 * focus arrived and its identification info; handleFocusGainedEventRecording compares the text
	 * when focus moves on.
	 */
	Component lastComp=null;
	String lastCompValue=null;
	HashMap<String, Object> lastCompInfo=null;
	//Parent of each visited component, used to identify table cell components.
	HashMap<Component, Component> parentCompMap = new HashMap<Component, Component>();
	/**
	 * Written on the event thread by mouse presses and read on a java.util.Timer thread, hence
	 * volatile.
	 */
	volatile boolean isDoubleClick = false;
    protected boolean windowClosing = false;
	/**
	 * Components that already received listeners, so repeated walks of the same tree do not
	 * register the shared listener twice.
	 */
	Set<Component> alreadyAdded = new HashSet<Component>();
	/**
	 * Created lazily on the first addSahiListeners(Component) call that passes the do-not-record
	 * check; a single instance serves every component.
	 */
	private SahiRecordListeners sahiRecordListeners;
	protected JavaAutomation javaAutomation;

	public JAutoEvents(JavaAutomation javaAutomation){
		this.javaAutomation = javaAutomation;
	}
	
	/**
	 * Returns null when the component has no Window ancestor, for example a cell editor or
	 * renderer detached from the hierarchy; getIdentifierCompInfo relies on that null to switch to
	 * table-relative identification.
	 */
	public Window getTopMostFrame(Component comp) {
		return SwingUtilities.getWindowAncestor(comp);
	}

	public String getAppletOrFrameName(Window window) {
		return javaAutomation.getAppletOrFrameName(window);
	}

	/**
	 * For MOUSE_CLICKED and MOUSE_PRESSED the inspection handler runs before the recording
	 * handler. Released, action and adjustment events are matched but do nothing here; action and
	 * adjustment changes reach the recorder through SahiRecordListeners instead.
	 */
	public void handleEvents(AWTEvent event) {
		int eventId = event.getID();
		if (eventId == MouseEvent.MOUSE_ENTERED) {
			handleMouseEnteredEvent((MouseEvent) event);
		} else if (eventId == MouseEvent.MOUSE_MOVED) {
			handleMouseMovedEvent((MouseEvent) event);
		} else if (eventId == MouseEvent.MOUSE_CLICKED) {
			handleMouseClickEvent((MouseEvent) event);
			handleMouseClickedEventRecording((MouseEvent) event);
		} else if (eventId == MouseEvent.MOUSE_PRESSED) {
			handleMousePressedEvent((MouseEvent) event);
			handleMousePressedEventRecording((MouseEvent) event);
		}  else if (eventId == MouseEvent.MOUSE_RELEASED){
		} else if (eventId == ActionEvent.ACTION_PERFORMED){
		} else if (eventId == AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED){
		} else if (eventId == FocusEvent.FOCUS_GAINED){
			handleFocusGainedEventRecording((FocusEvent) event);
		} 
	}

	/**
	 * A control-click on a JList or JTree reports the selected item to the controller, identified
	 * by its text and by its selected index or lead selection row (-1 when nothing is selected).
	 * The selection is read as it stands when the click event is handled.
	 */
	protected void handleMouseClickEvent(MouseEvent event) {
		if (event.isControlDown()) {
			Object source = event.getSource();
			if (source instanceof JList) {
				JList jvList = (JList) source;
				Component comp = event.getComponent();
				Object selectedValue = jvList.getSelectedValue();
				String value = selectedValue == null ? null : selectedValue.toString();
				int index =  jvList.getSelectedIndex();
				HashMap<String, Object> compInfo = getIdentifierCompInfo(comp, "_jvJListItem",value, index);
				javaAutomation.printToController(comp, compInfo, value==null?"":value.toString());
			} else if(source instanceof JTree) {
				JTree jvTree = (JTree) source;
				Component comp = event.getComponent();
				String value="";
				if(jvTree.getSelectionPath() != null) {
					Object selectedNode = jvTree.getSelectionPath().getLastPathComponent();
					value = selectedNode.toString();
				}
				int index = jvTree.getLeadSelectionRow();
				HashMap<String, Object> compInfo = getIdentifierCompInfo(comp, "_jvJTreeItem",value, index);
				javaAutomation.printToController(comp, compInfo, value==null?"":value.toString());
			} 
		}
	}


	/**
	 * Recursively registers listeners. A container with no children is itself treated as a leaf
	 * and gets listeners; a container with children only has its children registered here, and
	 * each child container is then walked in turn.
	 */
	protected void addSahiListeners(Container container) {
		Component[] components = container.getComponents();
		if (components.length == 0) {
			if(!alreadyAdded.contains(container)) {
				if (!parentCompMap.containsKey(container)) {
					parentCompMap.put(container, container.getParent());
				}
				addSahiListeners((Component) container);
				alreadyAdded.add(container);
			}
		} else {
			for (int i = 0; i < components.length; i++) {
				Component comp = components[i];
				if(!alreadyAdded.contains(comp)) {
					if (!parentCompMap.containsKey(comp)) {
						parentCompMap.put(comp, comp.getParent());
					}

					addSahiListeners(comp);
					alreadyAdded.add(comp);
				}
				// The recursion runs even for children already in alreadyAdded, so components
				// added later under an already visited container are still found on a new walk.
				if (comp instanceof Container) {
					addSahiListeners((Container) comp);
				}
			}
		}
	}

	/**
	 * Skips classes named in the agent's do-not-record list and components without significant
	 * metadata. A component matching several checks gets several registrations; for example,
	 * JButton and JToggleButton are also ItemSelectable through AbstractButton, so they receive
	 * both action and item callbacks.
	 */
	protected void addSahiListeners(Component comp) {
		if (javaAutomation.getSahiJavaAgent().doNotRecordList().contains(comp.getClass().getName())) {
			return;
		}

		if(sahiRecordListeners==null){
			sahiRecordListeners = new SahiRecordListeners();
		}

		JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
		if (md == null) {
			return;
		}
		if (comp instanceof JTabbedPane) {
			((JTabbedPane) comp).addChangeListener(sahiRecordListeners);
		}
		if (comp instanceof JSlider) {
			((JSlider) comp).addChangeListener(sahiRecordListeners);
		}
		if (comp instanceof JList) {
			((JList) comp).addListSelectionListener(sahiRecordListeners);
		}
		if (comp instanceof JButton || comp instanceof JToggleButton) {
			((AbstractButton) comp).addActionListener(sahiRecordListeners);
		}
		if (comp instanceof JScrollBar) {
			((JScrollBar) comp).addAdjustmentListener(sahiRecordListeners);
		}
		if (comp instanceof java.awt.Scrollbar) {
			((java.awt.Scrollbar) comp).addAdjustmentListener(sahiRecordListeners);
		}
		if (comp instanceof ItemSelectable) {
			((ItemSelectable) comp).addItemListener(sahiRecordListeners);
		}
		if(comp instanceof JTree){
			((JTree) comp).addTreeExpansionListener(sahiRecordListeners);
			((JTree) comp).addTreeSelectionListener(sahiRecordListeners);
		}
	}

	/**
	 * Removes the same listener instance from the same component types that
	 * addSahiListeners(Component) registers it on.
	 */
	protected void removeSahiListeners(Component comp){
		if(comp instanceof JTabbedPane){
			((JTabbedPane) comp).removeChangeListener(sahiRecordListeners);
		}
		if(comp instanceof JSlider){
			((JSlider) comp).removeChangeListener(sahiRecordListeners);
		}
		if (comp instanceof JList) {
			((JList) comp).removeListSelectionListener(sahiRecordListeners);
		}
		if (comp instanceof JButton || comp instanceof JToggleButton) {
			((AbstractButton) comp).removeActionListener(sahiRecordListeners);
		}
		if(comp instanceof JScrollBar) {
			((JScrollBar) comp).removeAdjustmentListener(sahiRecordListeners);
		}
		if(comp instanceof java.awt.Scrollbar) {
			((java.awt.Scrollbar) comp).removeAdjustmentListener(sahiRecordListeners);
		}
		if(comp instanceof ItemSelectable) {
			((ItemSelectable) comp).removeItemListener(sahiRecordListeners);
		}
		if(comp instanceof JTree){
			((JTree) comp).removeTreeExpansionListener(sahiRecordListeners);
			((JTree) comp).removeTreeSelectionListener(sahiRecordListeners);
		}
	}

	/**
	 * Hovering into a component with Meta held on Mac, or Control held elsewhere, identifies that
	 * component for the controller.
	 */
	protected void handleMouseEnteredEvent(MouseEvent e) {
		if (Utils.isMac()) {
			if (e.isMetaDown()) {
				identifyElements(e);
			}
		} else if (e.isControlDown()) {
			identifyElements(e);
		}
	}

	/**
	 * Moving within a component with the same modifier key identifies parts of it: a table cell, a
	 * header column, a status bar item or a label under the pointer.
	 */
	protected void handleMouseMovedEvent(MouseEvent e) {
		if (Utils.isMac()) {
			if (e.isMetaDown()) {
				identifySubElements(e);
			}
		} else if (e.isControlDown()) {
			identifySubElements(e);
		}
	}

	/**
	 * An Alt double press opens the controller; the press is still passed on to recording
	 * afterwards by handleEvents.
	 */
	protected void handleMousePressedEvent(MouseEvent event) {
		if (event.isAltDown() && event.getClickCount() == 2) {
			javaAutomation.openController();
			return;
		}
	}


	/**
	 * Builds controller identifiers for an item inside a list, tree or table-hosted component. The
	 * result is the component's compInfo with its accessor replaced by one map whose type is
	 * jApiName and whose shortHand array holds the strings from addToCompIdentifierList. Returns
	 * null when the component yields no accessor.
	 */
	public HashMap<String, Object> getIdentifierCompInfo(Component comp, String jApiName, String value,int index) {
		Component parentComp = parentCompMap.get(comp);
		Object[] accessorArr = new Object[1];
		Window window = getTopMostFrame(comp);
		HashMap<String, Object> compInfo=null;
		HashMap<String, Object> parentCompInfo = null;
		// The anchor is set only for the child lookup and cleared before the table's own lookup,
		// so the table is identified without an anchor.
		if(window==null && parentComp != null && parentComp instanceof JTable) {
			javaAutomation.getSahiJavaAgent().setAnchorComponent(parentComp);
			compInfo = getComponentIdentificationInfo(getTopMostFrame(parentComp), comp);
			javaAutomation.getSahiJavaAgent().setAnchorComponent(null);
			parentCompInfo = getComponentIdentificationInfo(getTopMostFrame(parentComp), parentComp);
		} else {
			compInfo = getComponentIdentificationInfo(getTopMostFrame(comp), comp);
		}

		Object[] identifier = (Object[])(compInfo.get("accessor"));
		Object[] parentCompIdentifier=null;
		if(parentCompInfo != null) {
			parentCompIdentifier = (Object[])(parentCompInfo.get("accessor"));
		}
		
		if (identifier == null || identifier.length==0) {
			return null;
		}

		ArrayList<Object> compIdentifierList = new ArrayList<>();
		LinkedHashMap<Object, Object> itemAccessorMap = new LinkedHashMap<>();
		itemAccessorMap.put("type", jApiName);
		
		// In the table case only the child's first accessor and first shortHand are used, with one
		// pair of entries per table accessor; otherwise every shortHand of every accessor gets
		// entries without a parent scope.
		if(window==null && parentCompInfo!= null && parentCompIdentifier.length != 0){
			LinkedHashMap<String, Object> compAccessorMap = (LinkedHashMap<String, Object>) identifier[0];
			for(int i=0;i<parentCompIdentifier.length;i++){
				// Appends the parent scope, giving for example "type(id, _in(jApiName(tableId)))".
				LinkedHashMap<String, Object> parentAccessorMap = (LinkedHashMap<String, Object>) parentCompIdentifier[i];
				String parentCompStr = ", "+"_in(<java_prefix>"+parentCompInfo.get("jApiName")+"("+((Object[]) parentAccessorMap.get("shortHand"))[0]+"))";
				addToCompIdentifierList(compInfo,value, index, ((Object[]) compAccessorMap.get("shortHand"))[0],compIdentifierList, parentCompStr,"<java_prefix>"+compAccessorMap.get("type"));
			}
		} else {
			for (int i = 0; i < identifier.length; i++) {
				LinkedHashMap<String, Object> accessorMap = (LinkedHashMap<String, Object>) identifier[i];
				String type = (String) accessorMap.get("type");
				type = "<java_prefix>"+type;

				Object[] shortHandArr = (Object[]) (accessorMap.get("shortHand"));

				for(int j=0;j<shortHandArr.length;j++){
					addToCompIdentifierList(compInfo,value, index, shortHandArr[j],compIdentifierList, "",type);
				}
			}
		}
		itemAccessorMap.put("shortHand", compIdentifierList.toArray());
		accessorArr[0] = itemAccessorMap;
		compInfo.put("accessor", accessorArr);
		compInfo.put("jApiName", jApiName);
		
		return compInfo;
	}

	/**
	 * Adds up to two entries for one identifier: one ending in the quoted value, skipped when the
	 * value is blank or null, and one ending in the index, skipped when the index is -1. For
	 * example, apiType "<java_prefix>_jvJListItem", identifier "list1", value "Red" and index 2
	 * produce "<java_prefix>_jvJListItem(list1), " followed by the quoted "Red", and
	 * "<java_prefix>_jvJListItem(list1), 2".
	 */
	public void addToCompIdentifierList(HashMap<String, Object> compInfo, String value,
			int index,Object identifier,ArrayList<Object> compIdentifierList,String parentCompStr,String apiType) {
		
		if (!Utils.isBlankOrNull(value)) {
			compIdentifierList.add(apiType + "(" + identifier.toString() + parentCompStr + "), "
					+ Utils.quote(value));
		}
		if (index > -1) {
			compIdentifierList.add(apiType + "(" + identifier.toString() + parentCompStr + "), "
					+ index);
		}

	}


	/**
	 * Sends the component's top-left screen position to the controller as a showPosition message.
	 * For a component at (120, 45), the value is the JSON array of the strings "120" and "45",
	 * URL-encoded into the query. getLocationOnScreen throws if the component is not showing.
	 */
	private void sendCoordinates(Component component) {
		Point p = component.getLocationOnScreen();
		int x = p.x;
		int y = p.y;

		String arr[] = {x + "", y + ""};
		String value = Utils.toJSON(arr);
		String msg = "{\"command\":\"showPosition\",\"value\":" + value + "}";
		String url = "/_s_/dyn/ControllerUI_setMessageToController?msg=" + Utils.encode(msg)
				+ javaAutomation.getSahiJavaAgent().getCommonQS();
		SahiJavaAgent.readURLAsString(url);
	}


	/**
	 * With Shift also held, only coordinates are sent; otherwise the component is reported and
	 * highlighted.
	 */
	public void identifyElements(MouseEvent e) {
		Component comp = e.getComponent();
		if (javaAutomation.getSahiJavaAgent().doNotRecordList().contains(comp.getClass().getName())) {
			return;
		}

		if(SahiJavaAgent.isJavaDebugModeEnabled()){
			System.out.println("Mouse Entered >>> " + comp.toString());
			System.out.println("Class Name >>>  " + comp.getClass().getName());			
		}

		if (e.isShiftDown()) {
			sendCoordinates(comp);
		} else {
				javaAutomation.printToController(getTopMostFrame(comp), comp);
			  javaAutomation.throttledHighlight(comp);
		}
	}


	/**
	 * Chooses the sub-element by event source. A JTable cell is identified by row and column, a
	 * JTableHeader by column, the status bar class matched by name by the item under the pointer
	 * (looked up through reflection), and any other container by the JLabel or Label deepest under
	 * the pointer.
	 */
	public void identifySubElements(MouseEvent e) {
		Object source = e.getSource();
		if (source instanceof JTable) {
			JTable table = (JTable) source;
			Component comp = e.getComponent();
			HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp), comp);
			Point point = e.getPoint();
			int rowAtPoint = table.rowAtPoint(point);
			int columnAtPoint = table.columnAtPoint(point);
			String columnName = table.getColumnName(columnAtPoint);
			// Cells are reported only when the point falls inside the table's rows and columns; a
			// point below the last row gives row -1 and nothing is sent.
			if (rowAtPoint >= 0 && columnAtPoint >=0
					&& rowAtPoint < table.getRowCount() && columnAtPoint < table.getColumnCount()) {

				Object value = table.getValueAt(rowAtPoint, columnAtPoint);

				compInfo = createCompInfoCustomComp(source, compInfo, rowAtPoint, columnAtPoint, columnName, value, "_jvCell", null);
				javaAutomation.printToController(comp, compInfo, value==null?"":value.toString());
				javaAutomation.throttledHighlight(comp);
				}
		} else if (source instanceof JTableHeader) {
			JTableHeader tableHeader = (JTableHeader) source;
			JTable table = tableHeader.getTable();
			Component comp = e.getComponent();
			HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp), comp);
			Point point = e.getPoint();
			int columnAtPoint = tableHeader.columnAtPoint(point);
			String columnName = table.getColumnName(columnAtPoint);
			HashMap<String, Object> compInfoTable = getComponentIdentificationInfo(getTopMostFrame(table), table);
			// The table's own identification is the base for header identifiers, while the
			// header's jApiName is passed as the API name.
			compInfo = createCompInfoCustomComp(source, compInfoTable, -1, columnAtPoint, columnName, null, compInfo.get("jApiName").toString(), null);
			javaAutomation.printToController(comp, compInfo, columnName);
			javaAutomation.throttledHighlight(comp);
		} else if(source.getClass().getName().equals("oracle.ewt.statusBar.StatusBar")) {
			Component comp = e.getComponent();
			Point p = e.getPoint();
			int x = p.x;
			int y = p.y; 
			Class[] argClasses =  {int.class, int.class}; 
			Object[] argValues = {x, y};
			Object item = JavaAutomation.invokeMethod(comp, "getItemAt", argClasses, argValues);
			if(item != null) {
				Class clz;
				// Climbs the item's superclasses to the class whose name matches, so getItemIndex
				// is looked up with its declared parameter type rather than with a subclass.
				for(clz = item.getClass(); clz !=null && !clz.getName().equals("oracle.ewt.statusBar.StatusBarItem"); clz = clz.getSuperclass()) {
					;
				}
				argClasses = new Class[] {clz};
				argValues = new Object[] {item};
				Object itemIndex = JavaAutomation.invokeMethod(comp, "getItemIndex", argClasses, argValues);
				Object text = javaAutomation.invokeMethod(item, "getText");
				if(text == null) {
					text = "";
				} 
				HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),comp);
				compInfo = createCompInfoCustomComp(source, compInfo, -1, -1, null, text, "_jvOrLWStatusBarTextItem", itemIndex);
				javaAutomation.printToController(comp, compInfo, text.toString());
				javaAutomation.throttledHighlight(comp);
			}
		}
		else {
			// For any other source, only labels are reported; other components under the pointer
			// are ignored.
			Point p = e.getPoint();
			if (e.getComponent() instanceof Container) {
				Component comp = SwingUtilities.getDeepestComponentAt(e.getComponent(), p.x, p.y);
				if (comp instanceof JLabel || comp instanceof Label) {
					javaAutomation.printToController(getTopMostFrame(comp), comp);
					javaAutomation.throttledHighlight(comp);
				}
			}
		}

		
	}

	/**
	 * Expands every shortHand of every accessor in compInfo into sub-element identifiers, chosen
	 * by the source type. For a JTable at row 3, column 1 named "Price", holding a value "10" that
	 * appears once earlier, shortHand "t1" and type "_jvTable" give three entries ending in 3 and
	 * the quoted "Price", in 3 and 1, and in the quoted "10[1]". A JTableHeader gives column name
	 * and index entries, and the status bar gives item text (when not blank) and item index.
	 */
	private HashMap<String, Object> createCompInfoCustomComp(Object source, HashMap<String, Object> compInfo, int rowAtPoint, int columnAtPoint, String columnName,
			Object value, String jApiName, Object itemIndex) {
		Object[] identifier = (Object[])(compInfo.get("accessor"));
		ArrayList<String> identifierList = new ArrayList<String>();
		LinkedHashMap<Object, Object> itemAccessorMap = new LinkedHashMap<>();

		for (int i = 0; i < identifier.length; i++) {
			LinkedHashMap<String, Object> accessorMap = (LinkedHashMap<String, Object>) identifier[i];
			String type = (String) accessorMap.get("type");


			type = "<java_prefix>"+type;

			Object[] shortHandArr = (Object[]) (accessorMap.get("shortHand"));

			for(int j=0;j<shortHandArr.length;j++){
				String shortHand = shortHandArr[j].toString();

				if(source instanceof JTable) {
					identifierList.add(type + "(" + shortHand + "), " + rowAtPoint + ", "
							+ (!"".equals(columnName)? Utils.quote(columnName):columnAtPoint));
					identifierList.add(type + "(" + shortHand + "), " + rowAtPoint + ", "
							+ columnAtPoint);
					identifierList.add(type + "(" + shortHand + "), " 
							+ Utils.quote(getCellValueWithIndex((JTable)source, value, rowAtPoint, columnAtPoint)));
				} else if(source instanceof JTableHeader) {
					identifierList.add(type + "(" + shortHand + "), \"" + Utils.escapeQuotes(columnName) + "\"");
					identifierList.add(type + "(" + shortHand + "), " + columnAtPoint);
				} else if (source.getClass().getName().equals("oracle.ewt.statusBar.StatusBar")) {
					if(!Utils.isBlankOrNull(value.toString())) {
						identifierList.add(type + "(" + shortHand + "), \"" + Utils.escapeQuotes(value.toString()) + "\"");
					}
					identifierList.add(type + "(" + shortHand + "), " + itemIndex); 
				}
			}

			// For headers, each accessor map is rewritten in place. identifierList is shared
			// across the loop, so the shortHand stored in a later accessor also contains the
			// entries built for earlier ones.
			if(source instanceof JTableHeader) {
				accessorMap.put("type", jApiName);
				accessorMap.put("shortHand", identifierList.toArray());
			} 
		}
		itemAccessorMap.put("shortHand", identifierList.toArray());
		Object accessor[] = {itemAccessorMap};

		// Headers keep the original accessor array of rewritten maps and the jApiName passed in
		// the table's compInfo; other sources get a single accessor map typed with jApiName.
		if(source instanceof JTableHeader) {
			compInfo.put("accessor", identifier);
		} else {
			itemAccessorMap.put("type", jApiName);
			compInfo.put("accessor", accessor);
			compInfo.put("jApiName", jApiName);
		}
		return compInfo;
	}

	/**
	 * Runs only while recording. When focus moves, the previously focused text or o_text component
	 * is read again through its getter, named "get" plus the metadata value, and a _setValue step
	 * is recorded if the text differs from what it held on focus gain. The newly focused component
	 * then becomes lastComp. Combo values are captured too but are only compared for text types.
	 */
	protected void handleFocusGainedEventRecording(FocusEvent e){
		if(!isRecording()){
			return;
		}
		if(lastComp!=null){
			JavaAutomationMetadataObject lastCompMd = javaAutomation.getSignificantMetadataObject(lastComp);
			if (lastCompMd == null) {
				return;
			}
			String type = lastCompMd.getType();
			if("text".equals(type) || "o_text".equals(type)){

				String currentText = (String)javaAutomation.invokeMethod(lastComp, "get"+lastCompMd.getValue());
				// A null starting value records nothing, even if text was typed.
				if(lastCompValue != null && !lastCompValue.equals(currentText))
				{
					recordScriptStep(lastComp,lastCompInfo, "_setValue", currentText);
					// The recorded text becomes the compared value, so a later focus change does
					// not record it again.
					lastCompValue = currentText;
				}
			}
		}
		Object source = e.getSource();
		Component comp = (Component)source;

		JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
		if (md == null) {
			return;
		}
		lastComp=comp;
		lastCompInfo=getComponentIdentificationInfo(getTopMostFrame(comp),comp);
		String type = md.getType();
		if(type.equals("text") || type.equals("combo") || type.equals("o_text")){
			lastCompValue=(String)javaAutomation.invokeMethod(comp, "get"+md.getValue());
		}
	}

	/**
	 * Records table cell clicks and menu item clicks on press. Plain buttons and checkboxes are
	 * left to actionPerformed and itemStateChanged, and the component's metadata action must be
	 * "click".
	 */
	protected void handleMousePressedEventRecording(MouseEvent e){
		if(!isRecording()){
			return;
		}
		final Object source = e.getSource();
		final String clickEvent = SwingUtilities.isRightMouseButton(e) ? "_rightClick" : "_click";
		if (source instanceof Component) {
			final Component comp = (Component) source;
			if ((comp instanceof AbstractButton || (comp instanceof Checkbox)) && !(comp instanceof JMenuItem)) {
				// ignore click on normal buttons
				return;
			}
			final HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
					comp);
			if (compInfo == null) {
				return;
			}
			JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
			if (md == null) {
				return;
			}
			if (!md.getAction().equals("click")) {
				return;
			}		
			// A single press on a cell is recorded only after the desktop multi-click interval
			// passes without a double click. With a 500 ms interval, a press at 0 ms schedules the
			// timer; a second press at 300 ms has clickCount 2, records _doubleClick and sets the
			// flag; at 500 ms the timer sees the flag and records nothing.
			if(source instanceof JTable) {
				isDoubleClick=false;
				JTable table = (JTable) source;
				Point point = e.getPoint();
				int row = table.rowAtPoint(point);
				int column = table.columnAtPoint(point);
				String headerName = table.getColumnName(column);
				Object[] identifier = (Object[])(compInfo.get("accessor"));
				LinkedHashMap<String, Object> accessorMap = (LinkedHashMap<String, Object>) identifier[0];
				String type = (String) accessorMap.get("type");
				Object[] shortHand = (Object[]) (accessorMap.get("shortHand"));
				compInfo.put("compIdentifier", "<java_prefix>"+type + "(" + shortHand[0].toString() + "), " + row + ", "
						+ (!"".equals(headerName)?Utils.quote(headerName):column));
				compInfo.put("jApiName","_jvCell");
				
				if(e.getClickCount()==2){
				  recordScriptStep(comp, compInfo, "_doubleClick",null);	
				  isDoubleClick=true;
				} else{
					try {
					    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>(){
					        public Void run() throws Exception {
								Integer timerInterval =(Integer)(Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"));
								Timer t = new Timer();
								t.schedule(new TimerTask() {
									
									@Override
									public void run() {
										if(!isDoubleClick) {
											recordScriptStep(comp, compInfo, clickEvent,null);
										}
										// one-shot timer: release its thread
										t.cancel();
									}
								}, timerInterval);

								return null;
					        }
					    });
					} catch (PrivilegedActionException e1) {
					    e1.printStackTrace();
					}
				}
			}else if(comp instanceof JMenuItem && !(comp instanceof JMenu)){
				recordScriptStep(comp, compInfo, "_click",null);
			}
		}

	}

	/**
	 * Records clicks from MOUSE_CLICKED. A JLabel or Label under the pointer inside a container
	 * replaces the container as the target, and plain buttons are ignored. The two checkbox
	 * classes matched by name are skipped because itemStateChanged records them. JTable clicks are
	 * skipped because mouse press handles them, and header clicks record the column.
	 */
	protected void handleMouseClickedEventRecording(MouseEvent e) {
		if(!isRecording()){
			return;
		}
		Object source = e.getSource();
		final String clickEvent = SwingUtilities.isRightMouseButton(e) ? "_rightClick" : "_click";
		if (source instanceof Component) {
			Component comp = (Component)source;
			Point p = e.getPoint();
			if (comp instanceof Container) {
				Component deepestComp = SwingUtilities.getDeepestComponentAt(e.getComponent(), p.x, p.y);
				if (deepestComp instanceof JLabel || deepestComp instanceof Label) {
					comp = deepestComp;
				}
			}
			if ((comp instanceof AbstractButton || (comp instanceof Checkbox)) && !(comp instanceof JMenuItem)) {
				// ignore click on normal buttons
				return;
			}
			if(comp == null ) {
				return;
			}
			
			Class c = comp.getClass();
			if (c == null) {
				return;
			}
			String className = c.getName();
			// Components whose class has no significant metadata are reported on standard output
			// and not recorded.
			Class clazz = javaAutomation.getSignificantMetadataClass(c);
			if (clazz == null) {
				System.out.println("Unable to find metadata for class name - " + className);
				return;
			}
			String clazzStr = clazz.getName();
			if(clazzStr.equals("oracle.forms.ui.ExtendedCheckbox") || clazzStr.equals("oracle.ewt.lwAWT.LWCheckbox")) {
				return;
			}
			HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
					comp);
			if (compInfo == null) {
				return;
			}
			JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
			if (md == null) {
				return;
			}
			if (!md.getAction().equals("click")) {
				return;
			}
			if(source instanceof JTable){
				// table clicks are recorded on mouse press
			}else if(source instanceof JTableHeader) {
				JTableHeader tableHeader = (JTableHeader) source;
				JTable table = tableHeader.getTable();
				Point point = e.getPoint();
				int columnAtPoint = tableHeader.columnAtPoint(point);
				String columnName = table.getColumnName(columnAtPoint);
				HashMap<String, Object> compInfoTable = getComponentIdentificationInfo(getTopMostFrame(table), table);
				Object[] identifier = (Object[])(compInfoTable.get("accessor"));
				LinkedHashMap<String, Object> accessorMap = (LinkedHashMap<String, Object>) identifier[0];
				String type = (String) accessorMap.get("type");
				type = "<java_prefix>"+type;
				Object[] shortHand = (Object[]) (accessorMap.get("shortHand"));
				//This is to handle the empty column header's by passing the column index.
				if(columnName == null || columnName.equals("")) {
					Object jHeaderIdentifier[] = {type + "(" + shortHand[0].toString() + "), " + columnAtPoint};
					compInfo.put("compIdentifier", jHeaderIdentifier);
				} else{
					Object jHeaderIdentifier[] = {type + "(" + shortHand[0].toString() + "), " + "\""+Utils.escapeQuotes(columnName)+"\""};
					compInfo.put("compIdentifier", jHeaderIdentifier);
				}
				recordScriptStep(comp, compInfo, clickEvent, null);
			} else {
				recordScriptStep(comp, compInfo, clickEvent, null);
			}
		}

	}
	
	/**
	 * Records _setSelected only when the metadata type is "list". For a JList or java.awt.List,
	 * several selected values are recorded as the array, one as its string, and none as the empty
	 * string; other list-like components are read as a single string through the metadata getter.
	 */
	private void recordSetSelected(Object eventSource) {
		Component comp = (Component) eventSource;

		JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
		if (md == null) {
			return;
		}
		String type = md.getType();

		Object currentText = "";
		if (type.equals("list")) {
			if ((comp instanceof JList || comp instanceof java.awt.List)) {
				Object[] listSelected = (Object[]) (javaAutomation.fetch(comp, md.getSelectedValue()));
				if(listSelected.length > 1) {
					currentText = listSelected;
				}else if(listSelected.length == 1) {
					currentText = (String)listSelected[0];
				}
			} else {
				currentText = (String) javaAutomation.fetch(comp, md.getSelectedValue());
			}

			final HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
					comp);
			if (compInfo == null) {
				return;
			}
			recordScriptStep(comp, compInfo, "_setSelected", currentText);
		}
	}
	
	public HashMap<String, Object> getComponentIdentificationInfo(Window window, Component comp){
		return javaAutomation.getComponentIdentificationInfo(window, comp);
	}

	//calculates the value with respect to a particular row and a column, if a value of a cell equals to another cell at a particular index.
	private String getCellValueWithIndex(JTable table, Object value, int row, int column) {
		// Counts matching values in cells that come before (row, column) in row-major order and
		// appends the count as a suffix. For a hovered cell at (2, 1) holding "A", with "A" also
		// at (0, 0) and (1, 2), the count is 2 and the result is "A[2]"; with no earlier match the
		// plain text is returned.
		if (value == null) {
			return "";
		}
		int index=0;
		int columnCount = table.getColumnCount();
		int rowCount = table.getRowCount();
		
		if(row <= rowCount && column <= columnCount) {
			for(int i=0; i <= row; i++) {
				for(int j = 0; j < columnCount; j++) {
					if(i==row && j==column) {
						break;
					}
					Object cellValue = table.getValueAt(i, j);
					if(cellValue!=null && cellValue.equals(value)) {
						index++;
					}
				}
			}
			return index == 0 ? value.toString() : value +"["+index+"]";
		}
		return value.toString();
	}
	
	/**
	 * Tests whether the pointer lies in a rectangle that starts 5 px left of and above the
	 * component's screen position and reaches its right and bottom edges. Listener callbacks use
	 * it so that only changes made while the pointer is over the component are recorded. Returns
	 * false when the component is not showing.
	 */
	private boolean checkMousePositionOnElement(Component comp) {
		if(!comp.isShowing()) {
			return false;
		}
		Point point = MouseInfo.getPointerInfo().getLocation();
		Rectangle compRect = new Rectangle(comp.getLocationOnScreen().x - 5, comp.getLocationOnScreen().y - 5,
				comp.getBounds().width + 5, comp.getBounds().height + 5);
		if (compRect.contains(point)) {
			return true;
		}
		return false;
	}	
	
	public void recordScriptStep(Component comp,HashMap<String, Object> compInfo,String event, Object value){
		javaAutomation.recordScriptStep(comp, compInfo, event, value);
	}
	
	protected boolean isRecording() {
		return javaAutomation.canRecord();
	}
	
	public JavaAutomationMetadataObject getMetadata(String compFQN){
		return javaAutomation.getMetadata(compFQN);
	}
	
	/**
	 * Always returns the empty string here.
	 */
	public String getAppletPrefix(HashMap<String, Object> compInfo) {
		return "";
	}
	
	/**
	 * One instance receives events from every component registered by addSahiListeners. Each
	 * callback returns at once unless recording is on, and builds identification info before
	 * recording a step.
	 */
	class SahiRecordListeners implements ChangeListener,ListSelectionListener,TreeExpansionListener,TreeSelectionListener,ActionListener,ItemListener,AdjustmentListener{


		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if(!isRecording()){
				return;
			}
			Object source = e.getSource();
			JTree comp = (JTree)source;
			HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),comp);

			if (compInfo == null) {
				return;
			}
			JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
			if (md == null) {
				return;
			}
			Object selectedNode = comp.getLastSelectedPathComponent();
			if(selectedNode==null) return;
			String value = selectedNode.toString();
			recordScriptStep(comp, compInfo, "_setSelected", value);
			
		}

		@Override
		public void treeExpanded(TreeExpansionEvent e) {
			if(!isRecording()){
				return;
			}
			recordJTreeExpandCollapseAction(e,"_expand");

		}

		@Override
		public void treeCollapsed(TreeExpansionEvent e) {
			if(!isRecording()){
				return;
			}
			recordJTreeExpandCollapseAction(e,"_collapse");

		}

		/**
		 * Shared by expand and collapse: records the given API with the text of the path's last
		 * node.
		 */
		private void recordJTreeExpandCollapseAction(TreeExpansionEvent event,String api) {
			JTree comp = (JTree)event.getSource();
			HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),comp);
			if (compInfo == null) {
				return;
			}
			JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
			if (md == null) {
				return;
			}
			TreePath path = event.getPath();
			Object node = path.getLastPathComponent();
			if (node == null) {
				return;
			}
			String value = node.toString();
			recordScriptStep(comp, compInfo, api, value);
	

		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if(!isRecording()){
				return;
			}
			try{
			final Object source = e.getSource();
			if ((e.getValueIsAdjusting())) {
				// do nothing;
			} else {
				if (checkMousePositionOnElement((Component) source)) {
					recordSetSelected(source);
				}
			}
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			if(!isRecording()){
				return;
			}
			final Object source = e.getSource();
			if (!checkMousePositionOnElement((Component) source)) {
				return;
			}
			if (source instanceof JTabbedPane) {
				JTabbedPane comp = (JTabbedPane) source;

				HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
						comp);
				if (compInfo == null) {
					return;
				}
				JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
				if (md == null) {
					return;
				}
				if (!md.getAction().equals("setSelected")) {
					return;
				}

				int selectedIndex = (Integer) javaAutomation.fetch(comp, md.getSelectedIndex());
				String selectedId = null;
				if (selectedIndex == -1) {
					selectedId = "-1";
				} else {
					Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
					argsMap.put("selectedIndex", new ArgumentHolder(selectedIndex));

					selectedId = (String) javaAutomation.fetch(comp, md.getSelectedValue(), argsMap);
				}

				recordScriptStep(comp, compInfo, "_setSelected", selectedId);
			}

			if (source instanceof JSlider) {
				JSlider comp = (JSlider) source;
				if (comp.getValueIsAdjusting()) {
					return;
				}
				HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
						comp);
				if (compInfo == null) {
					return;
				}
				JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
				if (md == null) {
					return;
				}
				if (!md.getAction().equals("setValue")) {
					return;
				}
				recordScriptStep(comp, compInfo, "_setValue", comp.getValue());
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(!isRecording()){
				return;
			}
			Object source = e.getSource();
			if (source instanceof Component) {
				Component comp = (Component) source;
				if (!(comp instanceof AbstractButton)) {
					return;
				}
				if ((comp instanceof JCheckBox || comp instanceof Checkbox) || comp instanceof JMenuItem) {
					return;
				}
				HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
						comp);
				if (compInfo == null) {
					return;
				}
				JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
				if (md == null) {
					return;
				}
				if (!md.getAction().equals("click")) {
					return;
				}
				recordScriptStep(comp, compInfo, "_click", null);
			}

		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if(!isRecording()){
				return;
			}
			try {
				final Object source = e.getSource();
				if (source instanceof Checkbox) {
					Checkbox comp = (Checkbox)source;
					if(comp.getParent()!=null && comp.getParent().getClass().getName().equals(JTable.class.getName())){
						return;
					}
					HashMap<String, Object> compInfo =getComponentIdentificationInfo(getTopMostFrame(comp),comp);
					if (compInfo == null) {
						return;
					}
					recordScriptStep(comp, compInfo,"_click",String.valueOf(comp.getState()));
				} else if (source instanceof JCheckBox) {
					final JCheckBox comp = (JCheckBox) source;
					if(comp.getParent()!=null && comp.getParent().getClass().getName().equals(JTable.class.getName())){
						return;
					}
					final HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),comp);
						if (compInfo == null) {
							return;
						}
						recordScriptStep(comp, compInfo,"_click",String.valueOf(comp.isSelected()));
				}  else {
					Class clazz = javaAutomation.getSignificantMetadataClass(source.getClass());
					String clazzStr = clazz.getName();
					Component comp = (Component) source;
					if(clazzStr.equals("oracle.forms.ui.ExtendedCheckbox") || clazzStr.equals("oracle.ewt.lwAWT.LWCheckbox")) {
						HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),
								comp);
						if (compInfo == null) {
							return;
						}
						JavaAutomationMetadataObject metadataObject = javaAutomation.getSignificantMetadataObject(comp);
						String value = metadataObject.getValue();
						// The metadata value may already name a getter; otherwise "get" is
						// prepended, so "Checked" becomes "getChecked" while "isChecked" is used
						// as given.
						if(!value.startsWith("get") && !value.startsWith("is"))
							value = "get"+value;
						Object val = javaAutomation.invokeMethod(comp, value);
						recordScriptStep(comp, compInfo, "_click", String.valueOf(val));
					}
				}

				if (e.getStateChange() != ItemEvent.SELECTED) {
					// Deselected. Do nothing
					return;
				} else {
					recordSetSelected(source);
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			if(!isRecording()){
				return;
			}
			final Object source = e.getSource();
			if (!checkMousePositionOnElement((Component) source)) {
				return;
			}
			if (source instanceof JScrollBar) {
				final JScrollBar comp = (JScrollBar) source;
				if (e.getValueIsAdjusting()) {
					return;
				}
				HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),comp);
				if (compInfo == null) {
					return;
				}
				JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
				if (md == null) {
					return;
				}
				if (!md.getAction().equals("setValue")) {
					return;
				}
				recordScriptStep(comp, compInfo, "_setValue",comp.getValue());
			} else if(source instanceof java.awt.Scrollbar) {
				final java.awt.Scrollbar comp = (java.awt.Scrollbar) source;
				if (e.getValueIsAdjusting()) {
					return;
				}
				HashMap<String, Object> compInfo = getComponentIdentificationInfo(getTopMostFrame(comp),comp);
				if (compInfo == null) {
					return;
				}
				JavaAutomationMetadataObject md = javaAutomation.getSignificantMetadataObject(comp);
				if (md == null) {
					return;
				}
				if (!md.getAction().equals("setValue")) {
					return;
				}
				recordScriptStep(comp, compInfo, "_setValue",comp.getValue());
			}
		}
		}
}
