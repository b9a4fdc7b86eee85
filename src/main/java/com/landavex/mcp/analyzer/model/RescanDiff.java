package com.landavex.mcp.analyzer.model;

/**
 * The diffs of one rescan: against the previous scan and against the session baseline. Either is
 * null when there is nothing to measure against.
 */
public record RescanDiff(SnapshotDiff sinceLastRescan, SnapshotDiff sinceSessionBaseline) {
}
