package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * An artifact connector as written, with the interfaces it reaches as {@code Artifact.Interface}.
 */
public record ConnectorDescription(String name, List<String> includes, List<String> excludes,
        List<String> reachableInterfaces) {
}
