package com.landavex.foundation;

import java.util.regex.Pattern;

/**
 * A wildcard pattern matched against a whole name that break characters divide into segments:
 * '**' matches anything, '*' anything within one segment, '?' one character other than a break
 * character; every other character stands for itself.
 */
public final class CustomPattern
{
    private final Pattern m_pattern;

    private CustomPattern(final Pattern pattern)
    {
        m_pattern = pattern;
    }

    /**
     * @param breakCharacters the characters that divide a name into segments
     * @param ignoreCase whether letters match regardless of case
     * @param strip whether the pattern is stripped of surrounding white space first
     */
    public static CustomPattern compileWildcardPattern(final String pattern, final String breakCharacters,
        final boolean ignoreCase, final boolean strip)
    {
        String text = strip ? pattern.strip() : pattern;
        String segment = breakCharacters.isEmpty() ? "." : "[^" + Pattern.quote(breakCharacters) + "]";
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '*' && i + 1 < text.length() && text.charAt(i + 1) == '*')
            {
                regex.append(".*");
                i++;
            }
            else if (c == '*')
            {
                regex.append(segment).append('*');
            }
            else if (c == '?')
            {
                regex.append(segment);
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return new CustomPattern(Pattern.compile(regex.toString(),
            ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL));
    }

    /** Whether the whole name matches. */
    public boolean matches(final String name)
    {
        return m_pattern.matcher(name).matches();
    }
}
