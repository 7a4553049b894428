/*
 * Starts the client through ClockClientLauncher against a TestClockServer that is registered with
 * a factory bound as ClockManager on port 1099. The test then checks the labels of the frame that
 * opens. The server holds a warning message and a clock event with two clocks that start an hour
 * ahead, plus a null third entry. The frame, titled with the server's description, must show that
 * message, a time of day, the start values of both clocks as minutes and seconds, and a dash for
 * the missing clock.
 */
package de.calvito.clockmanager.client.view;

import static de.calvito.TestSupport.await;
import static de.calvito.TestSupport.frame;
import static de.calvito.TestSupport.labels;
import static de.calvito.TestSupport.pressOk;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.DefaultServerDescription;
import de.calvito.clockmanager.TestClockServer;
import de.calvito.clockmanager.client.ClockClientLauncher;
import de.calvito.clockmanager.event.ClockDescription;
import de.calvito.clockmanager.event.ClockEvent;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockDescription;
import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

public class ClockClientFrameTest {

	/**
	 * The launcher reads clientconf.xml in the working folder, which names the factory at
	 * //localhost:1099/ClockManager.
	 */
	@Test
	public void showsTheChosenServersClocksAndMessage() throws Exception {
		TestClockServer server = new TestClockServer();
		// Clocks that start in an hour show their start values until then.
		long start = System.currentTimeMillis() + 3600000;
		// 125000 ms is 125 s, shown as 02:05; -180000 ms appears as 03:00 because the hard-out is
		// shown without its sign; the null third entry is the over/under, shown as "-".
		server.event(new ClockEvent(server, new IClockDescription[] { new ClockDescription("1", start, 125000, false),
				new ClockDescription("2", start, -180000, false), null }));
		server.message(new ClockMessage("Studio on air", ClockMessage.TYPE_WARNING));
		Registry registry = RmiRegistryUtil.getOrCreateRegistry(1099);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("ClockManager", factory);
		factory.registerClockServer(server, new DefaultServerDescription(Integer.toString(server.hashCode()),
				"Studio 1"), null);

		// launch runs on its own thread, so this thread can go on to pressOk and look for the
		// frame meanwhile.
		new Thread(() -> new ClockClientLauncher().launch()).start();
		pressOk();
		// The title is the bundle's frame title, then " - " and the description "Studio 1"
		// registered above.
		final JFrame frame = frame(MessageBundle.getMessage("ClockClientFrame.title") + " - Studio 1");
		await("the clocks", () -> {
			List<String> texts = labels(frame.getContentPane());
			// message, time of day, count-down, hard-out (shown without its sign), over/under
			return texts.size() == 5 && texts.get(1).matches("\\d\\d:\\d\\d:\\d\\d") && texts.get(0)
					.equals("Studio on air") && texts.subList(2, 5).equals(Arrays.asList("02:05", "03:00", "-"));
		});
		factory.unregisterAll();
	}
}
