package com.landavex.mcp.arcengine.result;

/**
 * One side of a checked dependency in one .arc file: its artifact's dotted name and, where a route
 * was examined, the connector (source side) or interface (target side) that was used.
 */
public record EndpointAssignment(String artifact, String connectorOrInterface)
{
  public static final EndpointAssignment UNASSIGNED = new EndpointAssignment(null, null);

  public boolean isInArtifact()
  {
    return artifact != null;
  }
}
