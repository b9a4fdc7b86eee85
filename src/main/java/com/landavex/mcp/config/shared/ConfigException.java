package com.landavex.mcp.config.shared;

/** The configuration cannot be read, validated, generated or written; the message stands alone. */
public class ConfigException extends Exception
{
    public ConfigException(final String message)
    {
        super(message);
    }

    public ConfigException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
