package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.TraceDependencyResult;

import java.util.Set;

/**
 * Wire representation of a traced dependency path; each hop is shaped as
 * {@link ReplySchemas#dependency} and flagged when its pair is a violation.
 */
final class TraceDependencyJson
{
    private TraceDependencyJson()
    {
    }

    static ObjectNode toNode(TraceDependencyResult result, Set<String> violationPairs, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("from", result.from());
        node.put("to", result.to());
        node.put("found", result.found());
        node.put("length", result.length());
        node.set("nodes", RescanSourcesJson.strings(result.nodes(), json));
        var hops = json.createArrayNode();
        for (TraceDependencyResult.Hop hop : result.hops()) {
            hops.add(CyclesJson.dependency(hop.from(), hop.to(), hop.edges(), violationPairs, json));
        }
        node.set("hops", hops);
        return node;
    }
}
