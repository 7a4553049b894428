/*
 * Feeds INewsFTPFileEntryParser single listing lines and checks the entries it builds. Lines whose
 * third column is d or q become FtpDirectoryEntry objects and lines starting with f become
 * StoryFile objects. The tests cover names, sizes, flags, timestamps and the way stories compare
 * by their locator.
 */
package de.calvito.inews.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;

public class INewsFTPFileEntryParserTest {

	INewsFTPFileEntryParser parser = new INewsFTPFileEntryParser();

	@Test
	public void directoryAndQueueLines() {
		// The third column decides the type: d gives a plain file entry and q a directory. The
		// number after it becomes the size, 17 here.
		FtpDirectoryEntry directory = (FtpDirectoryEntry) parser.parseFTPEntry("d------- nobody d 17 Aug 12 2005 .DEL");
		assertEquals(FTPFile.FILE_TYPE, directory.getType());
		assertFalse(directory.isSubdirectory());
		assertEquals(".DEL", directory.getName());
		assertEquals(17, directory.getSize());

		FtpDirectoryEntry queue = (FtpDirectoryEntry) parser.parseFTPEntry("d------- nobody q 1220 Aug 12 08:35 .ORBIT");
		assertEquals(FTPFile.DIRECTORY_TYPE, queue.getType());
		assertTrue(queue.isSubdirectory());
		assertEquals(".ORBIT", queue.getName());
	}

	@Test
	public void storyLines() {
		// The field after the time splits at its colon into identifier and locator, and the rest
		// of the line, spaces included, is the name.
		StoryFile story = (StoryFile) parser.parseFTPEntry("fs-s-- nobody nobody 0 Aug 09 08:23 dyd:062c0167-00040a10 K-USA Magnanimous [NAT]");
		assertEquals("dyd", story.getStoryIdentifier());
		assertEquals("062c0167-00040a10", story.getStoryLocator());
		assertEquals("K-USA Magnanimous [NAT]", story.getName());
		assertEquals("fs-s--", story.getFlags());
		assertFalse(story.isFloated());
		// The only difference from the line above is the second flag character: f marks a floated
		// story and s does not.
		assertTrue(((StoryFile) parser.parseFTPEntry("ff---- nobody nobody 0 Aug 09 08:23 x:00000001-00000002 Float")).isFloated());
		// A story line with no name gets the bundle text under INewsFTPFileEntryParser.0. A colon
		// inside a name does not split it again.
		assertEquals(FtpMessages.getMessage("INewsFTPFileEntryParser.0"),
				parser.parseFTPEntry("fs---- nobody nobody 0 Aug 09 08:23 x:00000001-00000002").getName());
		assertEquals("News: the headlines",
				parser.parseFTPEntry("fs---- nobody nobody 0 Aug 09 08:23 x:00000001-00000002 News: the headlines").getName());
		// A short second part of the locator, as in the parser's own sample lines.
		StoryFile shortLocator = (StoryFile) parser.parseFTPEntry("fs---- nobody nobody 0 Aug 09 08:23 dyd:06880166-0010 DR test/ POSTED");
		assertEquals("06880166-0010", shortLocator.getStoryLocator());
		// The hash code adds the two hex halves of the locator: 0x06880166 plus 0x10.
		assertEquals(0x06880166 + 0x10, shortLocator.hashCode());
	}

	@Test
	public void timeOrYear() {
		// A year in place of a time gives that year, with the month and day taken from the line.
		Calendar year = parser.parseFTPEntry("d------- nobody d 0 Aug 12 2005 .OLD").getTimestamp();
		assertEquals(2005, year.get(Calendar.YEAR));
		assertEquals(Calendar.AUGUST, year.get(Calendar.MONTH));
		assertEquals(12, year.get(Calendar.DAY_OF_MONTH));

		Calendar now = Calendar.getInstance();
		String month = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
		// A time in place of the year gives the current year, with the hour and minute taken from
		// the line.
		Calendar time = parser.parseFTPEntry("d------- nobody d 0 " + month + " 01 08:35 .NOW").getTimestamp();
		assertEquals(now.get(Calendar.YEAR), time.get(Calendar.YEAR));
		assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
		assertEquals(35, time.get(Calendar.MINUTE));

		// A month after the current one lies in the year before.
		if (now.get(Calendar.MONTH) < Calendar.DECEMBER) {
			now.add(Calendar.MONTH, 1);
			String later = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
			Calendar last = parser.parseFTPEntry("d------- nobody d 0 " + later + " 01 08:35 .LAST").getTimestamp();
			assertEquals(now.get(Calendar.YEAR) - 1, last.get(Calendar.YEAR));
		}
	}

	@Test
	public void storyFilesAreTheSameByLocator() {
		StoryFile a = (StoryFile) parser.parseFTPEntry("fs---- nobody nobody 0 Aug 09 08:23 a:00000001-00000002 One");
		StoryFile b = (StoryFile) parser.parseFTPEntry("fs---- nobody nobody 0 Aug 09 08:23 b:00000001-00000002 Two");
		StoryFile c = (StoryFile) parser.parseFTPEntry("fs---- nobody nobody 0 Aug 09 08:23 a:00000001-00000003 One");
		// Equality and hash go by the locator alone. a and b differ in identifier and name but
		// share 00000001-00000002, so both hash to 1 plus 2, which is 3. c differs in the second
		// half of its locator, so it is not equal to a.
		assertEquals(a, b);
		assertEquals(3, a.hashCode());
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, c);
	}
}
