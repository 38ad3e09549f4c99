package in.co.torlevia.java;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalScrollButton;
import javax.swing.tree.TreePath;

public class JavaAutomation {
	/**
	 * Pending click offsets per component as {x, y}. Each entry is used by the next click on that
	 * component and then removed.
	 */
	private HashMap<Component,Integer[]> xyOffsets = new HashMap<Component, Integer[]>();

	/**
	 * Sends synthetic key events straight to the component and then moves the caret to the end of
	 * its text. The getter named by the metadata must return a non-null String.
	 */
	private void simulateKeyEvent(String eventType, Component comp, int keyCode, char keyChar, String combo) {
		JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
		int modifiers = getKeyEventModifier(combo);
		KeyEvent keyEventPressed = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
		KeyEvent keyEventTyped = new KeyEvent(comp, KeyEvent.KEY_TYPED,
				System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, keyChar);
		KeyEvent keyEventReleased = new KeyEvent(comp, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
		comp.requestFocus();
		// KEYUP sends only the release and KEYDOWN only the press. Any other type sends press,
		// typed and release.
		if(eventType.equals("KEYUP")){
			comp.dispatchEvent(keyEventReleased);
		}else if(eventType.equals("KEYDOWN")){
			comp.dispatchEvent(keyEventPressed);
		}else{
			comp.dispatchEvent(keyEventPressed);
			comp.dispatchEvent(keyEventTyped);
			comp.dispatchEvent(keyEventReleased);
		}

		String currentText = (String)invokeMethod(comp,"get" + metadata.getValue());
		invokeMethodPrimitiveDataType(comp,"setCaretPosition", "int", currentText.length());
	}

	public void processTypeCustom(Component comp,Object value1) throws Exception {
		String value = value1.toString();
		// Non-ASCII characters become '?' here, so such a character gets the key code for '?'
		// while keyChar still holds the real character.
		byte[] charCodes = value.getBytes("US-ASCII");
		for(int i=0 ; i< value.length(); i++) {
			char keyChar = value.charAt(i);
			int charCode = charCodes[i];
			int keyCode = getKeyCode(charCode);
			String combo="";
			
			// Only codes 65 to 90 ('A' to 'Z') get SHIFT. For example, 'Q' (81) is shifted, but
			// '!' is not.
			boolean isShift = charCode >= 65 && charCode <= 90;
			if (isShift)
			{
				combo += "|SHIFT|";
			}
			simulateKeyEventCustom(comp, keyCode, keyChar, combo);
			// The pause blocks the calling thread for 200 ms per character, so a 10-character
			// value takes about 2 seconds.
			Thread.sleep(200);
		}
	}
	
	public void simulateKeyEventCustom(Component comp,int keyCode, char keyChar, String combo) {
		int modifiers = getKeyEventModifier(combo);

		KeyEvent keyEventPressed = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
		// KeyEvent requires VK_UNDEFINED as the key code of a KEY_TYPED event. Only the press and
		// release events carry the real key code.
		KeyEvent keyEventTyped = new KeyEvent(comp, KeyEvent.KEY_TYPED,
				System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, keyChar);
		KeyEvent keyEventReleased = new KeyEvent(comp, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);

		comp.requestFocus();
		comp.dispatchEvent(keyEventPressed);
		comp.dispatchEvent(keyEventTyped);
		comp.dispatchEvent(keyEventReleased);
	}

	// Later checks override earlier ones, so combined keys yield the combined mask.
	private int getKeyEventModifier(String combo) {
		int modifiers = 0;
		if(combo.indexOf("SHIFT") != -1)
			modifiers = InputEvent.SHIFT_MASK;
		if(combo.indexOf("CTRL") != -1)
			modifiers = InputEvent.CTRL_MASK;
		if(combo.indexOf("ALT") != -1)
			modifiers = InputEvent.ALT_MASK;
		if(combo.indexOf("CTRL") != -1 && combo.indexOf("ALT") != -1)
			modifiers = InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
		if(combo.indexOf("CTRL") != -1 && combo.indexOf("SHIFT") != -1)
			modifiers = InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
		if(combo.indexOf("ALT") != -1 && combo.indexOf("SHIFT") != -1)
			modifiers = InputEvent.ALT_MASK | InputEvent.SHIFT_MASK;
		if(combo.indexOf("CTRL") != -1 && combo.indexOf("ALT") != -1 && combo.indexOf("SHIFT") != -1)
			modifiers = InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK;
		return modifiers;
	}

	public void clickElement(Component comp,String clickType,String combo,ComponentInfo componentInfo) {
		clickElement(comp, clickType, combo, componentInfo, null);
	}

	public void clickElement(final Component comp,final String clickType,final String combo,final ComponentInfo componentInfo,
			final ComponentInfo parentComponentInfo) {
		// Runs later on the event dispatch thread, so this method returns before the click happens
		// and throws nothing to the caller.
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						// The checkbox or tree expansion state is recorded before the click. The
						// check after the click can then force exactly one toggle if the synthetic
						// events did not change it.
						boolean initialStage=false;
						if(comp instanceof JCheckBox){
							JCheckBox cb = (JCheckBox)comp;
							initialStage = cb.isSelected();
						}
						if((comp instanceof JTree )&& ("DOUBLE_CLICK".equals(clickType))){
							JTree tree = (JTree) comp;
							Object value = componentInfo.getValue();
							int matchedRow = fetchIndexFromList(comp,value);
							TreePath treePath = tree.getPathForRow(matchedRow);
							initialStage = tree.isExpanded(treePath);
						}
						JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
						boolean isDoClick = metadata.isDoClick();
						// A registered offset skips doClick so that the click lands at that point.
						// The two excluded button types always go through mouse events instead.
						if(comp instanceof AbstractButton && isDoClick && !(comp instanceof MetalScrollButton) && !comp.getClass().getName().equals("javax.swing.plaf.basic.BasicInternalFrameTitlePane$NoFocusButton") && xyOffsets.get(comp)==null){
							((AbstractButton)comp).doClick();
						}else if(comp instanceof Checkbox){
							Checkbox cb = (Checkbox)comp;
							// The AWT Checkbox is toggled directly rather than by mouse events.
							cb.setState(!cb.getState());
						}else{
							// The default point is 5,5 inside the component. A negative offset
							// counts from the right or bottom edge: a width of 100 with x = -10
							// gives 90.
							int x=5;
							int y=5;
							if(getXYOffsets(comp)!=null){
								x=getXYOffsets(comp)[0];
								y=getXYOffsets(comp)[1];
								int compWidth = comp.getWidth();
								int compHeight = comp.getHeight();
								if(x<0) x+=compWidth;
								if(y<0) y += compHeight;
								xyOffsets.remove(comp);
							}
							if(comp instanceof JTable){
								JTable table = (JTable)comp;
								Object[] cell = componentInfo.getCellInfo();
								if(cell!=null){
									cell = resolveTableCellinfo(cell, table);
									if(cell==null) return;
									// The point is replaced by the cell's top-left corner, so the
									// default or offset point is not added here.
									Rectangle cellRect = table.getCellRect((Integer)cell[0],(Integer)cell[1],true);
									x=(int) cellRect.getX();
									y=(int) cellRect.getY();
								}else if(componentInfo.getValue()!=null){ // case of a click on a column header
									Object val = componentInfo.getValue();
									cell = new Object[2];
									if(val instanceof Integer){
										cell[0]=0;
										cell[1]=val;
									}
									if(val instanceof Double){
										cell[0]=0;
										cell[1]=((Double)val).intValue();
									}else if(val instanceof String){
										cell[0]=0;
										cell[1]=getTableColIndex(table,val.toString());
									}
									if(cell[1]==null) return;
									if(cell[0] instanceof Double){
										cell[0]=(int)((Double)cell[0]).doubleValue();
									}
									if(cell[1] instanceof Double){
										cell[1]=(int)((Double)cell[1]).doubleValue();
									}
									Rectangle cellRect = table.getCellRect((Integer)cell[0],(Integer)cell[1],true);
									x += cellRect.getX();
									// The row-0 cell position is moved up by one row height and
									// sent to the table header rather than the table.
									y += cellRect.getY()-table.getRowHeight();
									Component newComp = table.getTableHeader();
									dispatchMouseEvents(newComp, clickType, combo, x, y);
									return;
								}
							}else if(comp instanceof JTree){
								Object treeNodeValue = componentInfo.getValue();
								try {
									setSelected(comp, treeNodeValue);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// If setSelected failed, this still reads the current lead
								// selection row.
								int selectedIndex = (Integer)fetch(comp,"getLeadSelectionRow");
								JTree tree = (JTree)comp;
								Rectangle rectangle = tree.getRowBounds(selectedIndex);
								y += rectangle.getY();
								x += rectangle.getX();
							}else if(comp instanceof JList){
								Object val = componentInfo.getValue();
								try {
									setSelected(comp, val);
								} catch (Exception e) {
									e.printStackTrace();
								}
								JList list = (JList)comp;
								int index = list.getSelectedIndex();
								Point point = list.indexToLocation(index);
								y += point.getY();
								x += point.getX();
							}
							dispatchMouseEvents(comp, clickType, combo, x, y);
						}
						// If the click left the checkbox or tree node unchanged, it is toggled
						// here so that one click always flips the state once.
						if(comp instanceof JCheckBox){
							JCheckBox cb = (JCheckBox)comp;
							if(cb.isSelected()==initialStage) cb.setSelected(!initialStage);
						}else if((comp instanceof JTree )&& ("DOUBLE_CLICK".equals(clickType))){
							JTree tree = (JTree) comp;
							Object value = componentInfo.getValue();
							int matchedRow = fetchIndexFromList(comp,value);
							TreePath treePath = tree.getPathForRow(matchedRow);
							if(tree.isExpanded(treePath)==initialStage){
								if(initialStage==false) tree.expandPath(treePath);
								else tree.collapsePath(treePath);
							}
						}
					}
				});

	}

	 public String getTableCellValue(HashMap<String, RelationObject> relationObjects,Component refrencedComp){
			String value="";
			ComponentInfo refrencedComponentCompInfo = (ComponentInfo)relationObjects.get("_in").componentInfo;
			if(refrencedComp instanceof JTable){
				JTable table = (JTable)refrencedComp;
				Object[] cell = resolveTableCellinfo(refrencedComponentCompInfo.getCellInfo(), table);
				if(cell==null) return "";
				value = table.getValueAt((Integer)cell[0], (Integer)cell[1]).toString();
			}
			return value;
		}

	 /**
	  * The cell is {row, column} and the array passed in is changed in place. A column name is
	  * looked up by header text. Failing that, a row given as text is found by cell value and
	  * gives both indices. Double indices are truncated, so 2.0 becomes 2. Returns null when the
	  * column cannot be resolved.
	  */
	 public Object[] resolveTableCellinfo(Object[] cell,JTable table){
			if(cell[1]!=null && cell[1] instanceof String){
				cell[1]=getTableColIndex(table,cell[1].toString());
			}else if(cell[0] instanceof String){
				cell = getRowColumnIndexOfCellValue(table,cell[0].toString());
				if(cell==null) return null;
			}
			if(cell[1]==null) return null;
			if(cell[0] instanceof Double){
				cell[0]=(int)((Double)cell[0]).doubleValue();
			}
			if(cell[1] instanceof Double){
				cell[1]=(int)((Double)cell[1]).doubleValue();
			}
			return cell;
		}

	 /**
	  * Returns the first column whose header text matches exactly, or null, which callers treat as
	  * "do not click".
	  */
	 public Integer getTableColIndex(JTable table,String identifier){
			Integer index = null;
			int count = table.getColumnCount();
			for(int i=0;i<count;i++){
				String colName = table.getColumnName(i);
				if(colName!=null && colName.equals(identifier)) return i;
			}
			return index;
		}


	/**
	 * All events share one timestamp and are sent as press, release, click, then an ActionEvent.
	 * clickCount is 2 only for DOUBLE_CLICK, and popupTrigger is set only for RIGHT_CLICK.
	 */
	public void dispatchMouseEvents(Component comp, String clickType, String combo, int x, int y) {
		int clickCount = 1;
		boolean popupTrigger = clickType.equals("RIGHT_CLICK");
		int mouseEventModifier = getMouseEventModifier(clickType, combo);
		long currentTimeMillis = System.currentTimeMillis();
		if (clickType.equals("DOUBLE_CLICK")) {
			clickCount = 2;
		}
		MouseEvent mouseClicked = new MouseEvent(comp,MouseEvent.MOUSE_CLICKED,currentTimeMillis,mouseEventModifier,x,y,clickCount,popupTrigger);
		MouseEvent mousePressed = new MouseEvent(comp,MouseEvent.MOUSE_PRESSED,currentTimeMillis,mouseEventModifier,x,y,clickCount,popupTrigger);
		MouseEvent mouseReleased = new MouseEvent(comp,MouseEvent.MOUSE_RELEASED,currentTimeMillis,mouseEventModifier,x,y,clickCount,popupTrigger);
		String actionCommand = (String)invokeMethod(comp,"getActionCommand");
		ActionEvent actionEvent = new ActionEvent(comp,ActionEvent.ACTION_PERFORMED,actionCommand);
		comp.dispatchEvent(mousePressed);
		comp.dispatchEvent(mouseReleased);
		comp.dispatchEvent(mouseClicked);
		comp.dispatchEvent(actionEvent);
	}

	private Object[] getRowColumnIndexOfCellValue(JTable table, String val) {
		int columnCount = table.getColumnCount();
		int rowCount = table.getRowCount();
		int index=0;
		// A value containing "[" is split into a name and an occurrence index. Matches are counted
		// from zero in row-major order, so index 1 returns the second matching cell.
		if(val.indexOf("[")!=-1){
			index = getElementIndex(val);
			val = getElementName(val);
		}
		int checkIndex = 0;
		for(int i=0;i<rowCount;i++){
			for(int j=0;j<columnCount;j++){
				Object value = table.getValueAt(i, j);
				if(value!=null && areEqualParams(val, value.toString())){
					if(checkIndex==index){
						return new Object[]{i,j};
					}else{
						checkIndex++;
					}
				}
			}
		}
		return null;
	}

	public void clickNativeOnElement(Component comp, ComponentInfo componentInfo, String appletName, String combo,boolean isRight,boolean isDouble) throws Exception{
		clickNativeOnElement(comp, componentInfo, appletName, combo, isRight, isDouble, null);
	}
	
	/**
	 * Moves the real pointer with Robot, which needs screen coordinates. The base component must
	 * be showing on screen, or getLocationOnScreen throws. Offsets default to 0 here and are added
	 * after every adjustment.
	 */
	public void clickNativeOnElement(Component comp,ComponentInfo componentInfo,String appletName,String combo,boolean isRight,boolean isDouble,ComponentInfo parentComponentInfo) throws Exception {
		int x1 = 0; 
		int y1 = 0;
		Component baseComp = getBaseComp(comp, parentComponentInfo);
		if(getXYOffsets(comp)!=null){
			x1 = getXYOffsets(comp)[0];
			y1 = getXYOffsets(comp)[1];
			int compWidth = comp.getWidth();
			int compHeight = comp.getHeight();
			if(x1<0) x1 += compWidth;
			if(y1<0) y1 += compHeight;
			xyOffsets.remove(comp);
		}
		Double x = baseComp.getLocationOnScreen().getX();
		Double y = baseComp.getLocationOnScreen().getY();
		if(comp instanceof JTable){
			JTable table = (JTable)comp;
			Object[] cell= componentInfo.getCellInfo();
			if(cell!=null){
				cell = resolveTableCellinfo(cell, table);
				if(cell==null) return;
				Rectangle cellRect = table.getCellRect((Integer)cell[0],(Integer)cell[1],true);
				x += cellRect.getX();
				y += cellRect.getY();
			}else if(componentInfo.getValue()!=null){
				Object val = componentInfo.getValue();
				cell = new Object[2];
				if(val instanceof Integer){
					cell[0]=0;
					cell[1]=val;
				}else if(val instanceof String){
					cell[0]=0;
					cell[1]=getTableColIndex(table,val.toString());
				}
				if(cell[1]==null) return;
				if(cell[0] instanceof Double){
					cell[0]=(int)((Double)cell[0]).doubleValue();
				}
				if(cell[1] instanceof Double){
					cell[1]=(int)((Double)cell[1]).doubleValue();
				}
				Rectangle cellRect = table.getCellRect((Integer)cell[0],(Integer)cell[1],true);
				x += cellRect.getX();
				y += cellRect.getY()-table.getRowHeight();
			}
		}else if(comp.getClass().getName().equals("oracle.ewt.toolBar.ToolBar") && componentInfo.getValue()!=null && !"".equals(componentInfo.getValue().toString())){
			Object[] items = (Object[])fetch(comp,"getItems");
			for(Object toolBarItem:items){
				String helpText = (String)fetch(toolBarItem,"getHelpText");
				if(areEqualParams(componentInfo.getValue().toString(), helpText)){
					Point point = (Point)fetch(toolBarItem,"getLocation");
					x += point.getX();
					y += point.getY();
					break;
				}
			}
		}else if(comp.getClass().getName().equals("oracle.forms.ui.VTList") && componentInfo.getValue()!=null && !"".equals(componentInfo.getValue().toString())){
			setSelected(comp, componentInfo.getValue());
			int selectedIndex = (Integer)fetch(comp,"getSelectedIndex");
			int firstVisibleIndex = (Integer)fetch(comp,"getFirstVisibleIndex");
			// Counted from the first visible row: selected 7, first visible 5 and row height 20
			// move y down by 40.
			int rowNumber = selectedIndex - firstVisibleIndex;
			int rowHeight = (Integer)fetch(comp,"getRowHeight");
			y += rowHeight * rowNumber;
		}else if(comp instanceof JTree && componentInfo!=null && componentInfo.getValue()!=null && !"".equals(componentInfo.getValue().toString())){
			Object treeNodeValue = componentInfo.getValue();
			if(parentComponentInfo!=null){
				HashMap<String, RelationObject> relationObjects = parentComponentInfo.getRelations();
				// A non-empty relation map must contain "_in".
				if(relationObjects.size()>0){
					Component refrencedComp = (Component)(relationObjects.get("_in").element);
					if(refrencedComp instanceof JTable){
						String value = getTableCellValue(relationObjects,refrencedComp);
						// The click is skipped unless the related table cell's text matches the
						// tree node value.
						if(!areEqualParams(treeNodeValue.toString(), value.toString())) return;
					}
				}
			}
			setSelected(comp,treeNodeValue);
			int selectedIndex = (Integer)fetch(comp,"getLeadSelectionRow");
			JTree tree = (JTree)comp;
			Rectangle rectangle = tree.getRowBounds(selectedIndex);
			y += rectangle.getY();
			x += rectangle.getX();
		}
		Robot robot = new Robot();
		robot.mouseMove(x.intValue()+x1, y.intValue()+y1);
		// Modifier keys are held down across the click with 50 ms pauses so that the target sees
		// them pressed. Each key is released afterwards.
		if(!"".equals(combo)){
			if(combo.indexOf("ALT")!=-1)robot.keyPress(KeyEvent.VK_ALT);
			if(combo.indexOf("SHIFT")!=-1)robot.keyPress(KeyEvent.VK_SHIFT);
			if(combo.indexOf("CTRL")!=-1)robot.keyPress(KeyEvent.VK_CONTROL);
			if(combo.indexOf("META")!=-1)robot.keyPress(KeyEvent.VK_META);
			if(combo.indexOf("WINDOWS")!=-1) robot.keyPress(KeyEvent.VK_WINDOWS);
			robot.delay(50);
		}
		if(isRight){
			robot.mousePress(InputEvent.BUTTON3_MASK);
			robot.mouseRelease(InputEvent.BUTTON3_MASK);
		}else if(isDouble){
			robot.mousePress(InputEvent.BUTTON1_MASK);
			robot.delay(50);
			robot.mouseRelease(InputEvent.BUTTON1_MASK);
			robot.mousePress(InputEvent.BUTTON1_MASK);
			robot.delay(50);
			robot.mouseRelease(InputEvent.BUTTON1_MASK);
		}else{
			robot.mousePress(InputEvent.BUTTON1_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_MASK);
		}
		if(!"".equals(combo)){
			robot.delay(50);
			if(combo.indexOf("ALT")!=-1)robot.keyRelease(KeyEvent.VK_ALT);
			if(combo.indexOf("SHIFT")!=-1)robot.keyRelease(KeyEvent.VK_SHIFT);
			if(combo.indexOf("CTRL")!=-1)robot.keyRelease(KeyEvent.VK_CONTROL);
			if(combo.indexOf("META")!=-1)robot.keyRelease(KeyEvent.VK_META);
			if(combo.indexOf("WINDOWS")!=-1)robot.keyRelease(KeyEvent.VK_WINDOWS);
		}		
	}

	/**
	 * Uses the "_in" related element as the coordinate origin when one exists. Otherwise it uses
	 * the component itself.
	 */
	public Component getBaseComp(Component comp,ComponentInfo parentComponentInfo){
		Component baseComp = comp;
		if(parentComponentInfo!=null){
			HashMap<String, RelationObject> relationObjects = parentComponentInfo.getRelations();
			if(relationObjects.size()>0){
				Component refrencedComp = (Component)(relationObjects.get("_in").element);
				if(refrencedComp!=null)baseComp=refrencedComp;
			}
		}
		return baseComp;
	}
}
