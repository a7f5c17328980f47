package mpipeline.canvas;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import mpipeline.main.MainWindow;
import mpipeline.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A block holding a diagram of its own on an inner canvas named as itself. Each port of the
 * subsystem is mirrored by a terminal on that canvas.
 */
public class MSubsystem extends MElementWithPorts {
	private MCanvas canvas;

	public MSubsystem(MainWindow mw, Point point) {
		mySize = new Dimension(80, 60);
		defaultSize = new Dimension(80, 60);
		position = new Point(point);
		canvas = new MCanvas(mw, this);
		basicSetup();
		setName("Subsystem");
	}

	/** Reads a saved subsystem with the diagram of its canvas. */
	public MSubsystem(MainWindow mw, Node node, float curVer, float fileVer) {
		super(mw, node, curVer, fileVer);
		canvas = new MCanvas(mw, this);
		basicSetup();
		setName(myName);
		NodeList children = node.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			if (children.item(k).getNodeName().equals("canvas")) {
				canvas.load((Element) children.item(k), curVer, fileVer, false, 0, 0);
			}
		}
	}

	private void basicSetup() {
		setLayout(null);
		setOpaque(false);
		setBorder(notSelectedBorder);
		add(blockCore);
		blockCore.setupBlockContextMenu();
		add(nameView);
		MouseAdapter events = new MyMouseEvents();
		addMouseListener(events);
		addMouseMotionListener(events);
		scaleElement();
		setupHandles();
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		if (canvas != null) {
			canvas.setName(name);
		}
	}

	public MCanvas getCanvas() {
		return canvas;
	}

	/** Adds an input port mirrored by the input terminal t. */
	public void addInput(MTerminal t) {
		addInput();
		t.setRefPort(getInput(inputs.size() - 1));
		getInput(inputs.size() - 1).setMyTerm(t.getName());
	}

	/** Adds an output port mirrored by the output terminal t. */
	public void addOutput(MTerminal t) {
		addOutput();
		t.setRefPort(getOutput(outputs.size() - 1));
		getOutput(outputs.size() - 1).setMyTerm(t.getName());
	}

	/** The block that feeds the output terminal of the given output port, or null. */
	public MElementWithPorts getSourceBlockForOutputPort(int port) {
		MTerminal t = getOutputTerminal(port);
		return t == null ? null : t.getSourceBlock(0);
	}

	/** The port number of the block that feeds the given output port, or -1. */
	public int getSourceBlockPortForOutputPort(int port) {
		MTerminal t = getOutputTerminal(port);
		return t == null ? -1 : t.getSourceBlockPortNumber(0);
	}

	private MTerminal getOutputTerminal(int port) {
		for (MElementWithPorts el : canvas.getElements()) {
			if (el instanceof MTerminal && !((MTerminal) el).isInputTerminal()
					&& ((MTerminal) el).getRefPort() == getOutput(port)) {
				return (MTerminal) el;
			}
		}
		return null;
	}

	@Override
	public String paste(MCanvas c) {
		String newname = c.addElement(this);
		setSelected(true);
		c.addToSelected(this);
		return newname;
	}

	@Override
	public void display() {
		Utils.msg("-------" + getName() + "--------");
		for (MElementWithPorts el : canvas.getElements()) {
			el.display();
		}
	}

	@Override
	public void attachToDom(Document doc, Element docnode) {
		Element tnode = doc.createElement("subsystem");
		super.attachToDom(doc, tnode);
		Element cnode = doc.createElement("canvas");
		canvas.attachToDom(doc, cnode);
		tnode.appendChild(cnode);
		docnode.appendChild(tnode);
	}

	/** A double click opens the inner canvas; other events go to the canvas. */
	private class MyMouseEvents extends MouseAdapter implements java.io.Serializable {
		@Override
		public void mouseClicked(MouseEvent me) {
			if (me.getClickCount() == 2) {
				canvas.getMainWindow().openCanvas(canvas);
			} else {
				forward(me);
			}
		}

		@Override
		public void mousePressed(MouseEvent me) {
			forward(me);
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			forward(me);
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			forward(me);
		}

		private void forward(MouseEvent me) {
			getParent().dispatchEvent(SwingUtilities.convertMouseEvent(MSubsystem.this, me, getParent()));
		}
	}
}
