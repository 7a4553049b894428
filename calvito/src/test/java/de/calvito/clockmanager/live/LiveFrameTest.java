/*
 * Drives LiveFrame through its config panel and checks what happens next. connect builds and shows
 * the frame on the Swing event thread and fills host, user, password, queue path and port into
 * each ConfigPanel among its components. It then clicks the button whose text is LiveFrame.1. The
 * first test serves a queue whose opener went on air five seconds ago for 600 s and expects a
 * clock frame titled after the queue, with a count-down near 09:55. The second expects error
 * dialogs for a port that is no number and for a port whose registry exists already, and the live
 * frame must stay open. errorShown closes each dialog it finds.
 */
package de.calvito.clockmanager.live;

import static de.calvito.TestSupport.PASSWORD;
import static de.calvito.TestSupport.USER;
import static de.calvito.TestSupport.await;
import static de.calvito.TestSupport.components;
import static de.calvito.TestSupport.frame;
import static de.calvito.TestSupport.labels;
import static de.calvito.TestSupport.newQueue;
import static de.calvito.TestSupport.nsml;
import static de.calvito.TestSupport.path;
import static de.calvito.TestSupport.pressOk;
import static de.calvito.TestSupport.story;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LiveFrameTest {

	@Test
	public void connectsToAQueueAndShowsItsClocks() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		File folder = newQueue("LIVE");
		story(folder, "1", nsml("Opener", false, "air-date", Long.toString(now - 5), "total-time", "600"));
		story(folder, "2", nsml("Close", false, "total-time", "60"));

		final AtomicReference<LiveFrame> live = connect(folder, "1199");
		pressOk();

		final JFrame clocks = frame(de.calvito.clockmanager.client.view.MessageBundle.getMessage("ClockClientFrame.title")
				+ " - [localhost]" + path(folder));
		IClockEvent event = await("the clocks of the queue", () -> live.get().clockServer.getClockServerEvent());
		// The opener's 600 s less the 5 s since its air-date leaves 595 s, within two seconds.
		assertEquals(595000, event.getDescriptions()[0].getOffset(), 2000);
		await("the count-down", () -> {
			List<String> texts = labels(clocks.getContentPane());
			// Four labels here, with the count-down second: 595 s or a little less reads 09:55
			// down to 09:50. The hard-out shows "-" because the queue has no back-time.
			return texts.size() == 4 && texts.get(1).matches("09:5\\d") && texts.get(2).equals("-");
		});
		live.get().clockServer.shutdown();
	}

	@Test
	public void opensNoClientWhenTheServerCannotStart() throws Exception {
		File folder = newQueue("REFUSED");
		// "11x9" is no number, so the live frame reports portNumberError.
		connect(folder, "11x9");
		errorShown(Messages.getMessage("LiveFrame.portNumberError"));

		// A registry runs already on the port, so the live client's own cannot be created.
		RmiRegistryUtil.getOrCreateRegistry(1198);
		AtomicReference<LiveFrame> live = connect(folder, "1198");
		errorShown(Messages.getMessage("ClockServerFactoryControl.registryPortInUse") + 1198);
		// No client took its place: the live client stays open for another try.
		assertTrue(live.get().isShowing());
	}

	private static AtomicReference<LiveFrame> connect(File folder, String port) throws Exception {
		final AtomicReference<LiveFrame> live = new AtomicReference<LiveFrame>();
		// invokeAndWait builds the frame and clicks the button on the Swing event thread, and
		// returns only once that work has run.
		SwingUtilities.invokeAndWait(() -> {
			live.set(new LiveFrame());
			live.get().setVisible(true);
			for (Component c : components(live.get().getContentPane())) {
				if (c instanceof ConfigPanel) {
					ConfigPanel panel = (ConfigPanel) c;
					panel.getHostField().setText("localhost");
					panel.getUserField().setText(USER);
					panel.getPasswordField().setText(PASSWORD);
					panel.getQueueField().setText(path(folder));
					panel.getPortField().setText(port);
				}
				if (c instanceof JButton && Messages.getMessage("LiveFrame.1").equals(((JButton) c).getText())) {
					((JButton) c).doClick();
				}
			}
		});
		return live;
	}

	/**
	 * Waits for the error dialog with the message and closes it.
	 */
	private static void errorShown(String message) throws Exception {
		await("the error " + message, () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && labels((JDialog) window).contains(message)) {
					// The dialog is disposed later on the event thread, since this check runs on
					// the waiting thread.
					SwingUtilities.invokeLater(() -> window.dispose());
					return true;
				}
			}
			return false;
		});
	}
}
