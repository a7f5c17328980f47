/*
 * Drives the datatable form through Swing. Main opens a TableForm with demo data, and the tests
 * read its JTable, press its Export and OK toggle buttons, and answer its file and error dialogs
 * through the Gui helpers. The last test checks DataTableModel directly: equal x arrays sharing
 * one column, the title list, the name of a column past the end, and the refusal of title lists of
 * different sizes. Exports go only into the temporary folder.
 */
package datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Gui.find;
import static testsupport.Gui.onEdt;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Gui;

public class TableFormTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Closes every window after each test, so a form left open cannot satisfy waitForWindow in the
	 * next test.
	 */
	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	/** The table form that datatable.Main opens. */
	private TableForm startMain() throws Exception {
		// Main runs on the event thread; waitForWindow then waits until the form exists.
		onEdt(() -> Main.main(new String[0]));
		return (TableForm) Gui.waitForWindow(w -> w instanceof TableForm);
	}

	private static JTable table(TableForm f) {
		return find(f, JTable.class, t -> true);
	}

	/** Presses Export and answers the save dialog with the name, or cancels it for null. */
	private void export(TableForm f, String name) throws Exception {
		// The click is queued rather than awaited, because the save dialog it opens blocks until
		// chooseFile answers it from the test thread.
		SwingUtilities.invokeLater(find(f, JToggleButton.class, b -> b.getText().equals("Export"))::doClick);
		Gui.chooseFile(name == null ? null : new File(tmp.getRoot(), name));
	}

	@Test
	public void mainShowsTheDemoColumnsWithBlankCellsPastShortColumns() throws Exception {
		JTable t = table(startMain());
		String[] names = new String[t.getColumnCount()];
		for (int k = 0; k < names.length; k++) {
			names[k] = t.getColumnName(k);
		}
		assertEquals(Arrays.asList("x1", "y1", "const", "const", "const", "x2", "y2"), Arrays.asList(names));
		assertEquals(9, t.getRowCount());
		// Row 4 of y1 holds 55.0, but row 5 is blank: y1 is shorter than the nine rows that the
		// longer columns need.
		assertEquals(55.0, t.getValueAt(4, 1));
		assertNull(t.getValueAt(5, 1));
		assertEquals(99.0, t.getValueAt(8, 6));
	}

	@Test
	public void exportWritesTitleAndSelectedRowsToATxtFile() throws Exception {
		TableForm f = startMain();
		onEdt(() -> {
			// Two separate one-row intervals select rows 0 and 6 only, not the range between them.
			table(f).addRowSelectionInterval(0, 0);
			table(f).addRowSelectionInterval(6, 6);
		});
		export(f, "rows");
		// ".txt" is appended to the bare name rows; the first line is the %-prefixed title, and
		// the blank cells of row 6 are written as 0.0.
		assertEquals(Arrays.asList("%x1\ty1\tconst\tconst\tconst\tx2\ty2",
				"1.0\t11.0\t1.0\t31.0\t51.0\t1.0\t11.0",
				"0.0\t0.0\t7.0\t37.0\t57.0\t7.0\t77.0"),
				Files.readAllLines(new File(tmp.getRoot(), "rows.txt").toPath()));
	}

	@Test
	public void exportWithoutSelectionWritesTheTitleOnlyAndCancelWritesNothing() throws Exception {
		TableForm f = startMain();
		// A name that already has an extension, as title.dat does, is kept unchanged.
		export(f, "title.dat");
		assertEquals(Arrays.asList("%x1\ty1\tconst\tconst\tconst\tx2\ty2"),
				Files.readAllLines(new File(tmp.getRoot(), "title.dat").toPath()));
		export(f, null);
		// The cancelled export leaves the single file from before.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void okClosesTheWindow() throws Exception {
		TableForm f = startMain();
		onEdt(find(f, JToggleButton.class, b -> b.getText().equals("OK"))::doClick);
		assertFalse(f.isDisplayable());
		assertFalse(Arrays.asList(Frame.getFrames()).stream().anyMatch(Frame::isShowing));
	}

	@Test
	public void mismatchedListsShowAnInitializationErrorThenAnEmptyTable() throws Exception {
		// Two x arrays against one y array make the lists mismatched.
		ArrayList<double[]> x = new ArrayList<double[]>(Arrays.asList(new double[] { 1 }, new double[] { 2 }));
		ArrayList<double[]> y = new ArrayList<double[]>(Arrays.asList(new double[] { 3 }));
		TableForm[] f = new TableForm[1];
		// Created without waiting, since the error dialog this brings up blocks until it is
		// pressed.
		SwingUtilities.invokeLater(() -> {
			f[0] = new TableForm(x, y, new ArrayList<String>(), new ArrayList<String>());
			f[0].setVisible(true);
		});
		Gui.press(Gui.waitForDialog("Initialization Error"), "OK");
		Gui.waitForWindow(w -> w instanceof TableForm);
		assertEquals(0, table(f[0]).getColumnCount());
		assertEquals(0, table(f[0]).getRowCount());
	}

	@Test
	public void modelRulesForEqualAndUnequalXAndMismatchedTitles() throws Exception {
		double[] x = { 1, 2 };
		ArrayList<double[]> y = new ArrayList<double[]>(Arrays.asList(new double[] { 3, 4 }, new double[] { 5 }));
		// The clone has the same contents, so both x arrays share one column: x, a, b gives 3
		// columns instead of 4.
		DataTableModel equal = new DataTableModel(new ArrayList<double[]>(Arrays.asList(x, x.clone())), y,
				new ArrayList<String>(Arrays.asList("x", "x")), new ArrayList<String>(Arrays.asList("a", "b")));
		assertEquals(3, equal.getColumnCount());
		assertEquals(Arrays.asList("x", "a", "b"), equal.getTitle());
		assertEquals("empty", equal.getColumnName(3));
		try {
			new DataTableModel(new ArrayList<double[]>(Arrays.asList(x, null)), y,
					new ArrayList<String>(Arrays.asList("x")), new ArrayList<String>(Arrays.asList("a", "b")));
			// Fails if the constructor returns; an AssertionError is not an Exception, so the
			// catch below cannot swallow this failure.
			assertTrue("title lists of different sizes must be refused", false);
		} catch (Exception e) {
			assertEquals("Please specify for all x-titles a corresponding y-title.", e.getMessage());
		}
	}
}
