/*
 * Exercises the editor canvas through the window mw and root canvas provided by EditorTestBase.
 * The tests add blocks from the canvas menu, then select, move, resize and rubber-band them with
 * simulated mouse events, and connect ports with pipes. The last tests check the Utils rules for
 * names, files, titles and control points directly. The helpers canvasMenu, element, core, joined,
 * connect and center are inherited.
 */
package mpipeline.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.onEdt;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JScrollPane;

import mpipeline.utils.Utils;

import org.junit.Test;

import testsupport.Gui;

public class CanvasTest extends EditorTestBase {

	@Test
	public void startShowsAnEmptyScrollableCanvas() {
		assertTrue(mw.isShowing());
		assertTrue(canvas.getParent().getParent() instanceof JScrollPane);
		assertEquals(0, canvas.getComponentCount());
		// A fresh diagram has no file and no unsaved changes, so the title is untitled with no
		// star.
		assertEquals("untitled", mw.getTitle());
	}

	@Test
	public void canvasMenuAddsMuxAndMATfcnAtThePointUnderFreeNames() throws Exception {
		canvasMenu(canvas, 100, 80, "Add Mux");
		// The second Mux takes the free name Mux_1.
		canvasMenu(canvas, 200, 80, "Add Mux");
		canvasMenu(canvas, 300, 90, "Add MAT Fcn");
		MElementWithPorts mux = element(canvas, "Mux");
		MElementWithPorts mux1 = element(canvas, "Mux_1");
		MElementWithPorts fcn = element(canvas, "MAT Fcn");
		assertTrue(mux instanceof Mux && fcn instanceof MATfcn);
		// Each block is placed with its top left corner at the point where the menu was opened.
		assertEquals(new Point(200, 80), mux1.getLocation());
		assertEquals(new Point(300, 90), fcn.getLocation());
		// A Mux has two inputs and one output; a MAT Fcn has no input and one output.
		assertEquals(Arrays.asList(2, 1), Arrays.asList(mux.getInputs().size(), mux.getOutputs().size()));
		assertEquals(Arrays.asList(0, 1), Arrays.asList(fcn.getInputs().size(), fcn.getOutputs().size()));
		assertEquals(Color.LIGHT_GRAY, core(mux).getBackground());
		assertEquals(Color.MAGENTA, core(fcn).getBackground());
	}

	@Test
	public void selectMoveResizeAndRubberBand() throws Exception {
		MPipe pipe = joined();
		// A press and release on empty canvas clears the selection.
		Gui.mouse(canvas, MouseEvent.MOUSE_PRESSED, 600, 600, 0, 1, false);
		Gui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 600, 600, 0, 1, false);
		assertTrue(canvas.getSelectedElements().isEmpty());

		// a press on the core reaches the canvas; shift adds
		Gui.mouse(core(mux), MouseEvent.MOUSE_PRESSED, 5, 5, 0, 1, false);
		Gui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 311, 117, 0, 1, false);
		Gui.mouse(core(fcn), MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.SHIFT_DOWN_MASK, 1, false);
		Gui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 111, 117, 0, 1, false);
		assertEquals(Arrays.asList(mux, fcn), canvas.getSelectedElements());

		Rectangle before = pipe.getBounds();
		// Dragging a selected block moves every selected element by (50, 30), from (300, 100) and
		// (100, 100); the pipe moves the same way without changing size.
		Gui.drag(canvas, 315, 120, 365, 150);
		assertEquals(new Point(350, 130), mux.getLocation());
		assertEquals(new Point(150, 130), fcn.getLocation());
		assertEquals(new Rectangle(before.x + 50, before.y + 30, before.width, before.height), pipe.getBounds());

		// the bottom right handle grows the element, never below its minimum; the top left one
		// moves it too
		Gui.drag(canvas, 378, 188, 398, 198);
		assertEquals(new Rectangle(350, 130, 50, 70), mux.getBounds());
		Gui.drag(canvas, 398, 198, 198, 98);
		assertEquals(new Rectangle(350, 130, 30, 30), mux.getBounds());
		Gui.drag(canvas, 352, 132, 342, 122);
		// The top left handle moves the corner by (-10, -10) and grows the size by the same
		// amount, so the bottom right corner stays at (380, 160).
		assertEquals(new Rectangle(340, 120, 40, 40), mux.getBounds());

		// A rubber band covering no element empties the selection; the next one encloses both
		// blocks and the pipe between them.
		Gui.drag(canvas, 600, 600, 130, 300);
		assertTrue(canvas.getSelectedElements().isEmpty());
		Gui.drag(canvas, 20, 20, 390, 300);
		assertEquals(2, canvas.getSelectedElements().size());
		assertEquals(Arrays.asList(pipe), canvas.getSelectedPipes());
		assertTrue(pipe.isSelected());
	}

	@Test
	public void dragFromOutputToInputMakesAPipeAndSourcesFollowIt() throws Exception {
		canvasMenu(canvas, 300, 100, "Add Mux");
		canvasMenu(canvas, 100, 100, "Add MAT Fcn");
		canvasMenu(canvas, 500, 300, "Add MAT Fcn");
		MElementWithPorts mux = element(canvas, "Mux");
		MElementWithPorts fcn = element(canvas, "MAT Fcn");
		MElementWithPorts back = element(canvas, "MAT Fcn_1");
		Point out = center(canvas, fcn.getOutput(0));
		// A drag from an output that ends on empty canvas makes no pipe, and an unconnected input
		// reports -1 and null.
		Gui.drag(canvas, out.x, out.y, 250, 400);
		assertTrue(canvas.getPipes().isEmpty());
		assertEquals(-1, mux.getSourceBlockPortNumber(0));
		assertNull(mux.getSourceBlock(0));

		connect(canvas, fcn, 0, mux, 0);
		connect(canvas, back, 0, mux, 1);
		MPipe forward = fcn.getOutput(0).getMynode().getPipes().get(0);
		assertSame(mux.getInput(0), forward.getDstNode().getPort());
		// A link that runs left to right has 4 control points; one whose source lies right of its
		// target has 6, as in the last test.
		assertEquals(4, forward.getCtrlPoints().size());
		assertEquals(6, back.getOutput(0).getMynode().getPipes().get(0).getCtrlPoints().size());
		// New pipes take the preference defaults: thickness 2 and Bezier type.
		assertEquals(2.0f, forward.getDefaultLineThickness(), 0);
		assertEquals(MPipe.BEZIER_TYPE, forward.getType());
		// Switching to the rectangular type turns off Bezier drawing.
		onEdt(() -> forward.setType(MPipe.RECT_TYPE));
		assertFalse(forward.isDrawBezier());
		assertSame(fcn, mux.getSourceBlock(0));
		assertSame(back, mux.getSourceBlock(1));
		assertEquals(0, mux.getSourceBlockPortNumber(1));
	}

	@Test
	public void utilsNameRules() {
		assertEquals("a_b", Utils.checkName("a-.b"));
		assertEquals("x", Utils.checkName("--x--"));
		assertEquals("x3d", Utils.checkName("3d"));
		assertEquals("MAT Fcn", Utils.checkName("MAT Fcn"));
		assertNull(Utils.checkName(null));
		assertEquals("blk_3", Utils.incrementName("blk_2"));
		// The trailing number is parsed and incremented, so zero padding is dropped; blk_0, _3 and
		// a name with no number come back unchanged.
		assertEquals("blk_8", Utils.incrementName("blk_007"));
		assertEquals("blk_0", Utils.incrementName("blk_0"));
		assertEquals("_3", Utils.incrementName("_3"));
		assertEquals("blk", Utils.incrementName("blk"));
	}

	@Test
	public void utilsFileAndTitleRules() {
		assertEquals("xml", Utils.getExtension(new java.io.File("d/Model.XML")));
		// A name that starts or ends with its only dot has no extension; extensions are
		// lowercased.
		assertNull(Utils.getExtension(new java.io.File(".hidden")));
		assertNull(Utils.getExtension(new java.io.File("name.")));
		assertEquals("/a/b.c", Utils.removeFileExtension("/a/b.c.xml"));
		assertEquals("name", Utils.removeFileExtension("name"));
		assertEquals("/x", Utils.removeFileName("/x/y.xml"));
		assertEquals("", Utils.removeFileName("y.xml"));
		assertEquals("main", Utils.makeDiagramTitle("", "main"));
		assertEquals("sub / main", Utils.makeDiagramTitle("sub", "main"));
		assertTrue(Utils.isInteger("-12") && !Utils.isInteger("1.5"));
	}

	@Test
	public void controlPointsOfAForwardAndABackwardLink() {
		// The forward link turns at x 50, halfway along. The backward one leaves the source
		// rightward to x 112, steps down to y 20, runs back to x -12, and enters the target from
		// the left.
		assertEquals(Arrays.asList(new Point(0, 0), new Point(50, 0), new Point(50, 40), new Point(100, 40)),
				Utils.getControlPointsFromPoints(new Point(0, 0), new Point(100, 40), 0, 10));
		assertEquals(Arrays.asList(new Point(100, 0), new Point(112, 0), new Point(112, 20), new Point(-12, 20),
				new Point(-12, 40), new Point(0, 40)),
				Utils.getControlPointsFromPoints(new Point(100, 0), new Point(0, 40), 2, 10));
	}
}
