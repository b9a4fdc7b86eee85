package com.landavex.mcp.arcengine.model;

/**
 * Computes the attribute of a component that a filter's pattern is matched against.
 */
public interface IAssignableAttributeRetriever
{
  /**
   * The unique name .arc filters use.
   */
  String getName();

  String getShortName();

  String getPresentationName();

  /**
   * The characters that divide the attribute into segments for the wildcards.
   */
  String getBreakCharacters();

  int getNumberOfParameters();

  /**
   * @return what a multi-valued attribute holds, null for a single value
   */
  String getMultipleAttributeInfo();

  /**
   * @return the attribute, several values joined by ';', or null when the component has none
   */
  String getAttribute(IAssignableToArtifact assignable, String[] params);

  /**
   * Forgets what was computed.
   */
  void reset();
}
