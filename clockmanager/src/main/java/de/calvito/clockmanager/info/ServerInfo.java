/*
 * Describes a server by name, description and entries, the entries as a java.awt.List.
 */
package de.calvito.clockmanager.info;

import java.awt.List;

public interface ServerInfo {
	public String getName();
	public String getDescription();
	public List getEntries();

}
