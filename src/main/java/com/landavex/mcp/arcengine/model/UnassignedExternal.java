package com.landavex.mcp.arcengine.model;

/**
 * The external components of an architecture file that no artifact holds.
 */
public final class UnassignedExternal extends UnassignedComponents
{
  public UnassignedExternal(final ArchitectureFile parent)
  {
    super(parent);
  }
}
