package com.landavex.mcp.arcengine.model;

/**
 * One include or exclude pattern of an artifact, interface or connector.
 */
public interface IAssignableFilter
{
  /**
   * @return the pattern as the .arc file writes it, with its retriever when one is named
   */
  String getOriginalPattern();

  boolean matches(IAssignableToArtifact assignable);
}
