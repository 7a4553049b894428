/*
 * Describes a remote directory that can list its entries, tell whether it holds a given queue or
 * sub-directory, and report whether it exists.
 */
package de.calvito.inews.queue;

import de.calvito.inews.ftp.FtpDirectoryEntry;

public interface IDirectory {

	public FtpDirectoryEntry[] list() throws QueueIOException;

	public boolean containsQueue(String path) throws QueueIOException;

	public boolean containsDirectory(String path) throws QueueIOException;

	public String getPathName();

	public boolean exists() throws QueueIOException;
}
