/*
 * Collects the components of an architecture file that no artifact holds; ArchitectureFile.clear
 * empties the list through clear.
 */
package com.landavex.mcp.arcengine.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The elements of an architecture file that no artifact holds.
 */
public abstract class UnassignedComponents extends NamedElement implements IClearableArchitectureElement
{
  private final List<IAssignableToArtifact> m_elements = new ArrayList<>();

  UnassignedComponents(final ArchitectureFile parent)
  {
    super(parent);
  }

  /**
   * Returns the live list, not a copy, so callers fill it directly.
   */
  public Collection<IAssignableToArtifact> getAssignedElements()
  {
    return m_elements;
  }

  @Override
  public void clear()
  {
    m_elements.clear();
  }
}
