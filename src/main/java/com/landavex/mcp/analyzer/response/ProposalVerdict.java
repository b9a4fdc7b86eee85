package com.landavex.mcp.analyzer.response;

import com.landavex.mcp.arcengine.result.DependencyCheckResult;

/**
 * The rule check and the cycle impact of a proposal.
 */
public record ProposalVerdict(DependencyCheckResult rules, CycleImpact cycles) {}
