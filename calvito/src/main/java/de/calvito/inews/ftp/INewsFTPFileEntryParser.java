package de.calvito.inews.ftp;

import de.calvito.inews.InewsLogging;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;

/**
 * Parser for FTP listings as returned by an iNews server. 
 */
public class INewsFTPFileEntryParser implements FTPFileEntryParser
{
	// Abbreviations for months.
	public static final String JAN = "Jan";
	public static final String FEB = "Feb";
	public static final String MAR = "Mar";
	public static final String APR = "Apr";
	public static final String MAY = "May";
	public static final String JUN = "Jun";
	public static final String JUL = "Jul";
	public static final String AUG = "Aug";
	public static final String SEP = "Sep";
	public static final String OCT = "Oct";
	public static final String NOV = "Nov";
	public static final String DEC = "Dec";

	public static final String DIRECTORY_TYPE = "d";

	public static final String QUEUE_TYPE = "q";
	
	/**
	 * Constructor of the FTPFileEntryParser for the iNEWS files.
	 */
	public INewsFTPFileEntryParser()
	{
		super();
	}

	/**
	 * Parses a single entry of an FTP-Directory listing.
	 * @see org.apache.commons.net.ftp.FTPFileEntryParser#parseFTPEntry(java.lang.String)
	 */
	public FTPFile parseFTPEntry(String entry)
	{
		return parseLine(entry);
	}
	
	/**
	 * Returns the next line to be parsed. Subclasses may override this method to handle multi-line entries.
	 */
	public String readNextEntry(BufferedReader reader) throws IOException
	{
		try{
			return reader.readLine();
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
	   
	/**
	 * Preparse the list of messages. Does nothing in this implementation.
	 */
	public List preParse(List original)
	{
		return original;
	}

	/**
	 * Parse a format line from an iNews ls -l command
	 */
	protected FTPFile parseLine(String entry)
	{
		FTPFile f = null;

		// Possible lines:
		// "fs----   nobody nobody      0 Aug 09 08:23       1 dyd:06880166-0010 DR test/ POSTED"
		// "fs-s--   nobody nobody      0 Aug 09 08:23       5 dyd:062c0167-0004      ects K-USA Magnanimous [NAT]"
		// "d------- nobody nobody     17 Aug 12 2005       5 del"
		// "d------- nobody nobody   1220 Aug 12 08:35       5 ORBIT"

		// We do this via StringTokenizer
		StringTokenizer st = new StringTokenizer(entry, " ");
		int i = 0;

		// We have to be careful with the month->java.util.Calendar conversion (January == 0 !)
		int month = -1;
		int day = -1;

		// Only the first eight tokens are read here. The story name, which may contain spaces, is
		// cut from the raw line afterwards.
		while (st.hasMoreElements() && i < 8)
		{
			switch (i++)
			{
				// flags
				case 0 :
					String flags = st.nextToken();
					// Flags starting with "d" give a directory entry. Anything else becomes a
					// StoryFile that keeps its flags.
					if (flags.startsWith(DIRECTORY_TYPE))
					{
						FtpDirectoryEntry dir = new FtpDirectoryEntry();
						f = dir;
					}
					else
					{
						StoryFile sf = new StoryFile();
						sf.setFlags(flags);
						f = sf;
					}
					break;

				// group
				case 1 :
					f.setGroup(st.nextToken());
					break;

				// user
				case 2 :
					String s = st.nextToken();
					// A third token of "d" marks a plain file and "q" a queue shown as a
					// directory. Otherwise the token is stored as user.
					if(s.equals(DIRECTORY_TYPE))
					{
						f.setType(FTPFile.FILE_TYPE);
					}
					else if(s.equals(QUEUE_TYPE))
					{
						// A queue directory
						f.setType(FTPFile.DIRECTORY_TYPE);
					}
					else
					{
						f.setUser(s);
					}
					break;

				// size
				case 3 :
					// A non-numeric size throws NumberFormatException out of parseLine.
					f.setSize(Long.parseLong(st.nextToken()));
					break;

				// month
				case 4 :
					// An unknown month gives -1. Lenient Calendar then rolls the date into
					// December of the previous year.
					month = monthIndex(st.nextToken());
					break;

				// day
				case 5 :
					day = Integer.parseInt(st.nextToken());
					break;

				// time or year
				case 6 :
					String timeOrYear = st.nextToken();
										
					Calendar cal = Calendar.getInstance();					
					int currentMonth = cal.get(Calendar.MONTH);
					
					int cutPoint = timeOrYear.indexOf(":");

					if( cutPoint == -1)
					{
						// Time is a year
						cal.set(Integer.parseInt(timeOrYear), month, day);
						f.setTimestamp(cal);
						break;
					}
					
					// Default: it is a day
					cal.set( (month > currentMonth)?Calendar.getInstance().get(Calendar.YEAR)-1 : Calendar.getInstance().get(Calendar.YEAR),month,day,
						Integer.parseInt(timeOrYear.substring(0,cutPoint)),
						Integer.parseInt(timeOrYear.substring(cutPoint+1,timeOrYear.length())));
					f.setTimestamp(cal);
					break;

				// channel, script, StoryLocator
				case 7 :
					String token = st.nextToken();
					if(f instanceof StoryFile )
					{
						// The token must contain a colon. "dyd:06880166-0010" gives identifier
						// "dyd" and locator "06880166-0010".
						int cutPoint2 = token.indexOf(":");
						((StoryFile)f).setStoryIdentifier(token.substring(0,cutPoint2));
						((StoryFile)f).setStoryLocator(token.substring(cutPoint2+1,token.length()));
					}
					else
					{
						f.setName(token);					
					}

					// done.
					break;
			}
		}

		if(f instanceof StoryFile)
		{
			// The story name is the rest of the line after the story locator, and may itself hold
			// colons.
			String locator = ((StoryFile)f).getStoryLocator();
			int cutHere = (locator == null) ? -1 : entry.indexOf(" ",entry.indexOf(":" + locator));
			if( cutHere == -1 )
			{
				// this could happen if we have not story name, means an empty message
				((StoryFile)f).setName(FtpMessages.getMessage("INewsFTPFileEntryParser.0"));				
			}
			else
			{
				((StoryFile)f).setName(entry.substring(cutHere+1,entry.length()));
			}
		}
		
		return f;
	}

	/**
	 * Converts textual month representations to the corresponding int used in java.util.Calendar.
	 */
	private int monthIndex(String month)
	{
		// Matching is exact and case-sensitive.
		if (month.equals(JAN))
			return Calendar.JANUARY;
		if (month.equals(FEB))
			return Calendar.FEBRUARY;
		if (month.equals(MAR))
			return Calendar.MARCH;
		if (month.equals(APR))
			return Calendar.APRIL;
		if (month.equals(MAY))
			return Calendar.MAY;
		if (month.equals(JUN))
			return Calendar.JUNE;
		if (month.equals(JUL))
			return Calendar.JULY;
		if (month.equals(AUG))
			return Calendar.AUGUST;
		if (month.equals(SEP))
			return Calendar.SEPTEMBER;
		if (month.equals(OCT))
			return Calendar.OCTOBER;
		if (month.equals(NOV))
			return Calendar.NOVEMBER;
		else
			if (month.equals(DEC))
			return Calendar.DECEMBER;
		return -1;
	}	

}
