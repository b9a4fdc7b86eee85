package com.landavex.mcp.analyzer.model;

import java.util.List;

/**
 * Nodes that joined or left non-tolerated cycles, and separately tolerated ones, sorted.
 */
public record CycleMembershipDelta(List<String> added, List<String> removed, List<String> toleratedAdded,
        List<String> toleratedRemoved) {
}
