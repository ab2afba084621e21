package com.dalrevex;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYSeries;

/**
 * Drives the real DalreVex window as a person does: presses buttons by their text and answers
 * each dialog as it appears.
 */
final class WindowDriver {

	/**
	 * The bound for every wait and every event-thread call.
	 */
	private static final long TIMEOUT_MS = 30000;

	final DalreVex frame;
	/**
	 * Clicks are queued, so a dialog can still be showing after it is answered. This list keeps it
	 * from being returned twice.
	 */
	private final List<Window> answered = new ArrayList<>();
	private JDialog dialog;

	private WindowDriver(DalreVex frame) {
		this.frame = frame;
	}

	/** Starts the program as main does and waits for its window. */
	static WindowDriver start() {
		// Frames of earlier tests may still be listed, so only a new one counts.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		DalreVex.main(new String[0]);
		return new WindowDriver(waitFor("the window", () -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof DalreVex && f.isShowing() && !before.contains(f))
					return (DalreVex) f;
			return null;
		}));
	}

	/** Closes every window that is left. */
	void close() {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	/** Presses a button of the window, as a click queued on the event thread. */
	WindowDriver press(String text) {
		AbstractButton b = onEdt(() -> find(frame, AbstractButton.class, text));
		// Queued, not run through onEdt, because a click that opens a modal dialog does not return
		// until the dialog closes.
		SwingUtilities.invokeLater(b::doClick);
		return this;
	}

	/** Presses a button that asks for a value, types the value and presses OK. */
	WindowDriver enter(String button, String value) {
		press(button);
		dialog();
		type(value).click("OK");
		return this;
	}

	/** Waits for the next dialog and returns its message, or a file chooser's title. */
	String dialog() {
		dialog = waitFor("a dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && d.isModal() && !answered.contains(d))
					return d;
			return null;
		});
		answered.add(dialog);
		return onEdt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			// A file chooser has no option pane, so its title identifies it.
			return pane != null ? String.valueOf(pane.getMessage()) : dialog.getTitle();
		});
	}

	/** Types into the text field of the current dialog. */
	WindowDriver type(String text) {
		onEdt(() -> {
			find(dialog, JTextField.class, null).setText(text);
			return null;
		});
		return this;
	}

	/** Picks an item of the current dialog's combo box. */
	WindowDriver pick(String item) {
		onEdt(() -> {
			find(dialog, JComboBox.class, null).setSelectedItem(item);
			return null;
		});
		return this;
	}

	/** Presses a button of the current dialog: OK, Yes, No, Cancel. */
	void click(String text) {
		AbstractButton b = onEdt(() -> find(dialog, AbstractButton.class, text));
		if (b == null)
			fail("no button " + text + " in dialog " + dialog.getTitle());
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits for a message dialog, presses OK and returns the message. */
	String ok() {
		String message = dialog();
		click("OK");
		return message;
	}

	/** Waits for a file chooser, types the file's path and approves it. */
	void chooseFile(File file) {
		dialog();
		JFileChooser chooser = onEdt(() -> find(dialog, JFileChooser.class, null));
		onEdt(() -> {
			// An absolute path makes the chooser's current directory irrelevant. The first text
			// field is its name field.
			find(chooser, JTextField.class, null).setText(file.getAbsolutePath());
			return null;
		});
		// The approve text differs between open and save choosers, so it is asked of the UI.
		click(chooser.getUI().getApproveButtonText(chooser));
	}

	/** Text of the field beside a label. */
	String field(String label) {
		// Takes the first text field in the label's parent, so each label must share a container
		// with its own field ahead of any other.
		return onEdt(() -> find(find(frame, JLabel.class, label).getParent(), JTextField.class, null).getText());
	}

	/** A series of the window's chart. */
	XYSeries series(String name) {
		return onEdt(() -> {
			@SuppressWarnings("unchecked")
			XChartPanel<XYChart> panel = find(frame, XChartPanel.class, null);
			return panel.getChart().getSeriesMap().get(name);
		});
	}

	/** Finds a component of a type, with the given text when text is not null. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			// Text is matched only on buttons and labels. With null text, the first component of
			// the type found depth-first wins.
			if (type.isInstance(c) && (text == null
					|| (c instanceof AbstractButton b && text.equals(b.getText()))
					|| (c instanceof JLabel l && text.equals(l.getText()))))
				return type.cast(c);
			if (c instanceof Container inner) {
				T found = find(inner, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Must not be called on the event thread, where the queued task could not run and the call
	 * would end in a timeout. Errors and timeouts become assertion failures.
	 */
	static <T> T onEdt(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		try {
			return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static <T> T waitFor(String what, Callable<T> probe) {
		// Polls every 50 ms until the probe returns non-null or 30 s pass.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			T found = onEdt(probe);
			if (found != null)
				return found;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
