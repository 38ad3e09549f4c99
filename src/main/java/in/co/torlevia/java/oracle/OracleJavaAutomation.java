/*
 * Oracle-specific automation that supplies OracleJAutoEvents through createJAutoEvents and selects
 * a page on a FormsTabPanel either by index or by label. Both setSelectedOracle overloads act only
 * when the metadata type is "o_pane" and return quietly for a null component. Any exception is
 * printed rather than thrown, for example an index past the page count or a component that is not
 * a FormsTabPanel.
 */
package in.co.torlevia.java.oracle;

import in.co.torlevia.java.CommunicatorInterface;
import in.co.torlevia.java.JAutoEvents;
import in.co.torlevia.java.JavaAutomation;
import in.co.torlevia.java.JavaAutomationMetadataObject;
import in.co.torlevia.java.SahiJavaAgent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.forms.ui.FormsTabPanel;

public class OracleJavaAutomation extends JavaAutomation {

	public OracleJavaAutomation(CommunicatorInterface communicator, 
			HashMap<String, JavaAutomationMetadataObject> metadataMap,
			HashMap<String, ArrayList<JavaAutomationMetadataObject>> metadataAPIMap, SahiJavaAgent sahiJavaAgent) {
		super(communicator, metadataMap, metadataAPIMap, sahiJavaAgent);
	}

	@Override
	public JAutoEvents createJAutoEvents() {
		// The events object gets this automation instance, which is how its listeners reach the
		// agent and its do-not-record list.
		return new OracleJAutoEvents(OracleJavaAutomation.this);
	}

	@Override
	protected void setSelectedOracle(Component comp, JavaAutomationMetadataObject metadata, int index) {
		if(comp==null) return;
		try{
			if(metadata.getType().equals("o_pane")){
				((FormsTabPanel)comp).getPage(index).setSelected(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void setSelectedOracle(Component comp, JavaAutomationMetadataObject metadata, String value) {
		if(comp==null) return;
		try{
			if(metadata.getType().equals("o_pane")){
				FormsTabPanel tabPanel = (FormsTabPanel)comp;
				for(int i=0; i<tabPanel.getPageCount(); i++){
					// The loop does not stop at the first match, so every page whose label matches
					// according to areEqualParams receives setSelected(true).
					if(areEqualParams(value, tabPanel.getPage(i).getLabel())) tabPanel.getPage(i).setSelected(true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
