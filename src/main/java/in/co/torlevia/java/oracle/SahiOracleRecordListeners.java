/*
 * Records a setSelected script step when the user switches tabs on an Oracle Forms tab panel.
 * tabPanelSelectionChanged finds the panel's identification info from its top-most frame and looks
 * up metadata by the "compFQN" entry. It goes on only when that metadata's action is
 * "setSelected", then prints a readable step and passes the selected page's label to
 * recordScriptStep. The selection-changing and adjustment callbacks do nothing.
 */
package in.co.torlevia.java.oracle;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.HashMap;

import net.sf.torlevia.util.MetadataObject;

import oracle.ewt.tabPanel.TabPanelEvent;
import oracle.ewt.tabPanel.TabPanelListener;
import oracle.forms.ui.FormsTabPanel;

class SahiOracleRecordListeners implements AdjustmentListener, TabPanelListener {

	/**
	 * Back reference that supplies the base-class lookup, prefix and recording methods used below.
	 */
	private final OracleJAutoEvents oracleJAutoEvents;

	SahiOracleRecordListeners(OracleJAutoEvents oracleJAutoEvents) {
		this.oracleJAutoEvents = oracleJAutoEvents;
	}

	public void tabPanelSelectionChanged(TabPanelEvent e) {
		Object src = e.getSource();
		// Events whose source is not a FormsTabPanel are ignored.
		if(src instanceof FormsTabPanel){
			FormsTabPanel comp = (FormsTabPanel) src;
			HashMap<String, Object> compInfo = oracleJAutoEvents.getComponentIdentificationInfo(oracleJAutoEvents.getTopMostFrame(comp), comp);
			// Panels that cannot be identified, or that have no metadata, produce no step at all.
			if(compInfo == null) return;
			MetadataObject md = oracleJAutoEvents.getMetadata(compInfo.get("compFQN").toString());
			if(md == null) return;
			if(!md.getAction().equals("setSelected")) return;
			// For a page labelled Orders the step ends with ,"Orders"); recordScriptStep gets the
			// plain label, which the controller quotes.
			String step = "_setSelected" 
					+ "(" 
					+ oracleJAutoEvents.getAppletPrefix(compInfo) + compInfo.get("jApiName") 
					+ "(" + compInfo.get("compIdentifier") + "),\"" + comp.getSelectedPage().getLabel() + "\")";
			// Only the printed text carries the prefix, API name and identifier built above; the
			// recorder rebuilds its step from compInfo.
			System.out.println(step);
			oracleJAutoEvents.recordScriptStep(comp, compInfo, "_setSelected", comp.getSelectedPage().getLabel());
		}
	}

	public void tabPanelSelectionChanging(TabPanelEvent e) {
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
	}
}
