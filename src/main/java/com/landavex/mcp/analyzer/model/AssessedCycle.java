package com.landavex.mcp.analyzer.model;

import com.landavex.mcp.sourceanalysis.CycleAnalyzer;

/** A cycle with the tolerance policy's judgement; {@code reason} says why it is tolerated. */
public record AssessedCycle(CycleAnalyzer.Cycle cycle, boolean tolerated, String reason)
{
}
