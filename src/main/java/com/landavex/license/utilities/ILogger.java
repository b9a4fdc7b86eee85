package com.landavex.license.utilities;

/** Where the licensing code reports what went wrong. */
public interface ILogger
{
    void error(String message, Throwable throwable);
}
