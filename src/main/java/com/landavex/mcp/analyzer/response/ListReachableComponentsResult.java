package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * What a component may depend on.
 *
 * @param reachableComponents the components every assigning .arc file allows
 */
public record ListReachableComponentsResult(String componentId, List<PerFileReachable> perFile,
        List<String> reachableComponents) {
}
