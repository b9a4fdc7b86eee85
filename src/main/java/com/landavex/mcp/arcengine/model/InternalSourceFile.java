package com.landavex.mcp.arcengine.model;

/**
 * A component of the project's own sources. Built from a componentId and its source file it is an
 * indexed component; built from a filter name alone it is a hypothetical one, not yet on disk.
 */
public final class InternalSourceFile implements IAssignableToArtifact
{
  private final String m_filterName;
  private final String m_sourceFile;

  public InternalSourceFile(final String componentId, final String sourceFile)
  {
    assert componentId != null : "Parameter 'componentId' of method 'InternalSourceFile' must not be null";
    assert sourceFile != null : "Parameter 'sourceFile' of method 'InternalSourceFile' must not be null";
    m_filterName = componentId;
    m_sourceFile = sourceFile;
  }

  /**
   * A hypothetical component.
   */
  public InternalSourceFile(final String filterName)
  {
    assert filterName != null : "Parameter 'filterName' of method 'InternalSourceFile' must not be null";
    m_filterName = filterName;
    m_sourceFile = null;
  }

  @Override
  public String getArchitectureFilterName()
  {
    return m_filterName;
  }

  /**
   * @return the module, the componentId's first segment
   */
  public String getModule()
  {
    final int slash = m_filterName.indexOf('/');
    return slash < 0 ? m_filterName : m_filterName.substring(0, slash);
  }

  @Override
  public boolean isNew()
  {
    return m_sourceFile == null;
  }

  @Override
  public boolean isExternal()
  {
    return false;
  }

  @Override
  public String toString()
  {
    return m_filterName;
  }
}
