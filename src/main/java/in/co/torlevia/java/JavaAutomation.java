package in.co.torlevia.java;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.util.Utils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JavaAutomation {

	protected HashMap<String, JavaAutomationMetadataObject> metadataMap = new HashMap<String, JavaAutomationMetadataObject>();
	private HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap = new HashMap<String, ArrayList<JavaAutomationMetadataObject>>();
	protected CommunicatorInterface communicator;
	private JAutoEvents jAutoEvents;
	public Window[] openWindows = null;
	private HashMap<Component, Integer[]> xyOffsets = new HashMap<Component, Integer[]>();

	protected static boolean strictVisibilityCheck = false;
	private static boolean accessorIgnoreCase = false;
	protected List<ARObject> arList;
	private SahiJavaAgent sahiJavaAgent;
	private boolean isRecording;
	//indicates whether this instance is playing a script.
	private boolean isPlaying;

	private boolean isARRefreshed;
	private boolean isAR;
	private boolean isInteractiveRun;
	private boolean isExecuteSnippet;
	private String elAccessorAh = "";
	private String elInfoValueAh = "";
	private String elNotFoundInfoAh = "";
	private String elNotFoundAccessorAh = "";
	private String alternateElAccessorAh = "";
	/**
	 * Separates the entries accumulated in the autoheal strings.
	 */
	public String autohealSeperator="__SAHIDELIMITER__";
	private ArrayList<String> elRelations = new ArrayList<String>();
	private ArrayList<String> elRelationalAccs = new ArrayList<String>();
	protected static boolean throttledHighlightInProgress = false;

	public JavaAutomation(CommunicatorInterface communicator, HashMap<String, JavaAutomationMetadataObject> metadataMap, HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap, SahiJavaAgent sahiJavaAgent) {
		this.communicator = communicator;
		this.sahiJavaAgent = sahiJavaAgent;
		// accessorIgnoreCase is static, so the most recently constructed instance sets it for all
		// instances.
		accessorIgnoreCase = sahiJavaAgent.isAccessorIgnoreCase();
		// The maps are stored as given, so changes made by the caller are seen here.
		this.metadataAPIMap = metadataAPIMap;
		this.metadataMap  = metadataMap;
	}

	public SahiJavaAgent getSahiJavaAgent() {
		return sahiJavaAgent;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setIsRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	public void setIsExecuteSnippet(boolean isExecuteSnippet) {
		this.isExecuteSnippet = isExecuteSnippet;
	}

	public boolean isExecuteSnippet() {
		return isExecuteSnippet;
	}
	public boolean isInteractiveRun() {
		return isInteractiveRun;
	}

	public void setIsInteractiveRun(boolean isInteractiveRun) {
		this.isInteractiveRun = isInteractiveRun;
	}

	public boolean isARRefreshed() {
		return isARRefreshed;
	}

	public boolean isAR() {
		return isAR;
	}

	public void setIsARRefreshed(boolean isARRefreshed) {
		this.isARRefreshed = isARRefreshed;
	}
	public void setIsAR(boolean isAR) {
		this.isAR = isAR;
	}

	public String getElAccessorAh() {
		return elAccessorAh;
	}

	public void setElAccessorAh(String elAccessorAh) {
		this.elAccessorAh = elAccessorAh;
	}

	public String getElInfoValueAh() {
		return elInfoValueAh;
	}

	public void setElInfoValueAh(String elInfoValueAh) {
		this.elInfoValueAh = elInfoValueAh;
	}
	/**
	 * Sets elInfoValueAh, the same as setElInfoValueAh.
	 */
	public void ElAccessorAh(String elInfoValueAh) {
		this.elInfoValueAh = elInfoValueAh;
	}

	public ArrayList<String> getElRelations() {
		return elRelations;
	}

	public void setElRelations(ArrayList<String> elRelations) {
		this.elRelations = elRelations;
	}

	public ArrayList<String> getElRelationalAccs() {
		return elRelationalAccs;
	}

	public void setElRelationalAccs(ArrayList<String> elRelationalAccs) {
		this.elRelationalAccs = elRelationalAccs;
	}

	public String getElNotFoundInfoAh() {
		return elNotFoundInfoAh;
	}

	public void setElNotFoundInfoAh(String elNotFoundInfoAh) {
		this.elNotFoundInfoAh = elNotFoundInfoAh;
	}

	public String getElNotFoundAccessorAh() {
		return elNotFoundAccessorAh;
	}

	public void setElNotFoundAccessorAh(String elNotFoundAccessorAh) {
		this.elNotFoundAccessorAh = elNotFoundAccessorAh;
	}


	public String getAlternateElAccessorAh() {
		return alternateElAccessorAh;
	}

	public void setAlternateElAccessorAh(String alternateElAccessorAh) {
		this.alternateElAccessorAh = alternateElAccessorAh;
	}

	public void refreshAR(String arContents) {
		// arList becomes empty rather than null even for blank input, so isARListNull is false
		// after any call.
		arList = new ArrayList<ARObject>();
		if (Utils.isBlankOrNull(arContents))
			return;
		NativeArray jsonArr = (NativeArray) SahiJavaAgent.parseJSON(arContents);
		long length = jsonArr.getLength();
		for (int i = 0; i < length; i++) {
			NativeObject arObj = (NativeObject) jsonArr.get(i);
			String arKey = (String) arObj.get("key");
			String accessor = (String) arObj.get("accessor");
			String jsonAccessor = (String) arObj.get("jsonAccessor");
			// Each entry's jsonAccessor is itself a JSON string. Only the "step" of its first
			// element is kept.
			NativeArray accessorArr = (NativeArray) SahiJavaAgent.parseJSON(jsonAccessor);
			NativeObject accessorObj = (NativeObject) ((NativeObject) accessorArr.get(0)).get("step");
			arList.add(new ARObject(arKey, accessor, accessorObj));
		}
	}

	public boolean isARListNull() {
		return (arList == null);
	}

	public Component findComponent(Container container, ComponentInfo componentInfo, String apiType) {
		ArrayList<Component> componentList = new ArrayList<Component>();
		IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
		int index = identifierInfo.getIndex();
		componentList = getComponents(container, componentInfo);
		if (componentList == null || componentList.size() == 0) {
			return null;
		} else {
			// The API type filter runs after the name and relation search, so both must match.
			ArrayList<Component> componentListUpdated = getUpdatedCompListFromApiType(apiType, componentList);
			if (componentListUpdated.size() == 0) {
				return null;
			}
			// index is zero-based. With 3 matches, index 2 returns the last one and index 3
			// returns null.
			if (componentListUpdated.size() < index + 1) {
				return null;
			} else {
				Component component = componentListUpdated.get(index);
				return component;
			}
		}
	}

	public void setElNotFoundAccessorAh(String api, ComponentInfo componentInfo) {
		IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
		Object identifier = identifierInfo.getRawIdentifier();
		HashMap<String, RelationObject> relationObjects = componentInfo.getRelations();
		String relationStr = "";
		// This entry is added before the relation string is built, so it lands at the end of
		// elRelationalAccs. getRelationStr reads from the start of the list.
		elRelationalAccs.add(api + "(" + quoteIfString(identifier) + ")");
		if (relationObjects.size() > 0) {
			relationStr = getRelationStr(relationObjects);
		}
		String currentElNotFoundAccessorAh =
				api + "(" + quoteIfString(identifier) + (!Utils.isBlankOrNull(relationStr) ? relationStr : "") + ")" + autohealSeperator;
		if (elNotFoundAccessorAh.indexOf(currentElNotFoundAccessorAh) == -1) {
			elNotFoundAccessorAh += currentElNotFoundAccessorAh;
		}
	}

	/**
	 * Only Strings are quoted. For example, OK becomes "OK", while an Integer index 2 stays 2.
	 */
	public Object quoteIfString(Object val) {
		if (val instanceof String) {
			return "\"" + val.toString() + "\"";
		} else {
			return val;
		}
	}

	public void appendToElInfoValueAhPlayback(Container container, Component component, ComponentInfo componentInfo) {
		try {
			final JavaAutomationMetadataObject metadataObject = getMetadata(componentInfo);
			String apiName = metadataObject.getJavaAPIName();
			String relationStr = "";
			IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
			Object identifier = identifierInfo.getRawIdentifier();
			HashMap<String, RelationObject> relationObjects = componentInfo.getRelations();
			if (relationObjects.size() > 0) {
				relationStr = getRelationStr(relationObjects);
			}
			// Failures while building the info are swallowed, so the element is then left out of
			// both autoheal strings.
			appendToElInfoValueAh(container, component, apiName, relationStr, identifier);
		} catch (Exception e) {
			//ignore.
		}
	}

	private void appendToElInfoValueAh(Container container, Component component, String apiName, String relationStr, Object identifier) {
		LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, component, null);
		LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) identifierMap.get("Index");
		String firstKey = null;
		// A null identifier means the first entry of the insertion-ordered identifier map is used.
		// The map must then be non-empty.
		if (identifier == null) {
			firstKey = identifierMap.keySet().iterator().next();
			identifier = identifierMap.get(firstKey);
		}
		String[] apiNameArr = apiName.split(",");
		for (int i = 0; i < apiNameArr.length; i++) {
			String api = apiNameArr[i];
			// When the component was identified by index, each API in the list has its own index,
			// so the identifier is looked up again per API.
			if (!Utils.isBlankOrNull(firstKey) && firstKey.equals("Index")) {
				identifier = indexMap.get(api);
			}
			elRelationalAccs.add(api + "(" + quoteIfString(identifier) + ")");
			String currentElAccessor =
					api + "(" + quoteIfString(identifier) + (!Utils.isBlankOrNull(relationStr) ? relationStr : "") + ")" + autohealSeperator;
			// Skips an accessor already present, so repeated lookups of the same element add
			// nothing to either string.
			if (elAccessorAh.indexOf(currentElAccessor) == -1) {
				LinkedHashMap elInfoToSave = new LinkedHashMap();
				elAccessorAh += currentElAccessor;
				for (Map.Entry<String, Object> entry : identifierMap.entrySet()) {
					String key = entry.getKey();
					key = key.toUpperCase(); //to normalize for comparison
					Object value = key.equals("INDEX") ? indexMap.get(api) : entry.getValue();
					// Skips the value already used as the identifier so it is not saved twice.
					// Every value in the map must be non-null here.
					if (!value.equals(identifier)) {
						elInfoToSave.put(key, value);
					}
				}
				int[] posArr = getPosition(component, false);
				elInfoToSave.put("POSITION", Utils.toJSON(posArr));
				String json = Utils.toJSON(elInfoToSave);
				// One JSON entry is appended for each new accessor in elAccessorAh, so segment n
				// of both strings describes the same element.
				elInfoValueAh += json + autohealSeperator;
			}
		}

	}

	/**
	 * Recording passes a null identifier, so the first identifier found for the component is used.
	 */
	public void appendToElInfoValueAhRecording(Container container, Component component, String apiName, ScriptObject scriptObject) {
		try {
			String relationStr = scriptObject.getRelationStr();
			appendToElInfoValueAh(container, component, apiName, relationStr, null);
		} catch (Exception e) {
			//ignore.
		}
	}

	public Component findComponentUnderGlassPaneAt(Point p, Component top) {
		Component c = null;
		if (top.isShowing()) {
			// Searching the layered pane leaves out the glass pane above it. The point is
			// converted into layered pane coordinates first.
			if (top instanceof RootPaneContainer) {
				c = ((RootPaneContainer) top).getLayeredPane().findComponentAt(SwingUtilities.convertPoint(top, p, ((RootPaneContainer) top).getLayeredPane()));
			} else {
				c = ((Container) top).findComponentAt(p);
			}
		}
		// When nothing is found at the point, or top is not showing, the fallback is an exact
		// position match over the whole tree. top must be a Container there.
		if (c == null) {
			c = findComponentFromPosition(p, top, null);
		}
		return c;
	}

	private Component findComponentFromPosition(Point p, Component top, Component result) {
		Container container = (Container) top;
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component component = components[i];
			// Only childless components are compared. A Container with no children is treated as a
			// leaf.
			if (component instanceof Container && ((Container) component).getComponentCount() > 0) {
				// A match found inside a nested container does not stop the scan of later
				// siblings, so a later match replaces it. Inside one container, the first leaf
				// match returns at once.
				result = findComponentFromPosition(p, component, result);
			} else {
				int[] pos = getPosition(component, false);
				// The position must equal the point exactly. A point one pixel off finds nothing.
				if (pos.length == 2 && pos[0] == p.x && pos[1] == p.y) {
					result = component;
					return result;
				}
			}
		}
		return result;
	}

	public String getRelationStr(HashMap<String, RelationObject> relationObjects) {
		if (relationObjects == null || relationObjects.size() == 0) {
			return "";
		}
		String relationStr = "";
		List<String> keys = new ArrayList<String>(relationObjects.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// The i-th relation key is paired with the i-th entry of elRelationalAccs by position.
			// The list must hold at least as many entries as there are relations, and its order
			// decides which accessor each relation gets.
			relationStr += "," + key + "(" + elRelationalAccs.get(i) + ")";
		}
		return relationStr;
	}

	public ArrayList<Component> getComponents(Container container, ComponentInfo componentInfo) {
		Component refrencedComp = null;
		ComponentInfo refrencedComponentCompInfo = null;
		ArrayList<Component> narrowedList = null;
		try {
			IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
			Object componentName = identifierInfo.getText();
			String componentClassName = componentInfo.getClassName();
			// Relations are applied in a fixed order: _in, _near, _rightOf, _leftOf, _under,
			// _above, _aboveOrUnder, _leftOrRightOf. The first one with a non-null element
			// searches the container, and each later one filters narrowedList. If every referenced
			// element is null, the result is null.
			if (componentInfo.getRelations().size() == 0) {
				return findComponents(container, componentName, componentClassName, null);
			} else {
				HashMap<String, RelationObject> relationObjects = componentInfo.getRelations();
				if (relationObjects.containsKey("_in")) {
					refrencedComp = (Component) relationObjects.get("_in").element;
					refrencedComponentCompInfo = relationObjects.get("_in").componentInfo;
					if (refrencedComp != null) {
						// _in searches only inside the referenced component, so that component
						// must be a Container.
						narrowedList = findComponentsIn((Container) refrencedComp, componentName, componentClassName, refrencedComponentCompInfo);
					}
				}
				if (relationObjects.containsKey("_near")) {
					refrencedComp = (Component) relationObjects.get("_near").element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsNear(refrencedComp, componentName, componentClassName);
						} else {
							narrowedList = findComponentsNear(refrencedComp, componentName, componentClassName, narrowedList);
						}
					}
				}
				if (relationObjects.containsKey("_rightOf")) {
					RelationObject relationObject = relationObjects.get("_rightOf");
					refrencedComp = (Component) relationObject.element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsRightOf(refrencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsRightOf(refrencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_leftOf")) {
					RelationObject relationObject = relationObjects.get("_leftOf");
					refrencedComp = (Component) relationObject.element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsLeftOf(refrencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsLeftOf(refrencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_under")) {
					RelationObject relationObject = relationObjects.get("_under");
					refrencedComp = (Component) relationObject.element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsUnder(refrencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsUnder(refrencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_above")) {
					RelationObject relationObject = relationObjects.get("_above");
					refrencedComp = (Component) relationObject.element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsAbove(refrencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsAbove(refrencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_aboveOrUnder")) {
					RelationObject relationObject = relationObjects.get("_aboveOrUnder");
					refrencedComp = (Component) relationObject.element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsAboveOrUnder(refrencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsAboveOrUnder(refrencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_leftOrRightOf")) {
					RelationObject relationObject = relationObjects.get("_leftOrRightOf");
					refrencedComp = (Component) relationObject.element;
					if (refrencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsLeftOrRightOf(refrencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsLeftOrRightOf(refrencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				return narrowedList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void invokeMethodPrimitiveDataType(Object comp, String methodName, String argType, Object arg) {
		Class clazz = comp.getClass();
		try {
			Method method = null;
			// argType must be one of int, double, float, short, long or boolean, and the method
			// must take exactly that primitive type.
			if (argType.equals("int")) {
				method = clazz.getMethod(methodName, new Class[]{Integer.TYPE});
			} else if (argType.equals("double")) {
				method = clazz.getMethod(methodName, new Class[]{Double.TYPE});
			} else if (argType.equals("float")) {
				method = clazz.getMethod(methodName, new Class[]{Float.TYPE});
			} else if (argType.equals("short")) {
				method = clazz.getMethod(methodName, new Class[]{Short.TYPE});
			} else if (argType.equals("long")) {
				method = clazz.getMethod(methodName, new Class[]{Long.TYPE});
			} else if (argType.equals("boolean")) {
				method = clazz.getMethod(methodName, new Class[]{Boolean.TYPE});
			}

			try {
				// A boxed argument is unwrapped to the primitive parameter by reflection.
				method.invoke(comp, new Object[]{arg});
			} catch (IllegalAccessException e) {
				// getMethod finds only public methods. Access can still fail, for example for a
				// public method of a non-public class, so access is forced and the call is tried
				// once more.
				method.setAccessible(true);
				method.invoke(comp, new Object[]{arg});
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("Attribute " + methodName + " not Found.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			System.out.println("Error getting attribute : " + methodName);
		}
	}

	public Object invokeMethod(Object obj, String methodName) {
		Class clazz = obj.getClass();
		try {
			Method method = clazz.getMethod(methodName, new Class[]{});
			Object invoke = null;
			try {
				invoke = method.invoke(obj, new Object[]{});
				return invoke;
			} catch (IllegalAccessException e) {
				method.setAccessible(true);
				invoke = method.invoke(obj, new Object[]{});
				return invoke;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("Attribute " + methodName + " not Found.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// null is returned both on failure and when the method itself returns null or is void.
		return null;
	}

	public void invokeMethod(Object comp, String methodName, Class argType, Object arg) {
		Class clazz = comp.getClass();
		try {
			// getMethod needs the exact declared parameter type. A subclass or wrapper type given
			// as argType does not match.
			Method method = clazz.getMethod(methodName, new Class[]{argType});
			try {
				method.invoke(comp, new Object[]{arg});
			} catch (IllegalAccessException e) {
				method.setAccessible(true);
				method.invoke(comp, new Object[]{arg});
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("Attribute " + methodName + " not Found.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			System.out.println("Error getting attribute : " + methodName);
		}
	}

	public static Object fetch(Object object, String attribute) {
		HashMap<String, ArgumentHolder> map = new HashMap<String, ArgumentHolder>();
		// Each call starts with a fresh, empty argument map.
		return fetch(object, attribute, map);

	}
}
