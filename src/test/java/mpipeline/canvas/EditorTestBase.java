package mpipeline.canvas;

import static testsupport.Gui.onEdt;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import mpipeline.main.MainWindow;

import org.junit.After;
import org.junit.Before;

import testsupport.Gui;

/** Starts the editor's main window for each test and works its canvases as a user would. */
public abstract class EditorTestBase {
	protected MainWindow mw;
	protected MCanvas canvas;
	protected MElementWithPorts mux;
	protected MElementWithPorts fcn;

	@Before
	public void start() throws Exception {
		onEdt(() -> {
			mw = new MainWindow();
			mw.setVisible(true);
			canvas = mainCanvas();
		});
	}

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	/** A MAT Fcn at (100,100) and a Mux at (300,100), the first's output joined to the second's input 0. */
	protected MPipe joined() throws Exception {
		canvasMenu(canvas, 300, 100, "Add Mux");
		canvasMenu(canvas, 100, 100, "Add MAT Fcn");
		mux = element(canvas, "Mux");
		fcn = element(canvas, "MAT Fcn");
		connect(canvas, fcn, 0, mux, 0);
		return canvas.getPipes().get(0);
	}

	/** The canvas of the diagram now open. */
	protected MCanvas mainCanvas() {
		return Gui.find(mw, MCanvas.class, c -> !c.isSubsystem());
	}

	/** Right-clicks empty space of the canvas and picks the menu entry. */
	protected void canvasMenu(MCanvas c, int x, int y, String item) throws Exception {
		Gui.mouse(c, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3_DOWN_MASK, 1, true);
		Gui.clickMenuItem(item);
	}

	/** Right-clicks the element's core and picks the menu entry. */
	protected void blockMenu(MElementWithPorts el, String item) throws Exception {
		Gui.mouse(core(el), MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3_DOWN_MASK, 1, true);
		Gui.clickMenuItem(item);
	}

	protected static MBlockCore core(MElementWithPorts el) {
		return el.blockCore;
	}

	protected static MElementWithPorts element(MCanvas c, String name) {
		for (MElementWithPorts el : c.getElements()) {
			if (el.getName().equals(name)) {
				return el;
			}
		}
		throw new AssertionError("no element " + name);
	}

	/** The middle of the port in its canvas's coordinates. */
	protected static Point center(MCanvas c, MPort p) {
		return SwingUtilities.convertPoint(p, p.getWidth() / 2, p.getHeight() / 2, c);
	}

	/** Drags from output out of a to input in of b. */
	protected static void connect(MCanvas c, MElementWithPorts a, int out, MElementWithPorts b, int in) throws Exception {
		Point s = center(c, a.getOutput(out));
		Point d = center(c, b.getInput(in));
		Gui.drag(c, s.x, s.y, d.x, d.y);
	}
}
