package com.landavex.license.utilities;

import java.util.Locale;

/** Facts about the operating system this process runs on. */
public final class Platform
{
    private Platform()
    {
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isMacOs()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /** The PATH environment variable, or null when it is not set. */
    public static String getPath()
    {
        return System.getenv("PATH");
    }

    /** File names differ by case everywhere but on Windows and macOS. */
    public static boolean isOperatingSystemCaseSensitive()
    {
        return !isWindows() && !isMacOs();
    }
}
