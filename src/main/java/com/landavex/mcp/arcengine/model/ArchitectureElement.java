package com.landavex.mcp.arcengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named element of an .arc file (artifact, interface, connector) with its include and exclude
 * patterns and the line that declares it.
 */
public class ArchitectureElement extends NamedElement
{
  private final String m_shortName;
  private final int m_lineNumber;
  private final List<IAssignableFilter> m_includeFilters = new ArrayList<>();
  private final List<IAssignableFilter> m_excludeFilters = new ArrayList<>();

  protected ArchitectureElement(final NamedElement parent, final String shortName, final int lineNumber)
  {
    super(parent);
    assert shortName != null : "Parameter 'shortName' of method 'ArchitectureElement' must not be null";
    m_shortName = shortName;
    m_lineNumber = lineNumber;
  }

  public String getShortName()
  {
    return m_shortName;
  }

  public int getLineNumber()
  {
    return m_lineNumber;
  }

  public List<IAssignableFilter> getIncludeFilters()
  {
    return m_includeFilters;
  }

  public List<IAssignableFilter> getExcludeFilters()
  {
    return m_excludeFilters;
  }

  public void addFilter(final IAssignableFilter filter, final boolean include)
  {
    assert filter != null : "Parameter 'filter' of method 'addFilter' must not be null";
    (include ? m_includeFilters : m_excludeFilters).add(filter);
  }

  /**
   * The rule of artifacts, interfaces and connectors: without an include pattern the element covers
   * everything offered to it, less what an exclude pattern matches.
   */
  final boolean covers(final IAssignableToArtifact assignable)
  {
    return (m_includeFilters.isEmpty() || m_includeFilters.stream().anyMatch(f -> f.matches(assignable)))
      && m_excludeFilters.stream().noneMatch(f -> f.matches(assignable));
  }

  @Override
  public String toString()
  {
    return m_shortName;
  }
}
