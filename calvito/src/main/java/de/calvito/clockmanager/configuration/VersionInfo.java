package de.calvito.clockmanager.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo
{
    static String       VERSION_FILE = "version.txt";
    static Properties   properties   = null;

    static final String REVISION_KEY = "revision";
    static final String REVDATE_KEY = "revdate";
    static final String REVURL_KEY = "revurl";
    static final String REVRANGE_KEY = "revrange";
    static final String CURTIME_KEY = "curtime";
    static final String MODS_KEY = "mods";
    static final String MIXED_KEY = "mixed";

    /**
     * Caches the properties after the first successful load. A missing resource or a read error
     * leaves the cache null, so the next call tries again.
     */
    private static Properties loadProperties()
    {
        if (properties == null)
        {
            InputStream is = VersionInfo.class.getResourceAsStream("/" + VERSION_FILE);
            if (is == null)
            {
                return null;
            }
            properties = new Properties();
            try
            {
                properties.load(is);
            }
            catch(IOException ioe)
            {
                properties = null;
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch(IOException ioe)
                {
                    // the properties are read already
                }
            }
        }
        return properties;
    }
    /**
     * provides verbose information about the version.
     * @return the tag name (or TRUNK if not built from a tag) followed by " rev. " and the revision<br>
     *         If no versioning info is available "No version information available." will be returned
     */
    public static String getVersionString()
    {
        String versionString = "";
        Properties props = loadProperties();
        if (props == null)
        {
            return "No version information available.";
        }

        // the tag name is taken from the revision url
        Object url = properties.get(REVURL_KEY);
        // A missing revurl adds nothing, so the result may start with " rev. " or be empty.
        if (url != null)
        {
            // The tag name is the path segment after "/ClockManager/tags/", which is 19 characters
            // long. Example: ".../ClockManager/tags/R1_2/src" gives "R1_2", and so does a URL that
            // ends with the tag.
            int index = url.toString().indexOf("/ClockManager/tags/");
            if (index == -1)
            {
                // Trunk
                versionString += "TRUNK";
            }
            else
            {
                int end = url.toString().indexOf("/", index + 19);
                versionString += (end == -1) ? url.toString().substring(index + 19)
                        : url.toString().substring(index + 19, end);
            }
        }
        Object rev = properties.get(REVISION_KEY);
        if (rev != null)
        {
            versionString += " rev. " + rev.toString();
        }
        return versionString;
    }
}
