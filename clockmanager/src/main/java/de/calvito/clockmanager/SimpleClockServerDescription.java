/*
 * Serializable value holder for a server's id, message and icon; the icon is either given directly
 * or given as a URL that getIcon resolves on first use.
 */
package de.calvito.clockmanager;

import java.io.Serializable;
import java.net.URL;

import javax.swing.Icon;

public class SimpleClockServerDescription implements ClockServerDescription,
		Serializable {
	private static final long serialVersionUID = -8277950152656108450L;

	private Icon icon;

	private String message;

	private String id;

	private URL iconUrl;

	public SimpleClockServerDescription(String id, String message) {
		super();
		this.id = id;
		this.message = message;
	}

	public SimpleClockServerDescription(String id, String message, Icon icon) {
		super();
		this.id = id;
		this.message = message;
		this.icon = icon;
	}

	public SimpleClockServerDescription(String id, String message, URL iconURL) {
		super();
		this.id = id;
		this.message = message;
		this.iconUrl = iconURL;
	}

	@Override
	public Icon getIcon() {
		// A directly given icon takes precedence over the URL. With only a URL, the icon is cached
		// only once loading returns a non-null value, so until then each call tries the URL again.
		if (icon == null && iconUrl != null) {
			icon = loadIcon(iconUrl);
		}
		return icon;
	}

	// Loading icons from a URL is not implemented; always returns null.
	private Icon loadIcon(URL url) {
		return null;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		// A null message falls back to Object's default text of class name and hash.
		if (message != null) {
			return message;
		} else {
			return super.toString();
		}
	}
}
