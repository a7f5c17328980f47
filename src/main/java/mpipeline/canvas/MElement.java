package mpipeline.canvas;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of everything drawn on a canvas: an unscaled place and size, turned into screen bounds
 * by scaleElement.
 */
public class MElement extends JComponent implements Serializable {
	protected Point position = new Point(0, 0);
	protected Dimension mySize = new Dimension(0, 0);
	protected float scaleFactor = 1;
	protected boolean antialiasRendering = false;

	public MElement() {
		// Same rule as MBlockCore: antialiasing only on Mac OS X and Windows.
		String systemName = System.getProperty("os.name");
		antialiasRendering = systemName.equals("Mac OS X") || systemName.startsWith("Windows");
	}

	public MElement(MElement e) {
		this();
		position = new Point(e.position);
		mySize = new Dimension(e.mySize);
		scaleFactor = e.scaleFactor;
	}

	/** Writes the place and size of the element as attributes of node. */
	public void attachToDom(Document doc, Element node) {
		node.setAttribute("x", "" + position.x);
		node.setAttribute("y", "" + position.y);
		node.setAttribute("width", "" + mySize.width);
		node.setAttribute("height", "" + mySize.height);
	}

	/** Sets the bounds from position and mySize, both multiplied by scaleFactor. */
	public void scaleElement() {
		setBounds(Math.round(position.x * scaleFactor), Math.round(position.y * scaleFactor),
				Math.round(mySize.width * scaleFactor), Math.round(mySize.height * scaleFactor));
	}

	/** Deep copy by serializing to memory and reading back. */
	public static MElement copy(MElement b) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(b);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		return (MElement) in.readObject();
	}
}
