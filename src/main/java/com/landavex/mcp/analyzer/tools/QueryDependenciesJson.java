/*
 * Converts a QueryDependenciesResult into the JSON reply of the dependency query tool: the header
 * fields, one entry per neighbor, and a nested completeness object. Whether a neighbor has hops
 * decides its shape. A transitive walk sets hops and gets no edge detail, while a direct query
 * gets kinds and lines built from the neighbor's edges by the RescanSourcesJson helpers.
 * 'sourcesStale' is not written here; the caller adds it to the returned node afterwards.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.QueryDependenciesResult;

/**
 * The fact graph query result as JSON. A direct query reports kinds and lines
 * per neighbor; a transitive walk reports hops.
 */
final class QueryDependenciesJson {

    /**
     * Only a static helper lives here; the private constructor prevents instances.
     */
    private QueryDependenciesJson() {}

    static ObjectNode toNode(QueryDependenciesResult result, ObjectMapper json) {
        ObjectNode node = json.createObjectNode();
        ArrayNode components = node.putArray("components");
        result.components().forEach(components::add);
        node.put("direction", result.direction());
        node.put("depth", result.depth());
        node.put("count", result.count());
        node.put("truncated", result.truncated());

        ArrayNode results = json.createArrayNode();
        for (QueryDependenciesResult.Neighbor n : result.results()) {
            ObjectNode entry = json.createObjectNode();
            entry.put("componentId", n.componentId());
            entry.put("external", n.external());
            // A non-null hops is what marks a transitive result. Each entry therefore carries
            // either hops, or kinds and lines, but never both.
            if (n.hops() != null) {
                entry.put("hops", n.hops());
            } else {
                entry.set("kinds", RescanSourcesJson.kinds(n.edges(), json));
                entry.set("lines", RescanSourcesJson.lines(n.edges(), json));
            }
            results.add(entry);
        }
        node.set("results", results);

        QueryDependenciesResult.Completeness c = result.completeness();
        ObjectNode completeness = json.createObjectNode();
        completeness.put("complete", c.complete());
        completeness.put("unresolvedFromComponent", c.unresolvedFromComponent());
        completeness.put("ambiguousComponent", c.ambiguousComponent());
        completeness.put("duplicateFqn", c.duplicateFqn());
        node.set("completeness", completeness);
        return node;
    }
}
