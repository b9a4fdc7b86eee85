package com.landavex.mcp.arcengine.model;

/**
 * One direct connection of a connector to an interface, declared by 'connect to' or implied by a
 * modifier. The connections 'unrestricted' implies are not cycle-relevant.
 */
public final class InterfaceConnection
{
  private final Interface m_targetInterface;
  private final boolean m_cycleRelevant;

  public InterfaceConnection(final Interface targetInterface, final boolean cycleRelevant)
  {
    assert targetInterface != null : "Parameter 'targetInterface' of method 'InterfaceConnection' must not be null";
    m_targetInterface = targetInterface;
    m_cycleRelevant = cycleRelevant;
  }

  public Interface getTargetInterface()
  {
    return m_targetInterface;
  }

  public boolean isCycleRelevant()
  {
    return m_cycleRelevant;
  }
}
