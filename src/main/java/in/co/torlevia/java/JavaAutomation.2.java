package in.co.torlevia.java;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import org.mozilla.javascript.NativeArray;

public class JavaAutomation {

	/**
	 * Resolves a dotted path against object by reflection, one segment per call, recursing on each
	 * result. A null result at any step ends the chain with null. "name(args)" calls a method,
	 * "name:field" reads a field, and a bare "name" becomes the getter "getName".
	 */
	public static Object fetch(Object object, String attribute, Map<String, ArgumentHolder> argsMap) {

		if(object == null) return null;
		Object obj = null;
		
		String firstAttribute = attribute;
		// Only the text before the first dot is handled here, so neither arguments nor their
		// values may contain dots.
		if(attribute.indexOf(".") != -1) firstAttribute = attribute.substring(0, attribute.indexOf("."));
		
		if(firstAttribute.contains("(")) {
			// Arguments run from the first "(" to the first ")"; nested parentheses are not
			// supported.
			String args = firstAttribute.substring(firstAttribute.indexOf("(") + 1, firstAttribute.indexOf(")")).trim();
			String methodName = firstAttribute.substring(0, firstAttribute.indexOf("(")).trim();
			if(args.length() == 0) {
				obj = invokeMethod(object, methodName, new Class[]{}, new Object[]{});
			} else {
				String[] argNames = args.split(",");
				Object[] argValues = new Object[argNames.length];
				Class[] argClasses = new Class[argNames.length];
				for(int i = 0; i < argNames.length; i++) {
					String argName = argNames[i].trim();
					// Names bound in argsMap supply both the value and its declared class; any
					// other token is read as "type:value".
					ArgumentHolder argumentHolder = argsMap.get(argName);
					if(argumentHolder != null) {
						argValues[i] = argumentHolder.getValue();
						argClasses[i] = argumentHolder.getArgClass();
					} else {
						try {
							String className = argName.split(":")[0];
							if(className.indexOf("_") != -1) {
								// Underscores stand for dots in class names, because a dot would
								// end the path segment; "java_lang_String:abc" gives String.class
								// with the value "abc" passed as unconverted text.
								Class clazz = Class.forName(className.replace("_", "."));
								argClasses[i] = clazz;
								argValues[i] = argName.split(":")[1];
							} 
							else if(className.equalsIgnoreCase("int")) {
								// Primitive TYPE classes make getMethod match primitive
								// parameters, so "int:3" finds m(int) rather than m(Integer).
								argClasses[i] = Integer.TYPE;
								argValues[i] = Integer.parseInt(argName.split(":")[1]);
							} 
							else if(className.equalsIgnoreCase("double")) {
								argClasses[i] = Double.TYPE;
								argValues[i] = Double.parseDouble(argName.split(":")[1]);
							} 
							else if(className.equalsIgnoreCase("boolean")) {
								argClasses[i] = Boolean.TYPE;
								argValues[i] = Boolean.parseBoolean(argName.split(":")[1]);
							} 
							else if(className.equalsIgnoreCase("float")) {
								argClasses[i] = Float.TYPE;
								argValues[i] = Float.parseFloat(argName.split(":")[1]);
							} 
							else if(className.equalsIgnoreCase("long")) {
								argClasses[i] = Long.TYPE;
								argValues[i] = Long.parseLong(argName.split(":")[1]);
							} 
							else if(className.equalsIgnoreCase("short")) {
								argClasses[i] = Short.TYPE;
								argValues[i] = Short.parseShort(argName.split(":")[1]);
							} 
						} catch (Exception e) {
							// A bad token is only printed, and its slot is left partly or wholly
							// null.
							e.printStackTrace();
						}
					}
				}
				obj = invokeMethod(object, methodName, argClasses, argValues);
			}
		} else {
			String methodName = firstAttribute;
			if(methodName.indexOf(":field") != -1) {
				String fieldName = methodName.substring(0, methodName.indexOf(":field"));
				obj = getFieldObject(object, fieldName);
			} else {
				// "Model" becomes "getModel", while "isEnabled" and "getSize" are used unchanged.
				if(!methodName.startsWith("get") && !methodName.startsWith("is")) methodName = "get" + methodName;
				obj = invokeMethod(object, methodName, new Class[]{}, new Object[]{});
			}
		}
		if(attribute.indexOf(".") == -1) return obj;
		return fetch(obj, attribute.substring(attribute.indexOf(".") + 1), argsMap);
	}

	/**
	 * getMethod finds only public methods, inherited ones included. Every failure returns null, so
	 * a failed call looks the same as a call that returned null.
	 */
	public static Object invokeMethod(Object obj, String methodName, Class[] argClasses, Object[] argValues) {
		Method method;
		Class clazz = obj.getClass();
		try {
			method = clazz.getMethod(methodName, argClasses);
			Object invoke = null;
			try {
				invoke = method.invoke(obj, argValues);
			} catch (IllegalAccessException e) {
				// A public method declared in a class the caller cannot access throws
				// IllegalAccessException; making it accessible lets the second call go through.
				method.setAccessible(true);
				invoke = method.invoke(obj, argValues); 
			}
			return invoke;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("Attribute " + methodName + " not Found.");
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The select-action expression can refer to index by the name matchedIndex.
	 */
	public void setSelected(Component comp, JavaAutomationMetadataObject metadata, int index) {

		if(comp == null) {
			return;
		}
		try {
			Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
			argsMap.put("matchedIndex", new ArgumentHolder(index));
			fetch(comp, metadata.getSelectAction(), argsMap);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setSelected(Component comp, JavaAutomationMetadataObject metadata, int[] indices) {

		if(comp == null) {
			return;
		}
		try {
			Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
			argsMap.put("matchedIndex", new ArgumentHolder(indices));
			fetch(comp, metadata.getSelectAction(), argsMap);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected void setSelectedOracle(Component comp, JavaAutomationMetadataObject metadata, int index) {}

	public void setSelected(Component comp, JavaAutomationMetadataObject metadata, String value) {
		
		setSelected(comp, metadata, value, 0);
	}

	/**
	 * Selects the relIndex-th item whose text matches value, counting from 0. With items a, b, a,
	 * value "a" and relIndex 1, index 2 is chosen. If nothing matches, nothing is selected.
	 */
	public void setSelected(Component comp, JavaAutomationMetadataObject metadata, String value, int relIndex) {

		if(comp == null) {
			return;
		}

		try {
			metadata.getType();
			// The item-count expression must yield an Integer. A null or any other type throws,
			// and the exception is printed below.
			int itemCount = (Integer)fetch(comp, metadata.getItemCount());
			int selectionIndex = 0;
			for(int i = 0; i < itemCount; i++) {
				Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
				argsMap.put("i", new ArgumentHolder(i));
				String matchWith = (String)fetch(comp, metadata.getMatchWith(), argsMap);
				if(areEqualParams(value, matchWith)) {
					if(selectionIndex == relIndex) {
						// JList and JTree go through the array overload; other components get a
						// single index.
						if(comp instanceof JList || comp instanceof JTree) {
							setSelected(comp, metadata, new int[]{i});
						} else {
							setSelected(comp, metadata, i);
						}
						break;
					} else {
						selectionIndex++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The element kind is decided by the first element alone: String, Integer or Double. JList and
	 * JTree indices are collected and applied in one call at the end, while java.awt.List gets one
	 * call per element. Other component types and empty arrays select nothing.
	 */
	private void setSelected(Component comp, JavaAutomationMetadataObject metadata, NativeArray value) {

		if (comp == null || value == null) {
			return;
		}
		try {
			List<Integer> listIndex = new ArrayList<Integer>();
			if(value.getLength() > 0 && value.get(0) instanceof String) {
				for(int index = 0; index < value.getLength(); index++) {
					String strValue = value.get(index).toString();
					// A plain string selects only its first matching item.
					if(strValue.indexOf("[") == -1) {
						int itemCount = (Integer)fetch(comp, metadata.getItemCount());
						for(int i = 0; i < itemCount; i++) {
							Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
							argsMap.put("i", new ArgumentHolder(i));
							String matchWith = (String)fetch(comp, metadata.getMatchWith(), argsMap);
							if(areEqualParams(strValue, matchWith)) {
								if(comp instanceof JList || comp instanceof JTree) {
									listIndex.add(i);
								} 
								else if(comp instanceof java.awt.List) {
									setSelected(comp, metadata, i);
								}
								break;
							}
						}
					} else {
						// "name[n]" picks the n-th match, counting from 0, so "Apple[1]" selects
						// the second item whose text is Apple.
						int itemCount = (Integer)fetch(comp, metadata.getItemCount());
						int selectionIndex = 0;
						String val = getElementName(strValue);
						int relIndex = getElementIndex(strValue);
						for(int i = 0; i < itemCount; i++) {
							Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
							argsMap.put("i", new ArgumentHolder(i));
							String matchWith = (String)fetch(comp, metadata.getMatchWith(), argsMap);
							if (areEqualParams(val, matchWith)) {
								if(selectionIndex == relIndex) {
									if(comp instanceof java.awt.List) {
										setSelected(comp, metadata, i);
										break;
									} else {
										listIndex.add(i);
										break;
									}
								} else {
									selectionIndex ++;
								}
							}
						}
					}
				}
			} else if(value.getLength() > 0 && value.get(0) instanceof Integer) {
				for(int k = 0; k < value.getLength(); k++) {
					if(comp instanceof JList || comp instanceof JTree) {
						listIndex.add((Integer)value.get(k));
					}
					else if(comp instanceof java.awt.List) {
						setSelected(comp, metadata, ((Integer) value.get(k)).intValue());
					}
				}
			} else if(value.getLength() > 0 && value.get(0) instanceof Double) {
				for(int k = 0; k < value.getLength(); k++) {
					// Script numbers often arrive as Double; intValue truncates, so 2.0 becomes 2
					// and 2.9 also becomes 2.
					int index = ((Double)value.get(k)).intValue();
					if(comp instanceof JList || comp instanceof JTree) {
						listIndex.add(index);
					}
					else if(comp instanceof java.awt.List) {
						setSelected(comp, metadata, index);
					}
				}
			}
			// All collected indices go in one call, in input order and with duplicates kept.
			if(listIndex.size() > 0 && (comp instanceof JList || comp instanceof JTree)) {
				int[] indices = new int[listIndex.size()];
				for(int i = 0; i < listIndex.size(); i++) {
					indices[i] = listIndex.get(i).intValue();
				}
				setSelected(comp, metadata, indices);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setSelectedOracle(Component comp, JavaAutomationMetadataObject metadata, String value) {}

	/**
	 * Narrows narrowedList in place to components also found near refrencedComp. It returns null
	 * and leaves the list untouched when refrencedComp has no parent.
	 */
	private ArrayList<Component> findComponentsNear(Component refrencedComp, Object name, String className, ArrayList<Component> narrowedList) {
		ArrayList<?> list = findComponentsNear(refrencedComp, name, className);
		if(list == null) return null;
		for(Iterator<Component> i = narrowedList.iterator(); i.hasNext(); ) {
			Component c = i.next();
			if(!list.contains(c)) {
				i.remove();
			}
		}
		return narrowedList;
	}

	/**
	 * Searches the parent and then its ancestors, at most 7 containers in all. Results are in that
	 * order, with no duplicates and without refrencedComp itself. It returns null when there is no
	 * parent.
	 */
	private ArrayList<Component> findComponentsNear(Component refrencedComp, Object name, String className) {

		if(refrencedComp.getParent() == null) return null;

		ArrayList<Component> compArray = new ArrayList<Component>();
		Container container = refrencedComp.getParent();
		int counter = 0;
		while (container != null && counter < 7) {
			ArrayList<Component> components = findComponents(container, name, className);
			for(Component comp : components) {
				if(!compArray.contains(comp)) { //to avoid duplicates
					compArray.add(comp);
				}
			}
			container = container.getParent();
			counter ++;
		}
		if(compArray.contains(refrencedComp)) compArray.remove(refrencedComp);
		return compArray;
	}

	private ArrayList<Component> findComponentsRightOf(Component refrencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsRightOf(refrencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Keeps components whose left edge is at or past the reference's right edge and whose vertical
	 * span fits the reference's span, widened by xOffset upward and yOffset downward. With the
	 * reference at (100,50), 80x20, and both offsets 5, it keeps x>=180, y>=45 and y+height<=75.
	 */
	private ArrayList<Component>  findComponentsRightOf(Component refrencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point refrencedCompPoint = new Point(refrencedComp.getX(), refrencedComp.getY());
		// Positions are compared in screen coordinates, so components in different containers can
		// be compared with each other.
		SwingUtilities.convertPointToScreen(refrencedCompPoint, refrencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getX() >= refrencedCompPoint.getX() + refrencedComp.getWidth() &&
					compPoint.getY() >= refrencedCompPoint.getY() - xOffset &&
					compPoint.getY() + c.getHeight() <= refrencedCompPoint.getY() + refrencedComp.getHeight() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	private ArrayList<Component> findComponentsLeftOf(Component refrencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsLeftOf(refrencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Mirror of the right-of test: a component's right edge must be at or before the reference's
	 * left edge.
	 */
	private ArrayList<Component>  findComponentsLeftOf(Component refrencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point refrencedCompPoint = new Point(refrencedComp.getX(), refrencedComp.getY());
		SwingUtilities.convertPointToScreen(refrencedCompPoint, refrencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getX() + c.getWidth() <= refrencedCompPoint.getX() &&
					compPoint.getY() >= refrencedCompPoint.getY() - xOffset &&
					compPoint.getY() + c.getHeight() <= refrencedCompPoint.getY() + refrencedComp.getHeight() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	private ArrayList<Component> findComponentsUnder(Component refrencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsUnder(refrencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Keeps components whose top is at or below the reference's bottom and whose horizontal span
	 * fits the reference's span, widened by xOffset on the left and yOffset on the right.
	 */
	private ArrayList<Component>  findComponentsUnder(Component refrencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point refrencedCompPoint = new Point(refrencedComp.getX(), refrencedComp.getY());
		SwingUtilities.convertPointToScreen(refrencedCompPoint, refrencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getY() >= refrencedCompPoint.getY() + refrencedComp.getHeight() &&
					compPoint.getX() >= refrencedCompPoint.getX() - xOffset &&
					compPoint.getX() + c.getWidth() <= refrencedCompPoint.getX() + refrencedComp.getWidth() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	private ArrayList<Component> findComponentsAbove(Component refrencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsAbove(refrencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Only the top edges are compared, so a component that starts higher counts as above even if
	 * it overlaps.
	 */
	private ArrayList<Component>  findComponentsAbove(Component refrencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point refrencedCompPoint = new Point(refrencedComp.getX(), refrencedComp.getY());
		SwingUtilities.convertPointToScreen(refrencedCompPoint, refrencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getY() < refrencedCompPoint.getY() &&
					compPoint.getX() >= refrencedCompPoint.getX() - xOffset &&
					compPoint.getX() + c.getWidth() <= refrencedCompPoint.getX() + refrencedComp.getWidth() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	private ArrayList<Component> findComponentsAboveOrUnder(Component refrencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsAboveOrUnder(refrencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Keeps the same column band as above and under, at any height, excluding the reference.
	 */
	private ArrayList<Component>  findComponentsAboveOrUnder(Component refrencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point refrencedCompPoint = new Point(refrencedComp.getX(), refrencedComp.getY());
		SwingUtilities.convertPointToScreen(refrencedCompPoint, refrencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getX() >= refrencedCompPoint.getX() - xOffset &&
					compPoint.getX() + c.getWidth() <= refrencedCompPoint.getX() + refrencedComp.getWidth() + yOffset &&
					!(refrencedComp.equals(c))) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	private ArrayList<Component> findComponentsLeftOrRightOf(Component refrencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsLeftOrRightOf(refrencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Keeps the same row band as left and right, at any horizontal position, excluding the
	 * reference.
	 */
	private ArrayList<Component>  findComponentsLeftOrRightOf(Component refrencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point refrencedCompPoint = new Point(refrencedComp.getX(), refrencedComp.getY());
		SwingUtilities.convertPointToScreen(refrencedCompPoint, refrencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getY() >= refrencedCompPoint.getY() - xOffset &&
					compPoint.getY() + c.getHeight() <= refrencedCompPoint.getY() + refrencedComp.getHeight() + yOffset &&
					!(refrencedComp.equals(c))) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	private ArrayList<Component> findComponentsIn(Container comp, Object name, String className, ComponentInfo referencedComponentCompInfo ) {
		return findComponents(comp, name, className, referencedComponentCompInfo);
	}

	/**
	 * Values outside the int range count as not a number.
	 */
	public boolean isNumber(String elementName) {
		try {
			Integer.parseInt(elementName);
		} catch (NumberFormatException ee) {
			return false;
		}
		return true;
	}

	/**
	 * "OK[2]" gives "OK", while "a[b]" is returned unchanged. Only names containing "[" are
	 * checked for the _sahi_null_ marker, which maps to null. A "[" without a later "]" throws.
	 */
	public String getElementName(String elementName) {
		if(elementName == null) return elementName;

		if(elementName.indexOf("[") != -1) {
			String str = elementName.substring(elementName.indexOf("[") + 1, elementName.indexOf("]"));
			String name = elementName;
			if(isNumber(str)) {
				name = elementName.substring(0, elementName.indexOf("["));
			}
			if(name.equals("_sahi_null_")) return null;
			else return name;
		} else {
			return elementName;
		}
	}

	/**
	 * "OK[2]" gives 2; a name with no bracket or a non-numeric bracket gives 0.
	 */
	public int getElementIndex(String elementName) {
		if(elementName == null) return 0;
		if(elementName.indexOf("[") != -1) {
			String str = elementName.substring(elementName.indexOf("[") + 1, elementName.indexOf("]"));
			if(isNumber(str)) {
				return Integer.parseInt(elementName.substring(elementName.indexOf("[") + 1, elementName.indexOf("]")));
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public ArrayList<Component> findComponents(Container container, Object elementName, String elementClassName) {
		return findComponents(container, elementName, elementClassName, null);
	}

	public ArrayList<Component> findComponents(Container container, Object elementName, String elementClassName, ComponentInfo referencedComponentCompInfo) {
		ArrayList<Component> compArray = new ArrayList<Component>();
		compArray = findComponents(container, elementName, elementClassName, compArray, referencedComponentCompInfo);
		return compArray;
	}
}
