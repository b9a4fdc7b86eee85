package com.landavex.foundation;

/** Small helpers for file names and path strings. */
public final class FileUtility
{
    private FileUtility()
    {
    }

    /** The path with every separator written as '/'. */
    public static String convertPathToUniversalForm(final String path)
    {
        return path.replace('\\', '/');
    }

    /** Whether the file name ends with the extension, given with its dot; case is ignored. */
    public static boolean hasExtension(final String fileName, final String extension)
    {
        return fileName.regionMatches(true, fileName.length() - extension.length(), extension, 0, extension.length());
    }
}
