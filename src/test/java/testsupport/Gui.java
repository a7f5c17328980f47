package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Finds components and answers dialogs of a program running under a (virtual) display. */
public class Gui {

	static {
		// MouseEvent's class set-up takes the toolkit's lock. Done here, before a test makes any
		// window, it cannot meet the toolkit thread building a window's first mouse event while
		// the event thread builds the first synthetic one: each would wait for the other.
		MouseEvent.getMouseModifiersText(0);
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The first component of the type under root that passes the test, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type, test);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Waits up to 5 s for a showing window that passes the test. */
	public static Window waitForWindow(Predicate<Window> test) throws InterruptedException {
		for (int k = 0; k < 100; k++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && test.test(w)) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no such window");
	}

	public static JDialog waitForDialog(String title) throws InterruptedException {
		return (JDialog) waitForWindow(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
	}

	/** Presses the button of the dialog with that text. */
	public static void press(Container dialog, String button) throws Exception {
		AbstractButton b = find(dialog, AbstractButton.class, x -> button.equals(x.getText()));
		onEdt(b::doClick);
	}

	/** Types the answer into the input dialog with that title and presses OK, or Cancel for null. */
	public static void answer(String title, String text) throws Exception {
		JDialog d = waitForDialog(title);
		if (text == null) {
			press(d, "Cancel");
		} else {
			onEdt(() -> find(d, JTextField.class, x -> true).setText(text));
			press(d, "OK");
		}
	}

	/** Answers the file dialog that is opening with the file, or cancels it for null. */
	public static void chooseFile(File f) throws Exception {
		Window d = waitForWindow(w -> w instanceof JDialog && find((JDialog) w, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = find((JDialog) d, JFileChooser.class, c -> true);
		onEdt(() -> {
			if (f == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(f);
				chooser.approveSelection();
			}
		});
		onEdt(() -> { });
	}

	/** Waits up to 5 s for a showing menu item with that text, in whichever window its menu lies. */
	public static JMenuItem menuItem(String text) throws InterruptedException {
		for (int k = 0; k < 100; k++) {
			for (Window w : Window.getWindows()) {
				JMenuItem item = w.isShowing() ? find(w, JMenuItem.class, x -> text.equals(x.getText()) && x.isShowing()) : null;
				if (item != null) {
					return item;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks the showing menu item with that text. */
	public static void clickMenuItem(String text) throws Exception {
		// Later, as an item may open a modal dialog; the empty call returns once the click is
		// handled or its dialog runs.
		SwingUtilities.invokeLater(menuItem(text)::doClick);
		onEdt(() -> { });
	}

	/** Sends a button 1 (or, with popup, button 3) mouse event to c, as the system would. */
	public static void mouse(Component c, int id, int x, int y, int modifiers, int clicks, boolean popup) throws Exception {
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, popup,
				popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
	}

	/** Press, drag through the middle and release, all sent to c. */
	public static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1_DOWN_MASK, 1, false);
		mouse(c, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, MouseEvent.BUTTON1_DOWN_MASK, 1, false);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, MouseEvent.BUTTON1_DOWN_MASK, 1, false);
		mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, 0, 1, false);
	}

	/** Closes every window, so that each test starts with none. */
	public static void closeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
