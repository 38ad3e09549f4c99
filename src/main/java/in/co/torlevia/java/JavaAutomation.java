/*
 * Locates, reads and drives the Swing and AWT components of a running Java UI for a script player
 * and recorder. Two metadata maps, one keyed by class name and one by API name, decide which
 * classes count and which attributes identify them. A lookup starts from a window chosen by name
 * and index out of openWindows, which setWindows supplies. findComponents then gathers matching
 * components, relations such as _in, _near or _rightOf narrow them, and an index picks one within
 * an API type. Reads and writes run through reflective fetch and invokeMethod calls whose method
 * names come from the metadata, clicks and keys are sent as AWT events or through Robot, and
 * accessor text for replay is collected in fields joined by autohealSeparator.
 */
package in.co.torlevia.java;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalScrollButton;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.util.Utils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class JavaAutomation {
	/**
	 * Keyed by fully qualified class name. A component is handled only if its own class or one of
	 * its superclasses has an entry here, as found by getSignificantMetadataClass.
	 */
	protected HashMap<String, JavaAutomationMetadataObject> metadataMap = new HashMap<String, JavaAutomationMetadataObject>();
    /**
     * Keyed by API name; each entry lists the metadata objects, and so the class names, that one
     * API name covers. The constructor replaces both maps with the caller's own instances.
     */
    private HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap = new HashMap<>();

	/* Interface for communicating with Sahi */
	protected CommunicatorInterface communicator;
	/**
	 * Created lazily by getEvents; the listener and identify methods near the end use this field
	 * directly.
	 */
	private JAutoEvents jAutoEvents;

    /**
     * The window list that every lookup by name walks; setWindows must supply it before
     * getContainer, getWindowObject and the other window lookups are used.
     */
    public Window[] openWindows = null;
	/**
	 * One-shot click offsets per component, set by setXYOffsets and removed by the first click,
	 * drag, drop or mouse event that reads them. Negative values are measured from the right or
	 * bottom edge.
	 */
	private HashMap<Component,Integer[]> xyOffsets = new HashMap<Component, Integer[]>();
    /**
     * Static, so shared by every instance; when true, addToCompArray keeps only components that
     * are both visible and showing.
     */
    protected static boolean strictVisibilityCheck = false;
	/**
	 * Static and read by the static areEqualParams, so the value the constructor copies from the
	 * agent affects matching for all instances.
	 */
	private static boolean accessorIgnoreCase = false;
	/**
	 * Built by refreshAR and null until its first call, which isARListNull reports; getARComponent
	 * caches resolved components back into its entries.
	 */
	protected List<ARObject> arList;
	private SahiJavaAgent sahiJavaAgent;
	/**
	 * canRecord reads this together with isPlaying, isExecuteSnippet and isInteractiveRun.
	 */
	private boolean isRecording;
	//indicates whether this instance is playing a script.
	private boolean isPlaying;

	private boolean isARRefreshed;
	/**
	 * Gates getARKeyValueInfo; while false, no AR entry is ever resolved.
	 */
	private boolean isAR;
	private boolean isInteractiveRun;
	private boolean isExecuteSnippet;
	/**
	 * Accumulated accessor text. Each entry ends with autohealSeparator, and an accessor whose
	 * full text is already present is not appended again.
	 */
	private String elAccessorAh = "";
	/**
	 * Grows in step with elAccessorAh: one JSON object per appended accessor, separated the same
	 * way, so entries at the same position belong together.
	 */
	private String elInfoValueAh = "";
	private String elNotFoundInfoAh = "";
	private String elNotFoundAccessorAh = "";
	private String alternateElAccessorAh = "";
	/**
	 * Written after every entry in the accumulated strings, so readers split those strings on it.
	 */
	public String autohealSeparator="__SAHIDELIMITER__";
	private ArrayList<String> elRelations = new ArrayList<String>();
	/**
	 * Every accessor built is appended here, repeats included; getRelationStr reads entries by
	 * position, pairing the i-th relation key with the i-th entry.
	 */
	private ArrayList<String> elRelationalAccs = new ArrayList<String>();
	/**
	 * Guarded by the JavaAutomation class lock in throttledHighlight, so at most one throttled
	 * highlight runs at a time across all instances.
	 */
	protected static boolean throttledHighlightInProgress = false;

	/**
	 * Uses the caller's maps as given rather than copying them. arList stays null and openWindows
	 * stays unset until refreshAR and setWindows are called.
	 */
	public JavaAutomation(CommunicatorInterface communicator, HashMap<String, JavaAutomationMetadataObject> metadataMap, HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap, SahiJavaAgent sahiJavaAgent) {
		this.communicator = communicator;
		this.sahiJavaAgent = sahiJavaAgent;
		accessorIgnoreCase = sahiJavaAgent.isAccessorIgnoreCase();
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
	 * Writes elInfoValueAh, the same field that setElInfoValueAh sets.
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

	/**
	 * Always starts a fresh list, so blank input leaves an empty list rather than null. The input
	 * must be a JSON array of objects with key, accessor and jsonAccessor. jsonAccessor is itself
	 * JSON text, and the step object of its first element is what gets kept, so the casts below
	 * assume exactly that shape.
	 */
	public void refreshAR(String arContents) {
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
			NativeArray accessorArr = (NativeArray) SahiJavaAgent.parseJSON(jsonAccessor);
			NativeObject accessorObj = (NativeObject) ((NativeObject) accessorArr.get(0)).get("step");
			arList.add(new ARObject(arKey, accessor, accessorObj));
		}
	}

	public boolean isARListNull() {
		return (arList == null);
	}

	/**
	 * Gathers candidates with getComponents, which applies any relations, then keeps those whose
	 * classes are covered by apiType and returns the one at the identifier's index. Returns null
	 * when there are no candidates or the index is past the end.
	 */
	public Component findComponent(Container container, ComponentInfo componentInfo, String apiType) {
		IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
		int index = identifierInfo.getIndex();
		ArrayList<Component> componentList = getComponents(container, componentInfo);
		if (componentList == null || componentList.size() == 0) {
			return null;
		} else {
			ArrayList<Component> componentListUpdated = getUpdatedCompListFromApiType(apiType, componentList);
			if (componentListUpdated.size() == 0) {
				return null;
			}
			// An index counts from zero: with three filtered matches, index 2 returns the last one
			// and index 3 returns null.
			if (componentListUpdated.size() < index + 1) {
				return null;
			} else {
				return componentListUpdated.get(index);
			}
		}
	}

	/**
	 * Records an accessor that found nothing, in the same api(identifier, relations) form that
	 * appendToElInfoValueAh builds. The bare api(identifier) form is pushed onto elRelationalAccs
	 * so that later relation strings can refer to it.
	 */
	public void setElNotFoundAccessorAh(String api, ComponentInfo componentInfo) {
		IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
		Object identifier = identifierInfo.getRawIdentifier();
		HashMap<String, RelationObject> relationObjects = componentInfo.getRelations();
		String relationStr = "";
		elRelationalAccs.add(api + "(" + quoteIfString(identifier) + ")");
		if (relationObjects.size() > 0) {
			relationStr = getRelationStr(relationObjects);
		}
		// For api _button, identifier OK and one _near relation, this builds
		// _button("OK",_near(entry)) followed by autohealSeparator, where entry is the matching
		// item of elRelationalAccs.
		String currentElNotFoundAccessorAh =
				api + "(" + quoteIfString(identifier) + (!Utils.isBlankOrNull(relationStr) ? relationStr : "") + ")" + autohealSeparator;
		// The search uses the whole separator-terminated text, so only an exact repeat of an
		// accessor is skipped.
		if (elNotFoundAccessorAh.indexOf(currentElNotFoundAccessorAh) == -1) {
			elNotFoundAccessorAh += currentElNotFoundAccessorAh;
		}
	}

	/**
	 * Wraps a string in double quotes, without escaping, so it reads as a literal in accessor
	 * text; numbers and other objects pass through and are printed by their own toString.
	 */
	public Object quoteIfString(Object val) {
		if (val instanceof String) {
			return "\"" + val.toString() + "\"";
		} else {
			return val;
		}
	}

	/**
	 * Takes the API name from the metadata of componentInfo's class name and delegates. Any
	 * exception, such as a missing metadata entry, is swallowed so that playback is never
	 * interrupted by this bookkeeping.
	 */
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
			appendToElInfoValueAh(container, component, apiName, relationStr, identifier);
		} catch (Exception e) {
			//ignore.
		}
	}

	/**
	 * For each comma-separated API name, appends one accessor to elAccessorAh and one JSON object
	 * to elInfoValueAh. That object holds the component's other identifiers plus its position.
	 */
	private void appendToElInfoValueAh(Container container, Component component, String apiName, String relationStr, Object identifier) {
		LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, component, null);
		LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) identifierMap.get("Index");
		String firstKey = null;
		// With no identifier given, the first identifier in metadata attribute order is used. When
		// that first key is Index its value is the per-API map, so inside the loop it is replaced
		// by the index for each API.
		if (identifier == null) {
			firstKey = identifierMap.keySet().iterator().next();
			identifier = identifierMap.get(firstKey);
		}
		String[] apiNameArr = apiName.split(",");
		for (int i = 0; i < apiNameArr.length; i++) {
			String api = apiNameArr[i];
			if (!Utils.isBlankOrNull(firstKey) && firstKey.equals("Index")) {
				identifier = indexMap.get(api);
			}
			elRelationalAccs.add(api + "(" + quoteIfString(identifier) + ")");
			String currentElAccessor =
					api + "(" + quoteIfString(identifier) + (!Utils.isBlankOrNull(relationStr) ? relationStr : "") + ")" + autohealSeparator;
			if (elAccessorAh.indexOf(currentElAccessor) == -1) {
				LinkedHashMap elInfoToSave = new LinkedHashMap();
				for (Map.Entry<String, Object> entry : identifierMap.entrySet()) {
					String key = entry.getKey();
					// Keys are upper-cased, and INDEX is flattened to this API's index, so the
					// saved JSON has the same shape for every API.
					key = key.toUpperCase(); //to normalize for comparison
					Object value = key.equals("INDEX") ? indexMap.get(api) : entry.getValue();
					// The identifier already used in the accessor is left out, so the saved info
					// holds only the alternatives.
					if (!value.equals(identifier)) {
						elInfoToSave.put(key, value);
					}
				}
				// POSITION is the offset from the top frame, saved as an [x, y] pair.
				int[] posArr = getPosition(component, false);
				elInfoToSave.put("POSITION", Utils.toJSON(posArr));
				String json = Utils.toJSON(elInfoToSave);
				// Both strings grow in the same step, so their separator-delimited entries line up
				// by position.
				elAccessorAh += currentElAccessor;
				elInfoValueAh += json + autohealSeparator;
			}
		}

	}

	/**
	 * The recorder's relation string gets a leading comma to match the form getRelationStr builds.
	 * Passing a null identifier makes the delegate choose the first identifier itself; exceptions
	 * are swallowed.
	 */
	public void appendToElInfoValueAhRecording(Container container, Component component, String apiName, ScriptObject scriptObject) {
		try {
			String relationStr = scriptObject.getRelationStr() == null ? null : "," + scriptObject.getRelationStr();
			appendToElInfoValueAh(container, component, apiName, relationStr, null);
		} catch (Exception e) {
			//ignore.
		}
	}

	/**
	 * For a root pane container, the point is converted into the layered pane so that the search
	 * ignores the glass pane above it. When nothing is found, or top is not showing, it falls back
	 * to matching leaf components exactly by their position relative to the frame.
	 */
	public Component findComponentUnderGlassPaneAt(Point p, Component top) {
		Component c = null;
		if (top.isShowing()) {
			if (top instanceof RootPaneContainer) {
				c = ((RootPaneContainer) top).getLayeredPane().findComponentAt(SwingUtilities.convertPoint(top, p, ((RootPaneContainer) top).getLayeredPane()));
			} else {
				c = ((Container) top).findComponentAt(p);
			}
		}
		if (c == null) {
			c = findComponentFromPosition(p, top, null);
		}
		return c;
	}

	/**
	 * Depth-first, and only components without children are compared; p must equal the leaf's
	 * top-left offset from the top frame exactly. A match among this container's direct leaves
	 * returns at once. A match found in a nested container is stored in result while later
	 * siblings are still scanned, and a later match replaces it.
	 */
	private Component findComponentFromPosition(Point p, Component top, Component result) {
		Container container = (Container) top;
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component component = components[i];
			if (component instanceof Container && ((Container) component).getComponentCount() > 0) {
				result = findComponentFromPosition(p, component, result);
			} else {
				int[] pos = getPosition(component, false);
				if (pos.length == 2 && pos[0] == p.x && pos[1] == p.y) {
					return component;
				}
			}
		}
		return result;
	}

	/**
	 * Builds ",key(accessor)" for each relation key in the HashMap's iteration order, taking the
	 * accessor from elRelationalAccs at the same position. With keys _near and _in and entries a
	 * and b, the result is ",_near(a),_in(b)" if the map yields them in that order.
	 */
	public String getRelationStr(HashMap<String, RelationObject> relationObjects) {
		if (relationObjects == null || relationObjects.size() == 0) {
			return "";
		}
		String relationStr = "";
		List<String> keys = new ArrayList<String>(relationObjects.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			relationStr += "," + key + "(" + elRelationalAccs.get(i) + ")";
		}
		return relationStr;
	}

	/**
	 * Without relations, returns every matching component under container. With relations, each
	 * one present narrows the list in a fixed order: _in, _near, _rightOf, _leftOf, _under,
	 * _above, _aboveOrUnder, _leftOrRightOf. The first relation with a non-null element builds the
	 * list and later ones filter it. Returns null when no relation element is set, and prints and
	 * returns null on any exception.
	 */
	public ArrayList<Component> getComponents(Container container, ComponentInfo componentInfo) {
		Component referencedComp = null;
		ComponentInfo referencedComponentCompInfo = null;
		ArrayList<Component> narrowedList = null;
		try {
			IdentifierInfo identifierInfo = componentInfo.getIdentifierInfo();
			Object componentName = identifierInfo.getText();
			String componentClassName = componentInfo.getClassName();
			if (componentInfo.getRelations().size() == 0) {
				return findComponents(container, componentName, componentClassName, null);
			} else {
				HashMap<String, RelationObject> relationObjects = componentInfo.getRelations();
				if (relationObjects.containsKey("_in")) {
					// _in searches only inside the referenced component; its ComponentInfo is
					// passed on so that a JTable can be searched by cell.
					referencedComp = (Component) relationObjects.get("_in").element;
					referencedComponentCompInfo = relationObjects.get("_in").componentInfo;
					if (referencedComp != null) {
						narrowedList = findComponentsIn((Container) referencedComp, componentName, componentClassName, referencedComponentCompInfo);
					}
				}
				if (relationObjects.containsKey("_near")) {
					referencedComp = (Component) relationObjects.get("_near").element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsNear(referencedComp, componentName, componentClassName);
						} else {
							narrowedList = findComponentsNear(referencedComp, componentName, componentClassName, narrowedList);
						}
					}
				}
				if (relationObjects.containsKey("_rightOf")) {
					RelationObject relationObject = relationObjects.get("_rightOf");
					referencedComp = (Component) relationObject.element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							// A positional relation that comes first searches the whole container
							// and then filters the result by screen geometry.
							narrowedList = findComponentsRightOf(referencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsRightOf(referencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_leftOf")) {
					RelationObject relationObject = relationObjects.get("_leftOf");
					referencedComp = (Component) relationObject.element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsLeftOf(referencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsLeftOf(referencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_under")) {
					RelationObject relationObject = relationObjects.get("_under");
					referencedComp = (Component) relationObject.element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsUnder(referencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsUnder(referencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_above")) {
					RelationObject relationObject = relationObjects.get("_above");
					referencedComp = (Component) relationObject.element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsAbove(referencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsAbove(referencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_aboveOrUnder")) {
					RelationObject relationObject = relationObjects.get("_aboveOrUnder");
					referencedComp = (Component) relationObject.element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsAboveOrUnder(referencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsAboveOrUnder(referencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
						}
					}
				}
				if (relationObjects.containsKey("_leftOrRightOf")) {
					RelationObject relationObject = relationObjects.get("_leftOrRightOf");
					referencedComp = (Component) relationObject.element;
					if (referencedComp != null) {
						if (narrowedList == null) {
							narrowedList = findComponentsLeftOrRightOf(referencedComp, componentName, componentClassName, container, relationObject.xOffset, relationObject.yOffset);
						} else {
							narrowedList = findComponentsLeftOrRightOf(referencedComp, narrowedList, relationObject.xOffset, relationObject.yOffset);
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

	/**
	 * Finds a public one-argument method whose parameter is the named primitive type and calls it
	 * with arg, which reflection unboxes. argType must be int, double, float, short, long or
	 * boolean. A missing method or an exception from the call prints a message and is not
	 * rethrown.
	 */
	public void invokeMethodPrimitiveDataType(Object comp, String methodName, String argType, Object arg) {
		Class clazz = comp.getClass();
		try {
			Method method = null;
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

	/**
	 * Calls a public no-argument method by name and returns its result. Returns null when the
	 * method is missing or fails, and prints the cause, so a null result cannot be told apart from
	 * a method that returned null.
	 */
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
		return null;
	}

	/**
	 * One-argument form that matches the parameter class exactly through getMethod. Integer.class
	 * therefore does not find an int parameter, which is why callers pass int.class.
	 */
	public void invokeMethod(Object comp, String methodName, Class argType, Object arg) {
		Class clazz = comp.getClass();
		try {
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

	/**
	 * Same as the three-argument form, with no named arguments.
	 */
	public static Object fetch(Object object, String attribute) {
		HashMap<String, ArgumentHolder> map = new HashMap<String, ArgumentHolder>();
		return fetch(object, attribute, map);

	}

	/**
	 * Evaluates a dotted path against object one segment at a time, recursing on the rest with
	 * each result. A segment with parentheses is a method call whose arguments are names from
	 * argsMap or literals written as type:value. A segment ending in :field reads a field,
	 * non-public ones included. A bare name is a getter. A null at any step ends the walk with
	 * null.
	 */
	public static Object fetch(Object object, String attribute, Map<String, ArgumentHolder> argsMap) {

		if(object == null) return null;
		Object obj = null;
		
		String firstAttribute = attribute;
		// Only the first segment is handled in this call: for getModel().getElementAt(i), this
		// pass calls getModel() and the recursion evaluates getElementAt(i).
		if(attribute.indexOf(".") != -1) firstAttribute = attribute.substring(0, attribute.indexOf("."));
		
		if(firstAttribute.contains("(")) {
			// The argument text runs from the first "(" to the first ")" and is split on commas,
			// so an argument cannot itself contain parentheses or commas.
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
					// A name found in argsMap wins over parsing a literal, so names such as i or
					// matchedIndex take the caller's value and the class stored in the holder.
					ArgumentHolder argumentHolder = argsMap.get(argName);
					if(argumentHolder != null) {
						argValues[i] = argumentHolder.getValue();
						argClasses[i] = argumentHolder.getArgClass();
					} else {
						try {
							// A type containing underscores is a class name with dots written as
							// underscores, and its value is always passed as the raw string; for
							// example java_lang_String:abc passes "abc". Other prefixes name
							// primitives, as in int:3.
							String className = argName.split(":")[0];
							if(className.indexOf("_") != -1) {
								Class clazz = Class.forName(className.replace("_", "."));
								argClasses[i] = clazz;
								argValues[i] = argName.split(":")[1];
							} 
							else if(className.equalsIgnoreCase("int")) {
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
				// For example Text becomes getText, while isEnabled and getModel are used as
				// written.
				if(!methodName.startsWith("get") && !methodName.startsWith("is")) methodName = "get" + methodName;
				obj = invokeMethod(object, methodName, new Class[]{}, new Object[]{});
			}
		}
		if(attribute.indexOf(".") == -1) return obj;
		return fetch(obj, attribute.substring(attribute.indexOf(".") + 1), argsMap);
	}

	/**
	 * Static worker behind fetch. Resolves the method by its exact parameter classes and returns
	 * the result, or prints the failure and returns null.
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
	 * Evaluates the metadata's select action with matchedIndex bound to a single int, so the
	 * action text can pass matchedIndex as an argument.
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

	/**
	 * Same as above, with matchedIndex bound to an int array, for select actions that take several
	 * indices, as used for JList and JTree.
	 */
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

	/**
	 * Does nothing in this class; setSelected(Component, Object) routes o_pane components here by
	 * index, and a subclass can override it.
	 */
	protected void setSelectedOracle(Component comp, JavaAutomationMetadataObject metadata, int index) {}

	/**
	 * Selects the first item whose text matches value.
	 */
	public void setSelected(Component comp, JavaAutomationMetadataObject metadata, String value) {
		
		setSelected(comp, metadata, value, 0);
	}

	/**
	 * Reads each item's text through the metadata's matchWith expression with i bound, and selects
	 * the relIndex-th match, counting from zero. With items A, B, A and relIndex 1, the item at
	 * position 2 is selected. Nothing is selected when there are fewer matches. JList and JTree
	 * get an int array, and other components get a single index.
	 */
	public void setSelected(Component comp, JavaAutomationMetadataObject metadata, String value, int relIndex) {

		if(comp == null) {
			return;
		}

		try {
			int itemCount = (Integer)fetch(comp, metadata.getItemCount());
			int selectionIndex = 0;
			for(int i = 0; i < itemCount; i++) {
				Map<String, ArgumentHolder> argsMap = new HashMap<String, ArgumentHolder>();
				argsMap.put("i", new ArgumentHolder(i));
				String matchWith = (String)fetch(comp, metadata.getMatchWith(), argsMap);
				if(areEqualParams(value, matchWith)) {
					if(selectionIndex == relIndex) {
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
	 * Selects several entries from a script array, treated by the type of its first element.
	 * Strings are matched by text, with an optional [n] suffix picking the n-th match, while
	 * Integer or Double values are taken as indices. JList and JTree indices are gathered and
	 * applied in one call. AWT List items are selected one at a time as they are found, and other
	 * component types get no selection here.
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
					// Without a suffix, only the first matching item is taken for each string.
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
					// Script numbers may arrive as Double and are truncated to int indices.
					int index = ((Double)value.get(k)).intValue();
					if(comp instanceof JList || comp instanceof JTree) {
						listIndex.add(index);
					}
					else if(comp instanceof java.awt.List) {
						setSelected(comp, metadata, index);
					}
				}
			}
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

	/**
	 * Does nothing in this class; setSelected(Component, Object) routes o_pane components here by
	 * label.
	 */
	protected void setSelectedOracle(Component comp, JavaAutomationMetadataObject metadata, String value) {}

	/**
	 * Narrows narrowedList in place to components also found near referencedComp. It returns null
	 * and leaves the list untouched when referencedComp has no parent.
	 */
	private ArrayList<Component> findComponentsNear(Component referencedComp, Object name, String className, ArrayList<Component> narrowedList) {
		ArrayList<?> list = findComponentsNear(referencedComp, name, className);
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
	 * order, with no duplicates and without referencedComp itself. It returns null when there is no
	 * parent.
	 */
	private ArrayList<Component> findComponentsNear(Component referencedComp, Object name, String className) {

		if(referencedComp.getParent() == null) return null;

		ArrayList<Component> compArray = new ArrayList<Component>();
		Container container = referencedComp.getParent();
		int counter = 0;
		while (container != null && counter < 7) {
			// Each ancestor's search includes everything already found below it, which is why
			// duplicates are filtered.
			ArrayList<Component> components = findComponents(container, name, className);
			for(Component comp : components) {
				if(!compArray.contains(comp)) { //to avoid duplicates
					compArray.add(comp);
				}
			}
			container = container.getParent();
			counter ++;
		}
		if(compArray.contains(referencedComp)) compArray.remove(referencedComp);
		return compArray;
	}

	/**
	 * Searches the whole container, then keeps only the candidates that lie right of
	 * referencedComp.
	 */
	private ArrayList<Component> findComponentsRightOf(Component referencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsRightOf(referencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Compares screen coordinates, so components under different parents can be compared. A
	 * candidate passes if its left edge is at or past the reference's right edge and its vertical
	 * span fits the reference's span widened by xOffset above and yOffset below. With the
	 * reference at y 100, height 20 and both offsets 5, a candidate needs top >= 95 and bottom <=
	 * 125.
	 */
	private ArrayList<Component>  findComponentsRightOf(Component referencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point referencedCompPoint = new Point(referencedComp.getX(), referencedComp.getY());
		SwingUtilities.convertPointToScreen(referencedCompPoint, referencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getX() >= referencedCompPoint.getX() + referencedComp.getWidth() &&
					compPoint.getY() >= referencedCompPoint.getY() - xOffset &&
					compPoint.getY() + c.getHeight() <= referencedCompPoint.getY() + referencedComp.getHeight() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	/**
	 * Searches the whole container, then keeps only the candidates that lie left of
	 * referencedComp.
	 */
	private ArrayList<Component> findComponentsLeftOf(Component referencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsLeftOf(referencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Mirror of the right-of test: the candidate's right edge must be at or before the reference's
	 * left edge, within the same widened vertical band.
	 */
	private ArrayList<Component>  findComponentsLeftOf(Component referencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point referencedCompPoint = new Point(referencedComp.getX(), referencedComp.getY());
		SwingUtilities.convertPointToScreen(referencedCompPoint, referencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getX() + c.getWidth() <= referencedCompPoint.getX() &&
					compPoint.getY() >= referencedCompPoint.getY() - xOffset &&
					compPoint.getY() + c.getHeight() <= referencedCompPoint.getY() + referencedComp.getHeight() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	/**
	 * Searches the whole container, then keeps only the candidates below referencedComp.
	 */
	private ArrayList<Component> findComponentsUnder(Component referencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsUnder(referencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * The candidate's top must be at or below the reference's bottom edge. Its horizontal span
	 * must fit the reference's span widened by xOffset on the left and yOffset on the right.
	 */
	private ArrayList<Component>  findComponentsUnder(Component referencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point referencedCompPoint = new Point(referencedComp.getX(), referencedComp.getY());
		SwingUtilities.convertPointToScreen(referencedCompPoint, referencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getY() >= referencedCompPoint.getY() + referencedComp.getHeight() &&
					compPoint.getX() >= referencedCompPoint.getX() - xOffset &&
					compPoint.getX() + c.getWidth() <= referencedCompPoint.getX() + referencedComp.getWidth() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	/**
	 * Searches the whole container, then keeps only the candidates above referencedComp.
	 */
	private ArrayList<Component> findComponentsAbove(Component referencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsAbove(referencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * The candidate's top is compared with the reference's top, not its bottom edge, so a
	 * candidate whose top is higher passes even if it overlaps the reference. The horizontal band
	 * is the same as in the under test.
	 */
	private ArrayList<Component>  findComponentsAbove(Component referencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point referencedCompPoint = new Point(referencedComp.getX(), referencedComp.getY());
		SwingUtilities.convertPointToScreen(referencedCompPoint, referencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getY() < referencedCompPoint.getY() &&
					compPoint.getX() >= referencedCompPoint.getX() - xOffset &&
					compPoint.getX() + c.getWidth() <= referencedCompPoint.getX() + referencedComp.getWidth() + yOffset) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	/**
	 * Searches the whole container, then keeps the candidates in the same column as
	 * referencedComp.
	 */
	private ArrayList<Component> findComponentsAboveOrUnder(Component referencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsAboveOrUnder(referencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Only the horizontal band is checked, so anything in the same column passes except the
	 * reference itself.
	 */
	private ArrayList<Component>  findComponentsAboveOrUnder(Component referencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point referencedCompPoint = new Point(referencedComp.getX(), referencedComp.getY());
		SwingUtilities.convertPointToScreen(referencedCompPoint, referencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getX() >= referencedCompPoint.getX() - xOffset &&
					compPoint.getX() + c.getWidth() <= referencedCompPoint.getX() + referencedComp.getWidth() + yOffset &&
					!(referencedComp.equals(c))) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	/**
	 * Searches the whole container, then keeps the candidates in the same row as referencedComp.
	 */
	private ArrayList<Component> findComponentsLeftOrRightOf(Component referencedComp, Object name, String className, Container container, int xOffset, int yOffset) {

		ArrayList<Component> compArray = findComponents(container, name, className);

		compArray = findComponentsLeftOrRightOf(referencedComp, compArray, xOffset, yOffset);

		return compArray;
	}

	/**
	 * Only the vertical band is checked, so anything in the same row passes except the reference
	 * itself.
	 */
	private ArrayList<Component>  findComponentsLeftOrRightOf(Component referencedComp, ArrayList<Component>  compArray, int xOffset, int yOffset) {

		Point referencedCompPoint = new Point(referencedComp.getX(), referencedComp.getY());
		SwingUtilities.convertPointToScreen(referencedCompPoint, referencedComp.getParent());
		for(Iterator<Component> i = compArray.iterator(); i.hasNext(); ) {
			Component c = i.next();
			Point compPoint = new Point(c.getX(), c.getY());
			SwingUtilities.convertPointToScreen(compPoint, c.getParent());
			if(compPoint.getY() >= referencedCompPoint.getY() - xOffset &&
					compPoint.getY() + c.getHeight() <= referencedCompPoint.getY() + referencedComp.getHeight() + yOffset &&
					!(referencedComp.equals(c))) {
				//ok
			}
			else {
				i.remove();
			}
		}
		return compArray;
	}

	/**
	 * Searches only inside comp. The referenced ComponentInfo is passed on so that a JTable
	 * reference can be searched by cell.
	 */
	private ArrayList<Component> findComponentsIn(Container comp, Object name, String className, ComponentInfo referencedComponentCompInfo ) {
		return findComponents(comp, name, className, referencedComponentCompInfo);
	}

	/**
	 * True only for text that Integer.parseInt accepts, so "3" and "-1" pass while "3.0" and "" do
	 * not.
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
	 * Strips a numeric [n] suffix, using the first "[" and the first "]": "Save[2]" gives "Save",
	 * while "a[b]" is kept whole because b is not a number. The _sahi_null_ marker maps to null,
	 * and a null name never matches in areEqualParams.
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
	 * Reads the numeric suffix: "Save[2]" gives 2. A missing or non-numeric suffix gives 0,
	 * meaning the first match.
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

	/**
	 * Searches with no table cell restriction.
	 */
	public ArrayList<Component> findComponents(Container container, Object elementName, String elementClassName) {
		return findComponents(container, elementName, elementClassName, null);
	}

	/**
	 * Returns a fresh list, which is empty when nothing matches, or null when container is null.
	 */
	public ArrayList<Component> findComponents(Container container, Object elementName, String elementClassName, ComponentInfo referencedComponentCompInfo) {
		ArrayList<Component> compArray = new ArrayList<Component>();
		compArray = findComponents(container, elementName, elementClassName, compArray, referencedComponentCompInfo);
		return compArray;
	}

	/**
	 * Returns the row and column index of the cell, as required by the method invokeMethod value of get(row,col)
	 * 
	 * @param cell
	 *            Object[] of size two with first value as a row index/value and Column Index/Name
	 * @return Object[] of row and column
	 */
	@SuppressWarnings("unused")
	private Object[] getRowColumn(JTable table, Object[] cell) {
		// Resolves a [row, column] cell for processImageText and modifies the array in place. A
		// string column becomes its index by exact header name, and an Integer column is only
		// checked against the table's size. With any other column, cell[0] is taken as text to
		// search for. Returns null when nothing fits.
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

	/**
	 * Depth-first walk that adds each matching descendant in pre-order; the starting container
	 * itself is tested only when it has no children. Leaf children are tested once as children and
	 * again by the recursive call, and the contains check in addToCompArray keeps them from being
	 * added twice.
	 */
	private ArrayList<Component> findComponents(Container container, Object elementName, String elementClassName, ArrayList<Component> compArray, ComponentInfo referencedComponentCompInfo) {
		if (container == null) {
			return null;
		}
		Component[] components = container.getComponents();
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

	/**
	 * With cell info, only that cell's renderer component is tested; without it, every cell's
	 * renderer is tested row by row. Repeats of the same renderer component collapse through the
	 * contains check in addToCompArray.
	 */
	private void findComponentInsideTable(Container container, Object elementName, String elementClassName, ArrayList<Component> compArray, ComponentInfo referencedComponentCompInfo) {
		if (container instanceof JTable) {
			JTable table = (JTable) container;
			Object[] cell = referencedComponentCompInfo.getCellInfo();
			if (cell != null) {
				cell = resolveTableCellInfo(cell, table);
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
	 * Gets the cell's renderer component as if the cell were neither selected nor focused, and
	 * tests it against the criteria with the table as its container.
	 */
	public void findComponentInsideTable(Container container, Object elementName, String elementClassName, ArrayList<Component> compArray, JTable table, int rowAtPoint, int columnAtPoint) {
		TableCellRenderer cellRenderer = table.getCellRenderer(rowAtPoint, columnAtPoint);
		Object value = table.getValueAt(rowAtPoint, columnAtPoint);
		Component renderedComp = cellRenderer.getTableCellRendererComponent(table, value, false, false, rowAtPoint, columnAtPoint);
		addToCompArray(compArray, renderedComp, container, elementName, elementClassName);
	}

	/**
	 * Adds comp once when it matches; with strictVisibilityCheck on, it must also be visible and
	 * showing.
	 */
	public void addToCompArray(ArrayList<Component> compArray, Component comp, Container container, Object elementName, String elementClassName) {
		if (isComponentEqual(comp, elementName, elementClassName, container)) {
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

	/**
	 * Class test first: the component's significant class must be one covered by any API name of
	 * elementClassName's metadata, so related classes registered under the same API also count. A
	 * null name then accepts. A string name matches when any identifier value equals it, or
	 * matches it as a /regex/, after an [n] suffix is stripped. A NativeObject name must match
	 * every attribute it lists.
	 */
	private boolean isComponentEqual(Component comp, Object elementName, String elementClassName, Container container) {
		JavaAutomationMetadataObject metadataObject = getSignificantMetadataObject(comp);
		if (metadataObject == null) {
			return false;
		}
		ArrayList<String> elementClassNameList = getAllMatchingEleClassList(elementClassName);
		if (!elementClassNameList.contains(metadataObject.getClassName())) {
			return false;
		}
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
				// Any identifier key may match here, not a particular one.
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
	 * Expands a class name into every class name that shares one of its API names. If the class
	 * has API names _button,_link, the list holds every class registered under either name,
	 * without repeats. elementClassName must have a metadata entry.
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

	/**
	 * Appends, without repeats, the class names listed under apiName; apiName must be a key of
	 * metadataAPIMap.
	 */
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
	 * Every key of the script object must exist in the identifier map, and its value must match;
	 * the first miss returns false, so an empty object matches anything. The key sahiText stands
	 * for the first plain identifier key.
	 */
	public boolean isAttributeMapEqual(Object elementName, JavaAutomationMetadataObject metadataObject, LinkedHashMap<String, Object> identifierMap) {
		NativeObject identifierArr = (NativeObject) elementName;
		Set<Object> idSet = identifierArr.keySet();
		Iterator<Object> itr = idSet.iterator();
		while (itr.hasNext()) {
			Object id = itr.next();
			String sahiId = (String) id;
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
		// Returns the empty string when every key is an encaps_ key, blank or Index.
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

	/**
	 * A value wrapped in slashes is a regex, with a trailing i meaning case-insensitive; anything
	 * else is compared for equality, ignoring case when accessorIgnoreCase is on. A regex matches
	 * anywhere unless anchored: /ave/ matches "Save" because it becomes .*ave.*, while /^ave/ does
	 * not. A null on either side gives false.
	 */
	public static boolean areEqualParams(String regEx, String s) {
		if (s != null && regEx != null) {
			// Requiring more than two characters keeps "/" and "//" as plain text.
			if (regEx.length() > 2 && regEx.startsWith("/") && (regEx.endsWith("/") || regEx.endsWith("/i"))) {
				boolean ignoreCase = regEx.endsWith("/i");
				// For /ab/i the pattern is "ab": two characters are dropped at the end instead of
				// one.
				String patternText = ignoreCase ? regEx.substring(1, regEx.length() - 2) : regEx.substring(1, regEx.length() - 1);
				if (!patternText.startsWith("^")) {
					patternText = ".*" + patternText;
				}
				if (!patternText.endsWith("$")) {
					patternText = patternText + ".*";
				}
				Pattern pattern;
				if (accessorIgnoreCase || ignoreCase) {
					pattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
				} else {
					pattern = Pattern.compile(patternText);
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

	/**
	 * No container is given, so no Index entry can be computed.
	 */
	private Object[] getIdentifiers(Component comp) {
		return getIdentifiers(null, comp);
	}

	public Object[] getIdentifiers(Container container, Component comp) {
		return getIdentifiers(container, comp, null);
	}

	/**
	 * Pairs the component with its identifier values in metadata attribute order, as {comp,
	 * Object[]}.
	 */
	private Object[] getIdentifiers(Container container, Component comp, Component anchorComp) {
		Object[] returnValue = new Object[2];
		returnValue[0] = comp;
		returnValue[1] = getIdentifiersMap(container, comp, anchorComp).values().toArray();
		return returnValue;
	}

	/**
	 * Builds an ordered map from attribute name to value, following the metadata's attribute
	 * order. Index maps each API name to the component's position among similar components of that
	 * API's classes, and it needs a container. Attributes starting with _sahi are computed by the
	 * agent, and the rest are read from getters. Empty values and repeated values are skipped.
	 * Returns null when the class has no metadata.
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
				// substring(7) drops the seven-character encaps_ prefix, leaving the class name of
				// the ancestor to look for.
				Component c = getSignificantParent(comp, id.substring(7));
				if (c != null) {
					identifierMap.put(id, getIdentifiers(container, c));
					// Returning here discards anything gathered so far and skips the remaining
					// attributes, so such a map has a single encaps_ entry holding the ancestor's
					// identifiers.
					return identifierMap;
				}
			} else if (id.equals("Index")) {
				if (container != null) {
					LinkedHashMap<String, Object> indexMap = new LinkedHashMap<String, Object>();
					// When an anchor is given, the comparison set is limited to components inside
					// or near the anchor (see getSimilarComponentsFromWindow).
					List<Component> components = getSimilarComponentsFromWindow(container, comp, anchorComp);
					for (String apiName : apiNameList) {
						List<Component> subListComponents = getSimilarComponentsBasedOnApiType(components, apiName);
						for (int j = 0; j < subListComponents.size(); j++) {
							// Identity comparison, so only this exact component instance gets an
							// index.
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
					// A value equal to an earlier attribute's value is dropped, so the same text
					// is not offered under two names.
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

	/**
	 * Keeps, in order, the components whose significant class is covered by apiName; positions in
	 * this sublist are what Index reports.
	 */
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

	/**
	 * API names are stored comma-separated: "_a,_b" gives two entries, and spaces are not trimmed.
	 */
	protected String[] getJavaApiNames(JavaAutomationMetadataObject metadataObject) {
		return metadataObject.getJavaAPIName().split(",");
	}

	/**
	 * Metadata of the nearest class with an entry, starting at comp's own class and moving up
	 * through superclasses; null when no class in the chain has one.
	 */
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
	 * For example, a subclass of JButton without its own entry resolves to JButton's class if
	 * JButton is registered.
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
	 * Nearest ancestor that has metadata, or null when none does.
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
	 * Nearest ancestor whose metadata class name equals className exactly, or null once the top is
	 * reached.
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

	/**
	 * With forHTML, angle brackets are escaped, carriage returns are dropped and newlines become
	 * <br/>, so the trace can be placed inside an HTML page.
	 */
	public String getStackTraceString(Exception e, boolean forHTML) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream s = new PrintStream(b);
		e.printStackTrace(s);
		String str = b.toString();
		if (forHTML) {
			str = str.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\\\r", "").replaceAll("\\\n", "<br/>");
		}
		return str;
	}

	/**
	 * Replaces the value array with its first non-empty value, giving {comp, firstValue}, or
	 * {comp, null} when every value is empty.
	 */
	public Object[] xgetIdentifier(Component comp) {
		Object returnValue[] = this.getIdentifiers(comp);
		if (returnValue == null) {
			return null;
		}
		Object[] identifiers = (Object[]) returnValue[1];
		if (identifiers == null) {
			return null;
		}
		for (Object s : identifiers) {
			if (s != null && !s.equals("")) {
				returnValue[1] = s;
				return returnValue;
			}
		}
		returnValue[1] = null;
		return returnValue;
	}

	/**
	 * Text dump: identifiers first, then a marker line, then every public method. Public get and
	 * is methods without parameters are called and their results shown; all other methods are
	 * listed with an empty value.
	 */
	@SuppressWarnings("rawtypes")
	public String dumpElementInfo(Component comp, String appletName) {
		if (comp == null) {
			return "";
		}
		String elInfo = "";
		Container container = getContainer(appletName);
		LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
		// A class without metadata has no identifiers to list.
		if (identifierMap != null)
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
			if (parameterTypes.length <= 0 && (method.getName().startsWith("is") || method.getName().startsWith("get"))) {
				elInfo += method.getName() + " = " + invokeMethod(comp, method.getName()) + "\n";
			} else {
				elInfo += method.getName() + " = " + "\n";
			}
		}
		return elInfo;
	}

	/**
	 * Converts a resolved cell to ints, accepting Integer or Double; any other type leaves 0, so
	 * {"x", 2.0} gives [0, 2].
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
	 * With cell info, returns the resolved cell's text, or "" for a null value or a cell that
	 * cannot be resolved. Without cell info, a numeric value is read as a column index and that
	 * column's header is returned, and a string value is returned unchanged.
	 */
	public String getValueInTable(Component comp, ComponentInfo componentInfo) {
		JTable table = (JTable) comp;
		Object[] cell = componentInfo.getCellInfo();
		if (cell != null) {
			cell = resolveTableCellInfo(cell, table);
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

	/**
	 * Tables go to getValueInTable. For list metadata types (list and o_statusBar), the item
	 * chosen by componentInfo's value, or by identifier when componentInfo is null, is read
	 * through matchWith. Other types evaluate the metadata's value expression. A null result
	 * becomes "".
	 */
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
	 * Turns a value into an item index. Numbers are used as they are, with Double truncated. Text
	 * is matched against each item's matchWith text, and an [n] suffix picks the n-th match. With
	 * items X, Y, X and value X[1] the result is 2. Returns -1 when nothing matches.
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

	/**
	 * For a table, the text of the selected cell, or "". For list types, the metadata's
	 * selectedValue expression is evaluated, with selectedIndex bound when the metadata says how
	 * to read it; other types use the value expression. _sahi-prefixed attributes are computed by
	 * the agent. Array results are joined with Arrays.toString.
	 */
	public String getSelectedText(Component comp) {
		if (comp instanceof JTable) {
			JTable table = (JTable) comp;
			Object valueAt = null;
			int selectedRow = table.getSelectedRow();
			int selectedCol = table.getSelectedColumn();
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
				Object[] selectedValues = (Object[]) value;
				value = null;
				// A JTree returns TreePaths, and each one is reduced to its last node before
				// joining.
				if (comp instanceof JTree) {
					Object[] selectedNodes = new Object[selectedValues.length];
					for (int i = 0; i < selectedValues.length; i++) {
						selectedNodes[i] = ((TreePath) selectedValues[i]).getLastPathComponent();
					}
					// An empty selection array becomes "" rather than "[]".
					if (selectedNodes.length > 0) {
						value = Arrays.toString(selectedNodes);
					}
				} else if (selectedValues.length > 0) {
					value = Arrays.toString(selectedValues);
				}
			}
			return value == null ? "" : value.toString();
		}
	}

    /**
     * sahiIndex is an alias for Index, and sahiText stands for the first plain identifier key. A
     * known identifier is returned from the map, with Index narrowed to apiType's position.
     * Anything else is read through a no-argument method with exactly that name, so full getter
     * names are needed.
     */
    public Object getAttribute(Component comp, String attribute, String appletName, String apiType) {
        if (attribute.equals("sahiIndex")) {
            attribute = "Index";
        }

        Container container = getContainer(appletName);
        LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
        Object object = null;

        if (attribute.equals("sahiText")) {
            attribute = getSahiTextIdentifier(identifierMap);
        }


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

    /**
     * Without componentInfo, a component exists when it is visible. For a JTable with a cell, a
     * named column must exist, a numeric cell must lie inside the table, or the text must be found
     * in some cell. For a JTree with a value, the matched row's path must be visible. Any other
     * non-null component exists.
     */
    public boolean exists(Component comp, ComponentInfo componentInfo) {
        if (comp != null) {
            if (componentInfo == null) {
                return comp.isVisible();
            } else if (comp instanceof JTable) {
                JTable table = (JTable) comp;
                Object[] cell = componentInfo.getCellInfo();
                if (cell == null) return true;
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

                    if (row < rowCount && column < columnCount) {
                        return true;
                    }
                    return false;
                }
                //search for value
                cell = getRowColumnIndexOfCellValue(table, cell[0].toString());
                if (cell == null) return false;
            } else if (comp instanceof JTree) {
                JTree tree = (JTree) comp;
                if (componentInfo.getValue() != null) {
                    int matchedRow = fetchIndexFromList(tree, componentInfo.getValue());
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

    /**
     * Tables and trees use the cell and node checks of exists; other components need only
     * isVisible, not isShowing.
     */
    public boolean visible(Component comp, ComponentInfo componentInfo) {
        if (comp != null && ((comp instanceof JTable || comp instanceof JTree))) {
            return exists(comp, componentInfo);
        } else if (comp != null && comp.isVisible()) {
            return true;
        }
        return false;
    }

    public Object processGetAttribute(Component comp, String attribute, String appletName, String apiType) {
        return getAttribute(comp, attribute, appletName, apiType);
    }

    /**
     * Applies the relation-aware search, then keeps only components whose significant class is
     * exactly className, unlike findComponent, which widens by API type.
     */
    public int count(String appletName, ComponentInfo componentInfo, String className) {
        int componentCount = 0;
        Container container = getContainer(appletName);
        ArrayList<Component> componentList = getComponents(container, componentInfo);
        ArrayList<Component> updatedCompList = getUpdatedCompListFromClassType(className, componentList);
        if (updatedCompList != null && !updatedCompList.isEmpty()) {
            componentCount = updatedCompList.size();
        }
        return componentCount;
    }

    /**
     * apiType may be a /regex/, so several registered API names can match. A plain name matches
     * only the identical key, or a key differing in case when accessorIgnoreCase is on.
     */
    public ArrayList<String> getMatchingApiTypes(String apiType) {
        ArrayList<String> apiTypeList = new ArrayList();
        for (String key : metadataAPIMap.keySet()) {
            if (areEqualParams(apiType, key)) {
                apiTypeList.add(key);
            }
        }
        return apiTypeList;
    }

    /**
     * Fills the caller's list with a tree of maps for every component with metadata under the
     * named window, and returns that same list.
     */
    public ArrayList getWindowElementsTree(String appletName, ArrayList elementInfoList) {
        Container container = getContainer(appletName);
        addChildrenInfo(container, elementInfoList, 0);
        return elementInfoList;
    }

    /**
     * Each map holds the first API name, the identifier map with Index reduced to that API's
     * index, the depth (1 for the window's children) and, for containers, a Children list. A
     * component without metadata is skipped together with its whole subtree, as is one identified
     * through an encaps_ ancestor.
     */
    private void addChildrenInfo(Container container, ArrayList elementInfoList, int hierarchicalLevel) {
        Component[] components = container.getComponents();
        hierarchicalLevel++;
        for (int i = 0; i < components.length; i++) {
            System.out.println(" - comp - " + hierarchicalLevel + " " + i);
            Component comp = components[i];
            HashMap<Object, Object> elementInfo = new HashMap();
            JavaAutomationMetadataObject significantMetadataObject = getSignificantMetadataObject(comp);
            if (significantMetadataObject != null) {
                String apiName = significantMetadataObject.getJavaAPIName();
                if (apiName.indexOf(",") > 0) {
                    apiName = apiName.split(",")[0];
                }
                LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, comp, null);
                boolean containsEncapsAttr = false;
                for (String key : identifierMap.keySet()) {
                    if (key.contains("encaps_")) {
                        containsEncapsAttr = true;
                    }
                    if (key.equals("Index")) {
                        LinkedHashMap<String, Object> indexMap = (LinkedHashMap<String, Object>) identifierMap.get(key);
                        // Replacing the value of an existing key is not a structural change, so
                        // the keySet iteration can continue.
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

    /**
     * Collects identifier maps for every component that matches componentInfo and whose
     * significant class is exactly metadataClassName, with Index reduced to apiType's position.
     * Components identified through encaps_ are left out. Appends to the caller's list and returns
     * it.
     */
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

            if (containsEncapsAttr) {
                continue;
            }

            elementInfoMap.put("api", apiType);
            elementInfoMap.put("identifiers", identifierMap);

            elementInfo.add(elementInfoMap);
        }
        return elementInfo;
    }

    /**
     * Returns, for each matching component, the value of one attribute, or null where it has none.
     * attribute may list alternatives separated by "|"; the first one the component's metadata
     * declares is used. That choice replaces attribute for all later components as well.
     */
    public Object[] processCollectAttributes(String appletName, ComponentInfo componentInfo, String attribute, String metadataClassName, String apiType) {
        Container container = getContainer(appletName);
        ArrayList<Component> componentList = getComponents(container, componentInfo);
        componentList = getUpdatedCompListFromClassType(metadataClassName, componentList);
        Object[] attributeListArray = new Object[componentList.size()];
        for (int i = 0; i < componentList.size(); i++) {
            Component component = componentList.get(i);
            String[] attributeArr = null;
            ArrayList<String> attributes = new ArrayList(Arrays.asList(getSignificantMetadataObject(component).getAttributes()));
            if (attribute != null) {
                attributeArr = attribute.split(Pattern.quote("|"));
                for (int k = 0; k < attributeArr.length; k++) {
                    if (attributes.contains(attributeArr[k])) {
                        attribute = attributeArr[k];
                        break;
                    }
                }
            }


            LinkedHashMap<String, Object> identifierMap = getIdentifiersMap(container, component, null);
            // With relations, Index is the component's position in the narrowed list rather than
            // the per-API map.
            int relationSize = componentInfo.getRelations().size();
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

    /**
     * A component contains itself; otherwise childComponent must turn up in a search inside
     * parentComponent for its own significant class.
     */
    public boolean processContains(Component parentComponent, Component childComponent) {
        if (parentComponent == null || childComponent == null) return false;
        if (parentComponent.equals(childComponent)) return true;
        return isComponentInsideReferenceComponent(childComponent, parentComponent);
    }

    /**
     * Collects icon descriptions. For a table cell, the column's own renderer is asked for a
     * component with a null value and that component's icons are read; without a column renderer,
     * an ImageIcon cell value is used directly. Other components are checked one level down.
     */
    public Object[] processImageText(Component component, ComponentInfo componentInfo) {
        ArrayList<Object> iconList = new ArrayList();
        if (component instanceof JTable) {
            Object[] cellInfo = componentInfo.getCellInfo();
            JTable table = (JTable) component;
            Object[] cell = getRowColumn(table, cellInfo);
            int[] arr = getRowAndCol(cell);
            int rowAtPoint = arr[0];
            int columnAtPoint = arr[1];
            TableCellRenderer tableCellRenderer = table.getColumnModel().getColumn((Integer) cell[1]).getCellRenderer();
            if (tableCellRenderer != null) {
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
        return iconList.toArray();
    }

    /**
     * Reads getIcon reflectively. The icon is described only when its class has metadata, by
     * evaluating that metadata's value expression on the icon.
     */
    private void addToIconList(Component comp, ArrayList<Object> iconList) {
        Object icon = invokeMethod(comp, "getIcon");
        if (icon != null) {
            Class cls = getSignificantMetadataClass(icon.getClass());
            if (cls != null) {
                JavaAutomationMetadataObject metadata = getMetadata(cls.getName());
                String metaDataValue = metadata.getValue();
                Object value = fetch(icon, metaDataValue);
                iconList.add(value + "");
            }
        }
    }

    /**
     * Checks only the direct children, or the component itself when it has none.
     */
    private ArrayList<Object> getIconList(Component comp) {
        ArrayList<Object> iconList = new ArrayList<Object>();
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

    /**
     * Returns [row, column] for a table. A named column becomes its model index through
     * JTable.getColumn, which throws when no column has that identifier. A text row is found by
     * searching cell values. Without cell info, the value is searched inside rendered cells.
     * Non-tables give null.
     */
    public Object[] processCellIndex(Component comp, ComponentInfo componentInfo, Object value) throws Exception {
        if (comp instanceof JTable) {
            JTable table = (JTable) comp;
            Object[] cell = new Object[2];
            if (componentInfo != null && componentInfo.getCellInfo() != null) {
                cell = componentInfo.getCellInfo();

                if (cell[1] != null && cell[1] instanceof String) { //column name
                    cell[1] = table.getColumn(cell[1].toString()).getModelIndex();
                } else if (cell[0] instanceof String) {
                    cell = getRowColumnIndexOfCellValue(table, cell[0].toString());
                    if (cell == null) return null;
                }
                return cell;
            } else {
                return findValueInsideTableCell(table, value);
            }
        }
        return null;
    }

    /**
     * Scans cells row by row, rendering each one and searching the rendered component. indexMap
     * carries the wanted occurrence (relationIndex, from an [n] suffix) and the number of matches
     * so far (selectionIndex) across cells, so Foo[1] finds the second match overall. Returns
     * {row, column}, where the row comes from a tree's row number when the cell holds a JTree.
     */
    private Object[] findValueInsideTableCell(JTable table, Object value) {
        Object[] cell = new Object[2];
        String valueStr = value.toString();
        int relationIndex = 0;
        HashMap<String, Integer> indexMap = new HashMap();
        indexMap.put("relationIndex", 0);
        indexMap.put("selectionIndex", 0);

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
     * Returns rowAtPoint when the value matches at the wanted occurrence, or the matched row of a
     * JTree found in the cell. Only containers with more than one child are walked. Among those
     * children, the first one that is a non-empty container or a JTree ends the search of the
     * rest.
     */
    public Integer findValueInTableCells(Container container, int rowAtPoint, String valueStr, Object value, HashMap<String, Integer> indexMap) {
        Component[] componentArr = container.getComponents();
        int componentCount = container.getComponentCount();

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
                    // componentInfo is null here, so list-type children look up their item by
                    // value.
                    String compValue = getValue(cellComponent, null, value);
                    int selectionIx = indexMap.get("selectionIndex");
                    int relationIx = indexMap.get("relationIndex");
                    if (areEqualParams(valueStr, compValue)) {
                        if (selectionIx == relationIx) {
                            return rowAtPoint;
                        }
                        // A match that is not the wanted occurrence advances the shared count, so
                        // later cells know how many matches came before them.
                        indexMap.put("selectionIndex", selectionIx + 1);
                    }
                }
            }
        } else {
            if (container instanceof JTree) {
                JTree tree = (JTree) container;
                int counter = -1;
                return findNodeInTree(tree, counter, valueStr, indexMap.get("relationIndex"));
            } else {
                String compValue = getValue(container, null, value);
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
        return null;
    }

    /**
     * Delegates; the root node is passed along but the search goes by visible rows.
     */
    public Integer findNodeInTree(JTree tree, int counter, String value, int relationIndex) {
        Object rootNode = tree.getModel().getRoot();
        return findNodeInTree(tree, rootNode, counter, value, relationIndex);
    }

    /**
     * Walks the tree's visible rows in order and returns the row of the relationIndex-th node
     * whose text matches. counter starts at -1, so the first row returns 0. Children of collapsed
     * nodes are not rows and are not searched.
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

    /**
     * Runs highlight on a new thread and drops the request while another throttled highlight is
     * running. The flag is tested and set under the class lock, so two threads cannot both start.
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

    /**
     * Paints comp red and then restores the exact colour and opacity it read first. setOpaque is
     * called reflectively, so a component without that method is only reported.
     */
    public void highlight(Component comp) {
        if (comp == null) return;
        final Color color = comp.getBackground();
        final boolean opaque = comp.isOpaque();
        comp.setBackground(Color.RED);
        // Opacity is forced on so the red background is actually painted. The sleep runs on the
        // calling thread, and afterwards the original background and opacity are put back.
        invokeMethodPrimitiveDataType(comp, "setOpaque", "boolean", true);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        comp.setBackground(color);
        invokeMethodPrimitiveDataType(comp, "setOpaque", "boolean", opaque);
    }

    /**
     * Shows the named window and brings it to the front; getContainer must resolve to a Window.
     */
    public void focusWindow(String appletName) throws Exception {
        Container container = getContainer(appletName);
        Window window = (Window) container;
        window.setVisible(true);
        window.toFront();
    }

    /**
     * Dispatches a synthetic FOCUS_GAINED on the event thread and waits for it. invokeAndWait
     * throws when called from the event thread itself.
     */
    public void focusOnElement(final Component comp, String appletName) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                FocusEvent focusEvent = new FocusEvent(comp, FocusEvent.FOCUS_GAINED);
                comp.dispatchEvent(focusEvent);
            }
        });
    }

    /**
     * Types into text-type components only (text or o_text), one character every 200 ms, after
     * moving the caret to the end of the current text. Each character becomes a press, typed and
     * release sequence.
     */
    public void processType(Component comp, Object text) throws Exception {
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        String type = metadata.getType();
        int charCode;
        int keyCode;
        char keyChar;
        if (!(type.equals("text") || type.equals("o_text"))) {
            return;
        }
        String currentText = (String) invokeMethod(comp, "get" + metadata.getValue());
        invokeMethodPrimitiveDataType(comp, "setCaretPosition", "int", currentText.length());
        String value = text.toString();
        // US-ASCII gives one byte per ASCII character, so for ASCII text charCodes[i] is the code
        // of the i-th character.
        byte[] charCodes = value.getBytes("US-ASCII");
        for (int i = 0; i < value.length(); i++) {
            keyChar = value.charAt(i);
            charCode = charCodes[i];
            keyCode = getKeyCode(charCode);
            String combo = "";
            // Codes 65 to 90 are the uppercase letters, so only those get SHIFT: 'A' (65) gets
            // SHIFT and key code 65, while 'a' (97) gets key code 65 without SHIFT.
            boolean isShift = (charCode >= KeyEvent.VK_A && charCode <= KeyEvent.VK_Z);
            if (isShift) {
                combo = combo + "|SHIFT|";
            }
            simulateKeyEvent("TYPE", comp, keyCode, keyChar, combo);
            Thread.sleep(200);
        }
    }


    /**
     * Accepts the key as a string (its first character is used), a number (a character code), or a
     * two-element array of key code then character code, in which case keyChar stays 0. SHIFT is
     * added for uppercase letter codes, the caret is moved to the end, and the requested event is
     * sent.
     */
    public void processKeyEvent(Component comp, String eventType, Object value, String combo) throws Exception {
        int charCode = 0;
        int keyCode = 0;
        char keyChar = 0;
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
            Object charCodeValue = ((NativeArray) value).get(1);
            Object keyCodeValue = ((NativeArray) value).get(0);
            charCode = (charCodeValue instanceof Double) ? ((Double) charCodeValue).intValue() : (Integer) charCodeValue;
            keyCode = (keyCodeValue instanceof Double) ? ((Double) keyCodeValue).intValue() : (Integer) keyCodeValue;
        }

        boolean isShift = (charCode >= KeyEvent.VK_A && charCode <= KeyEvent.VK_Z);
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
        // For example 'q' (113) gives 81, the code of Q; every other code passes through
        // unchanged.
        return (charCode >= 97 && charCode <= 122) ? charCode - 32 : charCode;

    }

	/**
	 * Builds all three events with the same modifiers, requests focus, then sends only the release
	 * for KEYUP, only the press for KEYDOWN, and all three in order otherwise. KEY_TYPED carries
	 * the character with VK_UNDEFINED, the form AWT requires for typed events, while press and
	 * release carry the key code.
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
		if(eventType.equals("KEYUP")){
			comp.dispatchEvent(keyEventReleased);
		}else if(eventType.equals("KEYDOWN")){
			comp.dispatchEvent(keyEventPressed);
		}else{
			comp.dispatchEvent(keyEventPressed);
			comp.dispatchEvent(keyEventTyped);
			comp.dispatchEvent(keyEventReleased);
		}

		// The caret is moved to the end again so the next character appends.
		String currentText = (String)invokeMethod(comp,"get" + metadata.getValue());
		invokeMethodPrimitiveDataType(comp,"setCaretPosition", "int", currentText.length());
	}

	/**
	 * Same per-character typing as processType, but for any component, with no metadata type check
	 * and no caret handling.
	 */
	public void processTypeCustom(Component comp,Object text) throws Exception {
		String value = text.toString();
		byte[] charCodes = value.getBytes("US-ASCII");
		for(int i=0 ; i< value.length(); i++) {
			char keyChar = value.charAt(i);
			int charCode = charCodes[i];
			int keyCode = getKeyCode(charCode);
			String combo="";
			
			boolean isShift = charCode >= KeyEvent.VK_A && charCode <= KeyEvent.VK_Z;
			if (isShift)
			{
				combo += "|SHIFT|";
			}
			simulateKeyEventCustom(comp, keyCode, keyChar, combo);
			Thread.sleep(200);
		}
	}
	
	/**
	 * Always sends the full press, typed and release sequence.
	 */
	public void simulateKeyEventCustom(Component comp,int keyCode, char keyChar, String combo) {
		int modifiers = getKeyEventModifier(combo);

		KeyEvent keyEventPressed = new KeyEvent(comp, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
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
		// For example "|SHIFT|CTRL|" ends as CTRL_MASK|SHIFT_MASK; META and WINDOWS are not mapped
		// here.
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

	/**
	 * Click without parent info.
	 */
	public void clickElement(Component comp,String clickType,String combo,ComponentInfo componentInfo) {
		clickElement(comp, clickType, combo, componentInfo, null);
	}

	/**
	 * Queues the click on the event thread and returns at once. Buttons whose metadata asks for
	 * doClick use it, except scroll arrow buttons, internal-frame title buttons and components
	 * with a pending offset. AWT Checkboxes are toggled directly. Everything else gets synthetic
	 * mouse events at 5,5 or at the pending offset, moved onto a table cell, header, tree row or
	 * list item.
	 */
	public void clickElement(final Component comp,final String clickType,final String combo,final ComponentInfo componentInfo,
			final ComponentInfo parentComponentInfo) {
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						// The state before the click is saved so that it can be checked
						// afterwards.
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
						if(comp instanceof AbstractButton && isDoClick && !(comp instanceof MetalScrollButton) && !comp.getClass().getName().equals("javax.swing.plaf.basic.BasicInternalFrameTitlePane$NoFocusButton") && xyOffsets.get(comp)==null){
							((AbstractButton)comp).doClick();
						}else if(comp instanceof Checkbox){
							Checkbox cb = (Checkbox)comp;
							cb.setState(!cb.getState());
						}else{
							int x=5;
							int y=5;
							// The pending offset is used once and removed; negative values count
							// from the far edge, so x -10 on a component 100 wide clicks at 90.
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
									cell = resolveTableCellInfo(cell, table);
									if(cell==null) return;
									// For a cell, the click point becomes the cell's top-left
									// corner, replacing the offset.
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
									y += cellRect.getY()-table.getRowHeight();
									Component newComp = table.getTableHeader();
									dispatchMouseEvents(newComp, clickType, combo, x, y);
									return;
								}
							}else if(comp instanceof JTree){
								Object treeNodeValue = componentInfo.getValue();
								try {
									// The node is selected first, and the click lands on the lead
									// selection row's bounds plus the offset.
									setSelected(comp, treeNodeValue);
								} catch (Exception e) {
									// No click when the node cannot be selected, here or below.
									e.printStackTrace();
									return;
								}
								int selectedIndex = (Integer)fetch(comp,"getLeadSelectionRow");
								if(selectedIndex == -1) return;
								JTree tree = (JTree)comp;
								Rectangle rectangle = tree.getRowBounds(selectedIndex);
								y += rectangle.getY();
								x += rectangle.getX();
							}else if(comp instanceof JList){
								Object val = componentInfo.getValue();
								try {
									// The item is selected first, and the click lands on the
									// selected item's location plus the offset.
									setSelected(comp, val);
								} catch (Exception e) {
									// No click when the item cannot be selected, here or below.
									e.printStackTrace();
									return;
								}
								JList list = (JList)comp;
								int index = list.getSelectedIndex();
								if(index == -1) return;
								Point point = list.indexToLocation(index);
								y += point.getY();
								x += point.getX();
							}
							dispatchMouseEvents(comp, clickType, combo, x, y);
						}
						// A JCheckBox whose state did not change, or a double-clicked tree row
						// whose expansion did not change, is set by hand, so the intended effect
						// happens even when the events were ignored.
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

	 /**
	  * Text of the cell named by the _in relation's cell info inside referencedComp. Returns ""
	  * when it is not a table or the cell does not resolve; the _in relation must be present.
	  */
	 public String getTableCellValue(HashMap<String, RelationObject> relationObjects,Component referencedComp){
			String value="";
			ComponentInfo referencedComponentCompInfo = relationObjects.get("_in").componentInfo;
			if(referencedComp instanceof JTable){
				JTable table = (JTable)referencedComp;
				Object[] cell = resolveTableCellInfo(referencedComponentCompInfo.getCellInfo(), table);
				if(cell==null) return "";
				value = Objects.toString(table.getValueAt((Integer)cell[0], (Integer)cell[1]), "");
			}
			return value;
		}

	 /**
	  * Normalises [row, column] to Integers in place. A string column becomes its view index by
	  * exact header name. A string row, when the column is not a string, turns the cell into a
	  * text search. Double values are truncated, so {2.0, "Name"}, with Name as the second column,
	  * gives {2, 1}. Returns null when the column name or the text is not found.
	  */
	 public Object[] resolveTableCellInfo(Object[] cell,JTable table){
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
	  * First view column whose header equals identifier exactly, or null; unlike areEqualParams,
	  * there is no regex or case folding.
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
	 * Sends pressed, released and clicked events at (x, y) in comp's coordinates, then
	 * ACTION_PERFORMED with the component's action command (null if it has none), all with one
	 * timestamp. A double click is one sequence with clickCount 2, not two sequences. RIGHT_CLICK
	 * marks the events as popup triggers.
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

	/**
	 * Row-major search of cell text, where an [n] suffix picks the n-th match: with matches at
	 * (0,2) and (3,1), "x[1]" gives {3, 1}. Null cells are skipped, and null is returned when
	 * there are too few matches.
	 */
	private Object[] getRowColumnIndexOfCellValue(JTable table, String val) {
		int columnCount = table.getColumnCount();
		int rowCount = table.getRowCount();
		int index=0;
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

	/**
	 * Native click without parent info.
	 */
	public void clickNativeOnElement(Component comp, ComponentInfo componentInfo, String appletName, String combo,boolean isRight,boolean isDouble) throws Exception{
		clickNativeOnElement(comp, componentInfo, appletName, combo, isRight, isDouble, null);
	}
	
	/**
	 * Moves the real mouse with Robot and clicks, so the target must be showing on screen. The
	 * point is the screen corner of comp, or of the _in component from parentComponentInfo, plus
	 * any cell, toolbar item, list row or tree row offset and the pending offset. Without a
	 * pending offset the extra offset is 0 here, not 5,5. Modifier keys named in combo are held
	 * around the click.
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
		// Screen coordinates stay as Double and are truncated only at mouseMove.
		Double x = baseComp.getLocationOnScreen().getX();
		Double y = baseComp.getLocationOnScreen().getY();
		if(comp instanceof JTable){
			JTable table = (JTable)comp;
			Object[] cell= componentInfo.getCellInfo();
			if(cell!=null){
				cell = resolveTableCellInfo(cell, table);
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
				}else if(val instanceof Double){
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
			int rowNumber = selectedIndex - firstVisibleIndex;
			int rowHeight = (Integer)fetch(comp,"getRowHeight");
			y += rowHeight * rowNumber;
		}else if(comp instanceof JTree && componentInfo!=null && componentInfo.getValue()!=null && !"".equals(componentInfo.getValue().toString())){
			Object treeNodeValue = componentInfo.getValue();
			// When the tree sits in a table cell through _in, the click is skipped unless that
			// cell's text matches the node value.
			if(parentComponentInfo!=null){
				HashMap<String, RelationObject> relationObjects = parentComponentInfo.getRelations();
				if(relationObjects.size()>0){
					Component referencedComp = (Component)(relationObjects.get("_in").element);
					if(referencedComp instanceof JTable){
						String value = getTableCellValue(relationObjects,referencedComp);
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
	 * The _in component when parentComponentInfo has one with a non-null element, otherwise comp
	 * itself.
	 */
	public Component getBaseComp(Component comp,ComponentInfo parentComponentInfo){
		Component baseComp = comp;
		if(parentComponentInfo!=null){
			HashMap<String, RelationObject> relationObjects = parentComponentInfo.getRelations();
			if(relationObjects.containsKey("_in")){
				Component referencedComp = (Component)(relationObjects.get("_in").element);
				if(referencedComp!=null)baseComp=referencedComp;
			}
		}
		return baseComp;
	}

    /**
     * Dispatches one synthetic MOUSEOVER (sent as MOUSE_ENTERED), MOUSEUP or MOUSEDOWN at 5,5 or
     * at the pending offset. The offset is removed even when eventType matches none of these.
     */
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
                x = x + compWidth;
            }
            if (y < 0) {
                y = y + compHeight;
            }

            xyOffsets.remove(comp);
        }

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
     * Uses the extended DOWN masks: the left button by default, the right button for RIGHT_CLICK,
     * plus the keys in combo. As in getKeyEventModifier, the last matching test wins, so all three
     * keys give the button plus CTRL, ALT and SHIFT. The masks are separate bits, so adding them
     * equals or-ing them.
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
     * Derives the setter from the metadata's value name, so isSelected, getSelected and Selected
     * all give setSelected. The setter is queued on the event thread with state, and this method
     * returns before it runs.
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
     * Reads the state through the value name, adding an is prefix and then trying a get prefix
     * when the name has neither. A null result throws. Any other result is parsed by Boolean, so
     * only the text true, in any case, counts as checked.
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
     * Every Component has isEnabled, so the reflective call yields a Boolean.
     */
    public boolean isEnabled(Component comp) throws Exception {
        return (Boolean) invokeMethod(comp, "isEnabled");
    }

    /**
     * Exact lookup by the ComponentInfo's class name, without walking superclasses.
     */
    protected JavaAutomationMetadataObject getMetadata(ComponentInfo componentInfo) {
        return metadataMap.get(componentInfo.getClassName());
    }

    /**
     * Whole-number doubles from a script become Integers first, so 5.0 is written as 5. Sliders
     * and scroll bars get an int through the set+value setter. Tables get the value at the
     * resolved cell through an (Object, int, int) setter. Other components are set only when their
     * metadata action is setValue and isEditable returns true, and then with the value as a
     * String.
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
            // parseInt needs whole-number text, which the earlier conversion gives for values such
            // as 5.0.
            int arg = Integer.parseInt(value.toString());
            invokeMethodPrimitiveDataType(comp, valueAttribute, "int", arg);
        } else if (comp instanceof JTable) {
            Object arg = value;
            JTable table = (JTable) comp;
            Object[] cell = componentInfo.getCellInfo();
            if (cell != null) {
                cell = resolveTableCellInfo(cell, table);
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
     * Searches the declared fields of the class and then of each superclass, so private and
     * inherited fields are found, and makes the field accessible. NoSuchFieldException propagates
     * once Object has been checked.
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
     * Reads the field on obj; returns null when it is missing or cannot be read, printing the
     * cause.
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
     * String, number or NativeArray leaves the component with nothing selected. An Oracle tab
     * panel (type o_pane) goes to setSelectedOracle by label or index instead.
     */
    public void setSelected(Component comp, Object value) throws Exception {
        JavaAutomationMetadataObject metadata = getSignificantMetadataObject(comp);
        if ("o_pane".equals(metadata.getType())) {
            if (value instanceof String) setSelectedOracle(comp, metadata, (String) value);
            else setSelectedOracle(comp, metadata, ((Number) value).intValue());
            return;
        }
        if (comp instanceof java.awt.List) {
            // AWT List items are deselected one at a time by index. Other components get
            // deselectAll through reflection, which only prints a message when the method is
            // missing.
            int[] indices = (int[]) invokeMethod(comp, "getSelectedIndexes");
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
            // A numeric script value is truncated to an index.
            value = ((Double) value).intValue();
        }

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
	 * Writes the static flag, so the setting applies to all instances.
	 */
	public void setStrictVisibilityCheck(boolean strictVisibilityCheck) {
		JavaAutomation.strictVisibilityCheck = strictVisibilityCheck;
	}

	/**
	 * Writes the static flag read by areEqualParams, so the setting applies to all instances.
	 */
	public void setAccessorIgnoreCase(boolean accessorIgnoreCase) {
		JavaAutomation.accessorIgnoreCase = accessorIgnoreCase;
	}

	/**
	 * An embedded applet's simple class name takes precedence over the window's title or name.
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
     * Uses the frame title if non-empty, then the dialog title, then the component name, and
     * otherwise "". Windows with none of these all share the empty name.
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
	 * Like getWindowObject, but only showing windows are counted, and the window itself is
	 * returned.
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

	/**
	 * Window chosen by name and optional [n] suffix, or null.
	 */
	public Container getContainer(String appletName) {
		WindowInfo windowInfo = getWindowObject(appletName);
		if (windowInfo == null) {
			return null;
		}
		return (Container) windowInfo.getContainerWindow();
	}

    /**
     * For a window embedded in a browser, the agent's title for its applet; otherwise the name the
     * window was matched by.
     */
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
     * Retitles the window with the current time in milliseconds and returns that title.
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
     * Applies newTitle to each of the frame title, dialog title and component name that is
     * currently non-empty, so the window can later be found under the new title. A blank newTitle
     * is replaced by the current time in milliseconds. The title is stored on windowInfo even when
     * nothing was changed.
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
     * Minimize, maximize and focus act on titled frames, while a titled dialog supports only
     * maximize, which sets its bounds to the usable screen area. Focus restores the frame and
     * switches always-on-top on and off to raise it before requesting focus.
     */
    public void windowAction(String appletName, String action) {
        Window window = (Window)getWindowObject(appletName, false).getContainerWindow();
        if(window instanceof Frame && ! "".equals(((Frame)window).getTitle())) {
            Frame frame  = (Frame) window;
            if(action.equals("minimize")) {
                frame.setExtendedState(JFrame.ICONIFIED);
            }
            else if(action.equals("maximize")) {
                // Or-ing keeps the other state bits and adds both maximized directions.
                frame.setExtendedState(frame.getExtendedState()|JFrame.MAXIMIZED_BOTH);
            }
            else if(action.equals("focus")){
                frame.setExtendedState(JFrame.NORMAL);
                frame.setAlwaysOnTop(true);
                frame.requestFocus();
                frame.setAlwaysOnTop(false);
            }
        }
        else if (window instanceof JDialog && ((JDialog)window).getTitle() != null && ! "".equals(((JDialog)window).getTitle())) {
            JDialog dialog  = (JDialog) window;
            if(action.equals("maximize")) {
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
     * The title change has to happen before setWindowInfoMap, so that the map captures newTitle.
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
					// The stored name is the one the window had when matched, before any
					// retitling.
					WindowInfo windowInfo = new WindowInfo(appletOrFrameName, window, window.getClass().getName());
					if (changeWindowTitle) {
						String newTitle = new Date().getTime() + "";
						changeWindowTitle(windowInfo, newTitle);
					}
                    windowInfo.setWindowInfoMap();
                    return windowInfo;
				}
				counter++;
			}
		}
        return null;
    }

    /**
     * The JSON map is a snapshot taken by setWindowInfoMap, so a later setNewTitle does not update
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
         * Computed from the class name on each call.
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

        public void setWindowInfoMap() {
            windowInfoMap.put("windowName", windowName);
            windowInfoMap.put("windowClassName", windowClassName);
            windowInfoMap.put("newTitle", newTitle);
            windowInfoMap.put("isBrowserWindow", isBrowserWindow());

        }

        /**
         * Serialises the snapshot taken by setWindowInfoMap; the map is empty until that method
         * has run.
         */
        public String windowInfoMapToJson() {
            return Utils.toJSON(windowInfoMap);
        }
    }

	/**
	 * Depth first: the first Applet found in child order, or null.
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
            	Applet applet = findAppletInsideFrame((Container)component);
            	if (applet != null) {
            		return applet;
            	}
            }
        }
        return null;
    }

	/**
	 * Falls back to the nearest ancestor with metadata when comp has none. It then sends that
	 * component's identification info, its selected text and any matching AR key and accessor to
	 * the communicator. Nothing is sent when no such ancestor exists or no identifiers are found.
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
        if (!Utils.isBlankOrNull(arInfoArr[0]) || !Utils.isBlankOrNull(arInfoArr[1])) {
        		arKey = arInfoArr[0];
        		arValue = arInfoArr[1];
        }
		communicator.display(comp, compInfo, getSelectedText(comp), arKey, arValue);
	}

	/**
	 * Only while isAR is on: resolves each AR entry's component and returns the key and accessor,
	 * with "_sahi." removed, of the last entry that resolves to comp. Otherwise both slots stay
	 * null.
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
	 * Returns the cached component, or evaluates the entry's accessor script in the agent's scope
	 * with appletName bound to this window's indexed name. A non-null result is cached in the
	 * entry. Evaluation errors are swallowed and give null.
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
				// Optimisation level -1 makes Rhino interpret the script instead of compiling it.
				cx.setOptimizationLevel(-1);
				// The _sahi object is fetched so that appletName can be set on it before the
				// accessor runs.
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
			} finally {
				// Context.exit pairs with Context.enter on this thread, whether or not the
				// evaluation failed.
				Context.exit();
			}
		}
		return component;
	}

	public void printToController(Component comp, HashMap<String, Object> compInfo, String value) {
		communicator.display(comp, compInfo, value, null, null);
	}
	
	// Builds the applet/frame info and one accessor entry per API type for the given component.
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> getComponentIdentificationInfo(Window window, Component comp) {
		// The result holds the window name with an [n] suffix when needed, the class names and API
		// names, and one accessor per entry of the Index map. Each accessor's shortHand array
		// lines up with the identifier keys. String identifiers are quoted, and when several
		// components of that API share the text they get a position suffix, as in "OK" and
		// "OK[1]".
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
			// One accessor per API name that has an index entry, while the array is sized by all
			// API names.
			for (Map.Entry<String, Object> indexEntry : indexMap.entrySet()) {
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
								// Starting at 1 leaves the first match without a suffix, in line
								// with getElementIndex's default of 0.
								for (int j = 1; j < componentListUpdated.size(); j++) {
									if (componentListUpdated.get(j).equals(comp)) {
										identifier = identifier + "[" + j + "]";
										break;
									}
								}
							}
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
	 * Filters arr, keeping order, to components whose significant class is covered by apiType;
	 * apiType must be registered in metadataAPIMap.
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

	/**
	 * Exact class-name filter on each component's significant metadata class.
	 */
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
	 * Counts the showing windows with a matching name that come before window in openWindows. The
	 * first keeps the bare name and later ones get [1], [2] and so on, the form getWindowObject
	 * parses back.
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
	 * Walks up the parents remembering the last Window seen, so a window nested in another yields
	 * the outermost one. A JDialog stops the walk and is itself the result.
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
	 * Created on first call. If creation fails, the error is printed, null is returned and the
	 * next call tries again.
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


	/**
	 * Factory used by getEvents; a subclass can override it to supply its own events object.
	 */
	public JAutoEvents createJAutoEvents() {
		return new JAutoEvents(this);
	}

	public void printMetadata() {
		for (JavaAutomationMetadataObject m : metadataMap.values()) {
			System.out.println(m);
		}
	}

	

	/**
	 * Resolves the window from compInfo's appletName to look up any AR key and accessor, then
	 * forwards the step to the communicator.
	 */
	public void recordScriptStep(Component comp,
			HashMap<String, Object> compInfo, String event, Object value) {
		String windowName = compInfo.get("appletName").toString();
		Window window = (Window) getContainer(windowName);
		String arKey=null;
		String arValue=null;
		String[] arInfoArr=getARKeyValueInfo(window,comp);
		if (!Utils.isBlankOrNull(arInfoArr[0])||!Utils.isBlankOrNull(arInfoArr[1])){
			arKey=arInfoArr[0];
			arValue=arInfoArr[1];
		}
		
		communicator.recordScriptStep(comp, compInfo, event, value,arKey,arValue);
	}
	
	
	public void openController() {
		communicator.openController();
	}

	

	/**
	 * Exact lookup by class name, without walking superclasses.
	 */
	public JavaAutomationMetadataObject getMetadata(String compFQN) {
		return metadataMap.get(compFQN);
	}

	public ArrayList<JavaAutomationMetadataObject> getMetadataByAPIName(
			String apiName) {
		return metadataAPIMap.get(apiName);
	}

	
	
	/**
	 * A JFrame gets a WINDOW_CLOSING event from a separate thread after 2 seconds, so the frame's
	 * own close handling runs while this call returns at once. A JDialog is disposed immediately,
	 * and other window types are left open.
	 */
	public void closeWindow(String window) {
		Container container = getContainer(window);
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

	/**
	 * Replaces the window list that every lookup by name walks.
	 */
	public synchronized void setWindows(Window[] windows) {
		this.openWindows = windows;
	}
	/**
	 * Stores a one-shot offset for the next click, drag, drop or mouse event on comp.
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
	 * The candidates that Index and the accessor suffixes count against: components of comp's
	 * significant class, optionally with a given identifier. They are taken inside the anchor when
	 * comp lies within it, near the anchor otherwise, and from the whole container when there is
	 * no anchor or comp is the anchor.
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
	
	/**
	 * True when a search inside anchorComp for the component's own significant class finds that
	 * component; an anchor that is not a container contains nothing.
	 */
	public boolean isComponentInsideReferenceComponent(
			Component component, Component anchorComp) {
		if (anchorComp instanceof Container){
			Class compClass=getSignificantMetadataClass(component.getClass());
			ArrayList<Component> childComponents=findComponents((Container)anchorComp,null, compClass.getName());
			if (childComponents.contains(component)){
				return true;
			}
		}
		return false;
	}
	//Anchor handling ends
	
	public void removeSahiListeners(Component comp) throws Exception{
		// Uses the jAutoEvents field directly, so getEvents must already have created it.
		jAutoEvents.removeSahiListeners(comp);
	}
	public void addSahiListeners(Component comp) throws Exception{
		jAutoEvents.addSahiListeners(comp);
	}
	/**
	 * Finishes a native drag by moving the real mouse to the drop point and releasing button 1
	 * after 100 ms. The point is comp's screen corner plus an item, cell, tree selection or
	 * visible-area offset and the pending offset, which defaults to 5,5 and is 0 for text
	 * components.
	 */
	public void dropNative(Component comp, ComponentInfo  componentInfo, String appletName) throws Exception{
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
	        // Read again after scrolling, as in dragNative.
	        y=list.getLocationOnScreen().getY();
	        y=y+list.indexToLocation(selectedIndex).getY();
		}else if (comp instanceof JTable){
			JTable table=(JTable)comp;
			Object [] cell =componentInfo.getCellInfo();
			if (cell!=null){
				cell=resolveTableCellInfo(cell, table);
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
				// The visible part of the table, as for text components below.
				Rectangle tableRect = table.getVisibleRect();
				x=x+tableRect.x;
				y=y+tableRect.y;
			}
			
		}else if (comp instanceof JTree){
			JTree tree= (JTree)comp;
			// Uses the tree's current selection path, not componentInfo's value.
			Rectangle pathBounds=tree.getUI().getPathBounds(tree, tree.getSelectionPath());
			x=x+pathBounds.x;
			y=y+pathBounds.y;
			
		}else if (comp instanceof JTextComponent){
			Rectangle visibleRect=((JTextComponent)comp).getVisibleRect();
			x=x+visibleRect.x;
			y=y+visibleRect.y;
			x1=0;
			y1=0;
		}
		
		 Robot robot = new Robot();
	     robot.mouseMove(x.intValue()+x1, y.intValue()+y1);
	     Thread.sleep(100);
	    
	     robot.mouseRelease(InputEvent.BUTTON1_MASK);
	    
	}
	/**
	 * Starts a native drag by pressing button 1 over the source after a 100 ms pause; dropNative
	 * must follow to release it. List and tree items are selected and scrolled into view first, so
	 * the computed row position is on screen.
	 */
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
	        y=list.getLocationOnScreen().getY();
	        y=y+list.indexToLocation(selectedIndex).getY();
		}else if (comp instanceof JTable){
			JTable table=(JTable)comp;
			Object [] cell =componentInfo.getCellInfo();
			cell=resolveTableCellInfo(cell, table);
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
			if (matchedRow==-1){
				return;
			}
			// The row is selected and scrolled into view, then the tree's screen corner is read
			// again because scrolling may have moved it.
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
	   
	     robot.mousePress(InputEvent.BUTTON1_MASK);
	}
	
	
	/**
	 * Runs the drag and then the drop, 100 ms apart.
	 */
	public void dragDropNative(Component compDraggable, Component compDroppable, String appletName, ComponentInfo compInfoDrag, ComponentInfo compInfoDrop) throws Exception{
		try{
			dragNative(compDraggable,compInfoDrag,appletName);
			Thread.sleep(100);
			dropNative(compDroppable,compInfoDrop,appletName);
			
		}catch(Exception e){
			e.printStackTrace();
			// The press of dragNative must not outlive a failed drop; the caller sees the failure.
			new Robot().mouseRelease(InputEvent.BUTTON1_MASK);
			throw e;
		}
	}
	/**
	 * Sends comp's info to the controller and then flashes it, both on the calling thread; uses
	 * the jAutoEvents field, so getEvents must have run first.
	 */
	public void processIdentifyAndDisplay(Component comp) throws Exception {
		Window window=jAutoEvents.getTopMostFrame(comp);
		printToController(window,comp);
		highlight(comp);
		
	}
	/**
	 * Finds the visible row whose node matches value, where an [n] suffix picks the occurrence,
	 * and expands or collapses that path.
	 */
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
	 * For text components only: dispatches focus, then evaluates the metadata's selectedValue
	 * expression, returning "" when nothing is selected.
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
	
		
	
	/**
	 * Selects the characters from rangeStart to rangeEnd in a text component through its
	 * select(int, int).
	 */
	public void getSelectedRange(Component comp, String appletName, int rangeStart, int rangeEnd) throws Exception {
		if (comp instanceof JTextComponent || comp instanceof TextComponent){
			focusOnElement(comp,appletName);
			Class[] argClasses={int.class,int.class};
			Object[] argValues={rangeStart,rangeEnd};
			invokeMethod(comp, "select", argClasses, argValues);
		}
		
	}
	
	/**
	 * Finds the n-th match of searchText in the component's text, with n taken from an [n] suffix.
	 * It puts the caret before the match, after it, or, for any other cursorMove, selects it. With
	 * text "a-b-c", search "-[1]" and "after", the caret goes to 4.
	 */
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
	 * Returns {start, end} of the n-th match counting from 0, or {0, 0} when there are fewer
	 * matches, which leaves an empty selection at the start. Text without slashes is compiled as a
	 * regex too, so characters such as . or * keep their regex meaning.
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
	 * Running totals for getPositionRelativeToTopFrame; getPosition resets them before each walk.
	 */
	int getX = 0,getY = 0;
	/**
	 * With nativePosition, the location on screen. Otherwise the offset from the top frame, found
	 * by summing x and y up the parent chain and subtracting the top frame's own location, which
	 * the sum includes. A button at 10,20 in a panel at 5,5 inside a frame at 100,100 sums to
	 * 115,125 and gives 15,25.
	 */
	public int[] getPosition(Component comp, boolean nativePosition) {
		if (nativePosition) {
			return new int[]{comp.getLocationOnScreen().x, comp.getLocationOnScreen().y};
		}
		getX = 0;
		getY = 0;
		int[] compPosXY = getPositionRelativeToTopFrame(comp);
		Point topFramePosXY = getTopMostFrame(comp).getLocation();
		return new int[]{compPosXY[0]-topFramePosXY.x, compPosXY[1]-topFramePosXY.y};
	}

	public int[] getDimensions(Component comp) {
		Dimension size = comp.getSize();
		return new int[]{size.width,size.height};
	}
	
	
	/**
	 * Adds comp's position to the running totals and recurses to the parent; getX and getY must be
	 * reset first, as getPosition does.
	 */
	public int[] getPositionRelativeToTopFrame(Component comp) {
		getX=getX+comp.getX();
		getY=getY+comp.getY();
		
		// Stops at a dialog, as getTopMostFrame does, so an owner's location is not added.
		if (comp.getParent() != null && !(comp instanceof JDialog)){
			getPositionRelativeToTopFrame(comp.getParent());
		}
		return new int[]{getX,getY};
		
	}
	
	
	/**
	 * Lists each item's text through the metadata's itemCount and matchWith expressions; the
	 * metadata is looked up by the exact runtime class, not a superclass.
	 */
	public String[] getOptions(Component comp) {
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
	 * One map per window in openWindows, hidden ones included, holding the indexed title and the
	 * component name. Errors are printed and give null.
	 */
	public Object[] processGetWindows() {
		try {
			int size =openWindows.length;
			Object[] windowsInfo=new Object[size];
			for (int i=0; i< size; i++){
				HashMap<Object,Object> windowAttributesMap=new HashMap<Object,Object>();
		 		windowAttributesMap.put("windowTitle",getAppletOrFrameNameWithIndex(openWindows[i]));
		 		windowAttributesMap.put("windowName",openWindows[i].getName());
		 		windowsInfo[i]=windowAttributesMap;
		 	}
			return windowsInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * [rows, columns] for a JTable, and an empty list for anything else.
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
	
	
	
	/**
	 * Row 0 of the result is the header row and the table's rows follow, so row numbers given by
	 * the caller are one ahead of table rows. columns may mix indices and header patterns, and
	 * each pattern adds every header it matches. rows may be null for all rows, a start index with
	 * count as an exclusive end, a pattern matched against any cell, or an array of indices.
	 */
	public ArrayList<ArrayList<Object>> processGetTableContents(Component comp, Object[] columns, Object rows, Integer count) {
		if(comp instanceof JTable){
			JTable table = (JTable) comp;
			int rowCount = table.getRowCount();
			int colCount = table.getColumnCount();
			ArrayList<ArrayList<Object>> tableContents = new ArrayList<ArrayList<Object>>(); 
			ArrayList<Object> tableHeaders = new ArrayList<Object>();
			for(int i =0;i<colCount;i++){
				String columnName = table.getColumnName(i);
				tableHeaders.add(columnName);
			}
			tableContents.add(tableHeaders);
			for(int i =0;i< rowCount;i++){
				ArrayList<Object> rowContents= new ArrayList<Object>();
				for(int k =0;k< colCount;k++){
					Object value =  table.getValueAt(i, k); 
					rowContents.add(value);
				}
				tableContents.add(rowContents);
			}
			// Without a column filter, the full content with headers is returned and rows is
			// ignored.
			if(columns == null){
				return tableContents;
			}else{
				ArrayList<Integer> columnNumber = new ArrayList<Integer>();
				for(int i =0;i<columns.length;i++){
					if(columns[i] instanceof Integer){
						columnNumber.add((Integer) columns[i]);
					}else if(columns[i] instanceof Double){
						columnNumber.add(((Double) columns[i]).intValue());
					}else{
						for(int j =0;j<tableHeaders.size();j++){
							if(areEqualParams(columns[i].toString(), tableHeaders.get(j).toString())){
								columnNumber.add(j);
							}
						}
					}
				}
				int limit = tableContents.size();
				List<Integer> rowNumber = new ArrayList<Integer>();
				if(rows == null){
					ArrayList<ArrayList<Object>> tableContentsModified = new ArrayList<ArrayList<Object>>();
					for(int i =0;i<limit;i++){
						ArrayList<Object> rowContentsModified= new ArrayList<Object>();
						for(int j =0;j<columnNumber.size();j++){
							ArrayList<Object> rowContents = tableContents.get(i);
							rowContentsModified.add(rowContents.get(columnNumber.get(j)));
						}
						tableContentsModified.add(rowContentsModified);
					}
					return tableContentsModified;
				}else{
					ArrayList<ArrayList<Object>> tableContentsModified = new ArrayList<ArrayList<Object>>();
					if(rows instanceof Double){
						rows = ((Double) rows).intValue();
					}
					if(rows instanceof Integer && count != null){
						int rowNum = (Integer) rows;
						// With rows 1 and count 3, result rows 1 and 2 are returned, which are the
						// first two table rows.
						for(int i =rowNum;i<count && i < limit;i++){
							ArrayList<Object> rowContentsModified = new ArrayList<Object>();
							for(int j =0;j<columnNumber.size();j++){
								ArrayList<Object> rowContents = tableContents.get(i);
								rowContentsModified.add(rowContents.get(columnNumber.get(j)));
							}
							tableContentsModified.add(rowContentsModified);
						}
						return tableContentsModified;
					}else if(rows instanceof String){
						for(int i =0;i< limit;i++){
							ArrayList<Object> rowContent = tableContents.get(i);
							for(int j =0;j<rowContent.size();j++){
								// An empty cell counts as "".
								if(areEqualParams(rows.toString(), 
									Objects.toString(tableContents.get(i).get(j), ""))
										){
									rowNumber.add(i);
									break;
									
								}
							}
							// count caps how many matching rows are kept.
							if(count != null && rowNumber.size() >= count){
								break;
							}
						}
					}else if(rows instanceof NativeArray){
						NativeArray arr = (NativeArray) rows;
						for(int k=0;k<arr.size();k++){
							Object value  = arr.get(k);
							if(value instanceof Double){
								rowNumber.add(((Double) value).intValue());
							}else if(value instanceof Integer){
								rowNumber.add(((Integer) value));
							}
						}
					}
					ArrayList<ArrayList<Object>> selectedRowsContents = new ArrayList<ArrayList<Object>>();
					for(int i =0;i<rowNumber.size();i++){
						ArrayList<Object> rowContentsModified= new ArrayList<Object>();
						for(int j =0;j<columnNumber.size();j++){
							ArrayList<Object> rowContents = tableContents.get(rowNumber.get(i));
							rowContentsModified.add(rowContents.get(columnNumber.get(j)));
						}
						selectedRowsContents.add(rowContentsModified);
					}
					return selectedRowsContents;
				}	
			}
		}
		return null;
	}
	
	
	/**
	 * Snapshot of the component's corners and centre, relative to the top frame, taken once at
	 * creation.
	 */
	public ElXY getElXY(Component comp) {
		ElXY elXY = new ElXY(comp);
		elXY.setPos();
		return elXY;
	}

	/**
	 * Turns a script value into a [low, high] pair: null gives [0, 0], a single number n gives [n,
	 * n], and an array fills the slots from its numbers in order. Any other type gives [0, 0].
	 */
	public int[] fixOffset(Object offset) {
		int[] offsetArr = new int[2];
		if(offset == null){
			offsetArr = new int[]{0,0};
		}
		if(offset instanceof Integer){
			offsetArr = new int[]{(Integer) offset,(Integer) offset};
		}
		if(offset instanceof Double){
			offsetArr = new int[]{((Double) offset).intValue(),((Double) offset).intValue()};
		}
		if(offset instanceof NativeArray){
			NativeArray arr = (NativeArray) offset;
			for(int k=0;k<arr.size();k++){
				Object value  = arr.get(k);
				if(value instanceof Double){
					offsetArr[k] = ((Double) value).intValue();
				}else if(value instanceof Integer){
					offsetArr[k] = ((Integer) value);
				}
			}
		}
		return offsetArr;
	}


	/**
	 * When gap is given, rightComp's left edge must lie within the [low, high] gap to the right of
	 * leftComp's right edge. position then picks which edges must line up within offset: top,
	 * bottom, both, or the centre for center or middle; any other position fails. With offset [2,
	 * 2], a right-hand top 1 pixel off passes and 3 pixels off fails.
	 */
	public boolean processAreHorizontallyAligned(Component leftComp, Component rightComp,
			String position, Object gap, Object offset) {
		
		ElXY leftElPos = getElXY(leftComp);
		ElXY rightElPos = getElXY(rightComp);
		
		boolean isError = false;
		if(gap != null){
			//fix the gap
			int[] gapArr = fixOffset(gap);
			
			if(rightElPos.leftTop[0] < leftElPos.rightTop[0] + gapArr[0] 
					|| rightElPos.leftTop[0] > leftElPos.rightTop[0] + gapArr[1]){
				isError = true;
			}
		}
		
		int[] offsetArr = fixOffset(offset);
		if((position.equals("both") || position.equals("top"))){
			if(leftElPos.leftTop[1] - offsetArr[0] > rightElPos.leftTop[1]
					|| leftElPos.leftTop[1] + offsetArr[1] < rightElPos.leftTop[1]){
				isError = true;
			}
		}
		
		if((position.equals("both") || position.equals("bottom"))){
			if(leftElPos.leftBottom[1] - offsetArr[0] > rightElPos.leftBottom[1]
					|| leftElPos.leftBottom[1] + offsetArr[1] < rightElPos.leftBottom[1]){
				isError = true;
			}
		}
		
		if((position.equals("center") || position.equals("middle"))){
			if(leftElPos.center[1] - offsetArr[0] > rightElPos.center[1]
					|| leftElPos.center[1] + offsetArr[1] < rightElPos.center[1]){
				isError = true;
			}
		}
		
		if(!(position.equals("both") 
				|| position.equals("top") 
				|| position.equals("bottom") 
				|| position.equals("center") 
				|| position.equals("middle"))){
			isError = true;
		}
		
		return !isError;
	}

	/**
	 * Vertical counterpart: when gap is given, bottomComp's top must lie within the gap below
	 * topComp's bottom. position picks left, right, both, or the horizontal centre for center or
	 * middle, each within offset. Any other position fails.
	 */
	public boolean processAreVerticallyAligned(Component topComp,
			Component bottomComp, String position, Object gap, Object offset) {

		ElXY topElPos = getElXY(topComp);
		ElXY bottomElPos = getElXY(bottomComp);
		
		boolean isError = false;
		if(gap != null){
			//fix the gap
			int[] gapArr = fixOffset(gap);
			
			if(bottomElPos.leftTop[1] < topElPos.leftBottom[1] + gapArr[0] 
					|| bottomElPos.leftTop[1] > topElPos.leftBottom[1] + gapArr[1]){
				isError = true;
			}
		}
		
		int[] offsetArr = fixOffset(offset);
		if((position.equals("both") || position.equals("left"))){
			if(topElPos.leftTop[0] - offsetArr[0] > bottomElPos.leftTop[0]
					|| topElPos.leftTop[0] + offsetArr[1] < bottomElPos.leftTop[0]){
				isError = true;
			}
		}
		
		if((position.equals("both") || position.equals("right"))){
			if(topElPos.rightTop[0] - offsetArr[0] > bottomElPos.rightTop[0]
					|| topElPos.rightTop[0] + offsetArr[1] < bottomElPos.rightTop[0]){
				isError = true;
			}
		}
		
		if((position.equals("center") || position.equals("middle"))){
			if(topElPos.center[0] - offsetArr[0] > bottomElPos.center[0]
					|| topElPos.center[0] + offsetArr[1] < bottomElPos.center[0]){
				isError = true;
			}
		}
		
		if(!(position.equals("both") 
				|| position.equals("left") 
				|| position.equals("right") 
				|| position.equals("center") 
				|| position.equals("middle"))){
			isError = true;
		}
		
		return !isError;
		
		
	}

	/**
	 * Strict containment: every edge of comp1 must lie strictly inside comp2, so sharing an edge
	 * counts as not inside.
	 */
	public boolean processIsVisiblyInside(Component comp1, Component comp2) {
		
		ElXY el1Pos = getElXY(comp1);
		ElXY el2Pos = getElXY(comp2);
				
		if(el1Pos.leftBottom[0] > el2Pos.leftBottom[0]
				&& el1Pos.leftBottom[1] < el2Pos.leftBottom[1]
				&& el1Pos.rightTop[0] < el2Pos.rightTop[0]
				&& el1Pos.rightTop[1] > el2Pos.rightTop[1]	
				){
			return true;
		}
		
		return false;
	}

	/**
	 * The rectangles overlap, and so are not outside, when the distances between centres are
	 * within the summed half-widths and half-heights on both axes, touching included. Two boxes 10
	 * wide in the same row with centres 10 apart are therefore not outside.
	 */
	public boolean processIsVisiblyOutside(Component comp1, Component comp2) {
		
		ElXY el1Pos = getElXY(comp1);
		ElXY el2Pos = getElXY(comp2);
		
		
		int width1 = el1Pos.rightTop[0] - el1Pos.leftTop[0];
		int width2 = el2Pos.rightTop[0] - el2Pos.leftTop[0];
		
		int height1 = el1Pos.rightBottom[1] - el1Pos.rightTop[1];
		int height2 = el2Pos.rightBottom[1] - el2Pos.rightTop[1];
		
		int distanceX = el1Pos.center[0] - el2Pos.center[0];
		int distanceY = el1Pos.center[1] - el2Pos.center[1];
		
		if((Math.abs(distanceX) <= (width1/2) + (width2/2))
				&&
			(Math.abs(distanceY) <= (height1/2) + (height2/2))
				){
			return false;
		}
		
		return true;
	}

	/**
	 * Each space given is a [low, high] band for the difference between matching edges of topEl
	 * and bottomEl, checked in turn for the top, right, bottom and left edges. With leftSpace [5,
	 * 10], topEl's left edge must be 5 to 10 pixels right of bottomEl's. A null space skips that
	 * check, and the first failure returns false.
	 */
	public boolean processAreVisiblyOn(Component topEl, Component bottomEl,
			Object topSpace, Object rightSpace, Object bottomSpace, Object leftSpace) {

		ElXY el1Pos = getElXY(topEl);
		ElXY el2Pos = getElXY(bottomEl);
		
		if(topSpace != null){
			//fix the gap
			int[] topSpaceArr = fixOffset(topSpace);
			
			if(el1Pos.rightTop[1] < el2Pos.rightTop[1] + topSpaceArr[0] 
					|| el1Pos.rightTop[1] > el2Pos.rightTop[1] + topSpaceArr[1]){
				return false;
			}
		}
		
		if(rightSpace != null){
			//fix the gap
			int[] rightSpaceArr = fixOffset(rightSpace);
			
			if(el1Pos.rightTop[0] < el2Pos.rightTop[0] + rightSpaceArr[0] 
					|| el1Pos.rightTop[0] > el2Pos.rightTop[0] + rightSpaceArr[1]){
				return false;
			}
		}
		
		if(bottomSpace != null){
			//fix the gap
			int[] bottomSpaceArr = fixOffset(bottomSpace);
			
			if(el1Pos.leftBottom[1] < el2Pos.leftBottom[1] + bottomSpaceArr[0] 
					|| el1Pos.leftBottom[1] > el2Pos.leftBottom[1] + bottomSpaceArr[1]){
				return false;
			}
		}
		
		if(leftSpace != null){
			//fix the gap
			int[] leftSpaceArr = fixOffset(leftSpace);
			
			if(el1Pos.leftBottom[0] < el2Pos.leftBottom[0] + leftSpaceArr[0] 
					|| el1Pos.leftBottom[0] > el2Pos.leftBottom[0] + leftSpaceArr[1]){
				return false;
			}
		}
		
		
		
		return true;
	}
	
	
	/**
	 * Corners are [x, y] relative to the top frame, from getPosition plus the bounds' width and
	 * height. setPos fills the public fields, which stay null until it runs.
	 */
	@SuppressWarnings("unused")
	class ElXY{
		
		private Component comp;
		
		public int[] leftTop;
		public int[] rightTop;
		public int[] leftBottom;
		public int[] rightBottom;
		
		public int[] center;
		
		public ElXY(Component comp) {
			this.comp = comp;
		}
		
		public int[] getLeftTop() {
			return getPosition(comp, false);
		}
		
		public int[] getRightTop() {
			Rectangle rectangle = getRectangle();
			int width = Double.valueOf(rectangle.getWidth()).intValue();
			int[] pos = getPosition(comp, false);
			return new int[]{
				pos[0] + width,
				pos[1]
			};
		}
		
		public int[] getLeftBottom() {
			Rectangle rectangle = getRectangle();
			int height = Double.valueOf(rectangle.getHeight()).intValue();
			int[] pos = getPosition(comp, false);
			return new int[]{
					pos[0],
					pos[1] + height
			};
		}
		
		public int[] getRightBottom() {
			Rectangle rectangle = getRectangle();
			int width = Double.valueOf(rectangle.getWidth()).intValue();
			int height = Double.valueOf(rectangle.getHeight()).intValue();
			int[] pos = getPosition(comp, false);
			return new int[]{
					pos[0] + width,
					pos[1] + height
			};
		}
		
		public int[] getCenter() {
			Rectangle rectangle = getRectangle();
			int width = Double.valueOf(rectangle.getWidth()).intValue();
			int height = Double.valueOf(rectangle.getHeight()).intValue();
			// The halves are truncated, so a 15-pixel width puts the centre 7 pixels in.
			int centerX = getLeftTop()[0] + width/2;
			int centerY = getLeftTop()[1] + height/2;
			return new int[]{centerX,centerY};
		}
		
		public void setPos() {
			this.leftTop = getLeftTop();
			this.rightTop = getRightTop();
			this.leftBottom = getLeftBottom();
			this.rightBottom = getRightBottom();
			this.center = getCenter();
		}

		public Rectangle getRectangle() {
			return comp.getBounds();
		}
		
	}
	
	
	/**
	 * Walks up the ancestors and returns the occurrence-th one, counting from 1, whose API names
	 * match tagName, or that has any metadata for ANY. The walk stops at the first ancestor
	 * without metadata. tagName is compared with the whole comma-separated API list, so a plain
	 * name matches only a class with a single API name, while a /regex/ can match within the list.
	 */
	public Object processParentNode(Component comp, String tagName, Integer occurrence) {
		Component parentNode = comp.getParent();
		int count = 0;
		while(parentNode != null){
			
			Class clazz = getSignificantMetadataClass(parentNode.getClass());
			if(clazz == null){
				break;
			}
			JavaAutomationMetadataObject metadataObject = getMetadata(clazz.getName());
			if(metadataObject == null){
				break;
			}
			String apiName = metadataObject.getJavaAPIName();
			if(tagName.equals("ANY") || areEqualParams(tagName, apiName)){
				count++;
				if(count == occurrence.intValue()){
					return parentNode;
				}
			}
			parentNode = parentNode.getParent();
		}
		
		return null;

	}

	/**
	 * Paints comp into an RGB image of its current size with printAll and writes it in the given
	 * ImageIO format to filePath. When comp is null, the named window is used instead, or its
	 * first child when the window is embedded in a browser. Errors, including a zero-size
	 * component, are printed and not thrown.
	 */
	public void takePageScreenShot(Component comp, String filePath, String format, String appletName) {
		try{
			if(comp == null){
				Container container = getContainer(appletName);
				if(isBrowserWindow(appletName)){
					comp = container.getComponents()[0];
				}else{
					comp = container;
				}
			}
			Dimension size =comp.getSize();
			
			BufferedImage myImage 
	           = new BufferedImage(size.width, 
	             size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = myImage.createGraphics();
			comp.printAll(g2);
			try (OutputStream out=new FileOutputStream(filePath)) {
				ImageIO.write(myImage,format,out);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Unlike getWindowObject, hidden windows are counted too, so the same name[n] can refer to
	 * different windows in the two methods.
	 */
	public boolean isWindowExists(String appletName) {
		int index = getElementIndex(appletName);
		 
		appletName = getElementName(appletName);
		
		Window[] windows = this.openWindows;
		int counter = 0;
		for(Window window: windows){
			String appletOrFrameName = 
					getAppletOrFrameName(window);
			if(areEqualParams(appletName,appletOrFrameName)){
				if(counter == index){
					return true;
				}else{
					counter++;
				}
				
			}
		}
		return false;
	}

	

	/**
	 * Recording must be on. While a snippet executes during playback, steps are recorded only for
	 * an interactive run, so recording, playing and snippet all true with interactive false gives
	 * false.
	 */
	public boolean canRecord() {
		return this.isRecording && (!(this.isPlaying && this.isExecuteSnippet) || this.isInteractiveRun);
	}

	
	/**
	 * A header with the window's name and its applet or frame name, then every descendant's
	 * toString in pre-order, each followed by a blank line.
	 */
	public String dumpHierarchy(String appletName) {
		StringBuilder sb = new StringBuilder();
		Container container = getContainer(appletName);
		sb.append(">>>> Window name: " + container.getName() + ", Applet name: " + getAppletOrFrameName(container) + "\n\n");
		dumpComponents(container,sb);
		return sb.toString();
	}

	private void dumpComponents(Container container, StringBuilder sb) {
		Component[] components = container.getComponents();
		for(int i=0;i<components.length;i++){
			Component comp = components[i];
			sb.append(comp).append("\n\n");
			if(comp instanceof Container){
				dumpComponents((Container) comp,sb);
			}
		}
		
	}
}
