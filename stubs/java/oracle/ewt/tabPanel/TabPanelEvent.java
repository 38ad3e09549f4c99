// Stand-in for the Oracle Forms tab panel event: its source is the tab panel.
package oracle.ewt.tabPanel;

import java.util.EventObject;

public class TabPanelEvent extends EventObject {

	public TabPanelEvent(Object source) {
		super(source);
	}
}
