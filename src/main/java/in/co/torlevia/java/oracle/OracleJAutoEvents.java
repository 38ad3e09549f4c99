/*
 * Extends the base event hookup so that Oracle Forms components also get a listener for mouse,
 * motion and focus events, and tab panels also get a listener for tab selection. A component
 * counts as Oracle Forms when its class name starts with "oracle.". addSahiListeners always runs
 * the base registration first, then applies the filters below, then attaches the listeners. The
 * inner listener passes clicks, presses, moves, enters and focus gains to handler methods
 * inherited from the base class, and ignores drags, releases, exits and focus losses.
 */
package in.co.torlevia.java.oracle;

import in.co.torlevia.java.JAutoEvents;
import in.co.torlevia.java.JavaAutomation;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import oracle.forms.ui.FormsTabPanel;

public class OracleJAutoEvents extends JAutoEvents{

	private SahiMouseListener sahiMouseListener;
	
	public OracleJAutoEvents(JavaAutomation javaAutomation) {
		super(javaAutomation);
	}
	
	@Override
	protected void addSahiListeners(Component comp) {
		super.addSahiListeners(comp);
		// Components outside the oracle package keep only the listeners that the base class added.
		if (!comp.getClass().getName().startsWith("oracle.")) return;
		// The do-not-record list is matched against the exact runtime class name, so subclasses of
		// a listed class are still hooked.
		if (javaAutomation.getSahiJavaAgent().doNotRecordList().contains(comp.getClass().getName())) return;
		// One listener instance is created on first use and shared by every hooked component; it
		// has no fields, so sharing it is harmless.
		if (sahiMouseListener == null) sahiMouseListener = new SahiMouseListener();
		comp.addMouseListener(sahiMouseListener);
		comp.addMouseMotionListener(sahiMouseListener);
		comp.addFocusListener(sahiMouseListener);
		// Each FormsTabPanel gets its own new record listener, which holds this events object so
		// it can identify the panel and record steps.
		if (comp instanceof FormsTabPanel) ((FormsTabPanel) comp).addTabPanelListener(new SahiOracleRecordListeners(this));
	}

	// Checks the class name along the component's superclass chain
	private boolean isInstanceOf(Component comp, String className) {
		Class clazz = comp.getClass();
		while(clazz != null){
			if(clazz.getName().equals(className)) return true;
			clazz = clazz.getSuperclass();
		}
		return false;
	}
	
	class SahiMouseListener implements MouseListener, MouseMotionListener, FocusListener{

		@Override
		public void mouseDragged(MouseEvent e) {
		}
		@Override
		public void mouseMoved(MouseEvent e) {
			handleMouseMovedEvent(e);
		}
		@Override
		public void mouseClicked(MouseEvent e) {
			// Click handling runs before click recording; presses follow the same order.
			handleMouseClickEvent(e);
			handleMouseClickedEventRecording(e);
		}
		@Override
		public void mousePressed(MouseEvent e) {
			handleMousePressedEvent(e);
			handleMousePressedEventRecording(e);
		}
		@Override
		public void mouseReleased(MouseEvent e) {
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			handleMouseEnteredEvent(e);
		}
		@Override
		public void mouseExited(MouseEvent e) {
		}
		@Override
		public void focusGained(FocusEvent e) {
			handleFocusGainedEventRecording(e);
		}
		@Override
		public void focusLost(FocusEvent e) {
		}

	}

}
