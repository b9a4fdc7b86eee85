package com.landavex.license.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Loggers backed by java.util.logging, which writes to stderr and so keeps the MCP stream on stdout clean. */
public final class LoggerFactory
{
    private LoggerFactory()
    {
    }

    public static ILogger getLogger(final Class<?> owner)
    {
        Logger logger = Logger.getLogger(owner.getName());
        return (message, throwable) -> logger.log(Level.SEVERE, message, throwable);
    }
}
