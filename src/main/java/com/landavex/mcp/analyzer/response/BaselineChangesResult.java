package com.landavex.mcp.analyzer.response;

import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.model.SnapshotDiff;

/**
 * Comparison against a saved baseline.
 *
 * @param baseline the baseline compared against
 * @param active whether the baseline is active
 * @param drift the drift against the baseline
 * @param changes the detailed differences
 */
public record BaselineChangesResult(
        String baseline,
        boolean active,
        BaselineDrift drift,
        SnapshotDiff changes
) {}
