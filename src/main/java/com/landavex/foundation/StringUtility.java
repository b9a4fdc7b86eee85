/*
 * Turns a mixed-case word into words separated by spaces, putting a space before each capital that
 * follows a non-capital and lowering that capital.
 */
package com.landavex.foundation;

/** Small helpers for strings. */
public final class StringUtility
{
    private StringUtility()
    {
    }

    /** "ImplementsInterface" becomes "Implements interface". */
    public static String convertMixedCaseToHumanizedString(final String mixedCase)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mixedCase.length(); i++)
        {
            char c = mixedCase.charAt(i);
            // A run of capitals stays joined, so "ABCDef" comes back unchanged; a first character
            // is never split off.
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(mixedCase.charAt(i - 1)))
            {
                text.append(' ').append(Character.toLowerCase(c));
            }
            else
            {
                text.append(c);
            }
        }
        return text.toString();
    }
}
