package in.co.torlevia.java;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;
import net.sf.torlevia.util.Utils;

/**
 * Holds component metadata by class name and by API name, the last snapshot of open windows, and
 * one-shot mouse offsets per component used by the native drag and drop methods.
 */
public class JavaAutomation {

	protected HashMap<String, JavaAutomationMetadataObject> metadataMap = new HashMap<String, JavaAutomationMetadataObject>();

	private HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap = new HashMap<String, ArrayList<JavaAutomationMetadataObject>>();

	/* Interface for communicating with Sahi */
	protected CommunicatorInterface communicator;

	private JAutoEvents jAutoEvents;
	public Window[] openWindows = null;
	private HashMap<Component, Integer []> xyOffsets = new HashMap<Component, Integer[]>();
	private SahiJavaAgent sahiJavaAgent;
	
	// Builds the applet/frame info and one accessor entry per API type for the given component.
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> getComponentIdentificationInfo(Window window, Component comp) {
		// Returns null when no identifiers are found for the component. Each accessor is then
		// built from the insertion order of this map.
		LinkedHashMap<String, Object> map = getIdentifiersMap(window, comp, (Component) sahiJavaAgent.getAnchorComponent());
		if (map != null && map.size() != 0) {
			JavaAutomationMetadataObject significantMetadataObject = getSignificantMetadataObject(comp);
			String[] javaApiNames = significantMetadataObject.getJavaAPIName().split(",");
			LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) map.get("Index");
			HashMap<String, Object> compInfo = new HashMap<String, Object>();
			compInfo.put("appletName", getAppletOrFrameNameWithIndex(window));
			compInfo.put("frameName", "");
			compInfo.put("compClassName", significantMetadataObject.getSimpleClassName().toLowerCase());
			compInfo.put("jApiName", significantMetadataObject.getJavaAPIName());
			compInfo.put("compFQN", significantMetadataObject.getClassName());
			Object[] accessorArr = new Object[javaApiNames.length];
			int accessorIndex = 0;
			// Each entry of the "Index" map becomes one accessor. Its key is the API type, and its
			// value replaces the "Index" slot in that accessor's shorthand.
			for (Map.Entry<String, Object> indexEntry : indexMap.entrySet()) {
				// Holds one slot per identifier key, in map order, so every accessor lines up
				// position for position.
				Object[] shortHandIdentifiers = new Object[map.keySet().size()];
				int identifierIndex = 0;
				String apiType = indexEntry.getKey();
				Object indexVal = indexEntry.getValue();
				LinkedHashMap<Object, Object> accessorMap = new LinkedHashMap<Object, Object>();
				accessorMap.put("type", apiType);
				for (Map.Entry<String, Object> identifierEntry : map.entrySet()) {
					String identifierKey = identifierEntry.getKey();
					if (identifierKey.equals("Index")) {
						shortHandIdentifiers[identifierIndex] = indexVal;
					} else {
						Object token = identifierEntry.getValue();
						if (token instanceof String) {
							String identifier = token.toString();
							List<Component> similarComps = getSimilarComponentsFromWindow(window, comp, (Component) sahiJavaAgent.getAnchorComponent(), identifier);
							ArrayList<Component> componentListUpdated = getUpdatedCompListFromApiType(apiType, similarComps);
							// disambiguate the identifier with the component's position among matches
							if (componentListUpdated != null && componentListUpdated.size() > 1) {
								// Starts at 1 so the first match keeps the bare identifier. The
								// third match, at j=2, becomes "name[2]". A component not in the
								// list gets no suffix.
								for (int j = 1; j < componentListUpdated.size(); j++) {
									if (componentListUpdated.get(j).equals(comp)) {
										identifier = identifier + "[" + j + "]";
										break;
									}
								}
							}
							// Only string identifiers are quoted. Other tokens go into the
							// shorthand unchanged.
							token = Utils.quoted(identifier);
						}
						shortHandIdentifiers[identifierIndex] = token;
					}
					identifierIndex++;
				}
				accessorMap.put("shortHand", shortHandIdentifiers);
				accessorArr[accessorIndex] = accessorMap;
				accessorIndex++;
			}
			compInfo.put("accessor", accessorArr);
			return compInfo;
		}
		return null;
	}
	
	/**
	 * Keeps only components whose significant metadata class is one of the classes for this API
	 * type, so indexes count within that type.
	 */
	private ArrayList<Component> getUpdatedCompListFromApiType(
			String apiType, List<Component> arr) {
		ArrayList<String> elementClassNameList=new ArrayList<String>();
		getClassListFromApiType(elementClassNameList,apiType);
		ArrayList<Component> componentListUpdated =new ArrayList<Component>();
		for (Component component :arr){
			String componentClassName=getSignificantMetadataClass(component.getClass()).getName();
			if (elementClassNameList.contains(componentClassName)){
				componentListUpdated.add(component);
			}
		}
		return componentListUpdated;
	}

	private ArrayList<Component> getUpdatedCompListFromClassType(
			String className, List<Component> arr) {
		
		ArrayList<Component> componentListUpdated =new ArrayList<Component>();
		for (Component component :arr){
			String componentClassName=getSignificantMetadataClass(component.getClass()).getName();
			if (componentClassName.equals(className)){
				componentListUpdated.add(component);
			}
		}
		return componentListUpdated;
	}
	/**
	 * Counts showing windows with an equal name that come before this one in openWindows. The
	 * first such window keeps the bare name and the second becomes "name[1]". openWindows must
	 * have been set.
	 */
	public String getAppletOrFrameNameWithIndex(Window window) {
		String appletName = getAppletOrFrameName(window);
		int index = 0;
		for (Window w : openWindows) {
			if (w.isShowing()) {
				if (areEqualParams(appletName, getAppletOrFrameName(w))) {
					if (w.equals(window)) {
						break;
					}
					index++;
				}
			}
		}
		return index == 0 ? appletName : appletName + "[" + index + "]";
	}

	/**
	 * Walks up to the outermost Window but stops at the first JDialog, so a dialog counts as its
	 * own top frame. Returns null when there is no Window ancestor.
	 */
	protected Window getTopMostFrame(Component comp) {
		Component topMostFrame = null;
		while (comp != null) {
			if (comp instanceof Window) {
				topMostFrame = comp;
			}
			if (comp instanceof JDialog) {
				break;
			}
			comp = comp.getParent();
		}
		return (Window) topMostFrame;
	}

	

	/**
	 * Created lazily. If creation throws, the field stays null and the next call tries again.
	 */
	public JAutoEvents getEvents() {
		if (jAutoEvents == null) {
			try {
				jAutoEvents = createJAutoEvents();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jAutoEvents;
	}


	public JAutoEvents createJAutoEvents() {
		return new JAutoEvents(this);
	}

	public void printMetadata() {
		for (JavaAutomationMetadataObject m : metadataMap.values()) {
			System.out.println(m);
		}
	}

	

	public void recordScriptStep(Component comp,
			HashMap<String, Object> compInfo, String event, Object value) {
		String windowName = compInfo.get("appletName").toString();
		Window window = (Window) getContainer(windowName);
		String arKey=null;
		String arValue=null;
		String[] arInfoArr=getARKeyValueInfo(window,comp);
		// The anchor key and value are passed only when at least one of them is non-blank;
		// otherwise both go as null.
		if (!Utils.isBlankOrNull(arInfoArr[0])||!Utils.isBlankOrNull(arInfoArr[1])){
			arKey=arInfoArr[0];
			arValue=arInfoArr[1];
		}
		
		communicator.recordScriptStep(comp, compInfo, event, value,arKey,arValue);
	}
	
	
	public void openController() {
		communicator.openController();
	}

	

	public JavaAutomationMetadataObject getMetadata(String compFQN) {
		return metadataMap.get(compFQN);
	}

	public ArrayList<JavaAutomationMetadataObject> getMetadataByAPIName(
			String apiName) {
		return metadataAPIMap.get(apiName);
	}

	
	
	public void closeWindow(String window) {
		Container container = getContainer(window);
		// A JFrame gets WINDOW_CLOSING from a separate thread after 2 seconds, so this call
		// returns at once and the frame's own close handling decides the outcome. A JDialog is
		// disposed at once, and other containers are ignored.
		if (container instanceof JFrame){
			final JFrame frame = (JFrame) container;
			Thread t = new Thread(){
				@Override
				public void run() {
					try {
						Thread.sleep(2*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			};
			t.start();
		}
		else if (container instanceof JDialog){
			JDialog dialog = (JDialog) container;
			dialog.dispose();
		}
		
	}

	public synchronized void setWindows(Window[] windows) {
		this.openWindows = windows;
	}
	/**
	 * Offsets are used once: dragNative and dropNative remove them after reading.
	 */
	public void setXYOffsets(Component comp, int x, int y ){
		xyOffsets.put(comp, new Integer[]{x,y});
	}
	public Integer[] getXYOffsets(Component comp){
		return xyOffsets.get(comp);
	}
	public void removeXYOffsets(Component comp){
		xyOffsets.remove(comp);
	}
	
	//Anchor handling starts	
	private List<Component> getSimilarComponentsFromWindow(Container c,Component comp,Component refComponent) {
		return  getSimilarComponentsFromWindow(c,comp,refComponent,null);
	}
	/**
	 * With an anchor other than the component itself, the search runs inside the anchor when the
	 * component is its descendant, otherwise near it. A null identifier matches any.
	 */
	private List<Component> getSimilarComponentsFromWindow(Container c,Component comp,Component refComponent, String identifier){
		
		Class compClass=getSignificantMetadataClass(comp.getClass());
		if (refComponent!=null && !refComponent.equals(comp)){
			boolean refCompIsParent=isComponentInsideReferenceComponent(comp,refComponent);
			if (refCompIsParent){
				return findComponentsIn((Container)refComponent,identifier, compClass.getName(),null);
			}else{
				return findComponentsNear(refComponent, identifier, compClass.getName());
			}
		}else{
			return findComponents(c,identifier, compClass.getName());
		}
		
	}
	
	public boolean isComponentInsideReferenceComponent(
			Component component, Component anchorComp) {
		// Always false for an anchor that is not a Container.
		if (anchorComp instanceof Container){
			Class compClass=component.getClass();
			compClass=getSignificantMetadataClass(component.getClass());
			ArrayList<Component> childComponents=findComponents((Container)anchorComp,null, compClass.getName());
			if (childComponents.contains(component)){
				return true;
			}
		}
		return false;
	}
	//Anchor handling ends
	
	public void removeSahiListeners(Component comp) throws Exception{
		jAutoEvents.removeSahiListeners(comp);
	}
	public void addSahiListeners(Component comp) throws Exception{
		jAutoEvents.addSahiListeners(comp);
	}
	public void dropNative(Component comp, ComponentInfo  componentInfo, String appletName) throws Exception{
		focusOnElement(comp, appletName);
		// Defaults to 5,5 from the component's corner when no offset was set.
		int x1=5;
		int y1=5;
		if (getXYOffsets(comp)!=null){
			x1 =getXYOffsets(comp)[0];
			y1 =getXYOffsets(comp)[1];
			int compWidth = comp.getWidth();
			int compHeight = comp.getHeight();
			// Negative offsets count from the far edge: -5 on a width of 100 gives 95.
			if (x1< 0){
				x1+=compWidth;
			}
			if (y1< 0){
				y1+=compHeight;
			}
			xyOffsets.remove(comp);
		}
		Double x=comp.getLocationOnScreen().getX();
		Double y=comp.getLocationOnScreen().getY();
		if (comp instanceof JList){
			JList list=(JList)comp;
			setSelected(comp, componentInfo.getValue());
			int selectedIndex = list.getSelectedIndex();
	        list.ensureIndexIsVisible(selectedIndex);
	        y=y+list.indexToLocation(selectedIndex).getY();
		}else if (comp instanceof JTable){
			JTable table=(JTable)comp;
			Object [] cell =componentInfo.getCellInfo();
			if (cell!=null){
				cell=resolveTableCellinfo(cell, table);
				// Returns before moving or releasing the mouse when the cell cannot be resolved.
				if (cell==null){
					return;
				}
				int[] arr=getRowAndCol(cell);
				int row=arr[0];
				int column=arr[1];
				Rectangle cellRect = table.getCellRect(row, column, true);
				x=x+cellRect.x;
				y=y+cellRect.y;
				table.changeSelection(row, column, false, false);
			}else{
				Rectangle tableRect = table.getBounds();
				x=x+tableRect.x;
				y=y+tableRect.y;
			}
			
		}else if (comp instanceof JTree){
			JTree tree= (JTree)comp;
			Rectangle pathBounds=tree.getUI().getPathBounds(tree, tree.getSelectionPath());
			x=x+pathBounds.x;
			y=y+pathBounds.y;
			
		}else if (comp instanceof JTextComponent){
			Rectangle visibleRect=((JTextComponent)comp).getVisibleRect();
			x=x+visibleRect.x;
			y=y+visibleRect.y;
			// Text components are aimed at the corner of their visible area, ignoring offsets.
			x1=0;
			y1=0;
		}
		
		 Robot robot = new Robot();
	     robot.mouseMove(x.intValue()+x1, y.intValue()+y1);
	     Thread.sleep(100);
	    
	     // Only releases. The matching press is done by dragNative.
	     robot.mouseRelease(InputEvent.BUTTON1_MASK);
	    
	}
	public void dragNative(Component comp, ComponentInfo  componentInfo, String appletName) throws Exception{
		focusOnElement(comp, appletName);
		int x1=5;
		int y1=5;
		if (getXYOffsets(comp)!=null){
			x1 =getXYOffsets(comp)[0];
			y1 =getXYOffsets(comp)[1];
			int compWidth = comp.getWidth();
			int compHeight = comp.getHeight();
			if (x1< 0){
				x1+=compWidth;
			}
			if (y1< 0){
				y1+=compHeight;
			}
			xyOffsets.remove(comp);
		}
		Double x=comp.getLocationOnScreen().getX();
		Double y=comp.getLocationOnScreen().getY();
		if (comp instanceof JList){
			JList list=(JList)comp;
			setSelected(comp, componentInfo.getValue());
			int selectedIndex = list.getSelectedIndex();
	        list.ensureIndexIsVisible(selectedIndex);
	        // Read again after scrolling, since scrolling the index into view can move the list on
	        // screen.
	        y=list.getLocationOnScreen().getY();
	        y=y+list.indexToLocation(selectedIndex).getY();
		}else if (comp instanceof JTable){
			JTable table=(JTable)comp;
			Object [] cell =componentInfo.getCellInfo();
			cell=resolveTableCellinfo(cell, table);
			int[] arr=getRowAndCol(cell);
			int row=arr[0];
			int column=arr[1];
			Rectangle cellRect = table.getCellRect(row, column, true);
			x=x+cellRect.x;
			y=y+cellRect.y;
			table.changeSelection(row, column, false, false);
		}else if (comp instanceof JTree){
			JTree tree= (JTree)comp;
			int matchedRow=fetchIndexFromList(tree, componentInfo.getValue());
			// Returns without pressing when no row matches or the selection did not take.
			if (matchedRow==-1){
				return;
			}
			tree.setSelectionRow(matchedRow);
			tree.scrollRowToVisible(matchedRow);
			if (tree.getLeadSelectionRow()==-1){
				return;
			}
			Rectangle pathBounds=tree.getRowBounds(matchedRow);
			x=tree.getLocationOnScreen().getX();
			y=tree.getLocationOnScreen().getY();
			x=x+pathBounds.x;
			y=y+pathBounds.y;
		}
		
		 Robot robot = new Robot();
	     robot.mouseMove(x.intValue()+x1, y.intValue()+y1);
	     Thread.sleep(100);
	   
	     // The button stays pressed so that dropNative can release it over the target.
	     robot.mousePress(InputEvent.BUTTON1_MASK);
	}
	
	
	public void dragDropNative(Component compDraggable, Component compDroppable, String appletName, ComponentInfo compInfoDrag, ComponentInfo compInfoDrop) throws Exception{
		try{
			dragNative(compDraggable,compInfoDrag,appletName);
			// Pauses after the press before moving to the drop target.
			Thread.sleep(100);
			dropNative(compDroppable,compInfoDrop,appletName);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void processIdentifyAndDisplay(Component comp) throws Exception {
		Window window=jAutoEvents.getTopMostFrame(comp);
		printToController(window,comp);
		highlight(comp);
		
	}
	public void processTreeExpandCollapse(Component comp, Object value, boolean isExpand) throws Exception {
		JTree tree=(JTree)comp;
		int matchedRow=fetchIndexFromList(comp, value);
		TreePath treePath = tree.getPathForRow(matchedRow);
		if (isExpand){
			tree.expandPath(treePath);
		}else{
			tree.collapsePath(treePath);
		}
	}
	/**
	 * Returns "" for non-text components and when nothing is selected.
	 */
	public String getSelectionText(Component comp, String appletName) throws Exception {
		if (!(comp instanceof JTextComponent) && !(comp instanceof TextComponent)){
			return "";
		}
		focusOnElement(comp,appletName);
		JavaAutomationMetadataObject mo = metadataMap.get(getSignificantMetadataObject(comp).getClassName());
		Object selectedText=fetch(comp, mo.getSelectedValue());
		return  (selectedText== null) ? "" : selectedText.toString();
		
	}
	
		
	
	public void getSelectedRange(Component comp, String appletName, int rangeStart, int rangeEnd) throws Exception {
		if (comp instanceof JTextComponent || comp instanceof TextComponent){
			focusOnElement(comp,appletName);
			Class[] argClasses={int.class,int.class};
			Object[] argValues={rangeStart,rangeEnd};
			invokeMethod(comp, "select", argClasses, argValues);
		}
		
	}
	
	public void getSelectedTextRange(Component comp, String appletName, String searchText, String cursorMove) throws Exception {
		if (comp instanceof JTextComponent || comp instanceof TextComponent){
			focusOnElement(comp,appletName);
			String textFieldValue="";
			if (comp instanceof JTextComponent){
				textFieldValue=((JTextComponent)comp).getText();
			}else if (comp instanceof TextComponent){
				textFieldValue=((TextComponent)comp).getText();
			}
			int index=0;
			// A search text like "foo[2]" selects the zero-based third occurrence of "foo".
			if (searchText.indexOf("[")!=-1){
				index=getElementIndex(searchText);
				searchText=getElementName(searchText);
			}
			if (cursorMove.equals("before")){
				invokeMethod(comp, "setCaretPosition", int.class, getNthIndexRegex(textFieldValue,searchText,index)[0]);	
			}else if (cursorMove.equals("after")){
				invokeMethod(comp, "setCaretPosition", int.class, getNthIndexRegex(textFieldValue,searchText,index)[1]);	
			}else{ 
				invokeMethod(comp, "select", new Class[]{int.class,int.class}, getNthIndexRegex(textFieldValue,searchText,index));
			}
		}
	}
	/**
	 * Finds the zero-based nth match. Surrounding slashes are stripped when the text is longer
	 * than two characters. With "a b a", "a" and n=1 it returns {4,5}. With no such match it
	 * returns {0,0}.
	 */
	public Object[] getNthIndexRegex(String source, String pattern, int n){
		if ((pattern.length()>2) && (pattern.startsWith("/")) && (pattern.endsWith("/"))){
			pattern = pattern.substring(1, pattern.length()- 1);
		}
		
	    Pattern p = Pattern.compile(pattern);
	    int count = 0;
	    Matcher m = p.matcher(source);
	    while (m.find()){
	        if (count == n){
	        	return new Object[]{m.start(),m.end()};
	        }
	        count++;
	    }    
	    return new Object[]{0,0};
	}
	/**
	 * Accumulators for the recursive getPositionRelativeToTopFrame. getPosition resets them before
	 * each use.
	 */
	int getX = 0,getY = 0;
	public int[] getPosition(Component comp, boolean nativePosition) {
		if (nativePosition) {
			return new int[]{comp.getLocationOnScreen().x, comp.getLocationOnScreen().y};
		}
		getX = 0;
		getY = 0;
		int[] compPosXY = getPositionRelativeToTopFrame(comp);
		Point topFramePosXY = getTopMostFrame(comp).getLocation();
		// The summed offsets run up to the root, so the top frame's own location is subtracted to
		// make the result relative to it.
		return new int[]{compPosXY[0]-topFramePosXY.x, compPosXY[1]-topFramePosXY.y};
	}

	public int[] getDimensions(Component comp) {
		Dimension size = comp.getSize();
		return new int[]{size.width,size.height};
	}
	
	
	/**
	 * Adds each ancestor's x and y to the running totals. Calling this without zeroing getX and
	 * getY first adds to the previous result.
	 */
	public int[] getPositionRelativeToTopFrame(Component comp) {
		getX=getX+comp.getX();
		getY=getY+comp.getY();
		
		if (comp.getParent() != null){
			getPositionRelativeToTopFrame(comp.getParent());
		}
		return new int[]{getX,getY};
		
	}
	
	
	public String[] getOptions(Component comp) {
		// Looked up by the exact runtime class name, so metadata must exist for that class. Each
		// option is fetched with the argument "i" set to its index.
		JavaAutomationMetadataObject metadata = metadataMap.get(comp.getClass().getName());
		int itemCount = (Integer) fetch(comp, metadata.getItemCount());		
		String[] options = new String[itemCount];
		for (int i = 0; i < itemCount; i++) {
			Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
			argsMap.put("i", new ArgumentHolder(i));
			String value = (String) fetch(comp, metadata.getMatchWith(),argsMap);
			options[i] = value;
		}
		return options;
	}
	/**
	 * Returns null if building the list throws, for example before setWindows has run.
	 */
	public Object[] processGetWindows() {
		try {
			int size =openWindows.length;
			Object[] openWindows2=new Object[size];
			for (int i=0; i< size; i++){
				HashMap<Object,Object> windowAttributesMap=new HashMap<Object,Object>();
		 		windowAttributesMap.put("windowTitle",getAppletOrFrameNameWithIndex(openWindows[i]));
		 		windowAttributesMap.put("windowName",openWindows[i].getName());
		 		openWindows2[i]=windowAttributesMap;
		 	}
			return openWindows2;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Empty for non-tables; otherwise rows first, then columns.
	 */
	public List<Integer> processGetTableSize(Component comp) {
		List<Integer> tableSize=new ArrayList<Integer>();
		
		if (comp instanceof JTable){
			JTable table = (JTable)comp;
			tableSize.add(table.getRowCount());
			tableSize.add(table.getColumnCount());
		}
		return tableSize;
	}
}
