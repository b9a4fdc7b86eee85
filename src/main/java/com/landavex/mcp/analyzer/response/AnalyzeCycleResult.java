package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * Result of analyzing the cycle a node sits in: which edges to cut and what is left afterwards.
 *
 * @param node the analyzed node
 * @param granularity the level that was analyzed
 * @param inCycle whether the node is in a cycle at all
 * @param tolerated whether the node's cycle is tolerated
 * @param size size of the cycle containing the node, 0 when {@code inCycle} is false
 * @param strategy how the solution was obtained
 * @param exact whether the result is exact
 * @param ballOfMud whether the cycle was classified as a ball of mud
 * @param cyclicityBefore cyclicity before the cuts
 * @param cyclicityAfter cyclicity after the cuts
 * @param improvementFraction relative improvement
 * @param breaksWithViolationsAlone whether {@code violationCuts} alone break the cycle
 * @param violationCuts cuts that are rule violations
 * @param additionalCuts further cuts needed
 * @param remainingClusters clusters left after the cuts
 * @param packageStep the cycle at package level, or null
 * @param inheritanceFreeCut a cut avoiding inheritance relations, or null
 * @param parentPackageStep the step at a parent package level, or null
 * @param cheapestSeam the cheapest single cut, or null
 */
public record AnalyzeCycleResult(
        String node,
        String granularity,
        boolean inCycle,
        boolean tolerated,
        int size,
        String strategy,
        boolean exact,
        boolean ballOfMud,
        long cyclicityBefore,
        long cyclicityAfter,
        double improvementFraction,
        boolean breaksWithViolationsAlone,
        List<CutEdge> violationCuts,
        List<CutEdge> additionalCuts,
        List<Cluster> remainingClusters,
        PackageStep packageStep,
        InheritanceFreeCut inheritanceFreeCut,
        ParentPackageStep parentPackageStep,
        CutEdge cheapestSeam
) {
    /**
     * Same shape as PackageStep, plus groupDepth. The cyclicity values and remaining cycles are
     * counted over groups.
     */
    public record ParentPackageStep(
            int groupDepth, List<CutEdge> relations, long groupCyclicityBefore, long groupCyclicityAfter,
            List<Cluster> remainingGroupCycles, boolean residueContained, Alternative alternative, Projection projection) {}

    /**
     * The cuts and the cyclicity left once they are applied.
     */
    public record InheritanceFreeCut(List<CutEdge> cuts, long cyclicityAfter, int sites, int extraSites) {}

    public record PackageStep(
            List<CutEdge> relations, long packageCyclicityBefore, long packageCyclicityAfter,
            List<Cluster> remainingPackageCycles, boolean residueContained, Alternative alternative, Projection projection) {

        /** A package step without a projection. */
        public PackageStep(List<CutEdge> relations, long packageCyclicityBefore, long packageCyclicityAfter,
                List<Cluster> remainingPackageCycles, boolean residueContained, Alternative alternative) {
            // The projection is left null.
            this(relations, packageCyclicityBefore, packageCyclicityAfter, remainingPackageCycles, residueContained,
                    alternative, null);
        }
    }

    /**
     * @param steps number of steps
     * @param sites dependency sites over those steps
     * @param complete whether the projection is complete
     */
    public record Projection(int steps, int sites, boolean complete) {}

    /**
     * Carries its own strategy and, unlike PackageStep, both component and package cyclicity after
     * its cuts.
     */
    public record Alternative(
            String strategy, List<CutEdge> relations, int sites, long componentCyclicityAfter, long packageCyclicityAfter,
            List<Cluster> remainingPackageCycles, boolean residueContained, Projection projection) {}

    /**
     * @param from the using side
     * @param to the used side
     * @param sites how many dependency sites this cut corresponds to
     * @param violation whether the cut is a rule violation
     * @param kinds the dependency kinds recorded for this edge
     * @param lines source lines of the dependencies
     * @param components the component-level dependencies behind this edge
     * @param violatingSites how many of the sites are violations
     * @param inheritanceSites how many of the sites are inheritance relations
     * @param unconstrainedByRules whether no rule constrains this pair
     */
    public record CutEdge(
            String from, String to, int sites, boolean violation, List<String> kinds, List<Integer> lines,
            List<ComponentDep> components, int violatingSites, int inheritanceSites, boolean unconstrainedByRules) {}

    /**
     * @param from component id of the using side
     * @param to component id of the used side
     * @param lines source lines of the dependencies between these two components
     */
    public record ComponentDep(String from, String to, List<Integer> lines) {}

    /**
     * @param size number of nodes
     * @param nodes the nodes of the cluster
     */
    public record Cluster(int size, List<String> nodes) {}

    /** The result for a node that is not in a cycle. */
    public static AnalyzeCycleResult notInCycle(String node, String granularity) {
        // Lists are empty rather than null, the optional steps are null, and all cyclicity values
        // are 0 with exact set to true.
        return new AnalyzeCycleResult(node, granularity, false, false, 0, "NOT_IN_CYCLE", true,
                false, 0L, 0L, 0.0, false, List.of(), List.of(), List.of(), null, null, null, null);
    }
}
