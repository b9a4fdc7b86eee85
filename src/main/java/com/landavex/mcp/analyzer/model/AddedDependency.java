package com.landavex.mcp.analyzer.model;

import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;

/**
 * A component-to-component dependency absent from the baseline, with its current edges and whether
 * it violates an .arc file or lies on a flagged component or package cycle.
 */
public record AddedDependency(String from, String to, boolean isViolation, boolean inComponentCycle,
        boolean inPackageCycle, List<Model.Edge> edges) {
}
