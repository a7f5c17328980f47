/*
 * Tests saving and opening diagrams through the main window that EditorTestBase starts fresh for
 * each test. The round-trip test builds a diagram through the canvas menus, styles a pipe and
 * wraps two blocks in a subsystem. It saves to a temporary file, clears with New, reopens and
 * compares the text that describe produces before and after. Other tests open a version 0.2
 * resource and a Latin-1 file, drive the File menu through the file chooser, and pin the results
 * of the XMLUtils helpers. Changes to the UI go through onEdt or queued clicks, so each assertion
 * runs after the event thread has handled them.
 */
package mpipeline.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.onEdt;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import mpipeline.utils.XMLUtils;

import org.junit.Rule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Gui;

public class FilesTest extends EditorTestBase {
	/**
	 * Each test gets its own directory, which is deleted afterwards, so files saved by one test
	 * are never seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every element, with its kind, name, bounds, ports and state, and every pipe with its style. */
	private static String describe(MCanvas c) {
		// The string acts as a fingerprint: two canvases compare equal only if their elements and
		// pipes come out in the same order with the same names, bounds, port counts, flags and
		// styles.
		StringBuilder s = new StringBuilder();
		for (MElementWithPorts el : c.getElements()) {
			s.append(el.getClass().getSimpleName()).append(' ').append(el.getName()).append(' ').append(el.getBounds())
					.append(" in ").append(el.getInputs().size()).append(" out ").append(el.getOutputs().size())
					.append(" keep ").append(el.keepResult).append(" inactive ").append(el.isCommentedOut())
					.append(" default ").append(el.defaultSize);
			if (el instanceof MATfcn) {
				s.append(" fcn ").append(((MATfcn) el).getFcnName());
			}
			if (el instanceof MTerminal) {
				s.append(" input ").append(((MTerminal) el).isInputTerminal()).append(" port ")
						.append(((MTerminal) el).getRefPort().getNumber());
			}
			// Recursing inside brackets makes a subsystem's inner canvas part of its own line, so
			// a difference at any depth changes the outer string.
			if (el instanceof MSubsystem) {
				s.append(" [\n").append(describe(((MSubsystem) el).getCanvas())).append("]");
			}
			s.append('\n');
		}
		for (MPipe p : c.getPipes()) {
			// Pipes are described by the names and port numbers of their end elements rather than
			// by identity, so the text still matches after a reload has built every object anew.
			s.append(p.getSrcNode().getPort().getParent().getName()).append(':').append(p.getSrcNode().getPort().getNumber())
					.append(" -> ").append(p.getDstNode().getPort().getParent().getName()).append(':')
					.append(p.getDstNode().getPort().getNumber()).append(' ').append(p.getNotSelectedColor())
					.append(' ').append(p.getDefaultLineThickness()).append(' ').append(p.getType()).append('\n');
		}
		return s.toString();
	}

	/**
	 * Menu 0 of the bar is taken as the File menu, and every item with matching text is clicked.
	 */
	private void fileMenu(String item) {
		JMenu m = mw.getJMenuBar().getMenu(0);
		for (int k = 0; k < m.getItemCount(); k++) {
			if (m.getItem(k).getText().equals(item)) {
				// The click is queued rather than waited for, because Save As and Open show a
				// modal dialog that the test thread must answer itself.
				SwingUtilities.invokeLater(m.getItem(k)::doClick);
			}
		}
	}

	@Test
	public void aSavedDiagramOpensAsItWas() throws Exception {
		// The second and later Muxes are named Mux_1 and Mux_2, which the lookups below rely on.
		canvasMenu(canvas, 100, 100, "Add MAT Fcn");
		canvasMenu(canvas, 250, 100, "Add Mux");
		canvasMenu(canvas, 400, 100, "Add Mux");
		canvasMenu(canvas, 550, 100, "Add Mux");
		MElementWithPorts a = element(canvas, "MAT Fcn");
		MElementWithPorts b = element(canvas, "Mux");
		MElementWithPorts c = element(canvas, "Mux_1");
		MElementWithPorts d = element(canvas, "Mux_2");
		connect(canvas, a, 0, b, 0);
		connect(canvas, b, 0, c, 1);
		connect(canvas, c, 0, d, 0);
		onEdt(() -> {
			((MATfcn) a).setFcnName("fft");
			MPipe p = canvas.getPipes().get(0);
			canvas.setColorOfSelectedPipes(p, Color.BLUE);
			canvas.setThicknessOfSelectedPipes(p, 4);
			canvas.setTypeOfSelectedPipes(p, MPipe.RECT_TYPE);
			d.setKeepResult(false);
			d.commentOut(true);
			canvas.clearSelection();
			canvas.addToSelected(b);
			canvas.addToSelected(c);
			canvas.createSubsystemEvent();
		});
		String before = describe(canvas);
		// The description is passed as the failure message, so a failed check prints the whole
		// diagram.
		assertTrue(before, before.contains("MTerminal In_1") && before.contains("MSubsystem Subsystem"));

		File f = tmp.newFile("round.xml");
		onEdt(() -> mw.saveDiagram(f));
		// After saving, the title is the file name without its .xml extension and without the
		// unsaved-changes mark.
		assertEquals("round", mw.getTitle());
		Document doc = XMLUtils.parse(f);
		// The file is written as format 0.3, and only pipe elements carry an x attribute; the root
		// and canvas elements do not.
		assertEquals("0.3", doc.getDocumentElement().getAttribute("version"));
		assertFalse(doc.getDocumentElement().hasAttribute("x"));
		assertFalse(((Element) doc.getElementsByTagName("canvas").item(0)).hasAttribute("x"));
		assertTrue(((Element) doc.getElementsByTagName("pipe").item(0)).hasAttribute("x"));
		fileMenu("New");
		// The empty task returns only after the queued New click has run, so the count below sees
		// the cleared canvas.
		onEdt(() -> { });
		assertEquals(0, mainCanvas().getComponentCount());
		onEdt(() -> mw.openDiagram(f));
		assertEquals(before, describe(mainCanvas()));
		assertEquals("round", mw.getTitle());
		// The Mux inside the reopened subsystem traces its input 0 back through In_1 to the MAT
		// Fcn outside, so links across the subsystem boundary survive the reload.
		assertSame(element(mainCanvas(), "MAT Fcn"),
				element(((MSubsystem) element(mainCanvas(), "Subsystem")).getCanvas(), "Mux").getSourceBlock(0));
	}

	@Test
	public void aVersion02FileWithoutPortChildrenOpens() throws Exception {
		onEdt(() -> mw.openDiagram(new File(getClass().getResource("/version-0.2.xml").getFile())));
		MCanvas c = mainCanvas();
		MCanvas inner = ((MSubsystem) element(c, "sub")).getCanvas();
		assertTrue(((MTerminal) element(inner, "In_1")).isInputTerminal());
		assertFalse(((MTerminal) element(inner, "Out_1")).isInputTerminal());
		assertSame(element(inner, "m"), element(c, "sink").getSourceBlock(0));
		assertSame(element(c, "src"), element(inner, "m").getSourceBlock(0));
		MPipe p = element(c, "src").getOutput(0).getMynode().getPipes().get(0);
		assertEquals(Color.BLUE, p.getNotSelectedColor());
		assertEquals(3f, p.getDefaultLineThickness(), 0);
		assertEquals(MPipe.RECT_TYPE, p.getType());
		// A right-click at the pipe's first control point opens its menu; the Bezier item being
		// unselected matches the RECT_TYPE read from the file.
		java.awt.Point on = p.getCtrlPoints().get(0);
		Gui.mouse(p, MouseEvent.MOUSE_PRESSED, on.x, on.y, MouseEvent.BUTTON3_DOWN_MASK, 1, true);
		assertFalse(Gui.menuItem("Bezier curve").isSelected());
		assertEquals("sin", ((MATfcn) element(c, "src")).getFcnName());
	}

	@Test
	public void aFileOpensInTheEncodingItDeclares() throws Exception {
		File f = tmp.newFile("latin.xml");
		// The XML declaration says ISO-8859-1 and the bytes are written in that charset, so the
		// sharp s takes a single byte; reading back the right name shows that the parser follows
		// the declared encoding.
		java.nio.file.Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><mpipeline version=\"0.3\">"
				+ "<matfcn name=\"f\" x=\"10\" y=\"10\" width=\"60\" height=\"60\" fcn=\"ma\u00df\"/></mpipeline>")
				.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		onEdt(() -> mw.openDiagram(f));
		assertEquals("ma\u00df", ((MATfcn) element(mainCanvas(), "f")).getFcnName());
	}

	@Test
	public void fileMenuSavesUnderXmlAndTheTitleMarksChanges() throws Exception {
		canvasMenu(canvas, 100, 100, "Add Mux");
		// A diagram with no file is titled untitled, and the " *" suffix appears once it has
		// unsaved changes.
		assertEquals("untitled *", mw.getTitle());
		fileMenu("Save As...");
		// The name is given without an extension, and the file appears as diagram.xml, so Save As
		// adds .xml itself.
		Gui.chooseFile(new File(tmp.getRoot(), "diagram"));
		assertTrue(new File(tmp.getRoot(), "diagram.xml").isFile());
		assertEquals("diagram", mw.getTitle());
		canvasMenu(canvas, 200, 100, "Add Mux");
		assertEquals("diagram *", mw.getTitle());
		fileMenu("New");
		onEdt(() -> { });
		assertEquals("untitled", mw.getTitle());
		fileMenu("Open...");
		Gui.chooseFile(new File(tmp.getRoot(), "diagram.xml"));
		assertEquals("diagram", mw.getTitle());
		// Only one element is found, because the second Mux was added after the save.
		assertEquals(1, mainCanvas().getElements().size());
		fileMenu("Open...");
		// Cancelling the chooser leaves the open diagram unchanged.
		Gui.chooseFile(null);
		assertEquals(1, mainCanvas().getElements().size());
	}

	@Test
	public void xmlUtilsRules() throws Exception {
		// The extra template matches b and outputs nothing, so b is dropped while the identity
		// rules copy everything else.
		String out = XMLUtils.transform("<a><b/><c x=\"1\"/></a>", XMLUtils.modifiedIdentityTransformation("<xsl:template match=\"b\"/>"));
		assertTrue(out, out.contains("<a><c x=\"1\"/></a>"));
		// The expected strings fix the output of filePathAsUrl for a path starting with two
		// slashes, for a drive-letter path with backslashes and for a Unix path.
		assertEquals("file:///\\//host/share/f.xml", XMLUtils.filePathAsUrl("//host/share/f.xml"));
		assertEquals("file:///c:\\dir\\f.xml", XMLUtils.filePathAsUrl("c:\\dir\\f.xml"));
		assertEquals("file:///tmp/f.xml", XMLUtils.filePathAsUrl("/tmp/f.xml"));
		try {
			XMLUtils.transformSourceFactory(42);
			// If no exception is thrown, this AssertionError is not an Exception, so it escapes
			// the catch and fails the test.
			assertTrue("a number is no XSLT source", false);
		} catch (Exception e) {
			assertEquals("Unrecognized XSLT Source type", e.getMessage());
		}
	}
}
