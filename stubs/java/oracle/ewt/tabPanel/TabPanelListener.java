// Stand-in for the Oracle Forms tab panel listener: only the members the agent calls.
package oracle.ewt.tabPanel;

import java.util.EventListener;

public interface TabPanelListener extends EventListener {

	void tabPanelSelectionChanging(TabPanelEvent e);

	void tabPanelSelectionChanged(TabPanelEvent e);
}
