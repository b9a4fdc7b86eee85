/*
 * Bundles the violation, cyclicity, cycle-membership, dependency and module changes between two
 * snapshots into one immutable value.
 */
package com.landavex.mcp.analyzer.model;

import java.util.List;

/**
 * Differences between two snapshots. {@code addedModules} is never null.
 */
public record SnapshotDiff(
        List<Violation> addedViolations,
        List<Violation> removedViolations,
        CyclicityDelta componentCyclicity,
        CyclicityDelta packageCyclicity,
        CycleMembershipDelta componentCycleMembership,
        CycleMembershipDelta packageCycleMembership,
        List<AddedDependency> addedDependencies,
        List<String> addedModules) {

    /**
     * Maps a null module list to an empty one; the other lists are stored as given.
     */
    public SnapshotDiff {
        addedModules = addedModules == null ? List.of() : addedModules;
    }
}
