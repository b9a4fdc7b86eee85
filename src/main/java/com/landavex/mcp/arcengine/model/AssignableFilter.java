/*
 * Matches a component by computing one attribute through its retriever and testing it against a
 * wildcard pattern compiled once, in the constructor, with the retriever's break characters. The
 * original text is kept apart for display, since the loader prefixes it with the retriever name
 * when the .arc file names one.
 */
package com.landavex.mcp.arcengine.model;

import com.landavex.foundation.CustomPattern;

/**
 * A wildcard pattern over the attribute a retriever computes. A multi-valued attribute matches
 * when one of its values does.
 */
public final class AssignableFilter implements IAssignableFilter
{
  /**
   * One shared empty argument array, because filters never pass retriever parameters.
   */
  private static final String[] NO_PARAMETERS = new String[0];

  private final String m_originalPattern;
  private final IAssignableAttributeRetriever m_retriever;
  private final CustomPattern m_pattern;

  public AssignableFilter(final String originalPattern, final IAssignableAttributeRetriever retriever, final String pattern)
  {
    assert originalPattern != null : "Parameter 'originalPattern' of method 'AssignableFilter' must not be null";
    assert retriever != null : "Parameter 'retriever' of method 'AssignableFilter' must not be null";
    assert pattern != null : "Parameter 'pattern' of method 'AssignableFilter' must not be null";
    m_originalPattern = originalPattern;
    m_retriever = retriever;
    m_pattern = CustomPattern.compileWildcardPattern(pattern, retriever.getBreakCharacters(), false, true);
  }

  @Override
  public String getOriginalPattern()
  {
    return m_originalPattern;
  }

  @Override
  public boolean matches(final IAssignableToArtifact assignable)
  {
    final String attribute = m_retriever.getAttribute(assignable, NO_PARAMETERS);
    // A component without the attribute matches no pattern, so it is neither included nor excluded
    // by this filter.
    if (attribute == null)
    {
      return false;
    }
    if (m_retriever.getMultipleAttributeInfo() == null)
    {
      return m_pattern.matches(attribute);
    }
    // Each value of a multi-valued attribute is tested in turn; for 'x/a;y/b' the values 'x/a' and
    // 'y/b' are tried, and the first match ends the loop.
    for (final String value : attribute.split(";"))
    {
      if (m_pattern.matches(value))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    return m_originalPattern;
  }
}
