package in.co.torlevia.java;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import net.sf.torlevia.util.Utils;
import org.mozilla.javascript.NativeObject;

public class JavaAutomation {
	/**
	 * The first map is keyed by class name. The second is keyed by API name and lists every class
	 * of that type.
	 */
	protected HashMap<String, JavaAutomationMetadataObject> metadataMap = new HashMap<String, JavaAutomationMetadataObject>();
	private HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap = new HashMap<String, ArrayList<JavaAutomationMetadataObject>>();

	protected static boolean strictVisibilityCheck = false;

	private static boolean accessorIgnoreCase = false;
	private SahiJavaAgent sahiJavaAgent;

	/**
	 * Returns the row and column index of the cell, as required by the method invokeMethod value of get(row,col)
	 * 
	 * @param cell
	 *            Object[] of size two with first value as a row index/value and Column Index/Name
	 * @return Object[] of row and column
	 */
	@SuppressWarnings("unused")
	private Object[] getRowColumn(JTable table, Object[] cell) {
		// A column name is converted to its index and written back into the caller's array. A
		// numeric column is checked only against the upper bounds. In any other case cell[0] is
		// searched for as a cell value.
		if ((cell[1] != null) && ((cell[1]) instanceof String)) {
			try {
				cell[1] = getTableColIndex(table, cell[1].toString());
				if (cell[1] != null) {
					return cell;
				}
				return null;
			} catch (IllegalArgumentException e) {
				return null;
			}

		} else if ((cell[1] != null) && ((cell[1]) instanceof Integer)) {
			int rowCount = table.getRowCount();
			int columnCount = table.getColumnCount();
			int row = (Integer) cell[0];
			int column = (Integer) cell[1];
			if (row >= rowCount || column >= columnCount) {
				return null;
			}
		} else {
			cell = getRowColumnIndexOfCellValue(table, cell[0].toString());
			if (cell == null) {
				return null;
			}
		}
		return cell;
	}

	private ArrayList<Component> findComponents(Container container, Object elementName, String elementClassName, ArrayList<Component> compArray, ComponentInfo referencedComponentCompInfo) {
		if (container == null) {
			return null;
		}
		Component[] components = container.getComponents();
		// A container without children is tested itself. One with children is not tested, only its
		// descendants.
		if (components.length == 0) {
			addToCompArray(compArray, container, container, elementName, elementClassName);
		} else if (components.length == 1 && referencedComponentCompInfo != null && container instanceof JTable) {
			findComponentInsideTable(container, elementName, elementClassName, compArray, referencedComponentCompInfo);
		} else {
			for (int i = 0; i < components.length; i++) {
				Component comp = components[i];
				addToCompArray(compArray, comp, container, elementName, elementClassName);
				if (comp instanceof Container) {
					findComponents((Container) comp, elementName, elementClassName, compArray, referencedComponentCompInfo);
				}
			}
		}
		return compArray;
	}

	private void findComponentInsideTable(Container container, Object elementName, String elementClassName, ArrayList<Component> compArray, ComponentInfo referencedComponentCompInfo) {
		if (container instanceof JTable) {
			JTable table = (JTable) container;
			Object[] cell = referencedComponentCompInfo.getCellInfo();
			if (cell != null) {
				cell = resolveTableCellinfo(cell, table);
				int rowAtPoint = (Integer) cell[0];
				int columnAtPoint = (Integer) cell[1];
				findComponentInsideTable(container, elementName, elementClassName, compArray, table, rowAtPoint, columnAtPoint);
			} else {// no cell given: check the rendered component of every cell
				int rowCount = table.getRowCount();
				int colCount = table.getColumnCount();
				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						findComponentInsideTable(container, elementName, elementClassName, compArray, table, i, j);
					}
				}
			}
		}
	}

	/**
	 * Renderers are called with selection and focus off. A renderer commonly returns the same
	 * component for every cell, and the duplicate check in addToCompArray then keeps a single
	 * entry.
	 */
	public void findComponentInsideTable(Container container, Object elementName, String elementClassName, ArrayList<Component> compArray, JTable table, int rowAtPoint, int columnAtPoint) {
		TableCellRenderer cellRenderer = table.getCellRenderer(rowAtPoint, columnAtPoint);
		Object value = table.getValueAt(rowAtPoint, columnAtPoint);
		Component renderedComp = cellRenderer.getTableCellRendererComponent(table, value, false, false, rowAtPoint, columnAtPoint);
		addToCompArray(compArray, renderedComp, container, elementName, elementClassName);
	}

	public void addToCompArray(ArrayList<Component> compArray, Component comp, Container container, Object elementName, String elementClassName) {
		if (isComponentEqual(comp, elementName, elementClassName, container)) {
			// Keeps each component once even when it is reached by several paths. Under strict
			// checking it must also be both visible and showing.
			if (!compArray.contains(comp)) {
				if (strictVisibilityCheck) {
					if (comp.isVisible() && comp.isShowing()) {
						compArray.add(comp);
					}
				} else {
					compArray.add(comp);
				}
			}
		}
	}

	private boolean isComponentEqual(Component comp, Object elementName, String elementClassName, Container container) {
		JavaAutomationMetadataObject metadataObject = getSignificantMetadataObject(comp);
		if (metadataObject == null) {
			return false;
		}
		// Classes match by API type: any registered class that shares an API name with the
		// requested class counts.
		ArrayList<String> elementClassNameList = getAllMatchingEleClassList(elementClassName);
		if (!elementClassNameList.contains(metadataObject.getClassName())) {
			return false;
		}
		// Without a name, any component of a matching class is accepted.
		if (elementName == null) {
			return true;
		}

		LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
		if (identifierMap.values().toArray() == null) {
			return false;
		}
		if (elementName instanceof String) {
			for (Map.Entry<String, Object> entry : identifierMap.entrySet()) {
				String id = entry.getKey();
				Object value = entry.getValue();
				if (areEqualParams(getElementName(elementName.toString()), value.toString())) {
					return true;
				}
			}
		} else if (elementName instanceof NativeObject) {
			return isAttributeMapEqual(elementName, metadataObject, identifierMap);
		}

		return false;
	}

	/**
	 * The requested class may name several API types. The result is the union of their classes,
	 * without duplicates.
	 */
	protected ArrayList<String> getAllMatchingEleClassList(String elementClassName) {
		ArrayList<String> elementClassNameList = new ArrayList<String>();
		JavaAutomationMetadataObject metadataObjectEle = metadataMap.get(elementClassName);
		String[] apiNameList = getJavaApiNames(metadataObjectEle);

		for (String apiName : apiNameList) {
			getClassListFromApiType(elementClassNameList, apiName);
		}
		return elementClassNameList;
	}

	protected void getClassListFromApiType(ArrayList<String> elementClassNameList, String apiName) {
		ArrayList<JavaAutomationMetadataObject> metadataList = metadataAPIMap.get(apiName);
		for (JavaAutomationMetadataObject javaAutomationMetadataObject : metadataList) {
			String clsName = javaAutomationMetadataObject.getClassName();
			if (!elementClassNameList.contains(clsName)) {
				elementClassNameList.add(clsName);
			}
		}

	}

	/**
	 * Every key of the script object must be present in the identifier map and match its value. A
	 * single miss fails the whole check.
	 */
	public boolean isAttributeMapEqual(Object elementName, JavaAutomationMetadataObject metadataObject, LinkedHashMap<String, Object> identifierMap) {
		NativeObject identifierArr = (NativeObject) elementName;
		Set<Object> idSet = identifierArr.keySet();
		Iterator<Object> itr = idSet.iterator();
		while (itr.hasNext()) {
			Object id = itr.next();
			String sahiId = (String) id;
			// The key "sahiText" stands for the first plain identifier key of the component.
			if (sahiId.equals("sahiText")) {
				sahiId = getSahiTextIdentifier(identifierMap);
			}
			String idValue = (String) identifierArr.get(id);

			if (!identifierMap.containsKey(sahiId)) {
				return false;
			}
			Object value = identifierMap.get(sahiId);
			if (!areEqualParams(getElementName(idValue), value.toString())) {
				return false;
			}
		}
		return true;
	}

	/*
	 * If sahiText is used, then return the first identifier key found that is not blank, not an "encaps" element and not "Index". Example identifier list: className =
	 * aMenu, label= CSS Tips
	 */
	public String getSahiTextIdentifier(LinkedHashMap<String, Object> identifierMap) {
		// Relies on the map's insertion order, which follows the metadata attribute order. The
		// result is "" when only encaps_, Index or blank keys exist.
		String sahiText = "";
		for (Map.Entry<String, Object> entry : identifierMap.entrySet()) {
			String key = entry.getKey();
			if (!key.contains("encaps_") && (!Utils.isBlankOrNull(key) && !key.equals("Index"))) {
				sahiText = key;
				break;
			}
		}
		return sahiText;
	}

	public static boolean areEqualParams(String regEx, String s) {
		if (s != null && regEx != null) {
			// A value written as /pattern/ or /pattern/i is a regular expression; anything else,
			// including a bare "//", is compared as plain text. Null on either side never matches.
			if (regEx.length() > 2 && regEx.startsWith("/") && (regEx.endsWith("/") || regEx.endsWith("/i"))) {
				boolean ignoreCase = regEx.endsWith("/i");
				// The /i form strips three characters in all (the leading slash and the trailing
				// "/i"); the plain form strips two.
				String regEx2 = ignoreCase ? regEx.substring(1, regEx.length() - 2) : regEx.substring(1, regEx.length() - 1);
				// Unanchored patterns are widened to match anywhere, so "/Save/" becomes
				// ".*Save.*" and matches "Save As". An explicit ^ or $ keeps that end fixed.
				if (!regEx2.startsWith("^")) {
					regEx2 = ".*" + regEx2;
				}
				if (!regEx2.endsWith("$")) {
					regEx2 = regEx2 + ".*";
				}
				Pattern pattern;
				// The static accessorIgnoreCase flag makes every comparison case-insensitive,
				// plain text included.
				if (accessorIgnoreCase || ignoreCase) {
					pattern = Pattern.compile(regEx2, Pattern.CASE_INSENSITIVE);
				} else {
					pattern = Pattern.compile(regEx2);
				}
				Matcher matcher = pattern.matcher(s);
				return matcher.find();
			} else if (accessorIgnoreCase) {
				return regEx.equalsIgnoreCase(s);
			} else {
				return regEx.equals(s);
			}
		} else {
			return false;
		}
	}

	private Object[] getIdentifiers(Component comp) {
		return getIdentifiers(null, comp);
	}

	public Object[] getIdentifiers(Container container, Component comp) {
		return getIdentifiers(container, comp, null);
	}

	private Object[] getIdentifiers(Container container, Component comp, Component anchorComp) {
		Object[] returnValue = new Object[2];
		returnValue[0] = comp;
		returnValue[1] = getIdentifiersMap(container, comp, anchorComp).values().toArray();
		return returnValue;
	}

	/**
	 * Identifiers are collected in metadata attribute order. The result is null when the
	 * component's class has no metadata.
	 */
	@SuppressWarnings("unused")
	private LinkedHashMap<String, Object> getIdentifiersMap(Container container, Component comp, Component anchorComp) {
		LinkedHashMap<String, Object> identifierMap = new LinkedHashMap<String, Object>();
		JavaAutomationMetadataObject metadataObject = getSignificantMetadataObject(comp);
		if (metadataObject == null) {
			return null;
		}

		String[] apiNameList = getJavaApiNames(metadataObject);
		ArrayList<String> attributes = new ArrayList<String>(Arrays.asList(metadataObject.getAttributes()));
		Object[] returnValue = new Object[2];
		returnValue[0] = comp;
		ArrayList<Object> identifiers = new ArrayList<Object>();
		for (String id : attributes) {
			if (id.contains("encaps_")) {
				// Cutting the seven characters of "encaps_" leaves the class name of the ancestor
				// to look for.
				Component c = getSignificantParent(comp, id.substring(7));
				if (c != null) {
					identifierMap.put(id, getIdentifiers(container, c));
					// Returning here drops every attribute listed after the first encaps_ entry
					// whose ancestor is found.
					return identifierMap;
				}
			} else if (id.equals("Index")) {
				if (container != null) {
					// One index map is shared by all API names, so it ends up holding one position
					// per API type among the similar components of the window.
					LinkedHashMap<String, Object> indexMap = new LinkedHashMap<String, Object>();
					List<Component> components = getSimilarComponentsFromWindow(container, comp, anchorComp);
					for (String apiName : apiNameList) {
						List<Component> subListComponents = getSimilarComponentsBasedOnApiType(components, apiName);
						for (int j = 0; j < subListComponents.size(); j++) {
							if (comp == (subListComponents.get(j))) {
								indexMap.put(apiName, j);
								identifiers.add(indexMap);
								identifierMap.put("Index", indexMap);
							}
						}
					}
				}
			} else if (id.startsWith("_sahi")) {
				Object value = this.sahiJavaAgent.customFunction(id, comp);
				if (value != null && !value.toString().equals("")) {
					identifierMap.put(id, value.toString());
				}
			} else {
				Object object = invokeMethod(comp, "get" + id);
				if (object != null) {
					String identifier = object.toString();
					if ("".equals(identifier)) {
						continue;
					}
					// A value already recorded under an earlier attribute is skipped, so the same
					// text appears only under the first attribute that produced it.
					if (identifiers.contains(identifier)) {
						continue;
					}
					identifiers.add(identifier);
					identifierMap.put(id, identifier);
				}
			}
		}
		returnValue[1] = identifiers.toArray();
		return identifierMap;
	}

	@SuppressWarnings("rawtypes")
	private List<Component> getSimilarComponentsBasedOnApiType(List<Component> components, String apiName) {
		ArrayList<String> classList = new ArrayList<String>();
		getClassListFromApiType(classList, apiName);
		List<Component> subListComponents = new ArrayList<Component>();
		for (Component component : components) {
			if (classList.contains(getSignificantMetadataClass(component.getClass()).getName())) {
				subListComponents.add(component);
			}
		}
		return subListComponents;

	}

	protected String[] getJavaApiNames(JavaAutomationMetadataObject metadataObject) {
		String[] apiNameList = metadataObject.getJavaAPIName().split(",");
		return apiNameList;
	}

	@SuppressWarnings("rawtypes")
	public JavaAutomationMetadataObject getSignificantMetadataObject(Component comp) {
		Class c = comp.getClass();
		Class significantMetadataClass = getSignificantMetadataClass(c);
		if (significantMetadataClass != null) {
			return metadataMap.get(significantMetadataClass.getName());
		}
		return null;
	}

	/**
	 * Walks up the superclass chain to the nearest class registered in metadataMap, so subclasses
	 * are handled like their registered ancestor. The result is null when no class up to Object is
	 * registered.
	 */
	@SuppressWarnings("rawtypes")
	public Class getSignificantMetadataClass(Class c) {

		while (c != null && c.getName() != null) {
			if (metadataMap.containsKey(c.getName())) {
				return c;
			}
			c = c.getSuperclass();
		}
		return null;
	}

	/**
	 * The nearest ancestor with metadata, never comp itself. The result is null when no ancestor
	 * has metadata.
	 */
	public Component getSignificantParent(Component comp) {
		comp = comp.getParent();
		if (comp == null) {
			return null;
		}
		if (getSignificantMetadataObject(comp) == null) {
			comp = getSignificantParent(comp);
		}
		return comp;
	}

	/**
	 * The nearest ancestor whose metadata class name equals className, or null when there is none.
	 */
	private Component getSignificantParent(Component comp, String className) {
		comp = comp.getParent();
		if (comp == null) {
			return null;
		}
		JavaAutomationMetadataObject metadataObject = this.getSignificantMetadataObject(comp);
		if (metadataObject == null || !metadataObject.getClassName().equals(className)) {
			comp = getSignificantParent(comp, className);
		}
		return comp;
	}

	public String getStackTraceString(Exception e, boolean forHTML) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream s = new PrintStream(b);
		e.printStackTrace(s);
		String str = b.toString();
		// Angle brackets are escaped before line breaks become <br/>; otherwise the inserted tags
		// would be escaped too. Carriage returns are dropped.
		if (forHTML) {
			str = str.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\\\r", "").replaceAll("\\\n", "<br/>");
		}
		return str;
	}

	public Object[] xgetIdentifier(Component comp) {
		Object returnValue[] = this.getIdentifiers(comp);
		if (returnValue == null) {
			return null;
		}
		String[] identifiers = (String[]) returnValue[1];
		if (identifiers == null) {
			return null;
		}
		for (String s : identifiers) {
			if (s != null && !s.equals("")) {
				returnValue[1] = s;
				return returnValue;
			}
		}
		returnValue[1] = null;
		return returnValue;
	}

	@SuppressWarnings("rawtypes")
	public String dumpElementInfo(Component comp, String appletName) {
		if (comp == null) {
			return "";
		}
		String elInfo = "";
		Container container = getContainer(appletName);
		LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
		for (Map.Entry<String, Object> entry : identifierMap.entrySet()) {
			String id = entry.getKey();
			Object value = entry.getValue();
			elInfo += id + " = " + value + "\n";
		}
		elInfo += "--------Sahi Identifiers End--------\n";

		Class clazz = comp.getClass();
		java.lang.reflect.Method methods[] = clazz.getMethods();
		for (java.lang.reflect.Method method : methods) {
			Class[] parameterTypes = method.getParameterTypes();
			// Only public no-argument is/get methods are called. Every other method is listed with
			// an empty value.
			if (parameterTypes.length <= 0 && (method.getName().startsWith("is") || method.getName().startsWith("get"))) {
				elInfo += method.getName() + " = " + invokeMethod(comp, method.getName()) + "\n";
			} else {
				elInfo += method.getName() + " = " + "\n";
			}
		}
		return elInfo;
	}

	/**
	 * Script numbers may arrive as Double, which is truncated, so 2.7 gives row 2. Any other type
	 * leaves that entry at 0.
	 */
	public int[] getRowAndCol(Object[] cell) {
		int[] arr = new int[2];
		if (cell[0] instanceof Integer) {
			arr[0] = (Integer) cell[0];
		} else if (cell[0] instanceof Double) {
			arr[0] = ((Double) cell[0]).intValue();
		}
		if (cell[1] instanceof Integer) {
			arr[1] = (Integer) cell[1];
		} else if (cell[1] instanceof Double) {
			arr[1] = ((Double) cell[1]).intValue();
		}
		return arr;
	}

	/**
	 * With cell info, the cell text is returned, or "" when the cell cannot be resolved or holds
	 * null. Without it, a number gives the column name at that index and a string comes back
	 * unchanged.
	 */
	public String getValueInTable(Component comp, ComponentInfo componentInfo) {
		JTable table = (JTable) comp;
		Object[] cell = componentInfo.getCellInfo();
		if (cell != null) {
			cell = resolveTableCellinfo(cell, table);
			if (cell == null) {
				return "";
			}

			int[] arr = getRowAndCol(cell);
			Object valueAt = table.getValueAt(arr[0], arr[1]);
			return valueAt == null ? "" : valueAt.toString();
		} else if (componentInfo.getValue() != null) {
			Object valueAt = componentInfo.getValue();
			if (valueAt instanceof Integer) {
				return table.getColumnName((Integer) valueAt);
			} else if (valueAt instanceof Double) {
				return table.getColumnName(((Double) valueAt).intValue());
			} else if (valueAt instanceof String) {
				return valueAt.toString();
			}
		}
		return "";
	}

	public String getValue(Component comp, ComponentInfo componentInfo, Object identifier) {
		if (comp instanceof JTable) {
			return getValueInTable(comp, componentInfo);
		} else {
			JavaAutomationMetadataObject mo = metadataMap.get(getSignificantMetadataObject(comp).getClassName());
			Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
			String type = mo.getType();
			String attribute = null;
			Object index = componentInfo != null ? componentInfo.getValue() : identifier;
			int argumentIndex = 0;
			// For list types the value is first resolved to an item index, which is passed to the
			// matchWith expression as argument "i".
			if ("list".equals(type) || "o_statusBar".equals(type)) {
				argumentIndex = fetchIndexFromList(comp, index);
				argsMap.put("i", new ArgumentHolder(argumentIndex));
				attribute = mo.getMatchWith();
			} else {
				attribute = mo.getValue();
			}
			Object value = fetch(comp, attribute, argsMap);
			return value == null ? "" : value.toString();
		}
	}

	/**
	 * A number picks the item directly, and a Double is truncated. Otherwise each item is matched
	 * against the string, and relIndex chooses among the matches, counting from zero. For example,
	 * with relIndex 1 and items 2 and 5 matching, the result is 5. The result is -1 when nothing
	 * matches.
	 */
	private int fetchIndexFromList(Component comp, Object val) {
		JavaAutomationMetadataObject metadata = metadataMap.get(getSignificantMetadataObject(comp).getClassName());
		int index = -1;
		if (val instanceof Integer) {
			index = (Integer) val;
		} else if (val instanceof Double) {
			index = ((Double) val).intValue();
		} else {
			String value = getElementName(val.toString());
			int relIndex = getElementIndex(val.toString());
			int itemCount = (Integer) fetch(comp, metadata.getItemCount());
			int selectionIndex = 0;
			for (int i = 0; i < itemCount; i++) {
				Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
				argsMap.put("i", new ArgumentHolder(i));
				String matchWith = (String) fetch(comp, metadata.getMatchWith(), argsMap);
				if (areEqualParams(value, matchWith)) {
					if (selectionIndex == relIndex) {
						index = i;
						return index;
					}
					selectionIndex++;
				}
			}
		}
		return index;
	}

	public String getSelectedText(Component comp) {
		if (comp instanceof JTable) {
			JTable table = (JTable) comp;
			Object valueAt = null;
			int selectedRow = table.getSelectedRow();
			int selectedCol = table.getSelectedColumn();
			// The selected row and column are -1 when nothing is selected, which yields "".
			if (selectedRow != -1 && selectedCol != -1) {
				valueAt = table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
			}
			return valueAt == null ? "" : valueAt.toString();
		} else {
			JavaAutomationMetadataObject mo = metadataMap.get(getSignificantMetadataObject(comp).getClassName());
			Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
			String type = mo.getType();
			String attribute = null;
			if ("list".equals(type) || "o_statusBar".equals(type)) {
				attribute = mo.getSelectedValue();
				// The selected index is passed as "selectedIndex" only when the metadata names a
				// way to read it.
				if (!Utils.isBlankOrNull((mo.getSelectedIndex()))) {
					int selectedIndex = (Integer) fetch(comp, mo.getSelectedIndex());
					argsMap.put("selectedIndex", new ArgumentHolder(selectedIndex));
				}
			} else {
				attribute = mo.getValue();
			}
			if (attribute == null) {
				return "";
			}
			if (attribute.startsWith("_sahi")) {
				return this.sahiJavaAgent.customFunction(attribute, comp);
			}
			Object value = fetch(comp, attribute, argsMap);
			if (value != null && value instanceof Object[]) {
				Object[] value2 = (Object[]) value;
				value = null;
				// A JTree selection is an array of paths, and only the last node of each is shown.
				// An empty array yields "".
				if (comp instanceof JTree) {
					Object[] value3 = new Object[value2.length];
					for (int i = 0; i < value2.length; i++) {
						value3[i] = ((TreePath) value2[i]).getLastPathComponent();
					}
					if (value3.length > 0) {
						value = Arrays.toString(value3);
					}
				} else if (value2.length > 0) {
					value = Arrays.toString(value2);
				}
			}
			return value == null ? "" : value.toString();
		}
	}

}
