/*
 * Builds the editor frame, with a File menu, a tabbed pane of canvases, a properties table and a
 * shelf list. The root diagram lives in canvas, and subsystem canvases join it as further tabs
 * through openCanvas, each wrapped in a JScrollPane whose view canvasAt recovers. New and Open
 * replace the root through setCanvas, which clears every tab and resets the unsaved flag. Each
 * title update also renames the root canvas after the file. The shelf stores XML snapshots of
 * subsystems and loads copies of them into the canvas being shown.
 */
package mpipeline.main;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import mpipeline.canvas.MATfcn;
import mpipeline.canvas.MCanvas;
import mpipeline.canvas.MElementSelectable;
import mpipeline.canvas.MSubsystem;
import mpipeline.dialogs.MPipePreferences;
import mpipeline.utils.Utils;
import mpipeline.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The pipeline editor's main window: the diagram and the subsystems opened from it in tabs, the
 * properties of the selection, and the shelf of subsystems kept for reuse.
 */
public class MainWindow extends JFrame {
	/** The version of the files this program writes. */
	public static final float VERSION = 0.3f;
	private static final String[] EXTENSIONS = { "xml" };

	private MPipePreferences pipePreferences = new MPipePreferences();
	private JTabbedPane tabs = new JTabbedPane();
	private DefaultTableModel properties = new DefaultTableModel(new Object[] { "Property", "Value" }, 0);
	private JTable propertiesTable = new JTable(properties);
	private DefaultListModel<String> shelfNames = new DefaultListModel<String>();
	private JList<String> shelfList = new JList<String>(shelfNames);
	/**
	 * Runs parallel to shelfNames: entry k of the list names element k here, and
	 * addSubsystemToShelf appends to both together so their indices stay aligned.
	 */
	private ArrayList<Element> shelf = new ArrayList<Element>();
	/**
	 * The root diagram, always in tab 0; saveDiagram writes this canvas whichever tab is selected.
	 */
	private MCanvas canvas;
	/**
	 * Null until a diagram is opened or saved; Save then falls back to asking for a file, as Save
	 * As does.
	 */
	private File file;
	private boolean notSaved;

	public MainWindow() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JMenu fileMenu = new JMenu("File");
		addMenuItem(fileMenu, "New", e -> newDiagram());
		addMenuItem(fileMenu, "Open...", e -> openDiagram(Utils.getFileToLoad(this, EXTENSIONS, null)));
		addMenuItem(fileMenu, "Save", e -> saveDiagram(file != null ? file : Utils.getFileToSave(this, EXTENSIONS, null)));
		addMenuItem(fileMenu, "Save As...", e -> saveDiagram(Utils.getFileToSave(this, EXTENSIONS, null)));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);

		JButton addFromShelf = new JButton("Add to diagram");
		addFromShelf.addActionListener(e -> addFromShelf(shelfList.getSelectedIndex()));
		JPanel shelfPanel = new JPanel(new BorderLayout());
		shelfPanel.add(new JLabel("Shelf"), BorderLayout.NORTH);
		shelfPanel.add(new JScrollPane(shelfList), BorderLayout.CENTER);
		shelfPanel.add(addFromShelf, BorderLayout.SOUTH);
		JPanel side = new JPanel(new GridLayout(2, 1));
		side.add(new JScrollPane(propertiesTable));
		side.add(shelfPanel);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, side);
		split.setResizeWeight(0.8);
		add(split);
		// Switching tabs retitles the frame, so the title names the subsystem being shown.
		tabs.addChangeListener(e -> updateTitle());

		newDiagram();
		setSize(1000, 700);
	}

	private static void addMenuItem(JMenu menu, String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		menu.add(item);
	}

	public MPipePreferences getPipePreferences() {
		return pipePreferences;
	}

	private void newDiagram() {
		file = null;
		setCanvas(new MCanvas(this, null));
	}

	private void setCanvas(MCanvas c) {
		// Must be assigned before removeAll and openCanvas, because changing tabs fires the
		// listener above, and updateTitle dereferences canvas.
		canvas = c;
		tabs.removeAll();
		openCanvas(c);
		updatePropertiesTable(new ArrayList<MElementSelectable>());
		setNotSaved(false);
	}

	/**
	 * Relies on every tab holding a JScrollPane whose view is an MCanvas, which is how openCanvas
	 * adds them.
	 */
	private MCanvas canvasAt(int tab) {
		return (MCanvas) ((JScrollPane) tabs.getComponentAt(tab)).getViewport().getView();
	}

	/** Shows the canvas in its tab, adding the tab the first time. */
	public void openCanvas(MCanvas c) {
		// Matches by identity, so opening a subsystem a second time selects its existing tab
		// instead of adding a duplicate.
		for (int k = 0; k < tabs.getTabCount(); k++) {
			if (canvasAt(k) == c) {
				tabs.setSelectedIndex(k);
				return;
			}
		}
		tabs.addTab(c.getName(), new JScrollPane(c));
		tabs.setSelectedIndex(tabs.getTabCount() - 1);
	}

	/** Opens a saved diagram; a null file (a cancelled dialog) changes nothing. */
	public void openDiagram(File f) {
		if (f == null) {
			return;
		}
		try {
			Element root = XMLUtils.parse(f).getDocumentElement();
			MCanvas c = new MCanvas(this, null);
			// The file's own version attribute is passed as fileVer; if it does not parse as a
			// float, the exception lands in the error dialog below.
			c.load(root, VERSION, Float.parseFloat(root.getAttribute("version")), false, 0, 0);
			// file and canvas are replaced only after load succeeds, so a failed open leaves the
			// current diagram and file in place.
			file = f;
			setCanvas(c);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Could not open " + f + ": " + ex, "Open error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Saves the diagram; a null file (a cancelled dialog) changes nothing. */
	public void saveDiagram(File f) {
		if (f == null) {
			return;
		}
		try {
			Document doc = XMLUtils.createDocument("mpipeline");
			// Read back by openDiagram as the file version.
			doc.getDocumentElement().setAttribute("version", "" + VERSION);
			canvas.attachToDom(doc, doc.getDocumentElement());
			XMLUtils.serializeXML(doc, f);
			file = f;
			setNotSaved(false);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Could not save " + f + ": " + ex, "Save error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setNotSaved(boolean notSaved) {
		this.notSaved = notSaved;
		updateTitle();
	}

	/** The title names the open subsystem, the diagram, and marks unsaved changes with a *. */
	private void updateTitle() {
		// Renames the root canvas on every update; a file named pipe.xml gives the name pipe.
		canvas.setName(file == null ? "untitled" : Utils.removeFileExtension(file.getName()));
		for (int k = 0; k < tabs.getTabCount(); k++) {
			tabs.setTitleAt(k, canvasAt(k).getName());
		}
		// Tab 0 is the root, so a subsystem name is used only when a later tab is selected; with
		// sub shown, diagram main and unsaved changes, the title is "sub / main *".
		String sel = tabs.getSelectedIndex() > 0 ? canvasAt(tabs.getSelectedIndex()).getName() : null;
		setTitle(Utils.makeDiagramTitle(sel, canvas.getName()) + (notSaved ? " *" : ""));
	}

	/** Shows name, kind and, for a MAT Fcn, the function of each selected element. */
	public void updatePropertiesTable(ArrayList<MElementSelectable> els) {
		// Clears the old rows first, so an empty list leaves the table empty; each element adds
		// two rows, three for a MAT Fcn.
		properties.setRowCount(0);
		for (MElementSelectable el : els) {
			properties.addRow(new Object[] { "name", el.getName() });
			properties.addRow(new Object[] { "kind", el.getClass().getSimpleName() });
			if (el instanceof MATfcn) {
				properties.addRow(new Object[] { "function", ((MATfcn) el).getFcnName() });
			}
		}
		Utils.autoAdjustColumnSizes(propertiesTable, 10);
	}

	/** Keeps a copy of the subsystem, as it is now, on the shelf. */
	public void addSubsystemToShelf(MSubsystem ss) {
		try {
			// The subsystem is serialized now, so later edits to it do not change the shelved
			// copy.
			Document doc = XMLUtils.createDocument("shelf");
			ss.attachToDom(doc, doc.getDocumentElement());
			shelf.add(doc.getDocumentElement());
			shelfNames.addElement(ss.getName());
		} catch (Exception ex) {
			// On failure neither list grows, so shelf indices stay aligned with the names.
			Utils.msg("Could not shelve " + ss.getName() + ": " + ex);
		}
	}

	/** Adds a copy of the shelved subsystem to the canvas shown, 40 px from where it was. */
	private void addFromShelf(int index) {
		// getSelectedIndex gives -1 when nothing is selected, and then nothing happens.
		if (index >= 0) {
			MCanvas c = canvasAt(tabs.getSelectedIndex());
			c.clearSelection();
			// The shelf element was written by this program, so both the current and the file
			// version are VERSION.
			c.load(shelf.get(index), VERSION, VERSION, true, 40, 40);
		}
	}

	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread.
		SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
	}
}
