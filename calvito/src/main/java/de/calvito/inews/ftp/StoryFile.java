package de.calvito.inews.ftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A story entry in an FTP file listing.
 */
public class StoryFile extends FTPFile
{	
	private static final long serialVersionUID = 3720850391262217062L;

	String storyIdentifier;
	String storyLocator;
	String flags;
	boolean floated = false;
	
	/**
	 * Hashcode of the storyLocator field.
	 */
	int locatorHash;
	
	public String getStoryIdentifier()
	{
		return storyIdentifier;
	}

	public String getStoryLocator()
	{
		return storyLocator;
	}
	
	public long getTotalTime()
	{
		return getSize();
	}
	
	public String getFlags()
	{
		return flags;
	}
	
	public boolean isFloated()
	{
		return floated;
	}
	
	public void setFloated(boolean floated)
	{
		this.floated = floated;
	}
	
	public void setFlags(String flags)
	{				
		this.flags = flags;
		// A second flag character 'f' marks the story as floated. Flags shorter than two
		// characters never do, and "fs----" is not floated.
		setFloated(flags.length()>=2&&flags.charAt(1)=='f');		
	}

	protected void setStoryIdentifier(String storyIdentifier)
	{
		this.storyIdentifier = storyIdentifier;
	}

	protected void setStoryLocator(String storyLocator)
	{		
		this.storyLocator = storyLocator;
		// Hash code of a story's story locator. Used for the hashcode of file entries
		try {
			// The locator is read as two hex parts, 8 digits at positions 0-7 and the rest from
			// position 9 on, as in "06880166-0010". Values of up to 8 digits fit in 32 bits, so the
			// shifts add nothing and the hash is their int sum: "00000001-00000002" gives 3.
			long timePart = Long.parseLong(getStoryLocator().substring(0,8),16);
			long extTimePart = Long.parseLong(getStoryLocator().substring(9),16);
			locatorHash = (int)(timePart^timePart>>>32) + (int)(extTimePart^extTimePart>>>32);
		} catch(NumberFormatException | IndexOutOfBoundsException nfe) {
			// Any other locator falls back to its text's hash, so equal locators still hash alike.
			locatorHash = storyLocator.hashCode();
		}
	}
	
	/**
	 * <b>Unsupported</b>
	 * @see org.apache.commons.net.ftp.FTPFile#setRawListing(java.lang.String)
	 */
	public void setRawListing(String rawListing)
	{		
		// Entries are built by the listing parser, so a raw listing cannot be set.
		throw new UnsupportedOperationException(FtpMessages.getMessage("StoryFile.settingListing"));
	}
	
	/**
	 * Two StoryFiles are the same only if their storyLocator is the same.
	 */
	public boolean equals(Object obj)
	{
		// Two StoryFiles are compared by locator only. Other objects fall back to the inherited
		// equality.
		if( obj instanceof StoryFile )
		{
			return ((StoryFile)obj).getStoryLocator().equals(this.getStoryLocator());
		}
		return super.equals(obj);
	}
	
	/**
	 * Returns the hash computed from the storyLocator.
	 */
	public int hashCode()
	{
		return locatorHash;
	}
	
	
}
