// Stand-in for the application under test: one Swing frame holding the components the agent's
// jobs use. Every action it sees is printed, so a tester can follow what a played step did. With
// the argument "forms" it shows an Oracle Forms frame ("Forms") holding a FormsTabPanel instead;
// with "applet", an applet in a frame standing for the browser plugin's embedded frame.
package in.co.torlevia.stubs;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import oracle.ewt.tabPanel.TabPanelEvent;
import oracle.ewt.tabPanel.TabPanelListener;
import oracle.forms.ui.FormsTabPanel;

/**
 * Builds one of three windows on the Swing event thread through invokeAndWait, chosen by the first
 * argument. "forms" gives a frame holding a FormsTabPanel, and "applet" gives an applet inside a
 * PluginEmbeddedFrame. Anything else gives a 1200 by 600 Swing frame with a menu, buttons, fields,
 * a table, list, tree, tabs, a slider, scroll bars and AWT components, most of them named through
 * setName. Listeners print "app:" lines as components are used. The Open Dialog button opens a
 * modeless dialog titled DIALOG_TITLE, and its Run button disposes that dialog.
 */
public class SwingExample {

	public static final String DIALOG_TITLE = "Security Warning";

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("forms")) {
			SwingUtilities.invokeAndWait(() -> showForms());
		} else if (args.length > 0 && args[0].equals("applet")) {
			SwingUtilities.invokeAndWait(() -> showApplet());
		} else {
			SwingUtilities.invokeAndWait(() -> show());
		}
	}

	/**
	 * Stands for the frame a browser plugin embeds an applet in; the agent tells a browser window
	 * by this class name.
	 */
	public static class PluginEmbeddedFrame extends Frame {
	}

	public static class ExampleApplet extends Applet {
		public ExampleApplet() {
			Button button = new Button("Applet Button");
			button.addActionListener(e -> System.out.println("app: Applet Button clicked"));
			add(button);
		}
	}

	public static Frame showApplet() {
		Frame frame = new PluginEmbeddedFrame();
		frame.add(new ExampleApplet());
		frame.setBounds(0, 0, 300, 150);
		frame.setVisible(true);
		return frame;
	}

	public static Frame showForms() {
		Frame frame = new Frame("Forms");
		FormsTabPanel tabs = named(new FormsTabPanel("Orders", "Customers", "Invoices"), "formsTabs");
		tabs.addTabPanelListener(new TabPanelListener() {
			public void tabPanelSelectionChanging(TabPanelEvent e) {
			}

			public void tabPanelSelectionChanged(TabPanelEvent e) {
				System.out.println("app: " + tabs.getSelectedPage().getLabel() + " page");
			}
		});
		frame.add(tabs);
		frame.setBounds(0, 0, 300, 150);
		frame.setVisible(true);
		return frame;
	}

	public static JFrame show() {
		JFrame frame = new JFrame("Example");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File");
		JMenuItem open = new JMenuItem("Open");
		open.addActionListener(e -> System.out.println("app: Open clicked"));
		menu.add(open);
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Name:"));
		top.add(named(new JTextField(10), "nameField"));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> System.out.println("app: OK clicked"));
		top.add(ok);
		top.add(new JButton("Cancel"));
		top.add(new JToggleButton("Bold"));
		JCheckBox agree = new JCheckBox("Agree");
		agree.addItemListener(e -> System.out.println("app: Agree " + agree.isSelected()));
		top.add(agree);
		top.add(new JRadioButton("Red"));
		top.add(named(new JPasswordField(6), "password"));
		top.add(named(new JComboBox<String>(new String[] { "Red", "Green", "Blue" }), "colors"));
		JButton dialog = new JButton("Open Dialog");
		dialog.addActionListener(e -> openDialog(frame));
		top.add(dialog);
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		top.add(new JLabel(new ImageIcon(image, "logo")));

		JPanel center = new JPanel(new GridLayout(1, 4));
		JTable table = named(new JTable(new Object[][] { { "Alice", "30" }, { "Bob", "25" }, { "Carol", "35" } },
				new Object[] { "Name", "Age" }), "people");
		center.add(new JScrollPane(table));
		center.add(new JScrollPane(named(new JList<String>(new String[] { "Apple", "Banana", "Cherry", "Apple" }), "fruits")));
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
		DefaultMutableTreeNode fruits = new DefaultMutableTreeNode("Fruits");
		fruits.add(new DefaultMutableTreeNode("Apple"));
		fruits.add(new DefaultMutableTreeNode("Banana"));
		root.add(fruits);
		DefaultMutableTreeNode vegetables = new DefaultMutableTreeNode("Vegetables");
		vegetables.add(new DefaultMutableTreeNode("Carrot"));
		root.add(vegetables);
		center.add(new JScrollPane(named(new JTree(root), "tree")));
		center.add(new JScrollPane(named(new JTextArea(4, 10), "notes")));

		JPanel bottom = new JPanel(new GridLayout(2, 1));
		JPanel swingRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JTabbedPane tabs = named(new JTabbedPane(), "tabs");
		tabs.addTab("First", new JLabel("first tab"));
		tabs.addTab("Second", new JLabel("second tab"));
		swingRow.add(tabs);
		swingRow.add(named(new JSlider(0, 100, 10), "volume"));
		JScrollBar scroll = named(new JScrollBar(JScrollBar.HORIZONTAL, 0, 10, 0, 100), "scroll");
		scroll.setPreferredSize(new java.awt.Dimension(150, 18));
		swingRow.add(scroll);
		bottom.add(swingRow);
		JPanel awtRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		awtRow.add(new Label("AWT Label"));
		Button awtButton = new Button("AWT Button");
		awtButton.addActionListener(e -> System.out.println("app: AWT Button clicked"));
		awtRow.add(awtButton);
		awtRow.add(named(new TextField(8), "awtText"));
		awtRow.add(new Checkbox("AWT Check"));
		Choice choice = named(new Choice(), "awtChoice");
		choice.add("One");
		choice.add("Two");
		awtRow.add(choice);
		java.awt.List awtList = named(new java.awt.List(3), "awtList");
		awtList.add("First");
		awtList.add("Second");
		awtRow.add(awtList);
		Scrollbar awtScroll = named(new Scrollbar(Scrollbar.HORIZONTAL, 0, 10, 0, 100), "awtScroll");
		awtScroll.setPreferredSize(new java.awt.Dimension(120, 18));
		awtRow.add(awtScroll);
		bottom.add(awtRow);

		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(center, BorderLayout.CENTER);
		frame.getContentPane().add(bottom, BorderLayout.SOUTH);
		frame.setSize(1200, 600);
		frame.setLocation(0, 0);
		frame.setVisible(true);
		return frame;
	}

	/**
	 * A dialog whose title is in the proxy stand-in's dialog auto-click data.
	 */
	static void openDialog(JFrame frame) {
		JDialog dialog = new JDialog(frame, DIALOG_TITLE, false);
		JCheckBox trust = new JCheckBox("Always trust");
		JButton run = new JButton("Run");
		run.addActionListener(e -> {
			System.out.println("app: Run clicked, Always trust " + trust.isSelected());
			dialog.dispose();
		});
		dialog.getContentPane().setLayout(new FlowLayout());
		dialog.getContentPane().add(trust);
		dialog.getContentPane().add(run);
		dialog.pack();
		dialog.setVisible(true);
	}

	private static <T extends java.awt.Component> T named(T component, String name) {
		component.setName(name);
		return component;
	}
}
