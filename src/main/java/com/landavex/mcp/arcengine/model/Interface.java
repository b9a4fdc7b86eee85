package com.landavex.mcp.arcengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the components its artifact holds directly: what other artifacts may reach. Every
 * artifact has a default interface; it also exposes the default interfaces of the artifact's public
 * nested artifacts.
 */
public final class Interface extends ArchitectureElement
{
  public static final String DEFAULT_NAME = "default";

  private final boolean m_default;
  private final List<Interface> m_exposed = new ArrayList<>();

  public Interface(final Artifact parent, final String shortName, final int lineNumber, final boolean isDefault)
  {
    super(parent, shortName, lineNumber);
    m_default = isDefault;
  }

  public boolean isDefault()
  {
    return m_default;
  }

  /**
   * @return the interfaces whoever reaches this one reaches as well
   */
  public List<Interface> getExposedInterfaces()
  {
    return m_exposed;
  }

  public void expose(final Interface iface)
  {
    m_exposed.add(iface);
  }
}
