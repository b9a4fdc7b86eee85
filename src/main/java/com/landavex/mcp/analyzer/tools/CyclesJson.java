package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;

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
                var d = json.createObjectNode();
                d.put("from", dep.from());
                d.put("to", dep.to());
                d.put("violation", violationPairs.contains(pair(dep.from(), dep.to())));
                d.set("kinds", RescanSourcesJson.kinds(dep.witnesses(), json));
                d.set("lines", RescanSourcesJson.lines(dep.witnesses(), json));
                deps.add(d);
            }
            node.set("deps", deps);
            array.add(node);
        }
        return array;
    }
}
