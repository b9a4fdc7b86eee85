package com.landavex.mcp.arcengine.result;

/**
 * The verdict of one .arc file on one dependency.
 */
public record PerFileVerdict(String archFile, VerdictStatus status, EndpointAssignment fromAssignment, EndpointAssignment toAssignment)
{
  public boolean legal()
  {
    return status.isLegal();
  }
}
