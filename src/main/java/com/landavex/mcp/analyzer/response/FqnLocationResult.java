package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * Where an FQN is located, grouped by component with per-file locations.
 */
public record FqnLocationResult(String fqn, List<ComponentLocation> components) {

    /**
     * Groups the per-file locations under one filterName.
     */
    public record ComponentLocation(String filterName, List<PerFileComponentLocation> perFile) {}
}
