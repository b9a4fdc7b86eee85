/*
 * Guards that throw an IllegalArgumentException when an argument is null or, for strings, empty.
 */
package com.landavex.license.utilities;

/** Argument checks that fail with an IllegalArgumentException. */
public final class ExceptionUtility
{
    private ExceptionUtility()
    {
    }

    public static void assureNotNull(final Object value, final String message)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assureNotEmpty(final String value)
    {
        // A string of white space only, such as " ", passes.
        if (value == null || value.isEmpty())
        {
            throw new IllegalArgumentException("String must not be empty");
        }
    }
}
