package de.calvito;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;

/**
 * Helpers of the tests: waiting for a condition, configuration files and the windows of the
 * programs.
 */
public class TestSupport {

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
	 * A clock configuration file with the given elements under its root.
	 */
	public static File configuration(File file, String elements) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<clockconfiguration>" + elements + "</clockconfiguration>").getBytes("UTF-8"));
		return file;
	}

	public static File configuration(String elements) throws Exception {
		File file = File.createTempFile("clockconf", ".xml");
		file.deleteOnExit();
		return configuration(file, elements);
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
