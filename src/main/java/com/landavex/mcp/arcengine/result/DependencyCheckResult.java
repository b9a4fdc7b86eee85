package com.landavex.mcp.arcengine.result;

import java.util.List;

/**
 * The verdicts of all checked .arc files on one dependency; legal when every one of them is.
 */
public record DependencyCheckResult(boolean legal, ResolvedEndpoint from, ResolvedEndpoint to, List<PerFileVerdict> checked)
{
}
