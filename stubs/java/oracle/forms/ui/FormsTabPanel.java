// Stand-in for the Oracle Forms tab panel: a small AWT panel that paints one tab per page,
// selects a page when its tab is pressed and tells its listeners of the change.
package oracle.forms.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import oracle.ewt.tabPanel.TabPanelEvent;
import oracle.ewt.tabPanel.TabPanelListener;

/**
 * An AWT Panel that draws one 80 by 24 tab per label. A press above y 24 selects page x/80, so x
 * 170 gives the third page. A change of selection repaints and calls each listener's
 * tabPanelSelectionChanged, never tabPanelSelectionChanging.
 */
public class FormsTabPanel extends Panel {

	private static final int TAB_WIDTH = 80;
	private static final int TAB_HEIGHT = 24;

	private final List<Page> pages = new ArrayList<Page>();
	private final List<TabPanelListener> listeners = new ArrayList<TabPanelListener>();
	private Page selectedPage;

	public class Page {
		private final String label;

		Page(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public void setSelected(boolean selected) {
			if (selected && selectedPage != this) {
				selectedPage = this;
				repaint();
				for (TabPanelListener listener : new ArrayList<TabPanelListener>(listeners)) {
					listener.tabPanelSelectionChanged(new TabPanelEvent(FormsTabPanel.this));
				}
			}
		}
	}

	/**
	 * One page per label; the first is selected.
	 */
	public FormsTabPanel(String... labels) {
		for (String label : labels) {
			pages.add(new Page(label));
		}
		selectedPage = pages.isEmpty() ? null : pages.get(0);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = e.getX() / TAB_WIDTH;
				if (e.getY() < TAB_HEIGHT && index < pages.size()) {
					pages.get(index).setSelected(true);
				}
			}
		});
	}

	public void addTabPanelListener(TabPanelListener listener) {
		listeners.add(listener);
	}

	public Page getPage(int index) {
		return pages.get(index);
	}

	public int getPageCount() {
		return pages.size();
	}

	public Page getSelectedPage() {
		return selectedPage;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(Math.max(1, pages.size()) * TAB_WIDTH, TAB_HEIGHT * 3);
	}

	@Override
	public void paint(Graphics g) {
		for (int i = 0; i < pages.size(); i++) {
			Page page = pages.get(i);
			int x = i * TAB_WIDTH;
			g.drawRect(x, 0, TAB_WIDTH - 1, TAB_HEIGHT - 1);
			g.drawString(page == selectedPage ? "[" + page.getLabel() + "]" : page.getLabel(), x + 6, TAB_HEIGHT - 8);
		}
		if (selectedPage != null) {
			g.drawString(selectedPage.getLabel() + " page", 6, TAB_HEIGHT * 2);
		}
	}
}
