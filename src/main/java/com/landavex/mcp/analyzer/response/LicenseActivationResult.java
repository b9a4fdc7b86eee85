package com.landavex.mcp.analyzer.response;

/**
 * The outcome of activating a license with the running server.
 *
 * @param evaluation whether the license activated is an evaluation one
 * @param expiration the date it ends on (<code>yyyy-MM-dd</code>), or
 *        <code>null</code> when it has none
 * @param message what to tell the user about it
 */
public record LicenseActivationResult(boolean evaluation, String expiration, String message)
{
}
