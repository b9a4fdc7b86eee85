package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * The outcome of removing the drifted baselines, with the baselines left afterwards.
 */
public record RemovedBaselinesResult(List<String> removed, List<Skipped> skipped, BaselinesResult baselines) {

    /** A drifted baseline that was kept, and why. */
    public record Skipped(String name, String reason) {}
}
