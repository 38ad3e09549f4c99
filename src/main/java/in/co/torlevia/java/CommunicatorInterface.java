/*
 * Declares the callbacks that hand a recorded step, or an inspected element's details, to a
 * controller. Each comes as one overload for AWT Components and one for JavaFX Nodes, taking an
 * info map plus arKey and arValue.
 */
package in.co.torlevia.java;

import java.awt.Component;
import java.util.HashMap;

import javafx.scene.Node;

public interface CommunicatorInterface {

	public abstract void openController();

	public abstract void recordScriptStep(Component comp, HashMap<String, Object> compInfo, String event,
			Object value, String arKey, String arValue);
	
	public abstract void display(Component comp, HashMap<String, Object> compInfo, String event,
			String arKey, String arValue);

	// Overloaded methods for JavaFX nodes
	public abstract void recordScriptStep(Node node, HashMap<String, Object> nodeInfo, String event,
			Object value, String arKey, String arValue);
	
	public abstract void display(Node node, HashMap<String, Object> nodeInfo, String event,
			String arKey, String arValue);
}
