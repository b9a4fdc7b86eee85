package com.landavex.mcp.analyzer.response;

import com.landavex.mcp.analyzer.model.BaselineDrift;

import java.util.List;

/**
 * The saved baselines.
 *
 * @param activeBaseline the active session baseline's name, or null when none is pinned
 * @param drift the baselines whose scope drifted or cannot be checked
 */
public record BaselinesResult(String activeBaseline, List<Entry> baselines, List<BaselineDrift> drift) {

    public record Entry(String name, boolean active) {}
}
