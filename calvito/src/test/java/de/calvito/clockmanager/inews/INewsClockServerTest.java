/*
 * Checks how INewsClockServer turns a rundown's stories into its three clocks (count-down,
 * hard-out and over/under) or into a warning when the timing cannot be read. clocks builds a fresh
 * server for the TEST RUNDOWN queue and feeds it a QueueChangedEvent with the given queue. It
 * returns the descriptions of the server's event and keeps the server in a field, so message
 * checks can read it afterwards. Rundown holds its stories as NSML in memory, while the first test
 * reads a queue folder through an FTPConnectionManager. Air-dates are epoch seconds, and
 * back-times are seconds after today's local midnight.
 */
package de.calvito.clockmanager.inews;

import static de.calvito.TestSupport.newQueue;
import static de.calvito.TestSupport.nsml;
import static de.calvito.TestSupport.path;
import static de.calvito.TestSupport.standIn;
import static de.calvito.TestSupport.story;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockDescription;
import de.calvito.inews.ftp.FTPConnectionManager;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.queue.CachedQueue;
import de.calvito.inews.queue.IStory;
import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.SimpleStory;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

public class INewsClockServerTest {

	/** Seconds of now and of today's local midnight. */
	final long now = System.currentTimeMillis() / 1000;
	/**
	 * Epoch seconds of today's local midnight; now - midnight + n is a back-time n seconds from
	 * now, as the back-time fields expect.
	 */
	final long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();

	/**
	 * A queue whose stories are held here instead of on a server.
	 */
	static class Rundown extends CachedQueue {
		/**
		 * Built once from the NSML strings; getStories hands back this same array without touching
		 * any server.
		 */
		final IStory[] stories;

		Rundown(String... nsml) {
			// Gets null where the first test passes an FTPConnectionManager, so the stories come
			// only from the overridden getStories.
			super("TEST", "RUNDOWN", null);
			stories = new IStory[nsml.length];
			for (int i = 0; i < nsml.length; i++) {
				stories[i] = new SimpleStory();
				stories[i].setNSML(nsml[i]);
			}
		}

		public IStory[] getStories() {
			return stories;
		}
	}

	INewsClockServer server;

	IClockDescription[] clocks(CachedQueue queue) throws Exception {
		// A new server on each call, so nothing from an earlier rundown in the same test carries
		// over.
		server = new INewsClockServer("TEST", "RUNDOWN", 1);
		// The event lists no changed story files, so the server can only take its clocks from the
		// stories of the event's queue.
		server.queueChanged(new QueueChangedEvent(queue, new StoryFile[0], new int[0]));
		return server.getClockServerEvent().getDescriptions();
	}

	/**
	 * A warning means no descriptions at all, and a message of type warning with the key's text.
	 */
	void assertWarning(String key, String... rundown) throws Exception {
		assertNull(clocks(new Rundown(rundown)));
		ClockMessage message = server.getClockServerMessage();
		assertEquals(MessageBundle.getMessage(key), message.getText());
		assertEquals(ClockMessage.TYPE_WARNING, message.getType());
	}

	/**
	 * Seconds written as a plain decimal number, the form used here for air-date and back-time
	 * fields.
	 */
	String at(long second) {
		return Long.toString(second);
	}

	@Test
	public void computesItsThreeClocksFromARundown() throws Exception {
		File folder = newQueue("CLOCKS");
		story(folder, "1", nsml("Opener", false, "air-date", at(now - 100), "total-time", "60"));
		story(folder, "2", nsml("Report", false, "air-date", at(now - 20), "audio-time", "90", "runs-time", "30"));
		story(folder, "3", nsml("Weather", false, "tape-time", "45"));
		story(folder, "4", nsml("Close", false, "total-time", "15", "back-time", at(now - midnight + 600)));

		IClockDescription[] clocks = clocks(new CachedQueue("STANDIN", path(folder),
				new FTPConnectionManager(standIn(1))));

		assertNull(server.getClockServerMessage());
		// The report's air-date of now - 20 is later than the opener's now - 100, so the report is
		// on air and the opener counts for nothing.
		assertEquals(3, clocks.length);
		// Count-down of the report on air: 120 s from its air-date, 20 s ago.
		assertEquals(100000, clocks[0].getOffset(), 2000);
		assertEquals(System.currentTimeMillis(), clocks[0].getTime(), 2000);
		assertFalse(clocks[0].isActive());
		// Hard-out: the back-time of the close, ten minutes from now.
		assertEquals(600000, clocks[1].getOffset(), 2000);
		// Over/under from the report's planned end: 620 s to the back-time less 120 + 45 s.
		assertEquals((now - 20 + 120) * 1000, clocks[2].getTime());
		assertEquals(455000, clocks[2].getOffset());
	}

	@Test
	public void warnsWhenTheTimingCannotBeRead() throws Exception {
		// No air-date field in any story gives noAirDateField.
		assertWarning("INewsClockServer.noAirDateField", nsml("A", false, "total-time", "60"));
		// An empty air-date and one written with a leading @ both count as not started, although a
		// back-time with a leading @ is read, as a later test shows.
		assertWarning("INewsClockServer.showTimingNotStarted", nsml("A", false, "air-date", "", "total-time", "60"),
				nsml("B", false, "air-date", "@" + now, "total-time", "60"));
		// An air-date without any time field gives noTimeFields; total-time "1m" is no number and
		// gives incorrectFieldContents.
		assertWarning("INewsClockServer.noTimeFields", nsml("A", false, "air-date", at(now)));
		assertWarning("INewsClockServer.incorrectFieldContents", nsml("A", false, "air-date", at(now), "total-time", "1m"));
	}

	@Test
	public void latestAirDateIsOnAirAndItsOwnPartsMakeItsTime() throws Exception {
		IClockDescription[] clocks = clocks(new Rundown(
				nsml("A", false, "air-date", at(now - 50), "total-time", "600"),
				nsml("B", false, "air-date", at(now - 10), "audio-time", "20", "runs-time", "x", "tape-time", "5"),
				nsml("C", false, "air-date", at(now - 30), "total-time", "600")));
		// B has the latest air-date (now - 10), so it is on air although it is listed second. Its
		// time is audio 20 + tape 5 = 25 s, since the unreadable runs-time is skipped, and 25 - 10
		// = 15 s remain. The total-times of A and C play no part.
		assertEquals(15000, clocks[0].getOffset(), 2000);
		// No story has a back-time, so hard-out and over/under are null.
		assertNull(clocks[1]);
		assertNull(clocks[2]);
	}

	@Test
	public void backTimeMayStartWithAnAtAndUnreadableOnesAreSkipped() throws Exception {
		// 300 s from now, written with a leading @ in story C.
		long backTime = now - midnight + 300;
		IClockDescription[] clocks = clocks(new Rundown(
				nsml("A", false, "air-date", at(now), "total-time", "60"),
				nsml("B", false, "total-time", "30", "back-time", "soon"),
				nsml("C", false, "total-time", "30", "back-time", "@" + backTime)));
		// B's back-time "soon" cannot be read and is skipped, so the hard-out comes from C, 300 s
		// ahead.
		assertEquals(300000, clocks[1].getOffset(), 2000);
		// 300 s to the back-time less the opener's 60 s and B's 30 s.
		assertEquals(210000, clocks[2].getOffset());
	}

	@Test
	public void floatedStoriesCountOnlyWhenTheStoryOnAirFloats() throws Exception {
		long floatBackTime = now - midnight + 200;
		long backTime = now - midnight + 400;
		String floated = nsml("F", true, "total-time", "100", "back-time", at(floatBackTime));
		String close = nsml("Z", false, "total-time", "10", "back-time", at(backTime));

		IClockDescription[] clocks = clocks(new Rundown(nsml("A", false, "air-date", at(now), "total-time", "60"),
				floated, nsml("B", false, "total-time", "40"), close));
		// The hard-out takes the first back-time, the over/under the first one not floated.
		assertEquals(200000, clocks[1].getOffset(), 2000);
		// Over/under: Z's back-time is 400 s ahead, less A's 60 s and B's 40 s, which leaves 300
		// s; the floated F's 100 s and Z's own 10 s are not counted.
		assertEquals((400 - 60 - 40) * 1000, clocks[2].getOffset());

		clocks = clocks(new Rundown(nsml("A", true, "air-date", at(now), "total-time", "60"),
				floated, nsml("B", false, "total-time", "40"), close));
		// With A floated, F counts: the over/under ends at F's back-time, 200 s ahead, less A's 60
		// s, which leaves 140 s.
		assertEquals((200 - 60) * 1000, clocks[2].getOffset());

		clocks = clocks(new Rundown(nsml("A", false, "air-date", at(now), "total-time", "60"), floated));
		// Only the floated F has a back-time, so neither hard-out nor over/under is given, though
		// the array still has three entries.
		assertEquals(3, clocks.length);
		assertNull(clocks[1]);
		assertNull(clocks[2]);
	}
}
