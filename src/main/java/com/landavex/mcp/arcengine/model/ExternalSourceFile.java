package com.landavex.mcp.arcengine.model;

/**
 * A type outside the project's sources, known as {@code External/<path>}. The project index holds
 * no external component, so each one is matched on the fly.
 */
public final class ExternalSourceFile implements IAssignableToArtifact
{
  private static final String PREFIX = "External/";

  private final String m_filterName;

  /**
   * @param name the filter name, or a dotted type name, which becomes {@code External/} and its
   *        segments separated by slashes
   */
  public ExternalSourceFile(final String name)
  {
    assert name != null : "Parameter 'name' of method 'ExternalSourceFile' must not be null";
    m_filterName = name.startsWith(PREFIX) ? name : PREFIX + name.replace('.', '/');
  }

  @Override
  public String getArchitectureFilterName()
  {
    return m_filterName;
  }

  @Override
  public boolean isNew()
  {
    return true;
  }

  @Override
  public boolean isExternal()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return m_filterName;
  }
}
