package com.landavex.mcp.analyzer.response;

import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;

/**
 * The shortest dependency path between two components.
 *
 * @param length the number of hops; 0 when not found
 * @param nodes the path's nodes, endpoints included; empty when not found
 */
public record TraceDependencyResult(String from, String to, boolean found, int length, List<String> nodes,
        List<Hop> hops) {

    /** One step of the path with every edge between its two nodes. */
    public record Hop(String from, String to, List<Model.Edge> edges) {}
}
