/*
 * Describes a clock server by its id, message and icon.
 */
package de.calvito.clockmanager;

import javax.swing.Icon;

public interface ClockServerDescription {
	public abstract String getId();

	public abstract String getMessage();

	public Icon getIcon();
}
