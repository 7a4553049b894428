/*
 * Serializable value object naming a clock server, with a description text and an optional icon
 * given directly or as a URL. getIcon loads a URL-only icon on first call and keeps the result.
 * toString prefers the description text and falls back to Object's default when it is null.
 */
package de.calvito.clockmanager;

import java.io.Serializable;
import java.net.URL;

import javax.swing.Icon;

public class DefaultServerDescription implements ServerDescription,
        Serializable {

    private static final long serialVersionUID = -8277950152656108450L;

    /**
     * Set by one constructor or filled from iconUrl in getIcon; while loading yields null, each
     * call tries again.
     */
    private Icon icon;

    private String description;

    private String name;

    private URL iconUrl;

    public DefaultServerDescription(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public DefaultServerDescription(String name, String description, Icon icon) {
        this.name = name;
        this.description = description;
        this.icon = icon;
    }

    public DefaultServerDescription(String name, String description, URL iconUrl) {
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
    }

    /**
     * (non-Javadoc)
     *
     * @see de.calvito.clockmanager.ServerDescription#getIcon()
     */
    public Icon getIcon() {

        if (icon == null && iconUrl != null) {
            icon = loadIcon(iconUrl);
        }

        return icon;
    }

    private Icon loadIcon(URL iconUrl) {
        /* Icon loading is not implemented. */
        return null;
    }

    /**
     * (non-Javadoc)
     *
     * @see de.calvito.clockmanager.ServerDescription#getDescription()
     */
    public String getDescription() {

        return description;
    }

    /**
     * (non-Javadoc)
     *
     * @see de.calvito.clockmanager.ServerDescription#getName()
     */
    public String getName() {
        return name;
    }

    public String toString() {
        if (description != null) {
            return description;
        } else {
            return super.toString();
        }
    }
}
