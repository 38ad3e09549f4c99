/*
 * Reports what the user does in, or inspects on, a desktop UI to a browser-side controller by
 * building a ScriptObject and passing relative "/_s_/dyn/..." URLs to
 * SahiJavaAgent.readURLAsString. AWT Components and JavaFX Nodes have parallel methods of the same
 * shape. getScriptObject copies entries of the info map and adds an anchor relation when the agent
 * holds an anchor. recordScriptStep sends two requests: the step to show, then the step to record,
 * carrying auto-heal data that getAutoHealQS reads from and clears on the shared JavaAutomation.
 */
package in.co.torlevia.java;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;

import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.util.Utils;

import netscape.javascript.JSObject;

@SuppressWarnings("restriction")
public class DesktopCommunicator implements CommunicatorInterface  {
	/**
	 * Source of the applet, the automation state, the anchor, the mode and the common query string
	 * appended to every request here.
	 */
	private SahiJavaAgent sahiJavaAgent;
	public DesktopCommunicator(SahiJavaAgent sahiJavaAgent){
		this.sahiJavaAgent = sahiJavaAgent;
	}
	
	/* (non-Javadoc)
	 * @see in.co.torlevia.java.CommunicatorInterface#openController()
	 */
	@Override
	public void openController(){
		// Works only when the agent holds an applet; any exception while reaching the page's
		// JavaScript window is ignored, so the call then does nothing.
		Applet applet = sahiJavaAgent.getApplet();
		if(applet!=null){
			try{
				JSObject jso = JSObject.getWindow(applet);
				jso.eval("_sahi.openController()");
			}catch(Exception e){
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see in.co.torlevia.java.CommunicatorInterface#recordScriptStep(java.awt.Component, java.util.HashMap, java.lang.String, java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void recordScriptStep(Component comp, HashMap<String, Object> compInfo, String event, Object value, String arKey, String arValue) {
		// The info map must hold "appletName", or toString throws NullPointerException; the "Java
		// Console" window and an empty name are never recorded.
		String windowName = compInfo.get("appletName").toString();
		if(!"Java Console".equals(windowName)){
			if("".equals(windowName)) return;
			JavaAutomation javaAutomation = sahiJavaAgent.javaAutomation();
			if(javaAutomation.canRecord()){
				ScriptObject scriptObject = getScriptObject(comp, compInfo, event, value, arKey, arValue);
				// The JSON is built once and used for both requests below, so the shown step and
				// the recorded step carry the same object.
				String scriptObjectJson = scriptObject.toJson();
				// The script object JSON is spliced in unquoted as a nested object, and the whole
				// message is encoded once as a single URL parameter.
				String msg = "{\"command\":\"$__FORMATSCRIPT_AND_SHOWSTEPS__\", \"value\":\"$__SAHI_REPLACE_STEP__\", \"scriptObject\":" + scriptObjectJson + ", \"isRecorded\": true}";
				String url = "/_s_/dyn/ControllerUI_setMessageToController?msg=" + Utils.encode(msg) + sahiJavaAgent.getCommonQS() ;
				SahiJavaAgent.readURLAsString(url);
				// Built between the two requests so that the auto-heal fields it gathers, and then
				// clears, go out with this step's record request.
				String autoHealQs = getAutoHealQS(comp, compInfo, windowName, javaAutomation, scriptObject);
				// domain and orcontent always carry Utils.encode of an empty string; autoHealQs is
				// either empty or starts with "&", so it joins the query string directly before
				// the common part.
				url = "/_s_/dyn/Recorder_record?step=$__FORMATSTEP_AND_RECORD__&scriptObject=" + Utils.encode(scriptObjectJson) + "&domain=" + Utils.encode("") + "&popup=" + Utils.encode(windowName) + "&orcontent=" +  Utils.encode("") + autoHealQs +  sahiJavaAgent.getCommonQS();
				SahiJavaAgent.readURLAsString(url);
			}
		}
	}

	/**
	 * Returns "" when auto-heal is off. Otherwise it first has the automation append data for
	 * comp, looked up in the container of windowName. It adds the accessor and the info value only
	 * when both are non-blank; if either is blank, nothing is added and the stored values stay.
	 */
	private String getAutoHealQS(Component comp,
			HashMap<String, Object> compInfo, String windowName,
			JavaAutomation javaAutomation, ScriptObject scriptObject) {
		String autoHealQs="";
		if(sahiJavaAgent.isAutoHealEnabled()){
			Container container = javaAutomation.getContainer(windowName);
			sahiJavaAgent.javaAutomation().appendToElInfoValueAhRecording(container, comp, compInfo.get("jApiName").toString(), scriptObject);
			if(!Utils.isBlankOrNull(javaAutomation.getElAccessorAh()) && !Utils.isBlankOrNull(javaAutomation.getElInfoValueAh())){
				autoHealQs += "&elAccessor=" + Utils.encode(javaAutomation.getElAccessorAh());
				autoHealQs += "&elInfoValue=" + Utils.encode(javaAutomation.getElInfoValueAh());
				// Clearing both values and the relational accessor list keeps them from going out
				// again with the next recorded step.
				javaAutomation.setElAccessorAh("");
				javaAutomation.setElInfoValueAh("");
				javaAutomation.setElRelationalAccs(new ArrayList<>());
			}
		}
		return autoHealQs;
	}
	
	/* (non-Javadoc)
	 * @see in.co.torlevia.java.CommunicatorInterface#display(java.awt.Component, java.util.HashMap, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void display(Component comp, HashMap<String, Object> compInfo, String value,
			String arKey, String arValue) {
		// The interface's event argument is used here as the displayed value, and the script
		// object gets a null event; only one request is made and nothing is recorded.
		String applicationType = sahiJavaAgent.getApplicationType();
		String modeSessionKey = sahiJavaAgent.getModeSessionKey();
		// Each tab in value becomes two backslashes and a t in the script object; value itself is
		// left unchanged for the message below.
		ScriptObject scriptObject = getScriptObject(comp, compInfo, value.replace("\t", "\\\\t"), arKey, arValue);
		// After Utils.quote, each backslash-n pair becomes backslash-backslash-n, and each tab
		// becomes backslash-backslash-t, the same tab rule as for the script object.
		String msg = "{\"command\":\"$__FORMATSCRIPT_AND_SHOWACCESSOR__\",\"value\":{\"applicationType\":"
				+ Utils.quote(applicationType)
				+ ",\"modeSessionKey\":"
				+ Utils.quote(modeSessionKey)
				+ ",\"accessors\":\"$__SAHI_REPLACE_ACCESSOR__\",\"accessor\":\"$__SAHI_REPLACE_ARKEY__\",\"popupName\":\"$__SAHI_REPLACE_POPUP__\",\"value\":"
				+ Utils.quote(value).replace("\\n", "\\\\n").replace("\t", "\\\\t")
				+ "},\"scriptObject\":"
				+ scriptObject.toJson() + "}";
		String url = "/_s_/dyn/ControllerUI_setMessageToController?msg=" + Utils.encode(msg) + sahiJavaAgent.getCommonQS();
		SahiJavaAgent.readURLAsString(url);
	}

	/**
	 * Returns "_in" only when the anchor is a Container that holds comp, per
	 * isComponentInsideReferenceComponent; any other anchor gives "_near". The anchor must be a
	 * Component, or the cast throws ClassCastException.
	 */
	private String getAnchorRelation(Component comp) {
		Component anchorComp = (Component) sahiJavaAgent.getAnchorComponent();
		if(anchorComp instanceof Container && sahiJavaAgent.javaAutomation().isComponentInsideReferenceComponent(comp, anchorComp)){
			return "_in";
		}
		return "_near";
	}

	/**
	 * Lists every descendant of container depth first, each container before its own children,
	 * without container itself; e.g. children [Q, B] with Q holding [L] give [Q, L, B].
	 */
	private ArrayList<Component> getAllChildComponents(Container container){
		ArrayList<Component> childComponents = new ArrayList<Component>();
		getAllChildComponents(container, childComponents);
		return childComponents;
	}
	/**
	 * Appends into the given list and returns that same list, so the recursive calls share one
	 * list.
	 */
	private ArrayList<Component>  getAllChildComponents(Container container, ArrayList<Component> childComponents){
		Component[] components = container.getComponents();
		for(Component component : components){
			if(component instanceof Container){
				childComponents.add(component);
				getAllChildComponents((Container) component, childComponents);
			}else{
				childComponents.add(component);
			}
		}
		return childComponents;
	}
	
	/**
	 * "jApiName" and "appletName" must be in the map because toString is called on them, while
	 * "accessor" and "compIdentifier" may be absent. The shorthand is set only while recording is
	 * possible.
	 */
	private ScriptObject getScriptObject(Component comp, HashMap<String, Object> compInfo, String event, Object value, String arKey, String arValue) {
		ScriptObject scriptObject = new ScriptObject();
		scriptObject.setEvent(event);
		scriptObject.setType(compInfo.get("jApiName").toString());
		if(sahiJavaAgent.javaAutomation().canRecord()){
			scriptObject.setShortHand(compInfo.get("compIdentifier"));
		}
		scriptObject.setAccessor(compInfo.get("accessor"));
		scriptObject.setValue(value);
		scriptObject.setPopup(compInfo.get("appletName").toString());
		scriptObject.setArKey(arKey);
		scriptObject.setArValue(arValue);
		Component anchorComponent = (Component) sahiJavaAgent.getAnchorComponent();
		// A relation is added only when an anchor is set and is not the element itself; e.g.
		// anchor string "panel1" with comp outside the anchor gives relationStr "_near(panel1)".
		if(anchorComponent!=null && !anchorComponent.equals(comp)){
			String anchorRelation = getAnchorRelation(comp);
			String relationStr = anchorRelation + "("+ sahiJavaAgent.getAnchorString() +")";
			scriptObject.setRelationStr(relationStr);
			scriptObject.setAnchorString(sahiJavaAgent.getAnchorString());
		}
		return scriptObject;
	}
	
	private ScriptObject getScriptObject(Component comp, HashMap<String, Object> compInfo, Object value, String arKey, String arValue) {
		return getScriptObject(comp, compInfo, null, value, arKey, arValue);
	}
	
	// Nodes API

	/* (non-Javadoc)
	 * @see in.co.torlevia.java.CommunicatorInterface#display(javafx.scene.Node, java.util.HashMap, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void display(Node node, HashMap<String, Object> nodeInfo, String value,
			String arKey, String arValue) {
		String applicationType = sahiJavaAgent.getApplicationType();
		String modeSessionKey = sahiJavaAgent.getModeSessionKey();
		ScriptObject scriptObject = getScriptObject(node, nodeInfo, value.replace("\t", "\\\\t"), arKey, arValue);
		String msg = "{\"command\":\"$__FORMATSCRIPT_AND_SHOWACCESSOR__\",\"value\":{\"applicationType\":"
				+ Utils.quote(applicationType)
				+ ",\"modeSessionKey\":"
				+ Utils.quote(modeSessionKey)
				+ ",\"accessors\":\"$__SAHI_REPLACE_ACCESSOR__\",\"accessor\":\"$__SAHI_REPLACE_ARKEY__\",\"popupName\":\"$__SAHI_REPLACE_POPUP__\",\"value\":"
				+ Utils.quote(value).replace("\\n", "\\\\n").replace("\t", "\\\\t")
				+ "},\"scriptObject\":"
				+ scriptObject.toJson() + "}";
		String url = "/_s_/dyn/ControllerUI_setMessageToController?msg=" + Utils.encode(msg) + sahiJavaAgent.getCommonQS();
		SahiJavaAgent.readURLAsString(url);
	}

	/**
	 * Same rule as the Component version, with Parent as the container test. The anchor must be a
	 * Node, and when it is a Parent the automation must be a JavaFXAutomation, or a cast throws
	 * ClassCastException.
	 */
	private String getAnchorRelation(Node node) {
		Node anchorNode = (Node) sahiJavaAgent.getAnchorComponent();
		if(anchorNode instanceof Parent && ((JavaFXAutomation)sahiJavaAgent.javaAutomation()).isNodeInsideReferenceNode(node, anchorNode)){
			return "_in";
		}
		return "_near";
	}
	
	private ScriptObject getScriptObject(Node node, HashMap<String, Object> nodeInfo, String event, Object value, String arKey, String arValue) {
		ScriptObject scriptObject = new ScriptObject();
		scriptObject.setEvent(event);
		scriptObject.setType(nodeInfo.get("jApiName").toString());
		if(sahiJavaAgent.javaAutomation().canRecord()){
			scriptObject.setShortHand(nodeInfo.get("compIdentifier"));
		}
		scriptObject.setAccessor(nodeInfo.get("accessor"));
		scriptObject.setValue(value);
		scriptObject.setPopup(nodeInfo.get("appletName").toString());
		scriptObject.setArKey(arKey);
		scriptObject.setArValue(arValue);
		Node anchorNode = (Node) sahiJavaAgent.getAnchorComponent();
		if(anchorNode!=null && !anchorNode.equals(node)){
			String anchorRelation = getAnchorRelation(node);
			String relationStr = anchorRelation + "("+ sahiJavaAgent.getAnchorString() +")";
			scriptObject.setRelationStr(relationStr);
			scriptObject.setAnchorString(sahiJavaAgent.getAnchorString());
		}
		return scriptObject;
	}
	
	private ScriptObject getScriptObject(Node node, HashMap<String, Object> nodeInfo, Object value, String arKey, String arValue) {
		return getScriptObject(node, nodeInfo, null, value, arKey, arValue);
	}

	@Override
	public void recordScriptStep(Node node, HashMap<String, Object> nodeInfo, String event,
			Object value, String arKey, String arValue) {
		// Same two-request order as the Component version, using the Node overloads of
		// getScriptObject and getAutoHealQS.
		String windowName = nodeInfo.get("appletName").toString();
		if(!"Java Console".equals(windowName)){
			if("".equals(windowName)) return;
			JavaAutomation javaAutomation = sahiJavaAgent.javaAutomation();
			if(javaAutomation.canRecord()){
				ScriptObject scriptObject = getScriptObject(node, nodeInfo, event, value, arKey, arValue);
				String scriptObjectJson = scriptObject.toJson();
				String msg = "{\"command\":\"$__FORMATSCRIPT_AND_SHOWSTEPS__\", \"value\":\"$__SAHI_REPLACE_STEP__\", \"scriptObject\":" + scriptObjectJson + ", \"isRecorded\": true}";
				String url = "/_s_/dyn/ControllerUI_setMessageToController?msg=" + Utils.encode(msg) + sahiJavaAgent.getCommonQS() ;
				SahiJavaAgent.readURLAsString(url);
				String autoHealQs = getAutoHealQS(node, nodeInfo, windowName, javaAutomation, scriptObject);
				url = "/_s_/dyn/Recorder_record?step=$__FORMATSTEP_AND_RECORD__&scriptObject=" + Utils.encode(scriptObjectJson) + "&domain=" + Utils.encode("") + "&popup=" + Utils.encode(windowName) + "&orcontent=" +  Utils.encode("") + autoHealQs +  sahiJavaAgent.getCommonQS();
				SahiJavaAgent.readURLAsString(url);
			}
		}
	}

	/**
	 * Like the Component version, but the element data is gathered against the JavaFX Window named
	 * windowName, so the automation must be a JavaFXAutomation.
	 */
	private String getAutoHealQS(Node node,
			HashMap<String, Object> compInfo, String windowName,
			JavaAutomation javaAutomation, ScriptObject scriptObject) {
		String autoHealQs="";
		if(sahiJavaAgent.isAutoHealEnabled()){
			Window window = ((JavaFXAutomation)javaAutomation).getWindowJavaFX(windowName);
			((JavaFXAutomation) sahiJavaAgent.javaAutomation()).appendToElInfoValueAhRecording(window, node, compInfo.get("jApiName").toString(), scriptObject);
			if(!Utils.isBlankOrNull(javaAutomation.getElAccessorAh()) && !Utils.isBlankOrNull(javaAutomation.getElInfoValueAh())){
				autoHealQs += "&elAccessor=" + Utils.encode(javaAutomation.getElAccessorAh());
				autoHealQs += "&elInfoValue=" + Utils.encode(javaAutomation.getElInfoValueAh());
				javaAutomation.setElAccessorAh("");
				javaAutomation.setElInfoValueAh("");
				javaAutomation.setElRelationalAccs(new ArrayList<>());
			}
		}
		return autoHealQs;
	}

}
