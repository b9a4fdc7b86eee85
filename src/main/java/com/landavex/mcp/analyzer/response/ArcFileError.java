package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * A {@code .arc} file that failed to load.
 *
 * @param inForce whether a previous load of this file is still in effect
 */
public record ArcFileError(String file, List<String> errors, InForce inForce) {

    public enum InForce { PREVIOUS, NONE }

    public ArcFileError {
        // Stores an unmodifiable copy. A null list or a null element throws NullPointerException.
        errors = List.copyOf(errors);
    }
}
