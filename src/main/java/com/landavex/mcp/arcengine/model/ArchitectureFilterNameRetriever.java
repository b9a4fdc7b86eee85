/*
 * Exposes a component's architecture filter name unchanged as a single-valued attribute; it takes
 * no parameters and caches nothing, so reset has nothing to do.
 */
package com.landavex.mcp.arcengine.model;

/**
 * The default retriever: the component's architecture filter name, divided by '/'.
 */
public final class ArchitectureFilterNameRetriever implements IAssignableAttributeRetriever
{
  @Override
  public String getName()
  {
    return "ArchitectureFilterName";
  }

  @Override
  public String getShortName()
  {
    return "ArchitectureFilterName";
  }

  @Override
  public String getPresentationName()
  {
    return "Architecture filter name";
  }

  @Override
  public String getBreakCharacters()
  {
    // AssignableFilter passes this to the wildcard compiler, so '/' separates the segments the
    // wildcards work over.
    return "/";
  }

  @Override
  public int getNumberOfParameters()
  {
    return 0;
  }

  @Override
  public String getMultipleAttributeInfo()
  {
    // Null marks the attribute as single-valued, so AssignableFilter matches the whole name and
    // never splits it at ';'.
    return null;
  }

  @Override
  public String getAttribute(final IAssignableToArtifact assignable, final String[] params)
  {
    return assignable.getArchitectureFilterName();
  }

  @Override
  public void reset()
  {
    // nothing is cached
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
