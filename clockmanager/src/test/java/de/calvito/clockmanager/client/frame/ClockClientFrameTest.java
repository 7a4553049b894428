/*
 * Runs the client window end to end. Servers come from a TestReader configuration and are
 * registered in a factory on port 1099. One server is fed a slot array and a status message, then
 * the client is launched and the frame's texts are read. It then hides the time of day and drags
 * the top panel to the bottom with mouse events on the content pane, and checks the new order.
 */
package de.calvito.clockmanager.client.frame;

import static de.calvito.TestSupport.await;
import static de.calvito.TestSupport.components;
import static de.calvito.TestSupport.configuration;
import static de.calvito.TestSupport.frame;
import static org.junit.Assert.assertEquals;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.TestClockServer;
import de.calvito.clockmanager.client.ClockClientLauncher;
import de.calvito.clockmanager.configuration.ClockServerConfigurationReader;
import de.calvito.clockmanager.configuration.ConfigurationLoader;
import de.calvito.clockmanager.configuration.TestReader;
import de.calvito.clockmanager.event.ClockEvent;
import de.calvito.clockmanager.event.ClockEventArrayEvent;
import de.calvito.clockmanager.event.ClockSlot;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.util.RegistryUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ClockClientFrameTest {

	/**
	 * The servers come from a configured reader, as the daemon's do, in a factory at
	 * //localhost:1099/ClockManager, which the launcher's clientconf.xml names.
	 */
	@Test
	public void showsTheNamedServersClocksInFivePanels() throws Exception {
		// One clockserver element, so TestReader makes one TestClockServer described "Studio 2",
		// which is why the casts below hold.
		File file = configuration("<clockserverconfiguration factoryclass='" + TestReader.class.getName()
				+ "'><clockserver message='Studio 2'/></clockserverconfiguration>");
		Registry registry = RegistryUtils.getOrCreateRegistry(1099);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("ClockManager", factory);
		for (ClockServerConfigurationReader reader : ConfigurationLoader.readClockServerReaders(file)) {
			for (IClockServer server : reader.getClockServer()) {
				factory.register(server, reader.getDescription(server), null);
				// Clocks that start in an hour show their start values until then.
				long start = System.currentTimeMillis() + 3600000;
				((TestClockServer) server).event(new ClockEventArrayEvent(server, new ClockSlot[] {
						new ClockEvent("1", start, 125000, false), new ClockEvent("2", start, -180000, false), null,
						new ClockEvent("4", start, 10000, true) }));
				((TestClockServer) server).message(new StatusMessage("Studio 2 on air", StatusMessage.LEVEL_INFO));
			}
		}

		// The launcher is given "studio 2", while the frame title the test waits for uses the
		// description's spelling "Studio 2".
		new ClockClientLauncher().launch("studio 2");
		final JFrame frame = frame(Messages.getMessage("ClockClientFrame.title") + " - Studio 2");
		// Worked values: 125000 ms is 125 s, shown 02:05. -180000 ms shows 03:00. The null third
		// slot shows "-". 10000 ms shows 00:10. The first text only has to look like a time of
		// day, since it follows the clock.
		await("the clocks", () -> {
			List<String> texts = texts(frame);
			// time of day, count-down, hard-out (shown without its sign), over/under, elapsed, message
			return texts.size() == 6 && texts.get(0).matches("\\d\\d:\\d\\d:\\d\\d")
					&& texts.subList(1, 6).equals(Arrays.asList("02:05", "03:00", "-", "00:10", "Studio 2 on air"));
		});

		// With the time of day hidden, the count-down is on top: dragging it onto the bottom panel
		// moves it there.
		SwingUtilities.invokeAndWait(() -> {
			Container content = frame.getContentPane();
			for (MouseListener listener : content.getMouseListeners()) {
				// The frame object itself listens to the content pane's mouse events, which is how
				// the test reaches its menu item and panel holder.
				if (listener instanceof ClockClientFrame) {
					((ClockClientFrame) listener).realTimeItem.doClick();
					// Validating first lays out the remaining panels, so the bottom panel's y read
					// next is current.
					frame.validate();
					JPanel holder = ((ClockClientFrame) listener).panelHolder;
					// Five pixels below the top of the last panel gives a point inside it. The
					// press at (5,5) lies in the top panel, now the count-down.
					int bottom = holder.getComponent(holder.getComponentCount() - 1).getY() + 5;
					content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
					content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_DRAGGED, 0, 0, 5, bottom, 1, false));
					content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_RELEASED, 0, 0, 5, bottom, 1, false));
					// After the drag the hidden time of day is no longer counted, so five texts
					// remain, with 02:05 last.
					frame.validate();
				}
			}
		});
		// The status line now comes first among the window's components.
		assertEquals(Arrays.asList("Studio 2 on air", "03:00", "-", "00:10", "02:05"), texts(frame));
		factory.unbindAll();
	}

	/**
	 * Walks the content pane depth-first on the event thread. Visible ClockDisplayPanels give
	 * their text. JLabels outside a ClockDisplayPanel, such as the status line, also count, so
	 * each panel contributes once and its inner labels are skipped.
	 */
	static List<String> texts(JFrame frame) throws Exception {
		final List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : components(frame.getContentPane())) {
				if (c.isVisible() && c instanceof ClockDisplayPanel) {
					texts.add(((ClockDisplayPanel) c).getText());
				} else if (c instanceof JLabel && c.getParent() instanceof ClockDisplayPanel == false) {
					texts.add(((JLabel) c).getText());
				}
			}
		});
		return texts;
	}
}
