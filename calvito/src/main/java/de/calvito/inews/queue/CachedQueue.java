package de.calvito.inews.queue;

import de.calvito.inews.InewsLogging;
import de.calvito.inews.ftp.FtpConnectionProvider;
import de.calvito.inews.ftp.StoryFile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Queue that keeps downloaded stories keyed by their StoryFile and drops entries whose file no
 * longer appears in a listing.
 */
public class CachedQueue extends Queue {

	private Hashtable cache = new Hashtable();

	/**
	 * Constructs a virtual object for a queue specified with the given parameters.
	 * @param pathName A full qualified query name.
	 * @param serverName A unique identifier of the server that stores the queue.
	 */
	public CachedQueue(String pathName, String serverName, FtpConnectionProvider ftpServer) {
		super(pathName, serverName, ftpServer);
	}

	/**
	 * Returns all stories in this queue.
	 * @throws QueueIOException Thrown if a problem occurs while communicating with the remote queue.
	 */
	public IStory[] getStories() throws QueueIOException {
		try {
			return getStories(getStoryFiles());
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public IStory[] getStories(StoryFile[] stories) throws QueueIOException {
		try {
			IStory[] publicStories = new IStory[stories.length];
			for (int i = 0; i < stories.length; i++) {
				publicStories[i] = getStory(stories[i]);
			}
			return publicStories;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public IStory getStory(StoryFile ftpFile) throws QueueIOException {
		try {
			IStory story = (IStory) cache.get(ftpFile);
			if (story != null) {
				return story;
			}

			try {
				story = super.getStory(ftpFile);
			} catch (QueueIOException e) {
				throw e;
			} finally {
				// Runs even when the download throws. In that case story is null, so any old entry
				// for this file is removed rather than kept.
				putInCache(ftpFile, story);
			}
			return story;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public StoryFile[] getStoryFiles() throws QueueIOException {
		try {
			StoryFile[] files = super.getStoryFiles();
			// Prunes cached stories whose identifier and locator pair is missing from the fresh
			// listing. A story whose locator changed loses its old entry this way.
			for (Enumeration e = cache.keys(); e.hasMoreElements(); ) {
				StoryFile fileInCache = (StoryFile) e.nextElement();
				int i;
				for (i = 0; i < files.length; i++) {
					if (files[i].getStoryIdentifier().equals(fileInCache.getStoryIdentifier())
							&& files[i].getStoryLocator().equals(fileInCache.getStoryLocator())) {
						break;
					}
				}
				// The inner loop reached the end without a match.
				if (i == files.length) {
					removeFromCache(fileInCache);
				}
			}
			return files;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	private void putInCache(StoryFile ftpFile, IStory story) {
		if (story != null) {
			cache.put(ftpFile, story);
		} else {
			removeFromCache(ftpFile);
		}
	}

	private void removeFromCache(StoryFile key) {
		cache.remove(key);
	}
}
