package com.landavex.mcp.analyzer.response;

/**
 * Counters of what the guardrail was asked and what happened next. {@link #CAVEAT} explains how to read them.
 */
public record PreventionReport(
        String since,
        int checks,
        int flagged,
        int byRules,
        int byCycle,
        int grewExisting,
        int held,
        int redirected,
        int overridden,
        int rescans,
        long dependenciesAdded,
        long violationsAdded,
        long componentCyclicity,
        long packageCyclicity
) {
    /**
     * Shown to readers together with the counters. byRules and byCycle can both count the same
     * check, so they do not add up to flagged.
     */
    public static final String CAVEAT = "These count what the guardrail was asked and what happened next. They are not counterfactuals: 'held' means a flagged "
            + "proposal was not written, not that it would have been written without the warning. byRules and byCycle overlap.";

    /**
     * A report with nothing recorded.
     */
    public static PreventionReport empty() {
        // since is null and every counter is 0.
        return new PreventionReport(null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
