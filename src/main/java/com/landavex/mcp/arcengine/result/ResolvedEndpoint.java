package com.landavex.mcp.arcengine.result;

/**
 * An endpoint of a dependency as its componentId.
 */
public record ResolvedEndpoint(String componentId)
{
  public boolean isInternal()
  {
    return !componentId.startsWith("External/");
  }
}
