/*
 * Serializable text message with a severity type, delivered to clock listeners through
 * updateMessage.
 */
package de.calvito.clockmanager.event;

import java.io.Serializable;

public class ClockMessage implements Serializable
{

	private static final long serialVersionUID = -6876639790541165144L;

	/**
	 * Severity codes for the type field. The constructor does not check that a given type is one
	 * of these three values.
	 */
	public static final int TYPE_INFO = 0;

    public static final int TYPE_WARNING = 1;

    public static final int TYPE_ERROR = 2;
    
    private String text;

    private int type;
    
    public ClockMessage(String text, int type)
    {
        this.text = text;
        this.type = type;
    }

    /**
     * @return Returns the type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return Returns the text.
     */
    public String getText()
    {
        return text;
    }

   
}
