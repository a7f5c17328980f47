package mpipeline.canvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import mpipeline.main.MainWindow;
import mpipeline.utils.MXMLUtils;
import mpipeline.utils.Utils;
import mpipeline.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The drawing area of a diagram. Elements forward their mouse events here in canvas
 * coordinates; the canvas selects, moves, resizes and connects them. Elements lie above the
 * pipes.
 */
public class MCanvas extends JPanel {
	/** What Copy took, as saved elements and the pipes between them, and where it lay. */
	private static Element clipBoard = null;
	private static Point clipOrigin = new Point();

	private MainWindow mainWindow;
	private MSubsystem mySubsystemView;
	private ArrayList<MElementSelectable> selectedElements = new ArrayList<MElementSelectable>();
	private ArrayList<MPipe> selectedPipes = new ArrayList<MPipe>();
	private JPopupMenu contextMenu = new JPopupMenu();
	private JMenuItem pasteMenuItem = new JMenuItem("Paste");
	private Point menuPoint = new Point();

	private Point lastPoint;
	private MPort dragPort;
	private Point dragEnd;
	private Point bandStart;
	private Rectangle band;
	private MElementWithPorts resizing;
	private int corner;
	private boolean moving;
	private boolean changed;

	/**
	 * @param ss the subsystem this canvas belongs to, or null for a diagram's main canvas
	 */
	public MCanvas(MainWindow mw, MSubsystem ss) {
		mainWindow = mw;
		mySubsystemView = ss;
		setLayout(null);
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(2000, 1500));
		addMenuItem("Add Mux", () -> new Mux(menuPoint).paste(this));
		addMenuItem("Add MAT Fcn", () -> new MATfcn(menuPoint).paste(this));
		if (ss != null) {
			addMenuItem("Add input terminal", () -> new MTerminal("In_1", MTerminal.INPUT, menuPoint.x, menuPoint.y).paste(this));
			addMenuItem("Add output terminal", () -> new MTerminal("Out_1", MTerminal.OUTPUT, menuPoint.x, menuPoint.y).paste(this));
		}
		contextMenu.addSeparator();
		pasteMenuItem.addActionListener(e -> pasteElementsFromClipBoard(menuPoint.x - clipOrigin.x, menuPoint.y - clipOrigin.y, true));
		contextMenu.add(pasteMenuItem);
		MouseAdapter events = new MCanvasMouseEvents();
		addMouseListener(events);
		addMouseMotionListener(events);
	}

	private void addMenuItem(String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> {
			clearSelection();
			action.run();
		});
		contextMenu.add(item);
	}

	public boolean isSubsystem() {
		return mySubsystemView != null;
	}

	public MSubsystem getMySubsystemView() {
		return mySubsystemView;
	}

	public MainWindow getMainWindow() {
		return mainWindow;
	}

	/** The elements, topmost first. */
	public ArrayList<MElementWithPorts> getElements() {
		return components(MElementWithPorts.class);
	}

	public ArrayList<MPipe> getPipes() {
		return components(MPipe.class);
	}

	private <T> ArrayList<T> components(Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		for (Component c : getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
		}
		return found;
	}

	public String addMux(Mux m) {
		return addElement(m);
	}

	public String addMATfcn(MATfcn f) {
		return addElement(f);
	}

	public String addTerminal(MTerminal t) {
		return addElement(t);
	}

	/** Puts el on top of the others under a free name, which it returns. */
	String addElement(MElementWithPorts el) {
		String name = checkBlockName(el.getName());
		el.setName(name);
		add(el, 0);
		el.scaleElement();
		repaint();
		setNotSaved("Add " + name);
		return name;
	}

	/** Cleans name with Utils.checkName and makes it differ from every element's name here. */
	public String checkBlockName(String name) {
		name = Utils.checkName(name);
		boolean taken = true;
		while (taken) {
			taken = false;
			for (MElementWithPorts el : getElements()) {
				taken |= el.getName().equals(name);
			}
			if (taken) {
				String next = Utils.incrementName(name);
				name = next.equals(name) ? name + "_1" : next;
			}
		}
		return name;
	}

	public void addToSelected(MElementSelectable el) {
		if (!selectedElements.contains(el)) {
			selectedElements.add(el);
		}
		updatePropertiesAndParametersTables(selectedElements);
	}

	/** Adds the pipe to the selection and gives it the keyboard focus. */
	public void addToSelectedPipes(MPipe pipe) {
		if (!selectedPipes.contains(pipe)) {
			selectedPipes.add(pipe);
		}
		pipe.requestFocusInWindow();
	}

	public void clearSelection() {
		for (MElementSelectable el : selectedElements) {
			el.setSelected(false);
		}
		for (MPipe pipe : selectedPipes) {
			pipe.setSelected(false);
		}
		selectedElements.clear();
		selectedPipes.clear();
		updatePropertiesAndParametersTables(selectedElements);
	}

	public ArrayList<MElementSelectable> getSelectedElements() {
		return selectedElements;
	}

	public ArrayList<MPipe> getSelectedPipes() {
		return selectedPipes;
	}

	public void updatePropertiesAndParametersTables(ArrayList<MElementSelectable> els) {
		mainWindow.updatePropertiesTable(els);
	}

	/** Records that the diagram changed. */
	public void setNotSaved(String what) {
		Utils.dmsg("Changed: " + what);
		mainWindow.setNotSaved(true);
	}

	/** The selected pipes and the given one, which the pipe's menu was opened on. */
	private ArrayList<MPipe> pipesFor(MPipe pipe) {
		ArrayList<MPipe> pipes = new ArrayList<MPipe>(selectedPipes);
		if (!pipes.contains(pipe)) {
			pipes.add(pipe);
		}
		return pipes;
	}

	public void setThicknessOfSelectedPipes(MPipe pipe, float thickness) {
		for (MPipe p : pipesFor(pipe)) {
			p.setLineWidth(thickness);
		}
		setNotSaved("Set pipe thickness");
	}

	/** A null color, from a cancelled chooser, changes nothing. */
	public void setColorOfSelectedPipes(MPipe pipe, Color color) {
		if (color != null) {
			for (MPipe p : pipesFor(pipe)) {
				p.setColor(color);
			}
		}
	}

	public void setTypeOfSelectedPipes(MPipe pipe, int type) {
		for (MPipe p : pipesFor(pipe)) {
			p.setType(type);
			p.updatePipe();
		}
		setNotSaved("Set pipe type");
	}

	/**
	 * Moves the selected elements, and the pipes between them, into a new subsystem in their
	 * place. A pipe that crosses the selection's edge is split at a new subsystem port, whose
	 * terminal inside takes the other end.
	 */
	public void createSubsystemEvent() {
		ArrayList<MElementWithPorts> els = new ArrayList<MElementWithPorts>();
		Rectangle r = null;
		for (MElementWithPorts el : getElements()) {
			if (selectedElements.contains(el) && !(el instanceof MTerminal)) {
				els.add(el);
				r = r == null ? el.getBounds() : r.union(el.getBounds());
			}
		}
		if (els.isEmpty()) {
			return;
		}
		clearSelection();
		MSubsystem ss = new MSubsystem(mainWindow, r.getLocation());
		MCanvas inner = ss.getCanvas();
		for (MElementWithPorts el : els) {
			remove(el);
			el.position.translate(100 - r.x, 50 - r.y);
			inner.add(el);
			el.scaleElement();
		}
		HashMap<MPort, MTerminal> terminals = new HashMap<MPort, MTerminal>();
		for (MPipe pipe : getPipes()) {
			MPort s = pipe.getSrcNode().getPort();
			MPort d = pipe.getDstNode().getPort();
			boolean srcIn = els.contains(s.getParent());
			boolean dstIn = els.contains(d.getParent());
			if (srcIn && dstIn) {
				remove(pipe);
				inner.add(pipe);
				pipe.updatePipe();
			} else if (srcIn || dstIn) {
				// One terminal for each source port whose pipes cross the edge.
				MTerminal t = terminals.get(s);
				if (t == null) {
					int n = srcIn ? ss.getOutputs().size() : ss.getInputs().size();
					t = srcIn ? new MTerminal("Out_1", MTerminal.OUTPUT, 140 + r.width, 50 + 50 * n)
							: new MTerminal("In_1", MTerminal.INPUT, 20, 50 + 50 * n);
					t.paste(inner);
					terminals.put(s, t);
					if (srcIn) {
						copyStyle(pipe, inner.connect(s, t.getMyPort()));
					} else {
						copyStyle(pipe, connect(s, t.getRefPort()));
					}
				}
				if (srcIn) {
					copyStyle(pipe, connect(t.getRefPort(), d));
				} else {
					copyStyle(pipe, inner.connect(t.getMyPort(), d));
				}
				deletePipe(pipe);
			}
		}
		inner.clearSelection();
		ss.paste(this);
		repaint();
	}

	private static void copyStyle(MPipe from, MPipe to) {
		to.setColor(from.getNotSelectedColor());
		to.setLineWidth(from.getDefaultLineThickness());
		to.setType(from.getType());
		to.updatePipe();
	}

	/** Sets keep result of every block here and inside the subsystems here. */
	public void setKeepForAllBlocks(boolean keep) {
		for (MElementWithPorts el : getElements()) {
			el.setKeepResult(keep);
			if (el instanceof MSubsystem) {
				((MSubsystem) el).getCanvas().setKeepForAllBlocks(keep);
			}
		}
	}

	/** Keeps the selected elements and the pipes between them for Paste. */
	public void copyElementsToClipBoard() {
		try {
			Document doc = XMLUtils.createDocument("clipboard");
			ArrayList<MElementWithPorts> els = new ArrayList<MElementWithPorts>();
			Rectangle r = null;
			for (MElementWithPorts el : getElements()) {
				if (selectedElements.contains(el)) {
					els.add(el);
					r = r == null ? el.getBounds() : r.union(el.getBounds());
				}
			}
			if (r != null) {
				writeElements(doc, doc.getDocumentElement(), els);
				clipBoard = doc.getDocumentElement();
				clipOrigin = r.getLocation();
			}
		} catch (Exception e) {
			Utils.msg("Copy failed: " + e);
		}
	}

	/**
	 * Pastes what Copy took, moved by dx, dy, under free names.
	 * @param select whether the pasted elements become the selection
	 */
	public void pasteElementsFromClipBoard(int dx, int dy, boolean select) {
		if (clipBoard != null) {
			if (select) {
				clearSelection();
			}
			load(clipBoard, MainWindow.VERSION, MainWindow.VERSION, true, dx, dy);
			if (!select) {
				clearSelection();
			}
		}
	}

	/** Takes the pipe out of this canvas and out of both its nodes. */
	public void deletePipe(MPipe pipe) {
		pipe.getSrcNode().getPipes().remove(pipe);
		pipe.getDstNode().getPipes().remove(pipe);
		selectedPipes.remove(pipe);
		remove(pipe);
		repaint();
		setNotSaved("Delete pipe");
	}

	/** Records a deletion of these elements and pipes. */
	public void postDeleteEvent(ArrayList<MElementSelectable> els, ArrayList<MPipe> pipes) {
		setNotSaved("Delete " + els.size() + " element(s), " + pipes.size() + " pipe(s)");
	}

	/** Takes the element and its pipes off this canvas. */
	public void removeElement(MElementWithPorts el) {
		ArrayList<MPort> ports = new ArrayList<MPort>(el.getInputs());
		ports.addAll(el.getOutputs());
		for (MPort p : ports) {
			while (!p.getMynode().getPipes().isEmpty()) {
				deletePipe(p.getMynode().getPipes().get(0));
			}
		}
		selectedElements.remove(el);
		remove(el);
		repaint();
		setNotSaved("Delete " + el.getName());
	}

	/** Writes the elements, bottom first, and the pipes between them. */
	public void attachToDom(Document doc, Element node) {
		writeElements(doc, node, getElements());
	}

	private void writeElements(Document doc, Element node, ArrayList<MElementWithPorts> els) {
		for (int k = els.size() - 1; k >= 0; k--) {
			els.get(k).attachToDom(doc, node);
		}
		for (MPipe pipe : getPipes()) {
			if (els.contains(pipe.getSrcNode().getPort().getParent())
					&& els.contains(pipe.getDstNode().getPort().getParent())) {
				pipe.attachToDom(doc, node);
			}
		}
	}

	/**
	 * Reads the elements and pipes written under node onto this canvas, moved by dx, dy. Loaded
	 * elements keep their names; pasted ones get free names and new port ids, and are selected.
	 */
	public void load(Element node, float curVer, float fileVer, boolean paste, int dx, int dy) {
		// Ports by id; files up to version 0.2 have none, so there by block name and number.
		HashMap<String, MPort> ports = new HashMap<String, MPort>();
		NodeList children = node.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			Node cn = children.item(k);
			MElementWithPorts el = null;
			switch (cn.getNodeName()) {
			case "mux":
				el = new Mux(mainWindow, cn, curVer, fileVer);
				break;
			case "matfcn":
				el = new MATfcn(mainWindow, cn, curVer, fileVer);
				break;
			case "terminal":
				el = new MTerminal(mainWindow, cn, curVer, fileVer);
				break;
			case "subsystem":
				el = new MSubsystem(mainWindow, cn, curVer, fileVer);
				break;
			default:
				continue;
			}
			el.position.translate(dx, dy);
			if ((paste ? el.paste(this) : addElement(el)) != null) {
				ArrayList<MPort> elPorts = new ArrayList<MPort>(el.getInputs());
				elPorts.addAll(el.getOutputs());
				for (MPort p : elPorts) {
					ports.put(fileVer <= 0.2f ? el.getName() + (p.isInput() ? "<" : ">") + p.getNumber()
							: p.getId().toString(), p);
				}
			}
		}
		for (int k = 0; k < children.getLength(); k++) {
			if (children.item(k).getNodeName().equals("pipe")) {
				NamedNodeMap nm = children.item(k).getAttributes();
				MPort src = ports.get(fileVer <= 0.2f
						? MXMLUtils.getStringFromNode("srcblock", nm, curVer, fileVer) + ">"
								+ MXMLUtils.getIntegerFromNode("srcport", nm, curVer, fileVer)
						: MXMLUtils.getStringFromNode("srcPortUUID", nm, curVer, fileVer));
				MPort dst = ports.get(fileVer <= 0.2f
						? MXMLUtils.getStringFromNode("dstblock", nm, curVer, fileVer) + "<"
								+ MXMLUtils.getIntegerFromNode("dstport", nm, curVer, fileVer)
						: MXMLUtils.getStringFromNode("dstPortUUID", nm, curVer, fileVer));
				if (src != null && dst != null) {
					MPipe pipe = connect(src, dst);
					String color = MXMLUtils.getStringFromNode("color", nm, curVer, fileVer);
					String thickness = MXMLUtils.getStringFromNode("thickness", nm, curVer, fileVer);
					if (color != null) {
						pipe.setColor(new Color(Integer.parseInt(color), true));
					}
					if (thickness != null) {
						pipe.setLineWidth(Float.parseFloat(thickness));
					}
					boolean bezier = !"false".equals(MXMLUtils.getStringFromNode("bezier", nm, curVer, fileVer));
					pipe.setType(bezier ? MPipe.BEZIER_TYPE : MPipe.RECT_TYPE);
					pipe.updatePipe();
				}
			}
		}
		if (paste) {
			for (MPort p : ports.values()) {
				p.setId(UUID.randomUUID());
			}
		}
	}

	/** A pipe from an output to an input with the main window's preferences, below the elements. */
	MPipe connect(MPort src, MPort dst) {
		MPipe pipe = new MPipe(src.getMynode(), dst.getMynode(), mainWindow.getPipePreferences());
		add(pipe);
		repaint();
		setNotSaved("Connect");
		return pipe;
	}

	/** The topmost element under p, or null. */
	private MElementWithPorts getElementAt(Point p) {
		for (MElementWithPorts el : getElements()) {
			if (el.getBounds().contains(p)) {
				return el;
			}
		}
		return null;
	}

	/** The input or output port under p, or null. */
	private MPort getPortAt(Point p, boolean input) {
		for (MElementWithPorts el : getElements()) {
			for (MPort port : input ? el.getInputs() : el.getOutputs()) {
				Rectangle r = SwingUtilities.convertRectangle(el, port.getBounds(), this);
				r.grow(2, 2);
				if (r.contains(p)) {
					return port;
				}
			}
		}
		return null;
	}

	/** Draws the pipe being dragged and the rubber band above everything else. */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(Color.BLACK);
		if (dragPort != null) {
			MNode n = dragPort.getMynode();
			Point start = new Point(n.getX() + n.getRadius(), n.getY() + n.getRadius());
			ArrayList<Point> pts = Utils.getControlPointsFromPoints(start, dragEnd, 0, MPipe.offset);
			for (int k = 1; k < pts.size(); k++) {
				g.drawLine(pts.get(k - 1).x, pts.get(k - 1).y, pts.get(k).x, pts.get(k).y);
			}
		}
		if (band != null) {
			g.drawRect(band.x, band.y, band.width, band.height);
		}
	}

	private class MCanvasMouseEvents extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			Point p = e.getPoint();
			lastPoint = p;
			MElementWithPorts el = getElementAt(p);
			if (e.isPopupTrigger()) {
				showMenu(el, p);
				return;
			}
			for (MElementSelectable s : selectedElements) {
				if (s instanceof MElementWithPorts && (corner = ((MElementWithPorts) s).handleAt(p)) >= 0) {
					resizing = (MElementWithPorts) s;
					return;
				}
			}
			dragPort = getPortAt(p, false);
			if (dragPort != null) {
				dragEnd = p;
			} else if (el == null) {
				if (!e.isShiftDown()) {
					clearSelection();
				}
				bandStart = p;
			} else if (e.isShiftDown() && selectedElements.contains(el)) {
				el.setSelected(false);
				selectedElements.remove(el);
				updatePropertiesAndParametersTables(selectedElements);
			} else {
				if (!e.isShiftDown() && !selectedElements.contains(el)) {
					clearSelection();
				}
				el.setSelected(true);
				addToSelected(el);
				moving = true;
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			Point p = e.getPoint();
			int dx = p.x - lastPoint.x;
			int dy = p.y - lastPoint.y;
			lastPoint = p;
			if (resizing != null) {
				// Left and top handles move the element by what it shrinks or grows.
				int w = resizing.mySize.width;
				int h = resizing.mySize.height;
				resizing.resizeMe(corner % 2 == 1 ? dx : -dx, corner / 2 == 1 ? dy : -dy, MElementWithPorts.myMinWidth,
						MElementWithPorts.myMinHeight);
				resizing.position.translate(corner % 2 == 1 ? 0 : w - resizing.mySize.width,
						corner / 2 == 1 ? 0 : h - resizing.mySize.height);
				resizing.scaleElement();
				changed = true;
			} else if (dragPort != null) {
				dragEnd = p;
			} else if (moving) {
				for (MElementSelectable s : selectedElements) {
					s.position.translate(dx, dy);
					s.scaleElement();
				}
				changed = true;
			} else if (bandStart != null) {
				band = new Rectangle(bandStart);
				band.add(p);
			}
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Point p = e.getPoint();
			if (e.isPopupTrigger()) {
				showMenu(getElementAt(p), p);
			} else if (dragPort != null) {
				MPort in = getPortAt(p, true);
				if (in != null) {
					connect(dragPort, in);
				}
			} else if (band != null) {
				Polygon poly = new Polygon(new int[] { band.x, band.x + band.width, band.x + band.width, band.x },
						new int[] { band.y, band.y, band.y + band.height, band.y + band.height }, 4);
				for (MElementWithPorts el : getElements()) {
					if (band.intersects(el.getBounds())) {
						el.setSelected(true);
						addToSelected(el);
					}
				}
				for (MPipe pipe : getPipes()) {
					if (pipe.rectHits(poly)) {
						pipe.setSelected(true);
						addToSelectedPipes(pipe);
					}
				}
			}
			if (changed) {
				setNotSaved("Move or resize");
			}
			dragPort = null;
			bandStart = null;
			band = null;
			resizing = null;
			moving = false;
			changed = false;
			repaint();
		}

		/** The canvas menu, on empty space only. */
		private void showMenu(MElementWithPorts el, Point p) {
			if (el == null) {
				menuPoint = p;
				pasteMenuItem.setEnabled(clipBoard != null);
				contextMenu.show(MCanvas.this, p.x, p.y);
			}
		}
	}
}
