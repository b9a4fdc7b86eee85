package com.landavex.mcp.arcengine.result;

import com.landavex.mcp.arcengine.model.Artifact;
import com.landavex.mcp.arcengine.model.Connector;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.Interface;

import java.util.List;

/**
 * Where one .arc file places a component: its artifact, and the connectors and interfaces that
 * cover it there.
 */
public record Assignment(IAssignableToArtifact assignable, Artifact artifact, List<Connector> connectors, List<Interface> interfaces)
{
  /**
   * A hypothetical component (one not on disk yet) placed in a deprecated artifact: nothing new may
   * be put into a deprecated artifact or written against it.
   */
  public boolean isDeprecated()
  {
    return assignable.isNew() && !assignable.isExternal() && artifact.isDeprecated();
  }
}
