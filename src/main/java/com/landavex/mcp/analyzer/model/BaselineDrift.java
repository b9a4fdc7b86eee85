package com.landavex.mcp.analyzer.model;

/**
 * A saved baseline whose module scope no longer matches the configuration, or which records none.
 *
 * @param active whether it is the active session baseline
 * @param reason what drifted, or why it cannot be checked
 */
public record BaselineDrift(String name, boolean active, Status status, String reason) {

    /** DRIFTED: its scope differs from the configured modules; UNVERIFIABLE: it records no scope. */
    public enum Status { DRIFTED, UNVERIFIABLE }
}
