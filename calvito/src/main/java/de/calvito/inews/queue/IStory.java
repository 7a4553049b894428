/*
 * A story held as NSML text that can also be returned as XML.
 */
package de.calvito.inews.queue;

public interface IStory {

	public String getNSML();

	public void setNSML(String nsml);

	public String getXML() throws StoryIOException;
}
