/*
 * Watches an application's top-level windows and routes their events to a recorder of the matching
 * flavour. For AWT and Swing it registers one global AWTEventListener. Open and activate events
 * refresh the tracked windows, choose the Oracle or plain recorder, auto-click configured security
 * dialogs and attach listeners; close events drop the window; every other event goes to the cached
 * recorder. For JavaFX it instead polls the window list every 500 ms on a daemon thread, compares
 * it with openWindowsJavaFX and attaches FxJAutoEvents listeners to new stages and popups.
 * javaAutomation and jAutoEvents lazily create and cache one object per flavour, checking isJavaFX
 * first, then isOracle.
 */
package in.co.torlevia.java;

import in.co.torlevia.java.oracle.OracleJAutoEvents;
import in.co.torlevia.java.oracle.OracleJavaAutomation;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

public class GlobalListener {

    /**
     * True from a closing or closed event until the next open or activate event.
     */
    protected boolean windowClosing = false;
    /**
     * Once true, setIsOracle never sets it back to false.
     */
    private boolean isOracle = false; // Check if page has oracle components
    private boolean isJavaFX = false; // Set when the application type is JavaFX
    /**
     * AWT windows seen open and visible. setWindows grows it and removeWindows shrinks it; it
     * stays null until the first open or activate event for a Window.
     */
    private Window[] openWindows;
    /**
     * JavaFX stages and popups from the last poll. It stays null until a poll finds at least one.
     */
    private javafx.stage.Window [] openWindowsJavaFX;
    private SahiJavaAgent sahiJavaAgent;
    private JAutoEvents jAutoEvents;
    private OracleJAutoEvents oracleJAutoEvents;
    private FxJAutoEvents fxJAutoEvents;
    /**
     * Each is created on first use by javaAutomation() and kept for the life of this listener.
     */
    private JavaAutomation _javaAutomation, _oracleJavaAutomation, _javaFXAutomation;

    public GlobalListener(SahiJavaAgent sahiJavaAgent) {
        this.sahiJavaAgent = sahiJavaAgent;
    }

    public void addWindowListenerPrivileged() {
        if("JAVAFX".equals(SahiJavaAgent.javaApplicationType) == false){
            try {
                // doPrivileged lets the global listener registration use this code's own
                // permissions rather than those of its callers.
                AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws Exception {
                        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

                            public void eventDispatched(AWTEvent ev) {
                                try {
                                    int id = ev.getID();
                                    if (id == WindowEvent.WINDOW_OPENED
                                            || id == WindowEvent.WINDOW_ACTIVATED) {
                                        windowClosing = false;
                                        ComponentEvent cev = (ComponentEvent) ev;
                                        Component c = cev.getComponent();
                                        // Only events whose component is a Window refresh the
                                        // list, and that window also requests focus.
                                        if (c != null && c instanceof Window) {
                                            c.requestFocusInWindow();
                                            setWindows(Window.getWindows());
                                        }
                                        Object source = ev.getSource();
                                        // A dialog whose title is in the agent's applet dialog map
                                        // is auto-clicked instead of getting listeners.
                                        if (SahiJavaAgent.isSecurityAutoClickEnabled() && isSecurityDialog(source)) {
                                            JDialog dialog = (JDialog) source;
                                            handleSecurityDialog(dialog);
                                        } else {
                                            // On every open or activate event, the Oracle check
                                            // runs again and listeners are added to every showing
                                            // tracked window.
                                            setIsOracle();
                                            if (sahiJavaAgent.isAppletPingEnabled) {
                                                sahiJavaAgent.startPinging();
                                            }
                                            addSahiListeners();
                                        }
                                    } else if (id == WindowEvent.WINDOW_CLOSING
                                            || id == WindowEvent.WINDOW_CLOSED) {
                                        windowClosing = true;
                                        ComponentEvent cev = (ComponentEvent) ev;
                                        Component c = cev.getComponent();
                                        if (c != null && c instanceof Window) {
                                            // removeWindows removes the closing window from the
                                            // tracked list.
                                            removeWindows(c);
                                        }
                                    } else {
                                        // Focus, mouse, motion, action and other window events go
                                        // to one recorder. Nothing is forwarded until
                                        // addSahiListeners has cached a recorder through
                                        // jAutoEvents(), so with listener adding disabled, no
                                        // events are forwarded.
                                        if (isOracle && oracleJAutoEvents != null) {
                                            oracleJAutoEvents.handleEvents(ev);
                                        } else {
                                            if (jAutoEvents != null) {
                                                jAutoEvents.handleEvents(ev);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception is caught and printed here, so a failing
                                    // event does not escape into AWT event dispatching.
                                    e.printStackTrace();
                                }
                            }

                            private boolean isSecurityAutoClickEnabled() {
                                try {
                                    return !"false".equals(System
                                            .getProperty("sahi.applet.securitydialog.autoclick"));
                                } catch (Exception e) {
                                    return true;
                                }
                            }

                            // Only JDialogs whose title is a key of the agent's applet dialog map
                            // count.
                            private boolean isSecurityDialog(Object source) {
                                if (source instanceof JDialog) {
                                    String title = ((JDialog) source).getTitle();
                                    if (sahiJavaAgent.getAppletDialogMap().containsKey(title)) {
                                        return true;
                                    }
                                }
                                return false;
                            }

                        }, AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                                | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                e.printStackTrace();
            }
        }else{
            // The JavaFX path sets the flag first, so the jAutoEvents() calls made from polling
            // return the FxJAutoEvents.
            setIsJavaFX();
            // The polling thread is a daemon, so it does not keep the JVM alive once the
            // application has exited; an interrupt ends it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each iteration sleeps first, so the first scan happens about 500 ms after
                    // start.
                    while(true){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        List<javafx.stage.Window> javaFXWindows = findWindowsJavaFX();
                        updateJavaFXWindows(javaFXWindows);
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Only Stage and Popup instances are tracked. Other windows, such as a ContextMenu, which is a
     * PopupWindow but not a Popup, are ignored.
     */
    private void updateJavaFXWindows(List<javafx.stage.Window> javaFXWindows) {
        List<javafx.stage.Window> javaFXStageAndPopups = new ArrayList<javafx.stage.Window>();
        for (javafx.stage.Window window : javaFXWindows) {
            if(window instanceof javafx.stage.Stage || window instanceof javafx.stage.Popup){
                javaFXStageAndPopups.add(window);
            }
        }
        List<javafx.stage.Window> newlyOpenedWindows = new ArrayList<javafx.stage.Window>();
        // On the first poll that finds windows, every window is new and pinging starts.
        if(openWindowsJavaFX == null){
            if(javaFXStageAndPopups.isEmpty())
                return;
            setWindowsJavaFX(javaFXStageAndPopups);
            for (javafx.stage.Window window : javaFXStageAndPopups) {
                newlyOpenedWindows.add(window);
            }
            addListenerJavaFX(newlyOpenedWindows);
            sahiJavaAgent.startPinging();
            return;
        }
        // Windows missing from this poll are dropped from the array one at a time.
        for (javafx.stage.Window window : openWindowsJavaFX) {
            if(javaFXStageAndPopups.contains(window) == false){
                removeWindowJavaFX(window);
            }
        }
        // openWindowsJavaFX now holds only windows that are still open, so any polled window not
        // in it is new. For example, tracked [A,B] and polled [B,C] removes A, finds C new and
        // ends with [B,C].
        List<javafx.stage.Window> openWindowsList = Arrays.asList(openWindowsJavaFX);
        for (javafx.stage.Window window : javaFXStageAndPopups) {
            if(openWindowsList.contains(window) == false){
                newlyOpenedWindows.add(window);
            }
        }
        // When nothing is new, the array keeps just the removals. When something is new, the
        // polled list replaces the array, only the new windows get listeners, and pinging is
        // started again.
        if(newlyOpenedWindows.isEmpty() == false){
            setWindowsJavaFX(javaFXStageAndPopups);
            addListenerJavaFX(newlyOpenedWindows);
            sahiJavaAgent.startPinging();
        }
    }

    /**
     * The cast holds because isJavaFX was set before polling began, so jAutoEvents() returns the
     * FxJAutoEvents.
     */
    private void addListenerJavaFX(List<javafx.stage.Window> newlyOpenedWindows) {
        JAutoEvents autoEvents = jAutoEvents();
        for (javafx.stage.Window window : newlyOpenedWindows) {
            ((FxJAutoEvents)autoEvents).addSahiListeners(window);
        }
    }

    private void removeWindowJavaFX(javafx.stage.Window window) {
        System.out.println("reached removeWindowJavaFX. removing window : "+window);
        // The copy into an ArrayList is needed because the list from Arrays.asList is fixed-size
        // and does not support remove.
        List<javafx.stage.Window> list = new ArrayList<javafx.stage.Window>(Arrays.asList(openWindowsJavaFX));
        list.remove(window);
        openWindowsJavaFX = new javafx.stage.Window[list.size()];
        openWindowsJavaFX = list.toArray(openWindowsJavaFX);
        System.out.println("this.openWindowsJavaFX : "+ openWindowsJavaFX);
    }

    /**
     * Copies the references into a new array, so later changes to the list do not affect it.
     */
    public void setWindowsJavaFX(List<javafx.stage.Window> javaFXWindows) {
        System.out.println("reached setWindowsJavaFX. javaFXWindows : "+javaFXWindows);
        openWindowsJavaFX = new javafx.stage.Window[javaFXWindows.size()];
        for (int i = 0; i < javaFXWindows.size(); i++) {
            openWindowsJavaFX[i] = javaFXWindows.get(i);
        }
        System.out.println("this.openWindowsJavaFX : "+ openWindowsJavaFX);
    }

    /**
     * Returns the internal array itself, or null before the first poll that found windows.
     */
    public javafx.stage.Window[] getWindowsJavaFX() {
        return openWindowsJavaFX;
    }

    /**
     * Calls the static getWindows reflectively. If the call fails, a message is printed and
     * an empty list is returned.
     */
    public List<javafx.stage.Window> findWindowsJavaFX() {
        List<javafx.stage.Window> javaFXWindows = new ArrayList<javafx.stage.Window>();
        try {
            Iterator<javafx.stage.Window> it = ((List<javafx.stage.Window>) javafx.stage.Window.class
                    .getMethod("getWindows").invoke(null)).iterator();
            // The windows are copied into a new list, so updateJavaFXWindows works on a snapshot.
            while(it.hasNext()){
                javaFXWindows.add(it.next());
            }
        } catch (NoSuchMethodException e) {
            System.out.println("NoSuchMethodException");
        } catch (InvocationTargetException e) {
            System.out.println("InvocationTargetException");
        } catch (IllegalAccessException e) {
            System.out.println("IllegalAccessException");
        }
        return javaFXWindows;
    }

    /**
     * Ticks each configured checkbox that is not yet selected, then clicks the first enabled
     * button whose exact text is listed for this dialog, and stops. It is called only after
     * isSecurityDialog found the title in the map, so the map lookup returns an entry.
     */
    private void handleSecurityDialog(Container c) {
        String dialogTitle = ((JDialog) c).getTitle();
        List<Component> comps = getSecurityDialogComponents(c);
        AppletDialogObject ado = sahiJavaAgent.getAppletDialogMap()
                .get(dialogTitle);
        for (Component comp : comps) {
            if (comp instanceof JCheckBox) {
                JCheckBox cb = (JCheckBox) comp;
                String[] checkboxes = ado.getCheckboxes();
                for (String cbStr : checkboxes) {
                    if (cb.getText().equals(cbStr) && cb.isSelected() == false) {
                        dispatchClickEvent(comp);
                    }
                }
            }
        }
        // clicks on buttons
        for (Component comp : comps) {
            if (comp instanceof JButton) {
                JButton button = (JButton) comp;
                String[] buttons = ado.getButtons();
                for (String btnStr : buttons) {
                    if (button.getText().equals(btnStr) && button.isEnabled()) {
                        dispatchClickEvent(comp);
                        // Returning after the first click means at most one button is pressed for
                        // each dialog event.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds a left click at the component's origin. The events are dispatched in press, release,
     * click order, as a real click arrives, and all three share one timestamp.
     */
    private void dispatchClickEvent(Component comp) {
        long when = System.currentTimeMillis();
        int mod = InputEvent.BUTTON1_MASK;
        int clicks = 1;
        int x = 0, y = 0;
        MouseEvent evClick = new MouseEvent(comp, MouseEvent.MOUSE_CLICKED, when, mod, x, y,
                clicks, false);
        MouseEvent evPress = new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, when, mod, x, y,
                clicks, false);
        MouseEvent evRelease = new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, when, mod, x, y,
                clicks, false);
        comp.dispatchEvent(evPress);
        comp.dispatchEvent(evRelease);
        comp.dispatchEvent(evClick);
    }

    /**
     * Depth-first collection of every JButton and JCheckBox under c, in component order. Buttons
     * and checkboxes are Containers too, so their children are searched as well.
     */
    private List<Component> getSecurityDialogComponents(Container c) {
        Component[] comps = c.getComponents();
        List<Component> list = new ArrayList<Component>();
        for (Component comp : comps) {
            if (comp instanceof JButton || comp instanceof JCheckBox) {
                list.add(comp);
            }
            if (comp instanceof Container) {
                list.addAll(getSecurityDialogComponents((Container) comp));
            }
        }
        return list;
    }

    public void setIsJavaFX(){
        if(SahiJavaAgent.javaApplicationType.equalsIgnoreCase("JAVAFX")){
            isJavaFX = true;
        }else{
            isJavaFX = false;
        }
    }

    /**
     * Windows are checked only while isOracle is false, so the first showing window that yields
     * true ends further checks. An application type of ORACLE, in any letter case, forces true;
     * otherwise the window's component tree is scanned.
     */
    public void setIsOracle() {
        for (int i = 0; i < openWindows.length; i++) {
            Window window = openWindows[i];
            if (window.isShowing() && (isOracle == false)) {
                String javaApplicationType = SahiJavaAgent.javaApplicationType;
                if (javaApplicationType != null && javaApplicationType.isEmpty() == false
                        && javaApplicationType.equalsIgnoreCase("ORACLE")) {
                    isOracle = true;
                } else {
                    isOracle = checkIsOracle(window);
                }
            }
        }
    }

    /**
     * Depth-first search for any component whose fully qualified class name contains "oracle" in
     * any letter case, in a package or a class name.
     */
    private boolean checkIsOracle(Container component) {
        Component[] components = component.getComponents();
        for (int i = 0; i < components.length; i++) {
            Component comp = components[i];
            if (comp.getClass().getName().toLowerCase().contains("oracle")) {
                return true;
            } else if (comp instanceof Container) {
                if (checkIsOracle((Container) comp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the tracked windows first, then adds windows from getWindows that are visible and not
     * yet tracked. Tracked windows stay even when hidden; only close events remove them. For
     * example, tracked [A] and windows [A, visible B, hidden C] gives [A,B].
     */
    private void setWindows(Window[] windows) {
        List<Window> list = new ArrayList<Window>();
        if (openWindows != null && openWindows.length > 0) {
            list.addAll(Arrays.asList(openWindows));
        }
        for (int i = 0; i < windows.length; i++) {
            if (!list.contains(windows[i]) && windows[i].isVisible()) {
                list.add(windows[i]);
            }
        }
        openWindows = new Window[list.size()];
        openWindows = list.toArray(openWindows);
    }

    public Window[] getOpenWindows() {
        return openWindows;
    }

    private void removeWindows(Component component) {
        List list = new ArrayList(Arrays.asList(openWindows));
        // Removes the first entry equal to the component, if any.
        list.remove(component);
        openWindows = new Window[list.size()];
        openWindows = (Window[]) (list.toArray(openWindows));
    }

    /**
     * JavaFX takes precedence over Oracle, and plain JavaAutomation is the fallback. Each flavour
     * is created once with its own DesktopCommunicator, and every call pushes the current window
     * array into it, so the automation always sees the latest windows.
     */
    public JavaAutomation javaAutomation() {
        if(isJavaFX){
            if (_javaFXAutomation == null) {
                DesktopCommunicator communicator = new DesktopCommunicator(sahiJavaAgent);
                _javaFXAutomation = new JavaFXAutomation(communicator, sahiJavaAgent.getMetadataMap(),
                        sahiJavaAgent.getMetadataAPIMap(), sahiJavaAgent);
            }
            ((JavaFXAutomation)_javaFXAutomation).setWindowsJavaFX(openWindowsJavaFX);
            return _javaFXAutomation;
        }else if(isOracle){
            if (_oracleJavaAutomation == null) {
                DesktopCommunicator communicator = new DesktopCommunicator(sahiJavaAgent);
                _oracleJavaAutomation = new OracleJavaAutomation(communicator, sahiJavaAgent.getMetadataMap(),
                        sahiJavaAgent.getMetadataAPIMap(), sahiJavaAgent);
            }
            _oracleJavaAutomation.setWindows(openWindows);
            return _oracleJavaAutomation;
        }
        if (_javaAutomation == null) {
            DesktopCommunicator communicator = new DesktopCommunicator(sahiJavaAgent);
            _javaAutomation = new JavaAutomation(communicator, sahiJavaAgent.getMetadataMap(),
                    sahiJavaAgent.getMetadataAPIMap(), sahiJavaAgent);
        }
        _javaAutomation.setWindows(openWindows);
        return _javaAutomation;
    }

    /**
     * Controlled by isAppletAddListenersEnabled. An exception on one window ends the loop for the
     * remaining windows, and the exception is printed.
     */
    private void addSahiListeners() {
        if (SahiJavaAgent.isAppletAddListenersEnabled() == false) {
            return;
        }
        try {
            JAutoEvents autoEvents = jAutoEvents();
            for (Window window : openWindows) {
                if (window.isShowing()) {
                    autoEvents.addSahiListeners(window);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The recorder comes from the flavour's automation through getEvents. The casts expect
     * JavaFXAutomation to yield an FxJAutoEvents and OracleJavaAutomation to yield an
     * OracleJAutoEvents.
     */
    private JAutoEvents jAutoEvents() {
        if(isJavaFX){
            if (fxJAutoEvents == null) {
                fxJAutoEvents = (FxJAutoEvents) javaAutomation().getEvents();
            }
            return fxJAutoEvents;
        }else if(isOracle){
            if (oracleJAutoEvents == null) {
                oracleJAutoEvents = (OracleJAutoEvents) javaAutomation().getEvents();
            }
            return oracleJAutoEvents;
        }
        if (jAutoEvents == null) {
            jAutoEvents = javaAutomation().getEvents();
        }
        return jAutoEvents;
    }

    /**
     * Returns the first applet found inside the tracked windows, in tracked order, or null when no
     * windows are tracked or none contains an applet.
     */
    Applet getApplet() {
        if (openWindows == null) {
            return null;
        }
        for (Window window : openWindows) {
            Applet applet = JavaAutomation.findAppletInsideFrame(window);
            if (applet != null) {
                return applet;
            }
        }
        return null;
    }
}
