package com.landavex.mcp.arcengine.result;

import java.util.List;

/**
 * The componentIds one .arc file assigns to an artifact itself (not to its nested artifacts), sorted.
 */
public record ArtifactAssignment(String artifact, List<String> components)
{
}
