package de.calvito;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.calvito.inews.ftp.FTPServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Helpers of the tests: waiting for a condition, the iNEWS stand-in they run against and the
 * windows of the programs.
 */
public class TestSupport {

	/** The login of the stand-in, the one that inewsconf.xml names. */
	public static final String USER = "avid";
	public static final String PASSWORD = "clocks";

	private static final AtomicInteger queues = new AtomicInteger();

	/**
	 * Calls the condition until it gives a value other than null or false, for at most 20 s.
	 */
	public static <T> T await(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
		return null;
	}

	/**
	 * The folder that the iNEWS stand-in serves, named by INEWS_ROOT (see README).
	 */
	public static File root() {
		String root = System.getenv("INEWS_ROOT");
		assertNotNull("INEWS_ROOT must name the folder the iNEWS stand-in serves", root);
		return new File(root);
	}

	/**
	 * A new, empty queue folder TEST.NAMEn of the stand-in.
	 */
	public static File newQueue(String name) {
		File queue = new File(root(), "TEST/" + name + queues.incrementAndGet() + "X" + System.currentTimeMillis() % 100000);
		queue.mkdirs();
		return queue;
	}

	/**
	 * The dotted iNEWS path of a queue folder made by newQueue.
	 */
	public static String path(File queue) {
		return "TEST." + queue.getName();
	}

	/**
	 * Writes a story file whole, so that the stand-in never lists it half written.
	 */
	public static void story(File queue, String id, String nsml) throws IOException {
		File temporary = new File(queue.getParentFile(), id + ".tmp");
		Files.write(temporary.toPath(), nsml.getBytes(StandardCharsets.UTF_8));
		Files.move(temporary.toPath(), new File(queue, id).toPath(), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The NSML of a story with a title and fields given as id, value, id, value, ...
	 */
	public static String nsml(String title, boolean floated, String... fields) {
		StringBuilder nsml = new StringBuilder("<nsml>\n<head>\n<meta rate=\"180\"")
				.append(floated ? " float" : "").append(">\n</head>\n<story>\n<fields>\n<f id=title>")
				.append(title).append("</f>\n");
		for (int i = 0; i < fields.length; i += 2) {
			nsml.append("<f id=").append(fields[i]).append('>').append(fields[i + 1]).append("</f>\n");
		}
		return nsml.append("</fields>\n<body>\n<p>").append(title).append("</p>\n</body>\n</story>\n</nsml>\n")
				.toString();
	}

	/**
	 * An FTP server entry for the stand-in on this machine.
	 */
	public static FTPServer standIn(int maxConnections) {
		return new FTPServer("localhost", USER, PASSWORD, FTPServer.ALWAYS, maxConnections);
	}

	/**
	 * Waits for the modal selection dialog and presses its OK button.
	 */
	public static void pressOk() throws Exception {
		final AbstractButton ok = await("the selection dialog", () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					for (Component c : components((JDialog) window)) {
						if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) {
							return (AbstractButton) c;
						}
					}
				}
			}
			return null;
		});
		SwingUtilities.invokeAndWait(ok::doClick);
	}

	/**
	 * The shown frame whose title is the given one.
	 */
	public static JFrame frame(String title) throws Exception {
		return await("the frame " + title, () -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && title.equals(frame.getTitle())) {
					return (JFrame) frame;
				}
			}
			return null;
		});
	}

	/**
	 * The texts of all labels in the container that show one, in the order they were added.
	 */
	public static List<String> labels(Container container) throws Exception {
		final AtomicReference<List<String>> texts = new AtomicReference<List<String>>();
		SwingUtilities.invokeAndWait(() -> {
			List<String> list = new ArrayList<String>();
			for (Component c : components(container)) {
				if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().length() > 0) {
					list.add(((JLabel) c).getText());
				}
			}
			texts.set(list);
		});
		return texts.get();
	}

	public static List<Component> components(Container container) {
		List<Component> all = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				all.addAll(components((Container) c));
			}
		}
		return all;
	}
}
