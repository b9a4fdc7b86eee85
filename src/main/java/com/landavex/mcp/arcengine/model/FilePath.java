/*
 * Names a file of the model by two paths: the identifying path, which messages and toString show,
 * and the absolute path it is read from.
 */
package com.landavex.mcp.arcengine.model;

/**
 * A file of the architecture description, known by its path relative to the base directory.
 */
public class FilePath extends NamedElement
{
  /**
   * For applied files the loader makes this relative to the base directory and falls back to the
   * absolute path.
   */
  private final String m_identifyingPath;
  private final String m_absolutePath;

  public FilePath(final NamedElement parent, final String identifyingPath, final String absolutePath)
  {
    super(parent);
    assert identifyingPath != null : "Parameter 'identifyingPath' of method 'FilePath' must not be null";
    assert absolutePath != null : "Parameter 'absolutePath' of method 'FilePath' must not be null";
    m_identifyingPath = identifyingPath;
    m_absolutePath = absolutePath;
  }

  public String getIdentifyingPath()
  {
    return m_identifyingPath;
  }

  public String getAbsolutePath()
  {
    return m_absolutePath;
  }

  @Override
  public String toString()
  {
    return m_identifyingPath;
  }
}
