/*
 * Turns a RelocationAdviceResult into the JSON reply of the relocation-suggestion tool. toNode
 * writes the overall cyclicity figures and counters, then one object per cycle group through
 * cycle(), and within each group one object per relocation through relocation(). It also writes
 * the refusal reasons with their counts. Each group's package list is cut off at a fixed length
 * while the exact total is kept. Optional parts are written only when present: packagesOmitted,
 * weld and weld.tolerated.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.RelocationAdviceResult;

import java.util.List;

/**
 * Wire representation of relocation advice, shaped as SuggestRelocationsTool's output schema.
 */
final class RelocationAdviceJson
{
    /** How many of a cycle group's packages are listed; packageCount stays exact. */
    private static final int MAX_LISTED_PACKAGES = 8;

    /**
     * Private constructor: the class only holds static helpers.
     */
    private RelocationAdviceJson()
    {
    }

    /**
     * Copies the five result-level figures as they are, then keeps the order of cycles and
     * refusals as the result gives them.
     */
    static ObjectNode toNode(RelocationAdviceResult result, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("packageCyclicityBefore", result.packageCyclicityBefore());
        node.put("packageCyclicityAfter", result.packageCyclicityAfter());
        node.put("componentCyclicityUnchanged", result.componentCyclicityUnchanged());
        node.put("exhausted", result.exhausted());
        node.put("candidatesEvaluated", result.candidatesEvaluated());
        var cycles = json.createArrayNode();
        for (RelocationAdviceResult.CycleAdvice advice : result.cycles()) {
            cycles.add(cycle(advice, json));
        }
        node.set("cycles", cycles);
        var refused = json.createArrayNode();
        for (RelocationAdviceResult.Refusal refusal : result.refused()) {
            // Each refusal becomes {reason, count}; refusals are not merged or sorted here.
            var r = json.createObjectNode();
            r.put("reason", refusal.reason());
            r.put("count", refusal.count());
            refused.add(r);
        }
        node.set("refused", refused);
        return node;
    }

    /** packagesOmitted appears only when packages were left out, weld only when there is one. */
    private static ObjectNode cycle(RelocationAdviceResult.CycleAdvice advice, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("module", advice.module());
        node.put("verdict", advice.verdict());
        List<String> packages = advice.packages();
        // Keeps the first MAX_LISTED_PACKAGES entries. For example, 11 packages give 8 listed,
        // packageCount 11 and packagesOmitted 3; with 5 packages all are listed and
        // packagesOmitted is not written.
        List<String> listed = packages.size() <= MAX_LISTED_PACKAGES ? packages : packages.subList(0, MAX_LISTED_PACKAGES);
        node.set("packages", RescanSourcesJson.strings(listed, json));
        node.put("packageCount", packages.size());
        // listed is shorter only in the truncated case, so this check is the same as asking
        // whether packages exceed the limit.
        if (listed.size() < packages.size()) {
            node.put("packagesOmitted", packages.size() - listed.size());
        }
        node.put("packageCyclicityBefore", advice.packageCyclicityBefore());
        node.put("packageCyclicityAfter", advice.packageCyclicityAfter());
        var relocations = json.createArrayNode();
        for (RelocationAdviceResult.Relocation relocation : advice.relocations()) {
            relocations.add(relocation(relocation, json));
        }
        node.set("relocations", relocations);
        // A group with no weld gets no "weld" key at all, not a null value.
        if (advice.weld() != null) {
            RelocationAdviceResult.Weld weld = advice.weld();
            var w = json.createObjectNode();
            w.put("analyzeCycleNode", weld.analyzeCycleNode());
            w.put("componentCycleSize", weld.componentCycleSize());
            w.set("weldedPackages", RescanSourcesJson.strings(weld.weldedPackages(), json));
            w.put("reason", weld.reason());
            // Written only when true, as the schema promises.
            if (weld.tolerated()) {
                w.put("tolerated", true);
            }
            node.set("weld", w);
        }
        return node;
    }

    /**
     * Writes one suggested move. Each entry of dissolves is a group of names that becomes its own
     * string array, so the field is an array of arrays.
     */
    private static ObjectNode relocation(RelocationAdviceResult.Relocation relocation, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("componentId", relocation.componentId());
        node.put("fromPackage", relocation.fromPackage());
        node.put("suggestedPackage", relocation.suggestedPackage());
        node.put("packageCyclicityBefore", relocation.packageCyclicityBefore());
        node.put("packageCyclicityAfter", relocation.packageCyclicityAfter());
        node.put("importsToUpdate", relocation.importsToUpdate());
        ArrayNode dissolves = json.createArrayNode();
        for (List<String> group : relocation.dissolves()) {
            dissolves.add(RescanSourcesJson.strings(group, json));
        }
        node.set("dissolves", dissolves);
        return node;
    }
}
