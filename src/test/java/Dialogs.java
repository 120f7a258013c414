import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's modal dialogs from a test: records each message and presses OK, picks the
 * next queued file in a file chooser (cancels it when none is queued, recording its title) and
 * types input into the Search dialog (cancels it while input is null).
 */
final class Dialogs
{
	final List<String> messages = new CopyOnWriteArrayList<>();
	final List<String> choosers = new CopyOnWriteArrayList<>();
	final Queue<File> files = new ConcurrentLinkedQueue<>();
	volatile String input;
	private volatile boolean running = true;
	private final Thread thread;

	Dialogs()
	{
		// Polls every 20 ms and answers on the event thread. A modal dialog keeps pumping events,
		// so this call is served even while the test waits inside a click.
		thread = new Thread(() -> {
			while (running) {
				try {
					Thread.sleep(20);
					SwingUtilities.invokeAndWait(this::answer);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// Daemon, so a test that never reaches stop cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	void stop() throws InterruptedException
	{
		running = false;
		// Waits for the current pass, so no answer lands in the next test.
		thread.join();
	}

	private void answer()
	{
		for (Window window : Window.getWindows()) {
			if (!(window instanceof JDialog) || !window.isShowing())
				continue;
			// The pane is checked first, so a dialog holding both is answered as a message.
			JOptionPane pane = find(window, JOptionPane.class);
			JFileChooser chooser = find(window, JFileChooser.class);
			if (pane != null) {
				messages.add(String.valueOf(pane.getMessage()));
				// A null input cancels an input prompt. Plain messages are still acknowledged with
				// OK.
				if (pane.getWantsInput() && input == null) {
					pane.setValue(JOptionPane.CANCEL_OPTION);
					continue;
				}
				pane.setInputValue(input);
				pane.setValue(JOptionPane.OK_OPTION);
			}
			else if (chooser != null) {
				// The title is recorded even when cancelled, so tests can tell which choosers were
				// shown.
				choosers.add(((JDialog) window).getTitle());
				File file = files.poll();
				if (file == null) {
					chooser.cancelSelection();
					continue;
				}
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		}
	}

	private static <T> T find(Container container, Class<T> type)
	{
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
