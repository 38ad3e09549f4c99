/*
 * Attaches recording and inspection hooks to a JavaFX scene graph and turns user interactions into
 * recorded script steps. addSahiListeners(Window) takes the root nodes from the JavaFXAutomation
 * and walks each Parent tree depth first. Each node not yet seen gets a mouse filter, buttons also
 * get an action filter, and text inputs and combo boxes get property listeners. One shared handler
 * dispatches the filtered events: button actions become _click steps, and entering or moving over
 * a node with the platform modifier key held inspects that node. Each recording path checks
 * isRecording and drops the step when identification info or the matching metadata action is
 * missing.
 */
package in.co.torlevia.java;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import net.sf.torlevia.util.Utils;

public class FxJAutoEvents extends JAutoEvents {

    /**
     * Nodes that already carry listeners. Without this check, a second scan would attach the
     * filters again and each interaction would be recorded more than once. Held weakly, so nodes
     * removed from the scene can be collected.
     */
    Set<Node> alreadyAddedJavaFX = Collections.newSetFromMap(new WeakHashMap<Node, Boolean>());
    /**
     * Keeps the parent a node had when it was first visited. A later reparenting does not
     * overwrite the entry. Keys and parents are held weakly, as in alreadyAddedJavaFX.
     */
    Map<Node, WeakReference<Node>> parentNodeMap = new WeakHashMap<Node, WeakReference<Node>>();

    /**
     * Most paths below cast the inherited javaAutomation to JavaFXAutomation, so this must be
     * given a JavaFXAutomation.
     */
    public FxJAutoEvents(JavaAutomation javaAutomation) {
        super(javaAutomation);
    }

    /**
     * A root that is a Parent is walked recursively. A root that is not a Parent goes straight to
     * addSahiListeners(Node), without the alreadyAddedJavaFX check and without a parentNodeMap
     * entry.
     */
    public void addSahiListeners(Window window) {
        ArrayList<Node> rootNodes = ((JavaFXAutomation) javaAutomation).getRootNodes(window);
        for (Iterator<Node> iterator = rootNodes.iterator(); iterator.hasNext();) {
            Node rootNode = iterator.next();
            if (rootNode instanceof Parent) {
                addSahiListeners((Parent) rootNode);
            } else {
                addSahiListeners(rootNode);
            }
        }
    }

    /**
     * A Parent with no children is treated as a leaf and gets listeners itself. Otherwise only its
     * children get listeners here, so a Parent that has children gets them only when it is visited
     * as some other Parent's child.
     */
    protected void addSahiListeners(Parent parent) {
        List<Node> nodes = parent.getChildrenUnmodifiable();
        if (nodes.size() == 0) {
            if (!alreadyAddedJavaFX.contains(parent)) {
                if (parentNodeMap.containsKey(parent) == false) {
                    parentNodeMap.put(parent, new WeakReference<Node>(parent.getParent()));
                }
                addSahiListeners((Node) parent);
                alreadyAddedJavaFX.add(parent);
            }
        } else {
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (!alreadyAddedJavaFX.contains(node)) {
                    if (parentNodeMap.containsKey(node) == false) {
                        parentNodeMap.put(node, new WeakReference<Node>(node.getParent()));
                    }
                    addSahiListeners(node);
                    alreadyAddedJavaFX.add(node);
                }
                // Recursion happens whether or not the child was new, so descendants added below
                // already known nodes are still found when the window is scanned again.
                if (node instanceof javafx.scene.Parent) {
                    addSahiListeners((Parent) node);
                }
            }
        }
    }

    /**
     * Nodes whose class name is in the agent's doNotRecordList get no filters or listeners at all.
     */
    protected void addSahiListeners(final Node node) {
        if(javaAutomation.getSahiJavaAgent().doNotRecordList().contains(node.getClass().getName()))
            return;
        // Filters run in the capturing phase, so events are seen even when the control consumes
        // them. Because ancestors carry the same filter, one mouse event can reach
        // handleEventsJavaFX once for each filtered node on its path. Each of these calls uses the
        // same target.
        node.addEventFilter(javafx.scene.input.MouseEvent.ANY, getEventHandlerJavaFX());
        if (node instanceof javafx.scene.control.ButtonBase) {
            // Only ButtonBase nodes get the ActionEvent filter, which is the only way
            // handleActionEvent is reached.
            node.addEventFilter(javafx.event.ActionEvent.ANY, getEventHandlerJavaFX());
        }
        if (node instanceof javafx.scene.control.TextInputControl) {
            System.out.println("Found TextInputControl. adding Listener");
            ((TextInputControl) node).textProperty().addListener(new ChangeListener<String>() {

                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // The listener fires on every change to the text, typed or set in code. Each
                    // change while recording records a new _setValue step with the full current
                    // text, but only if the node is identifiable and its metadata action is
                    // setValue.
                    if (isRecording() == false)
                        return;
                    HashMap<String, Object> nodeInfo = getComponentIdentificationInfo(getWindowJavaFX(node), node);
                    if (nodeInfo == null) {
                        return;
                    }
                    JavaAutomationMetadataObject md = ((JavaFXAutomation) javaAutomation)
                        .getSignificantMetadataObject(node);
                    if (md == null) {
                        return;
                    }
                    if (md.getAction().equals("setValue") == false) {
                        return;
                    }
                    recordScriptStep(node, nodeInfo, "_setValue", ((TextInputControl) node).getText());
                }
            });
        }

        if (node instanceof javafx.scene.control.ComboBox) {
            System.out.println("found combobox. adding listener");
            ((ComboBox)node).valueProperty().addListener(new ChangeListener<Object>() {
                // Records the selected item's toString, and only when the metadata action is
                // "setSelected" and an item is selected; clearing the value records nothing.
                @Override
                public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                    System.out.println("reached listener of combobox");
                    if (isRecording() == false)
                        return;
                    HashMap<String, Object> nodeInfo = getComponentIdentificationInfo(getWindowJavaFX(node), node);
                    if (nodeInfo == null) {
                        return;
                    }
                    JavaAutomationMetadataObject md = ((JavaFXAutomation) javaAutomation)
                            .getSignificantMetadataObject(node);
                    if (md == null) {
                        return;
                    }
                    if (md.getAction().equals("setSelected") == false) {
                        return;
                    }
                    // The selection model's item is used rather than newValue.
                    Object selectedItem = ((ComboBox) node).getSelectionModel().getSelectedItem();
                    if (selectedItem == null) {
                        return;
                    }
                    recordScriptStep(node, nodeInfo, "_setSelected", selectedItem.toString());
                }
            });
        }
    }

    /**
     * Created lazily by getEventHandlerJavaFX and reused, so every node shares this one filter
     * instance.
     */
    private EventHandler<javafx.event.Event> eventHandler;

    private EventHandler<javafx.event.Event> getEventHandlerJavaFX() {
        if (eventHandler == null) {
            eventHandler = new EventHandler<javafx.event.Event>() {
                @Override
                public void handle(javafx.event.Event event) {
                    handleEventsJavaFX(event);
                }
            };
        }
        return eventHandler;
    }

    /**
     * Dispatch compares event types by identity. Only MOUSE_ENTERED, MOUSE_MOVED and ACTION lead
     * anywhere. Other MouseEvent.ANY types, such as drags and exits, fall through every branch.
     */
    private void handleEventsJavaFX(final javafx.event.Event event) {
        final javafx.event.EventType eventType = event.getEventType();

        if (eventType == javafx.scene.input.MouseEvent.MOUSE_ENTERED) {
            handleMouseEnteredEvent((javafx.scene.input.MouseEvent) event);
        } else if (eventType == javafx.scene.input.MouseEvent.MOUSE_MOVED) {
            handleMouseMovedEvent((javafx.scene.input.MouseEvent) event);
        } else if (eventType == javafx.scene.input.MouseEvent.MOUSE_CLICKED
                || eventType == javafx.scene.input.MouseEvent.MOUSE_PRESSED
                || eventType == javafx.scene.input.MouseEvent.MOUSE_RELEASED) {
            // plain mouse clicks, presses and releases are ignored
        } else if (eventType == ActionEvent.ACTION) {

            handleActionEvent((javafx.event.ActionEvent) event);

        }
    }

    /**
     * Records a _click only while recording, and only for a ButtonBase source that has
     * identification info and whose metadata action is click. In a filter, getSource is the node
     * the filter is registered on.
     */
    private void handleActionEvent(javafx.event.ActionEvent event) {

        System.out.println("reached handleActionEvent. event : "+ event);

        if (isRecording() == false)
            return;
        Object source = event.getSource();

        if (source instanceof javafx.scene.Node) {
            Node node = (javafx.scene.Node) source;
            if (node instanceof javafx.scene.control.ButtonBase) {
                HashMap<String, Object> nodeInfo = getComponentIdentificationInfo(getWindowJavaFX(node), node);

                if (nodeInfo == null) {
                    return;
                }

                JavaAutomationMetadataObject md = ((JavaFXAutomation) javaAutomation)
                        .getSignificantMetadataObject(node);
                if (md == null) {
                    return;
                }
                if (md.getAction().equals("click") == false) {
                    return;
                }

                recordScriptStep(node, nodeInfo, "_click", null);

            }
        }
    }

    /**
     * Inspection is triggered by holding Meta on macOS and Control on other platforms.
     * handleMouseEnteredEvent applies the same rule when the pointer enters a node.
     */
    private void handleMouseMovedEvent(javafx.scene.input.MouseEvent event) {
        if (Utils.isMac()) {
            if (event.isMetaDown()) {
                identifyElements(event);
            }
        } else {
            if (event.isControlDown()) {
                identifyElements(event);
            }
        }
    }

    private void handleMouseEnteredEvent(javafx.scene.input.MouseEvent event) {
        if (Utils.isMac()) {
            if (event.isMetaDown()) {
                identifyElements(event);
            }
        } else {
            if (event.isControlDown()) {
                identifyElements(event);
            }
        }
    }

    /**
     * event.getTarget is the deepest node hit, not the node whose filter fired. That target is the
     * node inspected.
     */
    public void identifyElements(javafx.scene.input.MouseEvent event) {
        javafx.scene.Node node = (javafx.scene.Node) event.getTarget();
        if(javaAutomation.getSahiJavaAgent().doNotRecordList().contains(node.getClass().getName()))
            return;
        if (SahiJavaAgent.isJavaDebugModeEnabled()) {
            System.out.println("Mouse Entered >>> " + node.toString());
            System.out.println("Class Name >>>  " + node.getClass().getName());
        }
        // With Shift also held, the node's screen position is sent. Otherwise the node's details
        // go to the controller and the node is highlighted.
        if (event.isShiftDown()) {
            sendCoordinates(node);
        } else {
            ((JavaFXAutomation) javaAutomation).printToController(getWindowJavaFX(node), node);
            ((JavaFXAutomation) javaAutomation).throttledHighlight(node);
        }
    }

    private Window getWindowJavaFX(Node node) {
        // A node removed from its scene has no window.
        javafx.scene.Scene scene = node.getScene();
        return scene == null ? null : scene.getWindow();
    }

    /**
     * Sends the node's top-left corner in screen coordinates, truncated to ints. For example, an
     * origin at screen (120.7, 45.2) sends the strings "120" and "45" through Utils.toJSON.
     */
    private void sendCoordinates(javafx.scene.Node node) {
        javafx.geometry.Point2D point = node.localToScreen(0, 0);
        int x = (int) point.getX();
        int y = (int) point.getY();
        String[] arr = { x + "", y + "" };
        String value = Utils.toJSON(arr);
        String msg = "{\"command\":\"showPosition\",\"value\":" + value + "}";
        // The JSON message is URL-encoded into the query string, and the agent's common query
        // string is appended.
        String url = "/_s_/dyn/ControllerUI_setMessageToController?msg=" + Utils.encode(msg)
                + javaAutomation.getSahiJavaAgent().getCommonQS();
        // The response text is not used.
        SahiJavaAgent.readURLAsString(url);
    }

    /**
     * Delegates to JavaFXAutomation. recordScriptStep below does the same, so the listeners above
     * share one call site for each operation.
     */
    public HashMap<String, Object> getComponentIdentificationInfo(Window window, Node node) {
        return ((JavaFXAutomation) javaAutomation).getComponentIdentificationInfo(window, node);
    }

    public void recordScriptStep(Node node, HashMap<String, Object> compInfo, String event, Object value) {

        ((JavaFXAutomation) javaAutomation).recordScriptStep(node, compInfo, event, value);

    }
}
