/*
 * Serializable status text paired with an int severity from the LEVEL_ constants, 0 to 2; the
 * constructor stores any int unchecked.
 */
package de.calvito.clockmanager.event;

import java.io.Serializable;

public class StatusMessage implements Serializable {
    
	private static final long serialVersionUID = -6876639790541165144L;
	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_WARNING = 1;
	public static final int LEVEL_ERROR = 2;
	
	private String text;
	private int level;

	public StatusMessage(String message, int level) {
		this.text = message;
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	public String getText() {
		return text;
	}
}
