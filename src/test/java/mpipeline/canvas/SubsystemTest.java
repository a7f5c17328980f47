/*
 * Tests how subsystems are created, opened, edited, copied through the shelf and nested.
 * subsystemOfTwoJoinedBlocks builds the chain a, b, c, d and stores the blocks in fields that the
 * tests reuse. It selects b and c with the mouse and wraps them with the block menu. The checks
 * cover how crossing pipes are split at In and Out terminals whose reference ports are the
 * subsystem's ports. They also cover how getSourceBlock and its relatives trace a connection
 * through terminals to the real block, even across two levels of nesting.
 */
package mpipeline.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.onEdt;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.Test;

import testsupport.Gui;

public class SubsystemTest extends EditorTestBase {
	private MElementWithPorts a;
	private MElementWithPorts b;
	private MElementWithPorts c;
	private MElementWithPorts d;

	/** MAT Fcn a feeds Mux b, b feeds Mux c, c feeds Mux d; b and c become a subsystem. */
	private MSubsystem subsystemOfTwoJoinedBlocks() throws Exception {
		canvasMenu(canvas, 50, 100, "Add MAT Fcn");
		canvasMenu(canvas, 200, 100, "Add Mux");
		canvasMenu(canvas, 300, 100, "Add Mux");
		canvasMenu(canvas, 450, 100, "Add Mux");
		a = element(canvas, "MAT Fcn");
		b = element(canvas, "Mux");
		c = element(canvas, "Mux_1");
		d = element(canvas, "Mux_2");
		// a joins input 1 of b rather than 0, so the tests can tell a connected input (port 0 of
		// a) from the open input 0, which yields -1.
		connect(canvas, a, 0, b, 1);
		connect(canvas, b, 0, c, 0);
		connect(canvas, c, 0, d, 0);
		// Pressing b's core and releasing on the canvas selects b; a shift press on c's core adds
		// c, so both go into the subsystem.
		Gui.mouse(core(b), MouseEvent.MOUSE_PRESSED, 5, 5, 0, 1, false);
		Gui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 211, 117, 0, 1, false);
		Gui.mouse(core(c), MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.SHIFT_DOWN_MASK, 1, false);
		Gui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 311, 117, 0, 1, false);
		blockMenu(c, "Create subsystem");
		return (MSubsystem) element(canvas, "Subsystem");
	}

	private static MTerminal terminal(MCanvas c, String name) {
		return (MTerminal) element(c, name);
	}

	@Test
	public void createSubsystemSplitsTheCrossingPipesAtTerminals() throws Exception {
		MSubsystem ss = subsystemOfTwoJoinedBlocks();
		MCanvas inner = ss.getCanvas();
		// The subsystem takes the place of b and c, and the main canvas lists it first, then d and
		// a.
		assertEquals(Arrays.asList(ss, d, a), canvas.getElements());
		assertEquals(Arrays.asList(1, 1), Arrays.asList(ss.getInputs().size(), ss.getOutputs().size()));
		// The inner canvas holds b, c, In_1 and Out_1, joined by three pipes: In_1 to b, b to c
		// and c to Out_1. The outer two are a to the subsystem and the subsystem to d.
		assertEquals(4, inner.getElements().size());
		assertSame(ss.getInput(0), terminal(inner, "In_1").getRefPort());
		assertSame(ss.getOutput(0), terminal(inner, "Out_1").getRefPort());
		assertEquals(3, inner.getPipes().size());
		assertEquals(2, canvas.getPipes().size());
		// Source lookups skip the terminals. d reports c, not the subsystem, and input 1 of b
		// reports a with port 0.
		assertSame(c, d.getSourceBlock(0));
		assertSame(a, b.getSourceBlock(1));
		assertEquals(0, b.getSourceBlockPortNumber(1));
		assertSame(c, ss.getSourceBlockForOutputPort(0));
		assertEquals(-1, b.getSourceBlockPortNumber(0));
	}

	@Test
	public void doubleClickOpensTheCanvasWhereTerminalsBecomePorts() throws Exception {
		MSubsystem ss = subsystemOfTwoJoinedBlocks();
		// A double click on the core opens the inner canvas as a second tab, named after the
		// subsystem, and the window title prefixes the subsystem's name.
		Gui.mouse(core(ss), MouseEvent.MOUSE_CLICKED, 5, 5, 0, 2, false);
		JTabbedPane tabs = Gui.find(mw, JTabbedPane.class, t -> true);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Subsystem", tabs.getTitleAt(1));
		assertEquals("Subsystem / untitled *", mw.getTitle());

		canvasMenu(ss.getCanvas(), 20, 300, "Add input terminal");
		canvasMenu(ss.getCanvas(), 400, 300, "Add output terminal");
		// Each terminal added on the inner canvas adds a port to the subsystem, making two inputs
		// and two outputs; In_2 refers to input 1.
		assertEquals(Arrays.asList(2, 2), Arrays.asList(ss.getInputs().size(), ss.getOutputs().size()));
		MTerminal in2 = terminal(ss.getCanvas(), "In_2");
		assertSame(ss.getInput(1), in2.getRefPort());
		assertSame(ss.getOutput(1), terminal(ss.getCanvas(), "Out_2").getRefPort());
		// An output terminal with no incoming pipe yields null and -1.
		assertNull(ss.getSourceBlockForOutputPort(1));
		assertEquals(-1, ss.getSourceBlockPortForOutputPort(1));

		// a terminal takes part in selection and moving, and is not pasted outside a subsystem
		Gui.mouse(in2, MouseEvent.MOUSE_PRESSED, 20, 20, 0, 1, false);
		Gui.mouse(in2, MouseEvent.MOUSE_RELEASED, 20, 20, 0, 1, false);
		assertEquals(Arrays.asList(in2), ss.getCanvas().getSelectedElements());
		onEdt(ss.getCanvas()::copyElementsToClipBoard);
		onEdt(() -> canvas.pasteElementsFromClipBoard(0, 100, true));
		// The main canvas still holds three elements, so the copied input terminal was not pasted
		// there. Pasted inside the subsystem, it becomes a third input.
		assertEquals(3, canvas.getElements().size());
		onEdt(() -> ss.getCanvas().pasteElementsFromClipBoard(100, 0, true));
		assertEquals(3, ss.getInputs().size());
	}

	@Test
	public void aTerminalsBodyHasStraightSidesBetweenItsCorners() throws Exception {
		MTerminal t = new MTerminal("In_1", MTerminal.INPUT, 0, 0);
		BufferedImage im = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// The terminal is painted on its own into an image, and the pixel at hMargin from the
		// left, half-way down, must be the light grey of its body.
		onEdt(() -> t.paint(im.getGraphics()));
		assertEquals(Color.LIGHT_GRAY.getRGB(), im.getRGB(t.hMargin, t.getHeight() / 2));
	}

	@Test
	public void renameKeepResultAndTheShelf() throws Exception {
		MSubsystem ss = subsystemOfTwoJoinedBlocks();
		blockMenu(ss, "Set name");
		Gui.answer("Input", "Filter");
		onEdt(() -> { });
		// Renaming the subsystem renames its inner canvas as well.
		assertEquals("Filter", ss.getCanvas().getName());

		blockMenu(ss, "Toggle keep result");
		// Toggling keep result on the subsystem clears the flag on it and on both blocks inside.
		assertFalse(b.keepResult || c.keepResult || ss.keepResult);

		blockMenu(ss, "Put on shelf");
		JList<?> shelf = Gui.find(mw, JList.class, l -> true);
		assertEquals("Filter", shelf.getModel().getElementAt(0));
		onEdt(() -> shelf.setSelectedIndex(0));
		Gui.press(mw, "Add to diagram");
		MSubsystem copy = (MSubsystem) element(canvas, "Filter_1");
		// Adding the shelf entry places a copy 40 pixels right of the original, with its own four
		// elements and three pipes, and names both the copy and its canvas Filter_1.
		assertEquals(ss.getX() + 40, copy.getX());
		assertEquals(4, copy.getCanvas().getElements().size());
		assertEquals(3, copy.getCanvas().getPipes().size());
		assertEquals("Filter_1", copy.getCanvas().getName());
	}

	@Test
	public void sourcesAreTracedThroughNestedSubsystems() throws Exception {
		MSubsystem ss = subsystemOfTwoJoinedBlocks();
		// b alone is wrapped again inside the subsystem, so b's input now passes through two In
		// terminals. The lookups below show that tracing still reaches a, and that c still finds b
		// through the nested subsystem's Out terminal.
		onEdt(() -> {
			MCanvas inner = ss.getCanvas();
			inner.clearSelection();
			inner.addToSelected(b);
			inner.createSubsystemEvent();
		});
		MSubsystem nested = (MSubsystem) element(ss.getCanvas(), "Subsystem");
		assertSame(nested.getCanvas(), b.getParent());
		assertSame(a, b.getSourceBlock(1));
		assertSame(b, c.getSourceBlock(0));
		assertSame(c, d.getSourceBlock(0));
		assertEquals(0, c.getSourceBlockPortNumber(0));
		assertSame(a, nested.getSourceBlock(0));
		assertTrue(nested.getInputs().size() == 1 && nested.getOutputs().size() == 1);
	}
}
