package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * What a proposed change does to cycles, at component and at package level.
 *
 * @param assessed whether the impact was assessed
 * @param reason why not, when not assessed
 * @param componentCycle the resulting component cycle, or null
 * @param packageCycle the resulting package cycle, or null
 */
public record CycleImpact(boolean assessed, String reason, ResultingCycle componentCycle, ResultingCycle packageCycle) {

    /** Maximum number of nodes listed; {@link ResultingCycle#size} still gives the real count. */
    public static final int MAX_LISTED_NODES = 50;

    /**
     * @param size size of the resulting cycle
     * @param cyclicityDelta change in cyclicity
     * @param tolerated whether the cycle is tolerated
     * @param nodes the cycle's nodes
     * @param absorbs existing cycles that become part of it
     */
    public record ResultingCycle(int size, long cyclicityDelta, boolean tolerated, List<String> nodes, List<AbsorbedCycle> absorbs) {}

    /**
     * Only the size and the tolerated flag of an absorbed cycle are kept.
     */
    public record AbsorbedCycle(int size, boolean tolerated) {}

    public static CycleImpact notAssessed(String reason) {
        // Both cycles are null here, as in none(). Only assessed tells the two cases apart.
        return new CycleImpact(false, reason, null, null);
    }

    /** Assessed, and no cycle is created or grown. */
    public static CycleImpact none() {
        // The reason is null whenever assessed is true.
        return new CycleImpact(true, null, null, null);
    }

    /** Whether a component or package cycle results. */
    public boolean createsOrGrowsCycle() {
        // Returns false for notAssessed results too, so check assessed first.
        return componentCycle != null || packageCycle != null;
    }
}
