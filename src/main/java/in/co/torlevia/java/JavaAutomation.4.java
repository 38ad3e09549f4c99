package in.co.torlevia.java;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import org.mozilla.javascript.NativeArray;

public class JavaAutomation {
    /**
     * The keys are API type names, matched against a requested type through areEqualParams.
     */
    private HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap = new HashMap<>();

    public Object getAttribute(Component comp, String attribute, String appletName, String apiType) {
        // sahiIndex is an alias for the Index identifier and must be mapped before the lookup
        // below.
        if (attribute.equals("sahiIndex")) {
            attribute = "Index";
        }

        Container container = getContainer(appletName);
        LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
        Object object = null;

        if (attribute.equals("sahiText")) {
            attribute = getSahiTextIdentifier(identifierMap);
        }


        // The Index entry is a map keyed by API type, so the value for apiType is taken from it.
        // Names missing from the identifier map fall back to calling a method of that name on the
        // component.
        if (identifierMap.containsKey(attribute)) {
            object = identifierMap.get(attribute);
            if (attribute.equals("Index")) {
                LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) object;
                object = indexMap.get(apiType);
            }
        } else {
            object = invokeMethod(comp, attribute);
        }
        return object;
    }

    public boolean exists(Component comp, ComponentInfo componentInfo) {
        if (comp != null) {
            if (componentInfo == null) {
                return comp.isVisible();
            } else if (comp instanceof JTable) {
                JTable table = (JTable) comp;
                Object[] cell = componentInfo.getCellInfo();
                if (cell == null) return true;
                // A column given by name is resolved to an index and written back into the cell
                // array. A missing column name counts as not existing.
                if (cell[1] != null && cell[1] instanceof String) { //if column is name
                    try {
                        cell[1] = getTableColIndex(table, cell[1].toString());
                        if (cell[1] != null) {
                            return true;
                        }
                        return false;
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                } else if (cell[1] != null && cell[1] instanceof Integer) {
                    int rowCount = table.getRowCount();
                    int columnCount = table.getColumnCount();

                    int row = (Integer) cell[0];
                    int column = (Integer) cell[1];

                    // An Integer column is checked against the current row and column counts.
                    // cell[0] is cast to Integer here.
                    if (row < rowCount && column < columnCount) {
                        return true;
                    }
                    return false;
                }
                //search for value
                cell = getRowColumnIndexOfCellValue(table, cell[0].toString());
                // A null result means the value was not found in any cell.
                if (cell == null) return false;
            } else if (comp instanceof JTree) {
                JTree tree = (JTree) comp;
                if (componentInfo.getValue() != null) {
                    int matchedRow = fetchIndexFromList(tree, componentInfo.getValue());
                    // -1 means no row of the tree matched the value.
                    if (matchedRow == -1)
                        return false;
                    TreePath treePath = tree.getPathForRow(matchedRow);
                    return tree.isVisible(treePath);
                } else {
                    return comp.isVisible();
                }
            }
            return true;
        }
        return false;
    }

    public boolean visible(Component comp, ComponentInfo componentInfo) {
        // Tables and trees go through exists, so a targeted cell or node is checked rather than
        // only the component.
        if (comp != null && ((comp instanceof JTable || comp instanceof JTree))) {
            return exists(comp, componentInfo);
        } else if (comp != null && comp.isVisible()) {
            return true;
        }
        return false;
    }

    public Object processGetAtrribute(Component comp, String attribute, String appletName, String apiType) {
        Object attributeValue = getAttribute(comp, attribute, appletName, apiType);
        return attributeValue;
    }

    public int count(String appletName, ComponentInfo componentInfo, String className) {
        int componentCount = 0;
        Container container = getContainer(appletName);
        ArrayList<Component> componentList = getComponents(container, componentInfo);
        ArrayList<Component> updatedCompList = getUpdatedCompListFromClassType(className, componentList);
        // No matching components gives a count of 0.
        if (updatedCompList != null && !updatedCompList.isEmpty()) {
            componentCount = updatedCompList.size();
        }
        return componentCount;
    }

    public ArrayList<String> getMatchingApiTypes(String apiType) {
        ArrayList<String> apiTypeList = new ArrayList();
        for (String key : metadataAPIMap.keySet()) {
            if (areEqualParams(apiType, key)) {
                apiTypeList.add(key);
            }
        }
        return apiTypeList;
    }

    public ArrayList getWindowElementsTree(String appletName, ArrayList elementInfoList) {
        Container container = getContainer(appletName);
        addChildrenInfo(container, elementInfoList, 0);
        return elementInfoList;
    }

    private void addChildrenInfo(Container container, ArrayList elementInfoList, int hierarchicalLevel) {
        Component[] components = container.getComponents();
        // The level is raised before the loop, so direct children of the window get level 1 and
        // each nesting adds one.
        hierarchicalLevel++;
        for (int i = 0; i < components.length; i++) {
            System.out.println(" - comp - " + hierarchicalLevel + " " + i);
            Component comp = components[i];
            HashMap<Object, Object> elementInfo = new HashMap();
            JavaAutomationMetadataObject significantMetadataObject = getSignificantMetadataObject(comp);
            if (significantMetadataObject != null) {
                String apiName = significantMetadataObject.getJavaAPIName();
                // When the API name lists several names separated by commas, only the first is
                // reported.
                if (apiName.indexOf(",") > 0) {
                    apiName = apiName.split(",")[0];
                }
                LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
                boolean containsEncapsAttr = false;
                for (String key : identifierMap.keySet()) {
                    // A component with any key containing "encaps_" is skipped together with its
                    // whole subtree.
                    if (key.contains("encaps_")) {
                        containsEncapsAttr = true;
                    }
                    if (key.equals("Index")) {
                        LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) identifierMap.get(key);
                        identifierMap.put(key, indexMap.get(apiName));
                    }
                }
                if (!containsEncapsAttr) {
                    elementInfo.put("api", apiName);
                    elementInfo.put("identifiers", identifierMap);
                    elementInfo.put("hierarchicalLevel", hierarchicalLevel);

                    ArrayList childrenInfoList = new ArrayList();
                    if (comp instanceof Container) {
                        addChildrenInfo((Container) comp, childrenInfoList, hierarchicalLevel);
                        elementInfo.put("Children", childrenInfoList);
                    }

                    elementInfoList.add(elementInfo);
                }
            }
        }
    }

    public ArrayList processCollectElementsInfo(String appletName, ComponentInfo componentInfo, String apiType, ArrayList elementInfo, String metadataClassName) {
        Container container = getContainer(appletName);
        ArrayList<Component> componentList = getComponents(container, componentInfo);
        componentList = getUpdatedCompListFromClassType(metadataClassName, componentList);
        for (Component component : componentList) {
            HashMap<Object, Object> elementInfoMap = new HashMap();

            LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, component, null);
            boolean containsEncapsAttr = false;
            for (String key : identifierMap.keySet()) {
                if (key.contains("encaps_")) {
                    containsEncapsAttr = true;
                }
                if (key.equals("Index")) {
                    LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) identifierMap.get(key);
                    identifierMap.put(key, indexMap.get(apiType));
                }
            }

            // Components with an "encaps_" identifier are left out of the result, as in the window
            // tree.
            if (containsEncapsAttr) {
                continue;
            }

            elementInfoMap.put("api", apiType);
            elementInfoMap.put("identifiers", identifierMap);

            elementInfo.add(elementInfoMap);
        }
        return elementInfo;
    }

    public Object[] processCollectAtrributes(String appletName, ComponentInfo componentInfo, String attribute, String metadataClassName, String apiType) {
        Container container = getContainer(appletName);
        ArrayList<Component> componentList = getComponents(container, componentInfo);
        componentList = getUpdatedCompListFromClassType(metadataClassName, componentList);
        Object[] attributeListArray = new Object[componentList.size()];
        for (int i = 0; i < componentList.size(); i++) {
            Component component = componentList.get(i);
            String[] attributeArr = null;
            ArrayList<String> attributes = new ArrayList(Arrays.asList(getSignificantMetadataObject(component).getAttributes()));
            if (attribute != null) {
                // split takes a regex, so the bar is quoted to act as a literal separator between
                // alternative attribute names. The first alternative listed in the component's
                // metadata attributes is chosen. Because attribute is reassigned, that choice is
                // kept for the remaining components.
                attributeArr = attribute.split(Pattern.quote("|"));
                for (int k = 0; k < attributeArr.length; k++) {
                    if (attributes.contains(attributeArr[k])) {
                        attribute = attributeArr[k];
                        break;
                    }
                }
            }


            LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, component, null);
            int relationSize = componentInfo.getRelations().size();
            // When relations are given, Index becomes the position in the filtered list. Otherwise
            // it stays the per-API map and is resolved with apiType. Slots stay null for
            // components without the attribute.
            if (relationSize != 0) {
                identifierMap.put("Index", i);
            }

            for (String key : identifierMap.keySet()) {
                if (key.equals(attribute)) {
                    Object val = identifierMap.get(key);
                    attributeListArray[i] = (key.equals("Index") && relationSize == 0) ? ((LinkedHashMap<String, Object>) val).get(apiType) : val;
                }
            }

        }
        return attributeListArray;
    }

    public boolean processContains(Component parentComponent, Component childComponent) {
        if (parentComponent == null || childComponent == null) return false;
        // A component counts as containing itself.
        if (parentComponent.equals(childComponent)) return true;
        Boolean refCompIsParent = isComponentInsideReferenceComponent(childComponent, parentComponent);
        return refCompIsParent;
    }

    public Object[] processImageText(Component component, ComponentInfo componentInfo) {
        ArrayList<Object> iconList = new ArrayList();
        if (component instanceof JTable) {
            Object[] cellInfo = componentInfo.getCellInfo();
            JTable table = (JTable) component;
            Object[] cell = getRowColumn(table, cellInfo);
            int[] arr = getRowAndCol(cell);
            int rowAtPoint = arr[0];
            int columnAtPoint = arr[1];
            // cell[1] must already be an Integer column index here.
            TableCellRenderer tableCellRenderer = table.getColumnModel().getColumn((Integer) cell[1]).getCellRenderer();
            if (tableCellRenderer != null) {
                // The renderer gets a null value, so icons come from the renderer's own children,
                // not from the cell data.
                Component cellRendererComp = tableCellRenderer.getTableCellRendererComponent(table, null, false, false, rowAtPoint, columnAtPoint);
                iconList = getIconList(cellRendererComp);
            } else {
                Object value = table.getValueAt(rowAtPoint, columnAtPoint);
                if (value instanceof ImageIcon) {
                    iconList.add(value + "");
                }
            }
        } else {
            iconList = getIconList(component);
        }
        Object[] iconListArray = iconList.toArray();
        return iconListArray;
    }

    private void addToIconList(Component comp, ArrayList<Object> iconList) {
        Object icon = invokeMethod(comp, "getIcon");
        if (icon != null) {
            // The icon's text comes from whatever accessor the icon class's metadata names. Icons
            // with no metadata class are ignored.
            Class cls = getSignificantMetadataClass(icon.getClass());
            if (cls != null) {
                JavaAutomationMetadataObject metadata = getMetadata(cls.getName());
                String metaDataValue = metadata.getValue();
                Object value = fetch(icon, metaDataValue);
                iconList.add(value + "");
            }
        }
    }

    private ArrayList<Object> getIconList(Component comp) {
        ArrayList<Object> iconList = new ArrayList<Object>();
        // For a container with children, each direct child's icon is collected, one level deep
        // only. An empty container reports its own icon.
        if (comp instanceof Container) {
            Container cellContainer = ((Container) comp);
            if (cellContainer != null) {
                Component[] compArr = cellContainer.getComponents();
                if (compArr != null) {
                    if (compArr.length > 0) {
                        for (int i = 0; i < compArr.length; i++) {
                            addToIconList(compArr[i], iconList);
                        }
                    } else {
                        addToIconList(cellContainer, iconList);
                    }
                }
            }
        } else {
            addToIconList(comp, iconList);
        }
        return iconList;
    }

    public Object[] processCellIndex(Component comp, ComponentInfo componentInfo, Object value) throws Exception {
        if (comp instanceof JTable) {
            JTable table = (JTable) comp;
            Object[] cell = new Object[2];
            if (componentInfo != null && componentInfo.getCellInfo() != null) {
                cell = componentInfo.getCellInfo();

                if (cell[1] != null && cell[1] instanceof String) { //column name
                    // JTable.getColumn throws IllegalArgumentException when no column has that
                    // identifier. The name is converted to the model index.
                    cell[1] = table.getColumn(cell[1].toString()).getModelIndex();
                } else if (cell[0] instanceof String) {
                    cell = getRowColumnIndexOfCellValue(table, cell[0].toString());
                    if (cell == null) return null;
                }
                return cell;
            } else {
                // Without cell info, the table is searched for the value. null means no cell
                // matched.
                cell = findValueInsideTableCell(table, value);
                return cell;
            }
        }
        return null;
    }

    private Object[] findValueInsideTableCell(JTable table, Object value) {
        Object[] cell = new Object[2];
        String valueStr = value.toString();
        int relationIndex = 0;
        HashMap<String, Integer> indexMap = new HashMap();
        indexMap.put("relationIndex", 0);
        indexMap.put("selectionIndex", 0);

        // A value containing "[" carries an occurrence index as well as the name to find. Without
        // "[", the first match wins because relationIndex stays 0.
        if (valueStr.indexOf("[") != -1) {
            relationIndex = getElementIndex(valueStr);
            indexMap.put("relationIndex", relationIndex);
            valueStr = getElementName(valueStr);
        }

        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();

        int rowAtPoint;
        int columnAtPoint;

        //Check all cells
        for (rowAtPoint = 0; rowAtPoint < rowCount; rowAtPoint++) {
            for (columnAtPoint = 0; columnAtPoint < colCount; columnAtPoint++) {
                Object cellValue = table.getValueAt(rowAtPoint, columnAtPoint);
                TableCellRenderer cellRenderer = table.getCellRenderer(rowAtPoint, columnAtPoint);
                // Only renderer components that are Containers are searched. Every Swing
                // JComponent qualifies. The returned column is the view column index.
                if (cellRenderer != null) {
                    Component component = cellRenderer.getTableCellRendererComponent(table, cellValue, false, false, rowAtPoint, columnAtPoint);
                    if (component instanceof Container) {
                        Container container = (Container) component;
                        Integer nodeValue = findValueInTableCells(container, rowAtPoint, valueStr, value, indexMap);
                        if (nodeValue != null) {
                            cell[0] = nodeValue;
                            cell[1] = columnAtPoint;
                            return cell;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * indexMap is shared by every cell of the table, so selectionIndex counts matches across the
     * whole scan. A match is returned only when that running count equals relationIndex.
     */
    public Integer findValueInTableCells(Container container, int rowAtPoint, String valueStr, Object value, HashMap<String, Integer> indexMap) {
        Component[] componentArr = container.getComponents();
        int componentCount = container.getComponentCount();

        // With several children, the first child that has children of its own, or is a JTree, ends
        // the search through its return value. Siblings after it are not examined.
        if (componentCount > 1) {
            for (int i = 0; i < componentArr.length; i++) {
                Component cellComponent = componentArr[i];
                if (cellComponent instanceof Container && ((Container) cellComponent).getComponentCount() > 0) {
                    return findValueInTableCells((Container) cellComponent, rowAtPoint, valueStr, value, indexMap);
                } else if (cellComponent instanceof JTree) {
                    JTree tree = (JTree) cellComponent;
                    int counter = -1;
                    return findNodeInTree(tree, counter, valueStr, indexMap.get("relationIndex"));
                } else {
                    String compValue = getValue(cellComponent, null, value);
                    int selectionIx = indexMap.get("selectionIndex");
                    int relationIx = indexMap.get("relationIndex");
                    if (areEqualParams(valueStr, compValue)) {
                        if (selectionIx == relationIx) {
                            return rowAtPoint;
                        }
                        indexMap.put("selectionIndex", selectionIx + 1);
                    }
                }
            }
        } else {
            if (container instanceof JTree) {
                JTree tree = (JTree) container;
                // Starting the counter at -1 makes the first visible row come back as 0.
                int counter = -1;
                Integer nodePos = findNodeInTree(tree, counter, valueStr, indexMap.get("relationIndex"));
                return nodePos;
            } else {
                String compValue = getValue(container, null, value);
                int selectionIx = indexMap.get("selectionIndex");
                int relationIx = indexMap.get("relationIndex");
                indexMap.put("relationIndex", indexMap.get("relationIndex") + 1);
                if (areEqualParams(valueStr, compValue)) {
                    if (selectionIx == relationIx) {
                        return rowAtPoint;
                    }
                    indexMap.put("selectionIndex", selectionIx + 1);
                }
            }
        }
        return null;
    }

    public Integer findNodeInTree(JTree tree, int counter, String value, int relationIndex) {
        Object rootNode = tree.getModel().getRoot();
        return findNodeInTree(tree, rootNode, counter, value, relationIndex);
    }

    /**
     * Only rows the tree currently shows are scanned, because getRowCount counts expanded rows.
     * rootNode is not read. With counter at -1, the result is the row index of the match. For
     * example, if "A" is on rows 2 and 5 and relationIndex is 1, the result is 5.
     */
    public Integer findNodeInTree(JTree tree, Object rootNode, int counter, String value, int relationIndex) {
        int rowCount = tree.getRowCount();
        int selectionIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            String nodeValue = tree.getPathForRow(i).getLastPathComponent().toString();
            counter++;
            if (areEqualParams(value, nodeValue)) {
                if (selectionIndex == relationIndex) {
                    return counter;
                }
                selectionIndex++;
            }
        }
        return null;
    }

    protected static boolean throttledHighlightInProgress = false;

    /**
     * The in-progress flag is static, so one highlight at a time runs across all instances. A call
     * made while another is running returns at once instead of queuing. The check and set happen
     * together under the class lock, but highlight runs outside it, so the lock is never held for
     * the 500 ms sleep.
     */
    public void throttledHighlight(final Component comp) {
        Thread t = new Thread() {
            public void run() {
                synchronized (JavaAutomation.class) {
                    if (throttledHighlightInProgress)
                        return;
                    throttledHighlightInProgress = true;
                }
                highlight(comp);
                synchronized (JavaAutomation.class) {
                    throttledHighlightInProgress = false;
                }
            }
        };
        t.start();
    }

    public void highlight(Component comp) {
        if (comp == null) return;
        final Color color = comp.getBackground();
        comp.setBackground(new Color(255, 0, 0));
        // Opacity is forced on so the red background is actually painted. The sleep runs on the
        // calling thread, and afterwards the original background is put back.
        invokeMethodPrimitiveDataType(comp, "setOpaque", "boolean", true);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        comp.setBackground(color);
    }

    public void focusWindow(String appletName) throws Exception {
        Container container = getContainer(appletName);
        // The container must be a Window, or the cast throws ClassCastException.
        Window window = (Window) container;
        window.setVisible(true);
        window.toFront();
    }

    public void focusOnElement(final Component comp, String appletName) throws Exception {
        // invokeAndWait runs the dispatch on the event thread and blocks until it finishes. It
        // throws an Error when called from the event thread itself.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                FocusEvent focusEvent = new FocusEvent(comp, FocusEvent.FOCUS_GAINED);
                comp.dispatchEvent(focusEvent);
            }
        });
    }

    public void processType(Component comp, Object value1) throws Exception {
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        String type = metadata.getType();
        int charCode;
        int keyCode;
        char keyChar;
        // Only components whose metadata type is text or o_text are typed into. Others are ignored
        // silently.
        if (!(type.equals("text") || type.equals("o_text"))) {
            return;
        }
        String currentText = (String) invokeMethod(comp, "get" + metadata.getValue());
        // Moving the caret to the end makes typed characters append to the existing text.
        invokeMethodPrimitiveDataType(comp, "setCaretPosition", "int", currentText.length());
        String value = value1.toString();
        // US-ASCII encoding replaces characters it cannot map with '?', so such characters get
        // that code.
        byte[] charCodes = value.getBytes("US-ASCII");
        for (int i = 0; i < value.length(); i++) {
            keyChar = value.charAt(i);
            charCode = charCodes[i];
            keyCode = getKeyCode(charCode);
            String combo = "";
            // Codes 65 to 90 are uppercase A to Z, which need SHIFT added to the combo.
            boolean isShift = (charCode >= 65 && charCode <= 90);
            if (isShift) {
                combo = combo + "|SHIFT|";
            }
            simulateKeyEvent("TYPE", comp, keyCode, keyChar, combo);
            // Each keystroke is spaced 200 ms apart.
            Thread.sleep(200);
        }
    }


    public void processKeyEvent(Component comp, String eventType, Object value, String combo) throws Exception {
        int charCode = 0;
        int keyCode = 0;
        char keyChar = 0;
        // A String sends only its first character. Numbers arrive as Double from script and are
        // treated as character codes.
        if (value instanceof String) {
            keyChar = ((String) value).charAt(0);
            byte[] charCodes = ((String) value).getBytes("US-ASCII");
            charCode = charCodes[0];
            keyCode = getKeyCode(charCode);
        } else if (value instanceof Integer) {
            charCode = (Integer) value;
            keyChar = (char) charCode;
            keyCode = getKeyCode(charCode);
        } else if (value instanceof Double) {
            charCode = ((Double) value).intValue();
            keyChar = (char) charCode;
            keyCode = getKeyCode(charCode);
        } else if (value instanceof NativeArray) {
            Object val1 = ((NativeArray) value).get(1);
            Object val2 = ((NativeArray) value).get(0);
            charCode = (val1 instanceof Double) ? ((Double) val1).intValue() : (Integer) val1;
            keyCode = (val2 instanceof Double) ? ((Double) val2).intValue() : (Integer) val2;
        }

        boolean isShift = (charCode >= 65 && charCode <= 90);
        if (isShift) {
            combo = combo + "|SHIFT|";
        }

        //Move the caret to the end of the current text
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        String currentText = (String) invokeMethod(comp, "get" + metadata.getValue());
        invokeMethodPrimitiveDataType(comp, "setCaretPosition", "int", currentText.length());

        simulateKeyEvent(eventType, comp, keyCode, keyChar, combo);
    }

    //Lowercase ASCII letters map to the key code of their uppercase letter
    private int getKeyCode(int charCode) {
        // For example, 97 ('a') gives 65. Codes outside 97 to 122 pass through unchanged.
        return (charCode >= 97 && charCode <= 122) ? charCode - 32 : charCode;

    }

}
