package com.landavex.mcp.arcengine.model;

import java.nio.file.Path;

/**
 * The root of the model: the project directory, whose children are the active architecture files.
 */
public final class ProjectRoot extends NamedElement implements IBaseDirectory
{
  private final Path m_rootPath;

  public ProjectRoot(final Path rootPath)
  {
    super(null);
    assert rootPath != null : "Parameter 'rootPath' of method 'ProjectRoot' must not be null";
    m_rootPath = rootPath;
  }

  @Override
  public Path getRootPath()
  {
    return m_rootPath;
  }
}
