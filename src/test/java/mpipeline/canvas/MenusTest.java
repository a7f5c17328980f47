/*
 * Drives the context menus of pipes, blocks and the canvas, and the double-click editor of a MAT
 * Fcn, answering each dialog through Gui. It then checks the pipes, the elements, the selection,
 * the properties table and the window title. Most tests start from joined(), a MAT Fcn feeding
 * input 0 of a Mux. A menu item may open a modal dialog, so clicks are queued and followed by the
 * answer and an empty onEdt task that waits for the handler to finish.
 */
package mpipeline.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.onEdt;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;


import org.junit.Test;

import testsupport.Gui;

public class MenusTest extends EditorTestBase {
	/** Double-clicks the element later, as it opens a modal dialog that the test answers. */
	private static void doubleClickLater(MElementWithPorts el) {
		// The event is a button-1 click with a click count of 2 at (30,30) in the element. It is
		// queued rather than waited for, because the modal dialog it opens would block
		// invokeAndWait until the test thread answers.
		SwingUtilities.invokeLater(() -> el.dispatchEvent(new MouseEvent(el, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 30, 2, false, MouseEvent.BUTTON1)));
	}

	private static void onPipe(MPipe p, int id, int modifiers, boolean popup) throws Exception {
		// The control point is given in the pipe's own coordinates, which is what Gui.mouse
		// expects for an event sent to p.
		Point on = p.getCtrlPoints().get(0);
		Gui.mouse(p, id, on.x, on.y, modifiers, 1, popup);
	}

	private void pipeMenu(MPipe p, String item) throws Exception {
		onPipe(p, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3_DOWN_MASK, true);
		Gui.clickMenuItem(item);
	}

	private JTable properties() {
		// The first table anywhere in the main window is taken to be the properties table.
		return Gui.find(mw, JTable.class, t -> true);
	}

	@Test
	public void pipesAreSelectedByClickAndTheirMenuAppliesToTheSelection() throws Exception {
		MPipe first = joined();
		connect(canvas, fcn, 0, mux, 1);
		MPipe second = canvas.getPipes().get(1);
		// A plain release selects the first pipe and a shift release adds the second; the
		// selection list keeps the order in which they were picked.
		onPipe(first, MouseEvent.MOUSE_RELEASED, 0, false);
		onPipe(second, MouseEvent.MOUSE_RELEASED, MouseEvent.SHIFT_DOWN_MASK, false);
		assertEquals(Arrays.asList(first, second), canvas.getSelectedPipes());
		assertTrue(first.isSelected() && second.isSelected());

		// The menu is opened on the first pipe but checked on the second, so its entries apply to
		// the whole selection.
		pipeMenu(first, "Set Linewidth");
		Gui.answer("Input", "5");
		onEdt(() -> { });
		assertEquals(5f, second.getDefaultLineThickness(), 0);

		pipeMenu(first, "Bezier curve");
		onEdt(() -> { });
		// The Bezier entry leaves a new pipe at RECT_TYPE with Bezier drawing off.
		assertEquals(MPipe.RECT_TYPE, second.getType());
		assertFalse(second.isDrawBezier());

		pipeMenu(first, "Set Color");
		JDialog d = Gui.waitForDialog("Choose Color");
		onEdt(() -> Gui.find(d, JColorChooser.class, x -> true).setColor(Color.BLUE));
		Gui.press(d, "OK");
		onEdt(() -> { });
		assertEquals(Color.BLUE, second.getNotSelectedColor());
		assertTrue(mw.getTitle().endsWith(" *"));

		// Shift+Right followed by Shift+Left on the focused pipe must leave a mid offset of 0, so
		// the two keys move it by opposite amounts.
		onEdt(() -> first.dispatchEvent(new KeyEvent(first, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));
		onEdt(() -> first.dispatchEvent(new KeyEvent(first, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(0, first.getMidoffset());
	}

	@Test
	public void aRightClickInLineWithARightAngledSegmentButBeyondItsEndOpensTheCanvasMenu() throws Exception {
		canvasMenu(canvas, 60, 60, "Add MAT Fcn");
		canvasMenu(canvas, 400, 300, "Add Mux");
		connect(canvas, element(canvas, "MAT Fcn"), 0, element(canvas, "Mux"), 0);
		MPipe p = canvas.getPipes().get(0);
		pipeMenu(p, "Bezier curve");
		// After the switch to right-angled segments, control point 1 ends a segment. A press 130
		// pixels further along its line is still sent to the pipe, but the canvas menu opens
		// there. Mux_1 lands at the pipe's x plus end.x plus 130, the point in canvas coordinates.
		Point end = p.getCtrlPoints().get(1);
		Gui.mouse(p, MouseEvent.MOUSE_PRESSED, end.x + 130, end.y, MouseEvent.BUTTON3_DOWN_MASK, 1, true);
		Gui.clickMenuItem("Add Mux");
		assertEquals(p.getX() + end.x + 130, element(canvas, "Mux_1").getX());
	}

	@Test
	public void setLinewidthRefusesOutOfRangeValuesAndNonNumbers() throws Exception {
		MPipe p = joined();
		pipeMenu(p, "Set Linewidth");
		// 11 is above the upper bound of 10 named in the error text.
		Gui.answer("Input", "11");
		JDialog error = Gui.waitForDialog("Line thickness error");
		assertNotNull(Gui.find(error, JLabel.class, l -> "Line thickness must be: 0 < thickness <= 10".equals(l.getText())));
		Gui.press(error, "OK");
		pipeMenu(p, "Set Linewidth");
		Gui.answer("Input", "thick");
		error = Gui.waitForDialog("Line thickness error");
		assertNotNull(Gui.find(error, JLabel.class, l -> "Line thickness must be a number".equals(l.getText())));
		Gui.press(error, "OK");
		onEdt(() -> { });
		// Both refused answers leave the thickness at 2, the value the pipe had from joined.
		assertEquals(2f, p.getDefaultLineThickness(), 0);
	}

	@Test
	public void blockMenuPortsCopyPasteDuplicateAndDelete() throws Exception {
		MPipe p = joined();
		onEdt(() -> core(mux).setupBlockContextMenu());
		blockMenu(mux, "Add input");
		blockMenu(fcn, "Add output");
		// Three inputs after one Add input means a new Mux has two; one added output gives the MAT
		// Fcn two.
		assertEquals(3, mux.getInputs().size());
		assertEquals(2, fcn.getOutputs().size());

		blockMenu(fcn, "Copy");
		canvasMenu(canvas, 400, 300, "Paste");
		MElementWithPorts pasted = element(canvas, "MAT Fcn_1");
		// Paste puts the copy's location at the right-clicked point, just as adding does.
		assertEquals(new Point(400, 300), pasted.getLocation());
		assertEquals(2, pasted.getOutputs().size());
		blockMenu(mux, "Duplicate");
		// The Mux sits at (300,100), so Duplicate offsets the copy by 40 on both axes and makes it
		// the only selected element.
		assertEquals(new Point(340, 140), element(canvas, "Mux_1").getLocation());
		assertEquals(Arrays.asList(element(canvas, "Mux_1")), canvas.getSelectedElements());

		blockMenu(mux, "Delete my pipes");
		assertTrue(fcn.getOutput(0).getMynode().getPipes().isEmpty());
		assertFalse(canvas.isAncestorOf(p));

		blockMenu(mux, "Delete me");
		assertFalse(canvas.isAncestorOf(mux));
		// Deleting the element leaves the properties table with no rows.
		assertEquals(0, properties().getRowCount());
	}

	@Test
	public void setNameCleansTheNameAndKeepsItUnique() throws Exception {
		joined();
		blockMenu(mux, "Set name");
		Gui.answer("Input", "low-pass");
		onEdt(() -> { });
		// The hyphen in "low-pass" becomes an underscore.
		assertEquals("low_pass", mux.getName());
		blockMenu(mux, "Set name");
		Gui.answer("Input", "MAT Fcn");
		onEdt(() -> { });
		// A name already held by the MAT Fcn gets the _1 suffix, as elements added with the same
		// name do.
		assertEquals("MAT Fcn_1", mux.getName());
		blockMenu(mux, "Set name");
		Gui.answer("Input", null);
		onEdt(() -> { });
		// Cancelling the dialog keeps the current name.
		assertEquals("MAT Fcn_1", mux.getName());
	}

	@Test
	public void blockMenuStateEntries() throws Exception {
		MPipe p = joined();
		canvasMenu(canvas, 400, 100, "Add Mux");
		MElementWithPorts top = element(canvas, "Mux_1");
		onEdt(() -> top.resizeMe(40, 40, 30, 30));
		blockMenu(top, "Default Size");
		// Default Size gives a Mux 30 by 60, whatever size resizeMe set before.
		assertEquals(new java.awt.Dimension(30, 60), top.getSize());

		blockMenu(mux, "Toggle keep result");
		blockMenu(mux, "Block inactive");
		assertFalse(mux.keepResult);
		assertTrue(mux.isCommentedOut());

		// The Mux added last sits at z-order 0, the front in Swing; Send backward moves it one
		// step back, and Bring forward returns it.
		assertEquals(0, canvas.getComponentZOrder(top));
		blockMenu(top, "Send backward");
		assertEquals(1, canvas.getComponentZOrder(top));
		blockMenu(top, "Bring forward");
		assertEquals(0, canvas.getComponentZOrder(top));

		// The entry recolours the pipes that leave the block's outputs, here the pipe p from
		// joined.
		blockMenu(fcn, "Set output pipe color");
		JDialog d = Gui.waitForDialog("Choose Output Pipe Color");
		onEdt(() -> Gui.find(d, JColorChooser.class, x -> true).setColor(Color.GREEN));
		Gui.press(d, "OK");
		onEdt(() -> { });
		assertEquals(Color.GREEN, p.getNotSelectedColor());
	}

	@Test
	public void doubleClickEditsTheFunctionOfAMATFcnAndThePropertiesShowIt() throws Exception {
		joined();
		MATfcn f = (MATfcn) fcn;
		doubleClickLater(f);
		Gui.answer("Input", "fft");
		onEdt(() -> { });
		assertEquals("fft", f.getFcnName());
		// The new function name is shown in three places: the core's tooltip, a label inside the
		// block and a label in a block built by the copy constructor.
		assertEquals("fft", f.blockCore.getToolTipText());
		assertNotNull(Gui.find(f, JLabel.class, l -> "fft".equals(l.getText())));
		onEdt(() -> assertNotNull(Gui.find(new MATfcn(f), JLabel.class, l -> "fft".equals(l.getText()))));
		// The properties table lists name, kind and function in that order, with the function in
		// column 1 of row 2.
		assertEquals(Arrays.asList("name", "kind", "function"), Arrays.asList(properties().getValueAt(0, 0),
				properties().getValueAt(1, 0), properties().getValueAt(2, 0)));
		assertEquals("fft", properties().getValueAt(2, 1));
		doubleClickLater(f);
		Gui.answer("Input", null);
		onEdt(() -> { });
		assertEquals("fft", f.getFcnName());
	}
}
