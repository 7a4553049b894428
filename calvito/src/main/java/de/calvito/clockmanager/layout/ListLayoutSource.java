package de.calvito.clockmanager.layout;

import java.util.List;

/**
 * <p>
 * Implemented by sources for {@link ListLayout}s.
 * 
 */
public interface ListLayoutSource {
	
	/**
	 * Returns a list of strings, e.g. texts or IDs. This is needed when the list layout is used.
	 */
	public List getItems();
	/**
	 * Returns a description e.g. from the current segment or current title 
	 */
	public String getDescription();
	/**
	 * Returns the name of the story
	 */
	public String getTitle();

}
