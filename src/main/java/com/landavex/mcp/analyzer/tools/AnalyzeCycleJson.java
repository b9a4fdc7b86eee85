/*
 * Builds a Jackson tree describing one cycle analysis, with every node created by the caller's
 * ObjectMapper. toNode is the only entry point. It writes the identity fields and returns early
 * for nodes outside a cycle. Otherwise it adds the metrics and hands edge lists to cutEdges,
 * cluster lists to clusters, and nested steps to packageStep and setProjection. Each helper
 * returns a fresh node that the caller attaches, so calls share no state.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.AnalyzeCycleResult;

import java.util.List;

/**
 * Serializes an {@link AnalyzeCycleResult} into JSON: the violation edges with their dependency
 * sites, the additional edges and remaining clusters, and the optional package, parent package,
 * cheapest seam and inheritance-free sections. Nodes that are not in a cycle are reduced to their
 * identifying fields; optional sections are emitted only when present.
 */
final class AnalyzeCycleJson {

    /**
     * Private so the class stays a holder of static helpers.
     */
    private AnalyzeCycleJson() {}

    /**
     * Fields are added in a fixed order. Because ObjectNode keeps insertion order, the JSON key
     * order follows these put and set calls.
     */
    static ObjectNode toNode(AnalyzeCycleResult result, ObjectMapper json) {
        ObjectNode node = json.createObjectNode();
        node.put("node", result.node());
        node.put("granularity", result.granularity());
        node.put("inCycle", result.inCycle());
        // A node outside a cycle gets exactly three keys: node, granularity and inCycle. Consumers
        // must check inCycle before reading size, edges or clusters.
        if (!result.inCycle()) {
            return node;
        }
        node.put("size", result.size());
        node.put("tolerated", result.tolerated());
        node.put("strategy", result.strategy());
        node.put("exact", result.exact());
        node.put("ballOfMud", result.ballOfMud());
        node.put("cyclicityBefore", result.cyclicityBefore());
        node.put("cyclicityAfter", result.cyclicityAfter());
        node.put("improvementFraction", result.improvementFraction());
        node.put("breaksWithViolationsAlone", result.breaksWithViolationsAlone());
        // These three lists are always emitted, as empty arrays when there is nothing to report.
        // The for-each loops in the helpers would throw on a null list.
        node.set("violationEdges", cutEdges(result.violationCuts(), json));
        node.set("additionalEdges", cutEdges(result.additionalCuts(), json));
        node.set("remainingClusters", clusters(result.remainingClusters(), json));
        if (result.packageStep() != null) {
            // The chosen cut's cyclicityAfter is passed in so packageStep can mark whether its
            // alternative ties with the chosen result.
            node.set("packageStep", packageStep(result.packageStep(), result.cyclicityAfter(), json));
        }
        if (result.parentPackageStep() != null) {
            // Mirrors packageStep but uses group-prefixed keys. The alternative's
            // packageCyclicityAfter is written as groupCyclicityAfter, and no equivalentToChosen
            // flag is computed here.
            var p = result.parentPackageStep();
            ObjectNode parent = json.createObjectNode();
            parent.put("groupDepth", p.groupDepth());
            parent.set("relations", cutEdges(p.relations(), json));
            parent.put("groupCyclicityBefore", p.groupCyclicityBefore());
            parent.put("groupCyclicityAfter", p.groupCyclicityAfter());
            parent.set("remainingGroupCycles", clusters(p.remainingGroupCycles(), json));
            parent.put("residueContained", p.residueContained());
            // Here the projection is set before the alternative. In packageStep it is set after,
            // so the two sections list their keys in different orders.
            setProjection(parent, p.projection(), json);
            if (p.alternative() != null) {
                ObjectNode alt = json.createObjectNode();
                alt.put("strategy", p.alternative().strategy());
                alt.set("relations", cutEdges(p.alternative().relations(), json));
                alt.put("sites", p.alternative().sites());
                alt.put("cyclicityAfter", p.alternative().componentCyclicityAfter());
                alt.put("groupCyclicityAfter", p.alternative().packageCyclicityAfter());
                alt.set("remainingGroupCycles", clusters(p.alternative().remainingPackageCycles(), json));
                alt.put("residueContained", p.alternative().residueContained());
                setProjection(alt, p.alternative().projection(), json);
                parent.set("alternative", alt);
            }
            node.set("parentPackageStep", parent);
        }
        if (result.cheapestSeam() != null) {
            // The single seam is wrapped in a one-element list to reuse cutEdges formatting.
            // Taking element 0 makes cheapestSeam a plain object rather than an array.
            node.set("cheapestSeam", cutEdges(List.of(result.cheapestSeam()), json).get(0));
        }
        if (result.inheritanceFreeCut() != null) {
            var free = result.inheritanceFreeCut();
            ObjectNode n = json.createObjectNode();
            n.put("sites", free.sites());
            n.put("extraSites", free.extraSites());
            n.put("cyclicityAfter", free.cyclicityAfter());
            // The kept edges go under edges, unlike the relations key used by the package
            // sections.
            n.set("edges", cutEdges(free.cuts(), json));
            node.set("inheritanceFreeCut", n);
        }
        return node;
    }

    /**
     * Serializes the package-level step and its optional alternative.
     * chosenComponentCyclicityAfter is the result-level cyclicityAfter, which the step itself does
     * not carry.
     */
    private static ObjectNode packageStep(
            AnalyzeCycleResult.PackageStep step, long chosenComponentCyclicityAfter, ObjectMapper json) {
        ObjectNode node = json.createObjectNode();
        node.set("relations", cutEdges(step.relations(), json));
        node.put("packageCyclicityBefore", step.packageCyclicityBefore());
        node.put("packageCyclicityAfter", step.packageCyclicityAfter());
        node.set("remainingPackageCycles", clusters(step.remainingPackageCycles(), json));
        node.put("residueContained", step.residueContained());
        if (step.alternative() != null) {
            ObjectNode alternative = json.createObjectNode();
            alternative.put("strategy", step.alternative().strategy());
            alternative.set("relations", cutEdges(step.alternative().relations(), json));
            alternative.put("sites", step.alternative().sites());
            alternative.put("cyclicityAfter", step.alternative().componentCyclicityAfter());
            alternative.put("packageCyclicityAfter", step.alternative().packageCyclicityAfter());
            alternative.set("remainingPackageCycles", clusters(step.alternative().remainingPackageCycles(), json));
            alternative.put("residueContained", step.alternative().residueContained());
            // All three values must match exactly. For example, alternative 12/3/true against
            // chosen 12/3/true gives true, while 12/4/true against 12/3/true gives false.
            boolean tied = step.alternative().componentCyclicityAfter() == chosenComponentCyclicityAfter
                    && step.alternative().packageCyclicityAfter() == step.packageCyclicityAfter()
                    && step.alternative().residueContained() == step.residueContained();
            alternative.put("equivalentToChosen", tied);
            setProjection(alternative, step.alternative().projection(), json);
            node.set("alternative", alternative);
        }
        // Added after the alternative, so projection is the last key of the package step.
        setProjection(node, step.projection(), json);
        return node;
    }

    /**
     * Attaches a projection object under the key projection. A null projection leaves the parent
     * without that key instead of writing a JSON null.
     */
    private static void setProjection(
            ObjectNode parent, AnalyzeCycleResult.Projection projection, ObjectMapper json) {
        if (projection == null) {
            return;
        }
        ObjectNode node = json.createObjectNode();
        node.put("steps", projection.steps());
        node.put("sites", projection.sites());
        node.put("complete", projection.complete());
        parent.set("projection", node);
    }

    private static ArrayNode cutEdges(List<AnalyzeCycleResult.CutEdge> cuts, ObjectMapper json) {
        ArrayNode array = json.createArrayNode();
        for (AnalyzeCycleResult.CutEdge cut : cuts) {
            ObjectNode node = json.createObjectNode();
            node.put("from", cut.from());
            node.put("to", cut.to());
            node.put("sites", cut.sites());
            node.put("violation", cut.violation());
            // Mixed edges only (some sites violate): how many sites actually break the rules.
            if (cut.violatingSites() > 0 && cut.violatingSites() < cut.sites()) {
                node.put("violatingSites", cut.violatingSites());
            }
            // Only emitted when some of the sites are inheritance sites.
            if (cut.inheritanceSites() > 0) {
                node.put("inheritanceSites", cut.inheritanceSites());
            }
            // Only emitted for edges whose sites are not constrained by any rule.
            if (cut.unconstrainedByRules()) {
                node.put("unconstrainedByRules", true);
            }
            // kinds and lines are always present, even as empty arrays. components, below, is
            // dropped when empty.
            node.set("kinds", strings(cut.kinds(), json));
            node.set("lines", ints(cut.lines(), json));
            if (!cut.components().isEmpty()) {
                node.set("components", componentDeps(cut.components(), json));
            }
            array.add(node);
        }
        return array;
    }

    /**
     * Each component dependency becomes an object with from, to and its line numbers, kept in list
     * order.
     */
    private static ArrayNode componentDeps(
            List<AnalyzeCycleResult.ComponentDep> deps, ObjectMapper json) {
        ArrayNode array = json.createArrayNode();
        for (AnalyzeCycleResult.ComponentDep dep : deps) {
            ObjectNode node = json.createObjectNode();
            node.put("from", dep.from());
            node.put("to", dep.to());
            node.set("lines", ints(dep.lines(), json));
            array.add(node);
        }
        return array;
    }

    /**
     * size comes from cluster.size() and is not recomputed from the length of the nodes list.
     */
    private static ArrayNode clusters(List<AnalyzeCycleResult.Cluster> clusters, ObjectMapper json) {
        ArrayNode array = json.createArrayNode();
        for (AnalyzeCycleResult.Cluster cluster : clusters) {
            ObjectNode node = json.createObjectNode();
            node.put("size", cluster.size());
            node.set("nodes", strings(cluster.nodes(), json));
            array.add(node);
        }
        return array;
    }

    /**
     * Copies values in list order. The mapper is used only to create the array.
     */
    private static ArrayNode strings(List<String> values, ObjectMapper json) {
        ArrayNode array = json.createArrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * Kept separate from strings because the method reference array::add binds to a different
     * overload for Integer elements.
     */
    private static ArrayNode ints(List<Integer> values, ObjectMapper json) {
        ArrayNode array = json.createArrayNode();
        values.forEach(array::add);
        return array;
    }
}
