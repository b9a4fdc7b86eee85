package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;
import java.util.Set;

/**
 * Wire representation of the assessed cycles, each shaped as {@link ReplySchemas#cycle}.
 */
final class CyclesJson
{
    private CyclesJson()
    {
    }

    /** The key of a from/to pair in the sets that flag a dependency as a violation. */
    static String pair(String from, String to)
    {
        return from + " -> " + to;
    }

    /**
     * Both cyclicity figures and both lists; tolerated cycles are listed only when asked for. A
     * dependency is flagged as a violation when its pair is in the set of its granularity.
     */
    static ObjectNode toNode(CyclesAssessment cycles, boolean includeTolerated, Set<String> componentPairs,
        Set<String> packagePairs, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("componentCyclicity", cycles.componentCyclicity());
        node.put("packageCyclicity", cycles.packageCyclicity());
        node.set("componentCycles", cycles(cycles.componentCycles(), includeTolerated, componentPairs, json));
        node.set("packageCycles", cycles(cycles.packageCycles(), includeTolerated, packagePairs, json));
        return node;
    }

    /** One dependency shaped as {@link ReplySchemas#dependency}, flagged when its pair is a violation. */
    static ObjectNode dependency(String from, String to, List<Model.Edge> edges, Set<String> violationPairs,
        ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("from", from);
        node.put("to", to);
        node.put("violation", violationPairs.contains(pair(from, to)));
        node.set("kinds", RescanSourcesJson.kinds(edges, json));
        node.set("lines", RescanSourcesJson.lines(edges, json));
        return node;
    }

    private static ArrayNode cycles(List<AssessedCycle> assessed, boolean includeTolerated, Set<String> violationPairs,
        ObjectMapper json)
    {
        var array = json.createArrayNode();
        for (AssessedCycle entry : assessed) {
            if (entry.tolerated() && !includeTolerated) {
                continue;
            }
            CycleAnalyzer.Cycle cycle = entry.cycle();
            var node = json.createObjectNode();
            node.put("module", cycle.module());
            node.put("size", cycle.nodes().size());
            node.put("tolerated", entry.tolerated());
            if (entry.tolerated()) {
                node.put("reason", entry.reason());
            }
            node.set("nodes", RescanSourcesJson.strings(cycle.nodes(), json));
            var deps = json.createArrayNode();
            for (CycleAnalyzer.CycleDep dep : cycle.deps()) {
                deps.add(dependency(dep.from(), dep.to(), dep.witnesses(), violationPairs, json));
            }
            node.set("deps", deps);
            array.add(node);
        }
        return array;
    }
}
