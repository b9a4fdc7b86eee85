package com.landavex.mcp.arcengine.model;

/**
 * A component that artifacts can hold, known by its architecture filter name: {@code <module>/<path>}
 * for an internal component, {@code External/<path>} for an external one.
 */
public interface IAssignableToArtifact
{
  String getArchitectureFilterName();

  /**
   * @return true for a component the project index does not hold, which is matched on the fly
   */
  boolean isNew();

  boolean isExternal();
}
