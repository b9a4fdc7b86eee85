package com.landavex.mcp.analyzer.model;

/** A cyclicity before and after; {@code delta} is current minus baseline. */
public record CyclicityDelta(long baseline, long current) {

    public long delta() {
        return current - baseline;
    }
}
