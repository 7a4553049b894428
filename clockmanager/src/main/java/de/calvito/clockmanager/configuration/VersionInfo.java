/*
 * Builds a short version text from a version.txt properties resource at the classpath root, which
 * is loaded once and cached in a static field.
 */
package de.calvito.clockmanager.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {

	static String fileName = "version.txt";
	static Properties properties = null;

	static final String REVISION_KEY = "revision";
	static final String REVDATE_KEY = "revdate";
	static final String REVURL_KEY = "revurl";
	static final String REVRANGE_KEY = "revrange";
	static final String CURTIME_KEY = "curtime";
	static final String MODS_KEY = "mods";
	static final String MIXED_KEY = "mixed";

	private static Properties loadProperties() {
		if (properties == null) {
			InputStream is = VersionInfo.class.getResourceAsStream("/"
					+ VersionInfo.fileName);
			// A missing resource leaves properties null, so the next call searches for it again.
			if (is == null) {
				return null;
			}
			properties = new Properties();
			try {
				properties.load(is);
			} catch (IOException e) {
				// A read error also leaves the cache null, so getVersion then reports that no
				// version information is available.
				properties = null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// the properties are read already
				}
			}
		}
		return properties;
	}

	public static String getVersion() {
		// With neither a revurl entry nor a revision entry the result is the empty string; with
		// both present it reads like "mytag rev. 123".
		String ret = "";
		if (loadProperties() == null) {
			return "No version information available.";
		}
		Object url = loadProperties().get(REVURL_KEY);
		if (url != null) {
			// For a revurl ".../ClockManager/tags/mytag/src" or ".../ClockManager/tags/mytag" the
			// text becomes "mytag". A URL without the tags segment gives "TRUNK".
			int pos = url.toString().indexOf("/ClockManager/tags/");
			if (pos == -1) {
				ret += "TRUNK";
			} else {
				pos += "/ClockManager/tags/".length();
				int end = url.toString().indexOf("/", pos);
				ret += (end == -1) ? url.toString().substring(pos) : url.toString().substring(pos, end);
			}
		}
		Object revision = loadProperties().get(REVISION_KEY);
		if (revision != null) {
			ret += " rev. ";
			ret += revision.toString();
		}
		return ret;
	}

}
