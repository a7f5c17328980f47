package mpipeline.canvas;

import java.awt.Color;
import java.awt.Graphics;
import java.util.UUID;

import javax.swing.JComponent;

import mpipeline.main.MainWindow;
import mpipeline.utils.MXMLUtils;
import mpipeline.utils.Utils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An input or output of an element, drawn as a small arrow on the element's edge. Pipes attach
 * to its node; the id lets a saved pipe find its ports again.
 */
public class MPort extends JComponent {
	private MElementWithPorts myElement;
	private boolean input;
	private int number;
	private UUID id = UUID.randomUUID();
	private MNode mynode = new MNode(this);
	private String myTerm;

	public MPort(MElementWithPorts element, boolean input, int number) {
		this.myElement = element;
		this.input = input;
		this.number = number;
	}

	/** Reads a saved port element. */
	public MPort(MainWindow mw, Node node, float curVer, float fileVer) {
		NamedNodeMap nm = node.getAttributes();
		id = UUID.fromString(MXMLUtils.getStringFromNode("id", nm, curVer, fileVer));
		input = Boolean.parseBoolean(MXMLUtils.getStringFromNode("input", nm, curVer, fileVer));
		number = MXMLUtils.getIntegerFromNode("number", nm, curVer, fileVer);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillPolygon(new int[] { 0, getWidth(), 0 }, new int[] { 0, getHeight() / 2, getHeight() }, 3);
	}

	public void setMyElement(MElementWithPorts myElement) {
		this.myElement = myElement;
	}

	public boolean isInput() {
		return input;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public MNode getMynode() {
		return mynode;
	}

	/** Name of the terminal that stands for this subsystem port on the subsystem's canvas. */
	public void setMyTerm(String myTerm) {
		this.myTerm = myTerm;
	}

	public void display() {
		Utils.msg("  " + (input ? "input " : "output ") + number + " id: " + id
				+ (myTerm != null ? " terminal: " + myTerm : "") + " pipes: " + mynode.getPipes().size());
	}

	/** Gives every pipe on this port the color; null (a cancelled chooser) changes nothing. */
	public void setMyPipesColor(Color c) {
		if (c != null) {
			for (MPipe p : mynode.getPipes()) {
				p.setColor(c);
			}
		}
	}

	/** The element's name, blanks turned into _, with the port's direction and number. */
	public String getVarName() {
		return myElement.getName().replaceAll("\\s+", "_") + (input ? "_in" : "_out") + number;
	}
}
