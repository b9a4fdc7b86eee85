package com.landavex.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The version and build date the build stamped into the classpath resource {@value #RESOURCE}. */
public final class ServerVersion
{
    private static final String RESOURCE = "/server-version.properties";
    private static final String UNKNOWN = "unknown";
    private static final Properties STAMP = load();

    private ServerVersion()
    {
    }

    public static String version()
    {
        return STAMP.getProperty("version", UNKNOWN);
    }

    public static String buildDate()
    {
        return STAMP.getProperty("buildDate", UNKNOWN);
    }

    /** Version and build date for a human reader. */
    public static String describe()
    {
        return version() + " (built " + buildDate() + ")";
    }

    private static Properties load()
    {
        Properties properties = new Properties();
        try (InputStream in = ServerVersion.class.getResourceAsStream(RESOURCE))
        {
            if (in != null)
            {
                properties.load(in);
            }
        }
        catch (IOException e)
        {
            // An unreadable stamp leaves both values unknown.
        }
        return properties;
    }
}
