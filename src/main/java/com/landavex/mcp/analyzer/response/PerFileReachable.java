package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * A component's artifact and connectors (short names) in one .arc file; both null when unassigned.
 */
public record PerFileReachable(String file, ReachableStatus status, String artifactName, List<String> connectors) {
}
