package mpipeline.canvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

import mpipeline.main.MainWindow;
import mpipeline.utils.MXMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A selectable element with inputs on its left edge and outputs on its right edge, a block core
 * in the middle and its name in the bottom strip.
 */
public abstract class MElementWithPorts extends MElementSelectable {
	private static final int HANDLE = 6;

	protected static int myMinWidth = 30;
	protected static int myMinHeight = 30;
	protected ArrayList<MPort> inputs = new ArrayList<MPort>();
	protected ArrayList<MPort> outputs = new ArrayList<MPort>();
	protected MBlockCore blockCore = new MBlockCore();
	protected MBlockAlgoLabel nameView = new MBlockAlgoLabel("");
	protected String myName = "";
	protected Dimension defaultSize = new Dimension(60, 60);
	/** Side margin that holds the ports. */
	protected int hMargin = 6;
	/** Height of the top and bottom label strips. */
	protected int vMargin = 12;
	protected Border notSelectedBorder = BorderFactory.createEmptyBorder();
	protected Border selectedBorder = notSelectedBorder;
	boolean keepResult = true;
	private boolean commentedOut = false;
	private boolean selected = false;
	private Color idleColor = Color.lightGray;

	public MElementWithPorts() {
	}

	/** Copies place, size, name, state and the number of ports. */
	public MElementWithPorts(MElementWithPorts b) {
		super(b);
		myName = b.myName;
		defaultSize = new Dimension(b.defaultSize);
		blockCore = new MBlockCore(b.blockCore);
		setKeepResult(b.keepResult);
		commentOut(b.commentedOut);
		for (int k = 0; k < b.inputs.size(); k++) {
			addInput();
		}
		for (int k = 0; k < b.outputs.size(); k++) {
			addOutput();
		}
	}

	/** Reads name, place, size, state and ports of a saved element. */
	public MElementWithPorts(MainWindow mw, Node node, float curVer, float fileVer) {
		NamedNodeMap nm = node.getAttributes();
		myName = MXMLUtils.getStringFromNode("name", nm, curVer, fileVer);
		position = new Point(MXMLUtils.getIntegerFromNode("x", nm, curVer, fileVer),
				MXMLUtils.getIntegerFromNode("y", nm, curVer, fileVer));
		mySize = new Dimension(MXMLUtils.getIntegerFromNode("width", nm, curVer, fileVer),
				MXMLUtils.getIntegerFromNode("height", nm, curVer, fileVer));
		defaultSize = new Dimension(MXMLUtils.getIntegerFromNode("defwidth", nm, curVer, fileVer),
				MXMLUtils.getIntegerFromNode("defheight", nm, curVer, fileVer));
		if (defaultSize.width == 0) {
			defaultSize = new Dimension(mySize);
		}
		setKeepResult(!"false".equals(MXMLUtils.getStringFromNode("keep", nm, curVer, fileVer)));
		commentOut("true".equals(MXMLUtils.getStringFromNode("inactive", nm, curVer, fileVer)));
		if (fileVer <= 0.2f) {
			// Files up to version 0.2 give only the number of inputs and outputs.
			for (int k = MXMLUtils.getIntegerFromNode("inputs", nm, curVer, fileVer); k > 0; k--) {
				addInput();
			}
			for (int k = MXMLUtils.getIntegerFromNode("outputs", nm, curVer, fileVer); k > 0; k--) {
				addOutput();
			}
		} else {
			NodeList children = node.getChildNodes();
			for (int k = 0; k < children.getLength(); k++) {
				if (children.item(k).getNodeName().equals("port")) {
					MPort p = new MPort(mw, children.item(k), curVer, fileVer);
					p.setMyElement(this);
					(p.isInput() ? inputs : outputs).add(p);
					add(p, 0);
				}
			}
		}
	}

	public abstract void display();

	/** Puts this element on the canvas under a free name and selects it. */
	public abstract String paste(MCanvas c);

	/** Writes place, size, name, state and ports. */
	@Override
	public void attachToDom(Document doc, Element node) {
		super.attachToDom(doc, node);
		node.setAttribute("name", getName());
		node.setAttribute("defwidth", "" + defaultSize.width);
		node.setAttribute("defheight", "" + defaultSize.height);
		node.setAttribute("keep", "" + keepResult);
		node.setAttribute("inactive", "" + commentedOut);
		ArrayList<MPort> ports = new ArrayList<MPort>(inputs);
		ports.addAll(outputs);
		for (MPort p : ports) {
			Element pn = doc.createElement("port");
			pn.setAttribute("id", p.getId().toString());
			pn.setAttribute("input", "" + p.isInput());
			pn.setAttribute("number", "" + p.getNumber());
			node.appendChild(pn);
		}
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		myName = name;
		setupBlockNameView();
	}

	/** Sets the bounds, then lays out core, ports and name for them. */
	@Override
	public void scaleElement() {
		super.scaleElement();
		setBlockCoreBounds();
		setupPorts(inputs);
		setupPorts(outputs);
		nameView.scaleFontSize(scaleFactor);
		setupBlockNameView();
	}

	public void addInput() {
		MPort p = new MPort(this, true, inputs.size());
		inputs.add(p);
		add(p, 0);
		setupPorts(inputs);
	}

	public void addOutput() {
		MPort p = new MPort(this, false, outputs.size());
		outputs.add(p);
		add(p, 0);
		setupPorts(outputs);
	}

	public void removeAllInputs() {
		for (MPort p : inputs) {
			remove(p);
		}
		inputs.clear();
	}

	public void removeAllOutputs() {
		for (MPort p : outputs) {
			remove(p);
		}
		outputs.clear();
	}

	/** @return the input numbered port, or null if there is none */
	public MPort getInput(int port) {
		return port >= 0 && port < inputs.size() ? inputs.get(port) : null;
	}

	/** @return the output numbered port, or null if there is none */
	public MPort getOutput(int port) {
		return port >= 0 && port < outputs.size() ? outputs.get(port) : null;
	}

	public ArrayList<MPort> getInputs() {
		return inputs;
	}

	public ArrayList<MPort> getOutputs() {
		return outputs;
	}

	/**
	 * Spreads the ports evenly along the core's height, inputs at the left edge and outputs at
	 * the right, and moves their pipes along.
	 */
	public void setupPorts(ArrayList<MPort> ports) {
		int w = Math.round(mySize.width * scaleFactor);
		int h = Math.round(mySize.height * scaleFactor);
		for (MPort p : ports) {
			int cy = vMargin + (h - 2 * vMargin) * (2 * p.getNumber() + 1) / (2 * ports.size());
			p.setBounds(p.isInput() ? 0 : w - hMargin, cy - hMargin, hMargin, 2 * hMargin);
			for (MPipe pipe : p.getMynode().getPipes()) {
				if (pipe.getParent() != null) {
					pipe.updatePipe();
				}
			}
		}
	}

	/** Builds the selected border: a handle in each corner. */
	public void setupHandles() {
		selectedBorder = new AbstractBorder() {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
				g.setColor(Color.BLACK);
				for (int k = 0; k < 4; k++) {
					g.fillRect(x + (k % 2) * (w - HANDLE), y + (k / 2) * (h - HANDLE), HANDLE, HANDLE);
				}
			}
		};
		setBorder(selected ? selectedBorder : notSelectedBorder);
	}

	/**
	 * @param p a point in canvas coordinates
	 * @return the corner handle at p: 0 top left, 1 top right, 2 bottom left, 3 bottom right; -1
	 *         for none
	 */
	int handleAt(Point p) {
		for (int k = 0; k < 4; k++) {
			if (new Rectangle(getX() + (k % 2) * (getWidth() - HANDLE), getY() + (k / 2) * (getHeight() - HANDLE),
					HANDLE, HANDLE).contains(p)) {
				return k;
			}
		}
		return -1;
	}

	@Override
	public void setSelected(boolean state) {
		selected = state;
		setBorder(state ? selectedBorder : notSelectedBorder);
		repaint();
	}

	/** The name in the bottom strip, over the whole width. */
	protected void setupBlockNameView() {
		nameView.setText(getName());
		nameView.setBounds(0, getHeight() - vMargin, getWidth(), vMargin);
	}

	/** The core fills the element inside the margins. */
	public void setBlockCoreBounds() {
		int w = Math.round(mySize.width * scaleFactor);
		int h = Math.round(mySize.height * scaleFactor);
		blockCore.setBounds(hMargin, vMargin, w - 2 * hMargin, h - 2 * vMargin);
	}

	public void setIdleColor(Color c) {
		idleColor = c;
	}

	/** Grows the element by dx, dy, keeping it at least minWidth by minHeight. */
	public void resizeMe(int dx, int dy, int minWidth, int minHeight) {
		mySize = new Dimension(Math.max(minWidth, mySize.width + dx), Math.max(minHeight, mySize.height + dy));
		scaleElement();
	}

	/** The element whose output feeds input port, followed through terminals and subsystems. */
	public MElementWithPorts getSourceBlock(int port) {
		MPort sp = sourcePort(getInput(port));
		if (sp == null) {
			return null;
		}
		MElementWithPorts sb = (MElementWithPorts) sp.getParent();
		if (sb instanceof MTerminal) {
			return sb.getSourceBlock(0);
		}
		if (sb instanceof MSubsystem) {
			return ((MSubsystem) sb).getSourceBlockForOutputPort(sp.getNumber());
		}
		return sb;
	}

	/** The number of the output that feeds input port, or -1 when nothing does. */
	public int getSourceBlockPortNumber(int port) {
		MPort sp = sourcePort(getInput(port));
		if (sp == null) {
			return -1;
		}
		MElementWithPorts sb = (MElementWithPorts) sp.getParent();
		if (sb instanceof MTerminal) {
			return sb.getSourceBlockPortNumber(0);
		}
		if (sb instanceof MSubsystem) {
			return ((MSubsystem) sb).getSourceBlockPortForOutputPort(sp.getNumber());
		}
		return sp.getNumber();
	}

	/** The port at the start of the first pipe into p, or null. */
	private static MPort sourcePort(MPort p) {
		if (p == null || p.getMynode().getPipes().isEmpty()) {
			return null;
		}
		return p.getMynode().getPipes().get(0).getSrcNode().getPort();
	}

	public boolean isCommentedOut() {
		return commentedOut;
	}

	/**
	 * Makes the block inactive or active again.
	 * @return whether the state changed
	 */
	public boolean commentOut(boolean state) {
		boolean changed = commentedOut != state;
		commentedOut = state;
		blockCore.toggleCommentOutMenuItem.setState(state);
		blockCore.repaint();
		notSaved(changed, "Block inactive");
		return changed;
	}

	public Color getCommentedOutColor() {
		return Color.GRAY;
	}

	/** The progress fill: a darker shade of the idle color. */
	public Color getExecutedColor() {
		return idleColor.darker();
	}

	public void setKeepResult(boolean keep) {
		notSaved(keepResult != keep, "Keep result");
		keepResult = keep;
		blockCore.toggleKeepResultMenuItem.setState(keep);
		blockCore.repaint();
	}

	public void setToDefaultSize() {
		mySize = new Dimension(defaultSize);
		scaleElement();
		notSaved(true, "Default size");
	}

	/** Moves the element one step up in the canvas's drawing order. */
	public void bringForward() {
		Container c = getParent();
		int i = c.getComponentZOrder(this);
		if (i > 0) {
			c.setComponentZOrder(this, i - 1);
		}
		c.repaint();
	}

	/** Moves the element one step down, staying above the pipes. */
	public void sendBackward() {
		Container c = getParent();
		int i = c.getComponentZOrder(this);
		if (i < c.getComponentCount() - 1 && !(c.getComponent(i + 1) instanceof MPipe)) {
			c.setComponentZOrder(this, i + 1);
		}
		c.repaint();
	}

	/** @return the variable name of output port, or null if there is no such output */
	public String getVarName(int port) {
		MPort p = getOutput(port);
		return p == null ? null : p.getVarName();
	}

	private void notSaved(boolean changed, String what) {
		if (changed && getParent() instanceof MCanvas) {
			((MCanvas) getParent()).setNotSaved(what);
		}
	}
}
