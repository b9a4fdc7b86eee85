package com.landavex.mcp.arcengine.result;

/**
 * The components one .arc file assigns to an artifact.
 */
public record ArtifactAssignmentPerFile(String arcFile, ArtifactAssignment assignment)
{
}
