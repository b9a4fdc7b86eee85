package com.landavex.mcp.analyzer.response;

/**
 * A type named by its fully-qualified name; a new one does not exist yet and is placed in
 * {@code module}, which is null otherwise.
 */
public record DependencyEndpoint(String fqn, String module, boolean isNew) {
}
