package com.landavex.mcp.arcengine.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An outbound channel of an artifact: the components it covers may reach the interfaces it is
 * connected to, and transitively what those expose. Every artifact has a default connector.
 */
public final class Connector extends ArchitectureElement
{
  public static final String DEFAULT_NAME = "default";

  private final boolean m_default;
  private final List<InterfaceConnection> m_connections = new ArrayList<>();
  private Set<Interface> m_reachable;

  public Connector(final Artifact parent, final String shortName, final int lineNumber, final boolean isDefault)
  {
    super(parent, shortName, lineNumber);
    m_default = isDefault;
  }

  public boolean isDefault()
  {
    return m_default;
  }

  public void connect(final Interface target, final boolean cycleRelevant)
  {
    for (final InterfaceConnection next : m_connections)
    {
      if (next.getTargetInterface() == target)
      {
        return;
      }
    }
    m_connections.add(new InterfaceConnection(target, cycleRelevant));
    m_reachable = null;
  }

  public Iterable<InterfaceConnection> getDirectConnections()
  {
    return m_connections;
  }

  /**
   * @return the connected interfaces and, transitively, the interfaces they expose
   */
  public Collection<Interface> getConnectedInterfaces()
  {
    if (m_reachable == null)
    {
      final Set<Interface> reachable = new LinkedHashSet<>();
      m_connections.forEach(c -> addReachable(c.getTargetInterface(), reachable));
      m_reachable = reachable;
    }
    return m_reachable;
  }

  private static void addReachable(final Interface iface, final Set<Interface> reachable)
  {
    if (reachable.add(iface))
    {
      iface.getExposedInterfaces().forEach(next -> addReachable(next, reachable));
    }
  }

  public boolean canAccess(final Interface iface)
  {
    return getConnectedInterfaces().contains(iface);
  }
}
