/*
 * Starts the simulator once per JVM through MainClass and keeps its window, pad and processor in
 * static fields that every GUI test shares. Helpers find components, buttons, titled panels, menu
 * items and dialogs by walking the component tree. Swing work goes through invokeAndWait, while
 * actions that open a modal dialog are posted with invokeLater and the dialog is then found by
 * polling. run instead builds a separate processor with no window and steps it on the calling
 * thread.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.ProcessorClass;

import devices.PadWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Starts the simulator once per test run through MainClass, and finds its windows, components and
 * dialogs.
 */
public class SimulatorFixture {
	/**
	 * Set only by start; null until it has run.
	 */
	public static MainWindow window;
	public static PadWindow pad;
	public static ProcessorClass processor;

	public static synchronized void start() {
		// Synchronized with this early return, so main runs at most once.
		if (window != null) return;
		MainClass.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainWindow) window = (MainWindow) f;
			if (f instanceof PadWindow) pad = (PadWindow) f;
		}
		processor = window.processor;
		processor.setFreq(1000);
	}

	public static File file(String... lines) throws IOException {
		File f = File.createTempFile("prog", ".s16");
		f.deleteOnExit();
		// Closing the stream flushes every line before the file is loaded.
		try (PrintStream ps = new PrintStream(f)) {
			for (String l : lines) ps.println(l);
		}
		return f;
	}

	/** Runs action on the event thread, as a user's click does, and waits for it. */
	public static void edt(Runnable action) {
		// invokeAndWait must not be called on the event thread, so callers stay off it.
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			// An exception thrown by action arrives wrapped by invokeAndWait and is rethrown
			// unchecked in the test thread.
			throw new RuntimeException(e);
		}
	}

	public static <T> T read(Callable<T> value) {
		// The list carries the value out of the lambda; res.get(0) is read only after edt has
		// returned.
		List<T> res = new ArrayList<T>();
		edt(() -> {
			try {
				res.add(value.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return res.get(0);
	}

	/** As File > Load File does. */
	public static void load(String... lines) throws IOException {
		File f = file(lines);
		edt(() -> {
			// The reset and the load run as one event-thread task, so nothing runs in between.
			processor.progReset();
			processor.loadFile(f);
		});
	}

	public static void click(Container c, String text) {
		edt(() -> button(c, text).doClick());
	}

	public static void stepToStop() {
		// The 1000-click cap turns an endless loop into a failed assertion instead of a hang.
		for (int i = 0; i < 1000 && !processor.cu.STOP; i++) click(window, "STEP");
		assertTrue("reached STOP", processor.cu.STOP);
	}

	/** A processor of its own, with no window or devices, that runs the program to STOP. */
	public static ProcessorClass run(String... lines) throws IOException {
		ProcessorClass p = new ProcessorClass();
		p.loadFile(file(lines));
		// Steps on the calling thread, and the same 1000-step cap applies.
		for (int i = 0; i < 1000 && !p.cu.STOP; i++) p.step();
		assertTrue("reached STOP", p.cu.STOP);
		return p;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms, about 5 s in all, then checks once more so that a late success still
		// passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(what, condition.getAsBoolean());
	}

	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> res = new ArrayList<T>();
		// Depth-first and parent before children, in getComponents order; tests rely on this order
		// when they index the result.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) res.add(type.cast(child));
			if (child instanceof Container) res.addAll(find((Container) child, type));
		}
		return res;
	}

	public static AbstractButton button(Container c, String text) {
		// JMenu and JMenuItem are AbstractButtons too, so this also finds top-level menus in a
		// menu bar.
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	public static JPanel panel(Container c, String title) {
		for (JPanel p : find(c, JPanel.class))
			if (p.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) p.getBorder()).getTitle())) return p;
		throw new AssertionError("no panel " + title);
	}

	/** The text fields of the panel titled title. */
	public static List<JTextField> fields(Container c, String title) {
		return find(panel(c, title), JTextField.class);
	}

	/** The menu item reached by the menu texts in path, from the window's menu bar. */
	public static JMenuItem menuItem(JFrame w, String... path) {
		JMenuItem item = (JMenuItem) button(w.getJMenuBar(), path[0]);
		for (int i = 1; i < path.length; i++) {
			JMenu menu = (JMenu) item;
			item = null;
			for (int j = 0; j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && path[i].equals(menu.getItem(j).getText())) item = menu.getItem(j);
			// Every element of path but the last must name a JMenu, or the next cast fails.
			if (item == null) throw new AssertionError("no menu item " + path[i]);
		}
		return item;
	}

	public static JDialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Polls about 5 s for a showing JDialog with exactly this title.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** What the open file descriptors of this process point at: paths, or "socket:[n]". */
	public static List<String> openFiles() throws IOException {
		List<String> res = new ArrayList<String>();
		// Works only where /proc/self/fd exists; the directory stream's own descriptor is listed
		// too.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					res.add(Files.readSymbolicLink(fd).toString());
				} catch (IOException closedMeanwhile) {}
			}
		}
		return res;
	}

	/**
	 * Opens the Net Device Configuration dialog with open; local ports that do not parse, or lie
	 * outside 1-65535, are refused first, then values (local port, remote IP, remote port) are
	 * entered.
	 */
	public static void netConf(JMenuItem open, String... values) throws Exception {
		// invokeLater, because the modal dialog would block a synchronous call.
		SwingUtilities.invokeLater(open::doClick);
		JDialog d = dialog("Net Device Configuration");
		List<JTextField> f = find(d.getContentPane(), JTextField.class);
		for (String refused : new String[] { "port", "-1", "65536" }) {
			edt(() -> f.get(0).setText(refused));
			press(d, "OK");
			JDialog error = dialog("Error");
			assertEquals("Please, enter a positive value for Local and Remote Port fields", message(error));
			press(error, "OK");
			// After each refusal the configuration dialog is looked up again before the next value
			// is tried.
			d = dialog("Net Device Configuration");
		}
		edt(() -> {
			// Fields are filled in order: local port, remote IP, remote port.
			for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
		});
		press(d, "OK");
	}

	public static Object message(JDialog d) {
		// The first JOptionPane in the dialog, as JOptionPane dialogs hold one.
		return find(d.getContentPane(), JOptionPane.class).get(0).getMessage();
	}

	public static void press(JDialog d, String text) throws Exception {
		click(d.getContentPane(), text);
		// Waits until the dialog has closed, so the next step sees the result of the press.
		waitFor("dialog closed", () -> !d.isShowing());
	}
}
