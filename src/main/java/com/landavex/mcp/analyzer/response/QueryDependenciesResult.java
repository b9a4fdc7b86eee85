package com.landavex.mcp.analyzer.response;

import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;

/**
 * Response of a dependency query.
 *
 * @param truncated whether the result was cut short
 * @param completeness how complete the result is
 */
public record QueryDependenciesResult(
        List<String> components,
        String direction,
        String depth,
        int count,
        boolean truncated,
        List<Neighbor> results,
        Completeness completeness
) {
    /**
     * hops is a boxed Integer, so unlike the primitive fields it may be null.
     */
    public record Neighbor(
            String componentId,
            boolean external,
            List<Model.Edge> edges,
            Integer hops
    ) {}

    /**
     * @param complete whether the result is complete
     * @param unresolvedFromComponent number of unresolved dependencies from the component
     * @param ambiguousComponent whether the component is ambiguous
     * @param duplicateFqn whether a duplicate FQN is involved
     */
    public record Completeness(boolean complete, int unresolvedFromComponent, boolean ambiguousComponent, boolean duplicateFqn) {}
}
