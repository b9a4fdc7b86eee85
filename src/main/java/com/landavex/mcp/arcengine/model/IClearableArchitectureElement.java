package com.landavex.mcp.arcengine.model;

/**
 * A child of an architecture file that holds assignment state.
 */
public interface IClearableArchitectureElement
{
  void clear();
}
