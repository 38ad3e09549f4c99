package in.co.torlevia.java;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class JavaAutomation {
    protected HashMap<String, JavaAutomationMetadataObject> metadataMap = new HashMap<String, JavaAutomationMetadataObject>();
    protected CommunicatorInterface communicator;

    public void processMouseEvent(Component comp, String eventType, boolean isRight, String combo) throws Exception {
        int modifiers = getMouseEventModifier((isRight ? "RIGHT_CLICK" : "LEFT_CLICK"), combo);
        int x = 5;
        int y = 5;
        if (getXYOffsets(comp) != null) {
            x = getXYOffsets(comp)[0];
            y = getXYOffsets(comp)[1];

            int compWidth = comp.getWidth();
            int compHeight = comp.getHeight();

            // negative offsets are measured from the right / bottom edge
            if (x < 0) {
                // For example, an x of -3 on a component 100 wide becomes 97.
                x = x + compWidth;
            }
            if (y < 0) {
                y = y + compHeight;
            }

            // The stored offset is removed after use, so later events on this component fall back
            // to the 5,5 default unless a new offset is set.
            xyOffsets.remove(comp);
        }

        // All three events are built, but only the one matching eventType is dispatched, and an
        // unknown eventType dispatches nothing.
        MouseEvent mouseOver = new MouseEvent(comp, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), modifiers, x, y,
                1, false);
        MouseEvent mouseUp = new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers, x,
                y, 1, false);
        MouseEvent mouseDown = new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, x,
                y, 1, false);
        if (eventType.equals("MOUSEOVER")) {
            comp.dispatchEvent(mouseOver);
        } else if (eventType.equals("MOUSEUP")) {
            comp.dispatchEvent(mouseUp);
        } else if (eventType.equals("MOUSEDOWN")) {
            comp.dispatchEvent(mouseDown);
        }
    }

    /**
     * Later checks overwrite earlier ones, so the pair checks must follow the single-key checks
     * and the triple check must come last; the last match wins. For example, "CTRL+SHIFT" gives
     * the button mask plus CTRL_DOWN_MASK plus SHIFT_DOWN_MASK. Keys are found by substring
     * anywhere in combo, an empty combo yields only the button mask, and combo must not be null.
     */
    private int getMouseEventModifier(String clickType, String combo) {
        int modifiers = InputEvent.BUTTON1_DOWN_MASK;
        int buttonMask = InputEvent.BUTTON1_DOWN_MASK;
        if (clickType.equals("RIGHT_CLICK")) {
            modifiers = InputEvent.BUTTON3_DOWN_MASK;
            buttonMask = InputEvent.BUTTON3_DOWN_MASK;
        }
        if (!"".equals(combo)) {
            if (combo.indexOf("SHIFT") != -1) {
                modifiers = buttonMask + InputEvent.SHIFT_DOWN_MASK;
            }
            if (combo.indexOf("CTRL") != -1) {
                modifiers = buttonMask + InputEvent.CTRL_DOWN_MASK;
            }
            if (combo.indexOf("ALT") != -1) {
                modifiers = buttonMask + InputEvent.ALT_DOWN_MASK;
            }
            if (combo.indexOf("CTRL") != -1 && combo.indexOf("ALT") != -1) {
                modifiers = buttonMask + InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
            }
            if (combo.indexOf("CTRL") != -1 && combo.indexOf("SHIFT") != -1) {
                modifiers = buttonMask + InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK;
            }
            if (combo.indexOf("ALT") != -1 && combo.indexOf("SHIFT") != -1) {
                modifiers = buttonMask + InputEvent.ALT_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK;
            }
            if (combo.indexOf("CTRL") != -1 && combo.indexOf("ALT") != -1 && combo.indexOf("SHIFT") != -1) {
                modifiers = buttonMask + InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK;
            }
        }
        return modifiers;
    }

    /**
     * The setter name is derived from the metadata value: "getFoo" and "isFoo" both become
     * "setFoo", and "Foo" becomes "setFoo". The call is queued on the event thread, so this method
     * returns before the state changes.
     */
    public void selectCheckbox(final Component comp, final boolean state) throws Exception {
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        String value = metadata.getValue();
        if (value.startsWith("get")) {
            value = "set" + value.substring(3);
        } else if (value.startsWith("is")) {
            value = "set" + value.substring(2);
        } else {
            value = "set" + value;
        }
        final String method = value;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                invokeMethod(comp, method, new Class[] { Boolean.TYPE }, new Object[] { new Boolean(state) });
            }
        });
    }

    /**
     * A bare name is tried first as "is" plus the name and then as "get" plus the name. Any result
     * other than "true", ignoring case, reads as false, and a null result throws.
     */
    public boolean isChecked(Component comp) throws Exception {
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        String value = metadata.getValue();
        String methodName = value;
        if (!value.startsWith("get") && !value.startsWith("is")) {
            methodName = "is" + value;
        }
        Object val = invokeMethod(comp, methodName);
        if (val == null) {
            if (!value.startsWith("get") && !value.startsWith("is")) {
                methodName = "get" + value;
                val = invokeMethod(comp, methodName);
            }
            if (val == null) {
                throw new Exception(comp.toString() + " not found! ");
            }
            return new Boolean(val.toString()).booleanValue();
        } else {
            return new Boolean(val.toString()).booleanValue();
        }
    }

    /**
     * A null result from invokeMethod throws when it is unboxed.
     */
    public boolean isEnabled(Component comp) throws Exception {
        boolean enabled = false;
        enabled = (Boolean) invokeMethod(comp, "isEnabled");
        return enabled;
    }

    protected JavaAutomationMetadataObject getMetadata(ComponentInfo componentInfo) {
        return (JavaAutomationMetadataObject) metadataMap.get(componentInfo.getClassName());
    }

    /**
     * Script numbers arrive as Double, so whole values become Integer and print as "3" rather than
     * "3.0". A fractional value such as 2.5 stays a Double and makes Integer.parseInt throw for
     * slider and scroll types.
     */
    public void setValue(Component comp, ComponentInfo componentInfo, String appletName, Object value) throws Exception {
        if (value instanceof Double) {
            Double d = (Double) value;
            if (d % 1 == 0)
                value = d.intValue();
        }

        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        String valueAttribute = "set" + metadata.getValue();
        String type = metadata.getType();

        focusOnElement(comp, appletName);

        if (comp == null) {
            return;
        }

        Class argType = null;

        if (type.equals("slider") || type.equals("scroll") || type.equals("o_scroll")) {
            int arg = Integer.parseInt(value.toString());
            invokeMethodPrimitiveDataType(comp, valueAttribute, "int", arg);
        } else if (comp instanceof JTable) {
            Object arg = ((Object) value);
            JTable table = (JTable) comp;
            Object[] cell = componentInfo.getCellInfo();
            if (cell != null) {
                cell = resolveTableCellinfo(cell, table);
                if (cell == null) {
                    return;
                }
                int[] arr = getRowAndCol(cell);
                int columnNum = arr[1];
                int rowNum = arr[0];
                Class[] paramType = { Object.class, int.class, int.class };
                Object[] paramArgs = { arg, rowNum, columnNum };
                invokeMethod(comp, valueAttribute, paramType, paramArgs);
            }
        } else {
            // Other components are set only when their action is "setValue" and isEditable reports
            // "true", and the value is always passed as a String.
            if (!metadata.getAction().equals("setValue")) {
                return;
            }
            Object isEditable = invokeMethod(comp, "isEditable");
            if (isEditable != null && "true".equals(isEditable.toString())) {
                Object arg = value.toString();
                argType = arg.getClass();
                invokeMethod(comp, valueAttribute, argType, arg);
            }
        }
    }

    /**
     * This walks up the superclass chain and makes the field accessible so private fields can be
     * read. The exception is rethrown once the search passes the top of the chain.
     */
    public static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
        try {
            Field declaredField = clazz.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return declaredField;
        } catch (NoSuchFieldException e) {
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw e;
            } else {
                return getField(superClass, fieldName);
            }
        }
    }

    /**
     * A null return means the field is missing or unreadable, and it cannot be told apart from a
     * field whose value is null.
     */
    public static Object getFieldObject(Object obj, String fieldName) {
        Class clazz = obj.getClass();
        try {
            Field field = getField(clazz, fieldName);
            return field.get(obj);
        } catch (NoSuchFieldException e) {
            System.out.println("Field " + fieldName + " not Found.");
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any existing selection is cleared before the new one is applied. A value that is not a
     * String, number or NativeArray leaves the component with nothing selected.
     */
    public void setSelected(Component comp, Object value) throws Exception {
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        if (comp instanceof java.awt.List) {
            int[] indices = (int[]) (int[]) invokeMethod(comp, "getSelectedIndexes");
            if (indices != null && indices.length > 0) {
                for (int i = 0; i < indices.length; i++) {
                    invokeMethod(comp, "deselect", int.class, indices[i]);
                }
            }
        } else {
            System.out.println("Not an instance of AWT List. Deselecting all");
            invokeMethod(comp, "deselectAll");
        }
        if (value instanceof Double) {
            value = ((Double) value).intValue();
        }

        // A string containing "[" is split into a name and an index.
        if (value instanceof String) {
            String strValue = value.toString();
            if (strValue.indexOf("[") != -1) {
                String val = getElementName(strValue);
                int relationIndex = getElementIndex(strValue);
                setSelected(comp, metadata, val, relationIndex);
            } else {
                setSelected(comp, metadata, strValue);
            }
        } else if (value instanceof Integer) {
            if (comp instanceof JList || comp instanceof JTree) {
                setSelected(comp, metadata, new int[] { ((Integer) value).intValue() });
            } else {
                setSelected(comp, metadata, ((Integer) value).intValue());
            }
        } else if (value instanceof NativeArray) {
            setSelected(comp, metadata, (NativeArray) value);
        }
    }

    /**
     * This must be assigned before any window lookup, because the lookups iterate it without a
     * null check.
     */
    public Window[] openWindows = null;

    private HashMap<Component, Integer[]> xyOffsets = new HashMap<Component, Integer[]>();
    /**
     * These flags are static, so the setters change them for every instance.
     */
    protected static boolean strictVisibilityCheck = false;

	public void setStrictVisibilityCheck(boolean strictVisibilityCheck) {
		JavaAutomation.strictVisibilityCheck = strictVisibilityCheck;
	}

	private static boolean accessorIgnoreCase = false;

	protected List<ARObject> arList;

	public void setAccessorIgnoreCase(boolean accessorIgnoreCase) {
		JavaAutomation.accessorIgnoreCase = accessorIgnoreCase;
	}

	private SahiJavaAgent sahiJavaAgent;

	private boolean isAR = false;

	/**
	 * When no applet is found, topFrame must be a Window.
	 */
	public String getAppletOrFrameName(Container topFrame) {
        Applet applet = findAppletInsideFrame(topFrame);
        if (applet != null) {
            return applet.getClass().getSimpleName();
        } else {
            return identifyWindow((Window) topFrame);
        }
    }

    /**
     * The order of preference is Frame title, then JDialog title, then component name, then "".
     */
    private String identifyWindow(Window window) {
        if (window == null) {
            return "";
        } else if (window instanceof Frame && ! "".equals(((Frame)window).getTitle())) {
            return ((Frame)window).getTitle();
        } else if (window instanceof JDialog && ((JDialog)window).getTitle() != null && ! "".equals(((JDialog)window).getTitle())) {
            return ((JDialog)window).getTitle();
        } else if (window.getName() != null && ! "".equals(window.getName())) {
            return window.getName();
        } else {
            return "";
        }
    }

	/**
	 * This counts windows that are showing, while getWindowObject counts windows that are visible.
	 */
	public Container xgetContainer(String appletName) {
	    int index = getElementIndex(appletName);
	    appletName = getElementName(appletName);
		Window[] windows = openWindows;
		int counter = 0;
		for (Window window : windows) {	
			if (! window.isShowing()) continue;
			if (areEqualParams(appletName, getAppletOrFrameName(window))) {
				if (counter == index) return window;
				counter++;
			}
		}
		return null;		
	}

	public Container getContainer(String appletName) {
		WindowInfo windowInfo = getWindowObject(appletName);
		if (windowInfo == null) {
			return null;
		}
		return (Container) windowInfo.getContainerWindow();
	}

    public String getWindowName(String appletName) {
        WindowInfo windowInfo = getWindowObject(appletName);
        if (windowInfo == null) {
            return null;
        }
        if (windowInfo.isBrowserWindow()) {
        	Applet applet = findAppletInsideFrame((Container) windowInfo.getContainerWindow());
        	return sahiJavaAgent.getTitle(applet);
        } else {
        	return windowInfo.getWindowName();
        }
	}

    /**
     * The current time in milliseconds serves as the new title, which makes it unique per call.
     */
    public String getNewTitleOfWindow(WindowInfo windowInfo) {
    	if (windowInfo == null) {
    		return null;
    	}
    	String newTitle = new Date().getTime() + "";
		changeWindowTitle(windowInfo, newTitle);
		return windowInfo.getNewTitle();
    }

    /**
     * Only a title or name that was already non-empty is replaced. A blank newTitle becomes the
     * current time in milliseconds, and newTitle is recorded on windowInfo either way.
     */
    public void changeWindowTitle(WindowInfo windowInfo, String newTitle) {
    	if (windowInfo == null) {
    		return;
    	}
    	if(Utils.isBlankOrNull(newTitle)){
    		 newTitle = new Date().getTime() + "";
    	}
            Window window = (Window) windowInfo.getContainerWindow();

            if (window instanceof Frame && ! "".equals(((Frame)window).getTitle())) {
            	((Frame)window).setTitle(newTitle);
            }
            if (window instanceof JDialog && ((JDialog)window).getTitle() != null && ! "".equals(((JDialog)window).getTitle())) {
            	((JDialog)window).setTitle(newTitle);
            }
            if (window.getName() != null && ! "".equals(window.getName())) {
            	window.setName(newTitle);
            }
            windowInfo.setNewTitle(newTitle);
	}

    /**
     * appletName must match a visible window; otherwise getWindowObject returns null and the
     * dereference throws.
     */
    public void windowAction(String appletName, String action) {
        Window window = (Window)getWindowObject(appletName, false).getContainerWindow();
        if(window instanceof Frame && ! "".equals(((Frame)window).getTitle())) {
            JFrame frame  = (JFrame) window;
            if(action.equals("minimize")) {
                frame.setExtendedState(JFrame.ICONIFIED);
            }
            else if(action.equals("maximize")) {
                // MAXIMIZED_BOTH is ORed in so that other state bits are kept.
                frame.setExtendedState(frame.getExtendedState()|JFrame.MAXIMIZED_BOTH);
            }
            else if(action.equals("focus")){
                frame.setExtendedState(JFrame.NORMAL);
                // Toggling always-on-top brings the frame to the front without leaving it pinned
                // there.
                frame.setAlwaysOnTop(true);
                frame.requestFocus();
                frame.setAlwaysOnTop(false);
            }
        }
        else if (window instanceof JDialog && ((JDialog)window).getTitle() != null && ! "".equals(((JDialog)window).getTitle())) {
            JDialog dialog  = (JDialog) window;
            if(action.equals("maximize")) {
                // Dialogs only support maximize, done by sizing them to the usable screen area.
                dialog.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
            }
        }
    }

    public boolean isBrowserWindow(String appletName) {
        WindowInfo windowInfo = getWindowObject(appletName);
        if (windowInfo == null) {
            return false;
        }
        return windowInfo.isBrowserWindow();
    }

    public WindowInfo getWindowObject(String appletName) {
        return getWindowObject(appletName, false);
    }

    /**
     * The title change has to happen before setwindowInfoMap, so that the map captures newTitle.
     * Only visible windows whose name matches are counted, and index selects among them starting
     * from zero.
     */
    public WindowInfo getWindowObject(String appletName, boolean changeWindowTitle) {
        int index = getElementIndex(appletName);
    	appletName = getElementName(appletName);
    	Window[] windows = openWindows;
		int counter = 0;
		for (Window window : windows) {			
			String appletOrFrameName = getAppletOrFrameName(window);
			if (!window.isVisible()) continue;
			if (areEqualParams(appletName, appletOrFrameName)) {
				if (counter == index) {
					WindowInfo windowInfo = new WindowInfo(appletOrFrameName, window, window.getClass().getName());
					if (changeWindowTitle) {
						String newTitle = new Date().getTime() + "";
						changeWindowTitle(windowInfo, newTitle);
					}
                    windowInfo.setwindowInfoMap();
                    return windowInfo;
				}
				counter++;
			}
		}
        return null;
    }

    /**
     * The JSON map is a snapshot taken by setwindowInfoMap, so a later setNewTitle does not update
     * it until that method is called again.
     */
    public class WindowInfo {

        String windowName;
        String windowClassName;
        String newTitle;
        boolean isBrowserWindow;
        Object containerWindow;
        Map<Object, Object> windowInfoMap = new HashMap<Object, Object>();

        public WindowInfo(String windowName, Object containerWindow, String windowClassName) {
            this.windowName = windowName;
            this.containerWindow = containerWindow;
            this.windowClassName = windowClassName;
        }

        public String getWindowName() {
            return windowName;
        }

        public String getWindowClassName() {
            return windowClassName;
        }

        /**
         * The class name check marks a frame that a browser plugin embeds.
         */
        public boolean isBrowserWindow() {
            return windowClassName.indexOf("PluginEmbeddedFrame") != -1;
        }

        public Object getContainerWindow() {
            return containerWindow;
        }

        public void setNewTitle(String newTitle) {
            this.newTitle = newTitle;
        }

        public String getNewTitle() {
            return newTitle;
        }

        public void setwindowInfoMap() {
            windowInfoMap.put("windowName", windowName);
            windowInfoMap.put("windowClassName", windowClassName);
            windowInfoMap.put("newTitle", newTitle);
            windowInfoMap.put("isBrowserWindow", isBrowserWindow());

        }

        public String windowInfoMapToJson() {
            String json = net.sf.torlevia.util.Utils.toJSON(windowInfoMap);
            return json;
        }
    }

	/**
	 * Only the first child that is an Applet or a Container is explored. Siblings after it are
	 * never searched, even when that subtree holds no applet.
	 */
	public static Applet findAppletInsideFrame(Container topFrame) {
		if (topFrame == null) {
			return null;
		}
		Component[] components = topFrame.getComponents();
        for (Component component : components) {
            if (component instanceof Applet) {
            	return (Applet) component;	
            } else if (component instanceof Container) {
            	return findAppletInsideFrame((Container)component);
            }
        }
        return null;
    }

	/**
	 * A component without metadata is replaced by its significant parent before it is reported.
	 */
	public void printToController(Window window, Component comp) {
		if (getSignificantMetadataObject(comp) == null) {
			System.out.println("Metadata for " + comp.getClass().getName() + " not found");
			System.out.println("Finding significant parent..");
			comp = getSignificantParent(comp);
			System.out.println("significant parent is " + comp);
		}
		if (comp == null) {
			System.out.println("not found returning without printing.");
			return;
		}

		HashMap<String, Object> compInfo = getComponentIdentificationInfo(window, comp);

		if (compInfo == null) return;
		String arKey = null;
		String arValue = null;
		String[] arInfoArr = getARKeyValueInfo(window, comp);
        // AR details are passed on only when the key or the value is non-blank.
        if (!Utils.isBlankOrNull(arInfoArr[0]) || !Utils.isBlankOrNull(arInfoArr[1])) {
        		arKey = arInfoArr[0];
        		arValue = arInfoArr[1];
        }
		communicator.display(comp, compInfo, getSelectedText(comp), arKey, arValue);
	}

	/**
	 * When several AR entries match comp, the last one wins, and the "_sahi." prefix is stripped
	 * from the accessor.
	 */
	public String[] getARKeyValueInfo(Window window, Component comp) {
		String[] arInfoArr = new String[2];
		if (isAR && arList != null && arList.size() > 0) {
			for (int i = 0; i<arList.size(); i++) {
				ARObject arObject = arList.get(i);
				Component component = getARComponent(window, i, arObject);
				if (comp.equals(component)) {
					arInfoArr[0] = arObject.getArKey();
					arInfoArr[1] = arObject.getAccessor().replace("_sahi.", "");
				}
			}
		}
		return arInfoArr;
	}

	/**
	 * A resolved component is cached on the ARObject, so the accessor script is evaluated only
	 * until it first yields a component. The "appletName" variable is put into _sahi before the
	 * accessor runs so that the accessor resolves within this window. Any script failure leaves
	 * the result null.
	 */
	public Component getARComponent(Window window,int i, ARObject arObject) {
		Component component = null;
		if (arObject.getComponent() != null) {
			component = (Component) arObject.getComponent();
		} else {
			try {
				String accessor = arObject.getAccessor();
				Context cx = Context.enter();
				Scriptable s = sahiJavaAgent.getScope();
				// Level -1 runs Rhino in interpreted mode.
				cx.setOptimizationLevel(-1);
				Scriptable sahiScope = (Scriptable)cx.evaluateString(s, "_sahi", "JavaAutomation.lib", 1, null );
				
				Object jsOut = Context.javaToJS(getAppletOrFrameNameWithIndex(window), sahiScope);
				sahiScope.put("appletName", sahiScope, jsOut);
				
				Object returnValue = cx.evaluateString(s, accessor, "JavaAutomation.AREval", 1, null );
				if (returnValue != null) {
					component = (Component) Context.jsToJava(returnValue, Component.class);
				}
				if (component != null) {
					arObject.setComponent(component);
				}
				arList.set(i, arObject);		
			} catch (Exception e) {
			}
		}
		return component;
	}

	public void printToController(Component comp, HashMap<String, Object> compInfo, String value) {
		communicator.display(comp, compInfo, value, null, null);
	}

}
