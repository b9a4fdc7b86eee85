package com.landavex.mcp.arcengine.model;

/**
 * The internal components of an architecture file that no artifact holds.
 */
public final class UnassignedInternal extends UnassignedComponents
{
  public UnassignedInternal(final ArchitectureFile parent)
  {
    super(parent);
  }
}
