package com.landavex.mcp.analyzer.response;

/**
 * A component's location in one .arc file; {@code artifactName} and {@code description} are null
 * unless it is assigned.
 */
public record PerFileComponentLocation(String file, ComponentLocationStatus status, String artifactName,
        PerFileArtifactDescription description) {
}
