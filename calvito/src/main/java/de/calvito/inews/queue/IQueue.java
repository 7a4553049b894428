/*
 * Describes a remote queue of stories: list its story files, fetch one, several or all stories,
 * add stories, and check that the queue exists.
 */
package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;

public interface IQueue {

	public String getQueueName();

	public StoryFile[] getStoryFiles() throws QueueIOException;

	public IStory getStory(StoryFile storyFile) throws QueueIOException;

	public IStory[] getStories() throws QueueIOException;

	public IStory[] getStories(StoryFile[] stories) throws QueueIOException;

	public void addStory(IStory story) throws QueueIOException;

	public void addStories(IStory[] stories) throws QueueIOException;

	public boolean exists() throws QueueIOException;
}
