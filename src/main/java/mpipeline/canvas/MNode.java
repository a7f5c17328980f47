package mpipeline.canvas;

import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The point of a port where pipes attach, in canvas coordinates: a circle of radius getRadius()
 * around the middle of the element's edge beside the port; getX and getY give its top left.
 */
public class MNode implements Serializable {
	private static final int RADIUS = 4;
	private MPort port;
	private float scaleFactor = 1;
	private ArrayList<MPipe> pipes = new ArrayList<MPipe>();

	public MNode(MPort port) {
		this.port = port;
	}

	/** Copies the port and scale; the copy holds no pipes. */
	public MNode(MNode n) {
		port = n.port;
		scaleFactor = n.scaleFactor;
	}

	public ArrayList<MPipe> getPipes() {
		return pipes;
	}

	public void addPipe(MPipe p) {
		pipes.add(p);
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public MPort getPort() {
		return port;
	}

	public int getRadius() {
		return Math.round(RADIUS * scaleFactor);
	}

	/** Inputs attach on the element's left edge, outputs on its right edge. */
	public int getX() {
		Component el = port.getParent();
		return el.getX() + (port.isInput() ? 0 : el.getWidth()) - getRadius();
	}

	public int getY() {
		return port.getParent().getY() + port.getY() + port.getHeight() / 2 - getRadius();
	}

	public int getWidth() {
		return 2 * getRadius();
	}

	public int getHeight() {
		return 2 * getRadius();
	}
}
