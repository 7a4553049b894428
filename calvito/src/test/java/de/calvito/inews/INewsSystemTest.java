/*
 * Checks INewsSystemImpl against a queue folder read through an FTPConnectionManager. The system
 * lists a queue's story files and downloads a story as NSML and as XML. It reports additions,
 * updates, moves and deletions to a registered EventActionServer. Recorder keeps every
 * QueueChangedEvent in a CopyOnWriteArrayList, so the test can read the list while events are
 * being added. ids maps story files to their identifiers for comparison. Two more tests check that
 * INewsBuilder rejects a non-numeric maxConnections and stays unconfigured, and that a system
 * whose only server cannot be reached goes to STATE_DOWN and refuses action servers.
 */
package de.calvito.inews;

import static de.calvito.TestSupport.await;
import static de.calvito.TestSupport.newQueue;
import static de.calvito.TestSupport.nsml;
import static de.calvito.TestSupport.path;
import static de.calvito.TestSupport.standIn;
import static de.calvito.TestSupport.story;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.calvito.inews.action.EventActionServer;
import de.calvito.TestSupport;
import de.calvito.inews.ftp.FTPConnectionManager;
import de.calvito.inews.ftp.FTPServer;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.queue.FtpDirectory;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.IStory;
import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

public class INewsSystemTest {

	static class Recorder implements EventActionServer {
		final List<QueueChangedEvent> events = new CopyOnWriteArrayList<QueueChangedEvent>();

		public void queueChanged(QueueChangedEvent event) {
			events.add(event);
		}

		public void exceptionChanged(QueueIOException exception) {
		}

		QueueChangedEvent last() {
			// The newest event, or null before any has arrived.
			return events.isEmpty() ? null : events.get(events.size() - 1);
		}
	}

	static List<String> ids(List<?> files) {
		List<String> ids = new ArrayList<String>();
		for (Object file : files) {
			ids.add(((StoryFile) file).getStoryIdentifier());
		}
		return ids;
	}

	@Test
	public void listsQueueTellsChangesAndDownloadsStoryAsXml() throws Exception {
		File folder = newQueue("LIB");
		story(folder, "A", nsml("Alpha", false));
		story(folder, "B", nsml("Beta", false));
		story(folder, "C", nsml("Gamma", false));
		FTPConnectionManager manager = new FTPConnectionManager(standIn(2));
		INewsSystemImpl system = new INewsSystemImpl("STANDIN", manager);
		// A directory right below the root.
		assertTrue(new FtpDirectory("STANDIN", "TEST", manager).exists());

		IQueue queue = system.getQueue(path(folder));
		StoryFile[] files = queue.getStoryFiles();
		assertEquals(3, files.length);
		assertEquals("B", files[1].getStoryIdentifier());
		assertEquals("Beta", files[1].getName());
		IStory story = queue.getStory(files[1]);
		// The NSML form writes the attribute unquoted, the XML form quotes it.
		assertTrue(story.getNSML(), story.getNSML().contains("<f id=title>Beta</f>"));
		assertTrue(story.getXML(), story.getXML().contains("<f id=\"title\">Beta</f>"));

		final Recorder recorder = new Recorder();
		system.addActionServer(recorder, path(folder), 100);
		try {
			await("the stories added", () -> recorder.last() != null
					&& ids(recorder.last().getAddedStories()).equals(List.of("A", "B", "C")));
			StoryFile[] changed = new StoryFile[3];
			// Each slot starts at -1, so the assert also proves that getStories filled every slot.
			int[] states = new int[] { -1, -1, -1 };
			// getStories fills both arrays in place, story file and state at the same index.
			recorder.last().getStories(changed, states);
			assertEquals(List.of("A", "B", "C"), ids(List.of(changed)));
			assertArrayEquals(new int[] { QueueChangedEvent.STORY_ADDED, QueueChangedEvent.STORY_ADDED,
					QueueChangedEvent.STORY_ADDED }, states);

			// Rewriting B with a new title must be reported as an update of B only.
			story(folder, "B", nsml("Beta again", false));
			await("B updated", () -> ids(recorder.last().getUpdatedStories()).equals(List.of("B")));

			story(folder, "AB", nsml("Inserted", false));
			// Inserting AB must come as one addition, with B and C reported as moved, not updated,
			// since only their places changed.
			await("AB added, B and C moved", () -> ids(recorder.last().getAddedStories()).equals(List.of("AB"))
					&& ids(recorder.last().getMovedStories()).equals(List.of("B", "C")));

			new File(folder, "C").delete();
			await("C deleted", () -> ids(recorder.last().getDeletedStories()).equals(List.of("C")));
		} finally {
			// The action server is removed even if a wait fails, so the system stops reporting to
			// it.
			system.removeActionServer(recorder);
		}
	}

	@Test
	public void builderReportsABrokenConfiguration() throws Exception {
		File file = File.createTempFile("inewsconf", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<inewsconfiguration><system name=\"NEWSROOM\" maxConnections=\"many\">"
				+ "<server host=\"localhost\"/></system></inewsconfiguration>");
		// INewsBuilder's no-argument constructor is not accessible from here, so it is made
		// accessible by reflection.
		Constructor<INewsBuilder> constructor = INewsBuilder.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		INewsBuilder builder = constructor.newInstance();
		try {
			builder.configure(file);
			fail("maxConnections is no number");
		} catch (ConfigurationException e) {
			// The message is two bundle texts followed by the system name.
			assertEquals(Messages.getMessage("INewsBuilder.configurationFileError")
					+ Messages.getMessage("INewsBuilder.maxConInteger") + "NEWSROOM", e.getMessage());
		}
		assertFalse(builder.isConfigured());
	}

	@Test
	public void followsTheStateOfItsServer() throws Exception {
		// Names under .invalid never resolve, so every connection attempt fails.
		INewsSystemImpl system = new INewsSystemImpl("GONE", new FTPConnectionManager(new FTPServer(
				"nohost.invalid", TestSupport.USER, TestSupport.PASSWORD, FTPServer.ALWAYS, 1)));
		try {
			system.getQueue("SHOW.RUNDOWN");
			fail("no server answers");
		} catch (QueueIOException e) {
			// The failed getQueue has moved the system to STATE_DOWN.
			assertEquals(INewsSystemImpl.STATE_DOWN, system.getSystemState());
		}
		try {
			system.addActionServer(new Recorder(), "SHOW.RUNDOWN", 100);
			fail("the system is down");
		} catch (INewsStateException e) {
			// The system name comes first, then the downMessage text.
			assertEquals("GONE" + Messages.getMessage("INewsSystem.downMessage"), e.getMessage());
		}
	}
}
