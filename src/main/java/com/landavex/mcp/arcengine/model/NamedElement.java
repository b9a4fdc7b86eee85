package com.landavex.mcp.arcengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the architecture model tree: project root, architecture files, artifacts and their
 * interfaces and connectors.
 */
public class NamedElement
{
  private NamedElement m_parent;
  private final List<NamedElement> m_children = new ArrayList<>();

  /**
   * Only sets the parent: the element becomes one of its children through addChild.
   */
  protected NamedElement(final NamedElement parent)
  {
    m_parent = parent;
  }

  public NamedElement getParent()
  {
    return m_parent;
  }

  /**
   * @return the nearest ancestor of the given class or interface, null if there is none
   */
  public <T> T getParent(final Class<T> type)
  {
    assert type != null : "Parameter 'type' of method 'getParent' must not be null";
    for (NamedElement next = m_parent; next != null; next = next.m_parent)
    {
      if (type.isInstance(next))
      {
        return type.cast(next);
      }
    }
    return null;
  }

  /**
   * @return a copy of the direct children of the given class or interface, in the order they were added
   */
  public <T> List<T> getChildren(final Class<T> type)
  {
    assert type != null : "Parameter 'type' of method 'getChildren' must not be null";
    final List<T> result = new ArrayList<>();
    for (final NamedElement next : m_children)
    {
      if (type.isInstance(next))
      {
        result.add(type.cast(next));
      }
    }
    return result;
  }

  /**
   * @return the direct child of the given class with this short name, null if there is none
   */
  public <T extends ArchitectureElement> T getChild(final Class<T> type, final String shortName)
  {
    for (final T next : getChildren(type))
    {
      if (next.getShortName().equals(shortName))
      {
        return next;
      }
    }
    return null;
  }

  /**
   * @return all descendants of the given class or interface, each before its own children
   */
  public <T> Iterable<T> getChildrenRecursively(final Class<T> type)
  {
    assert type != null : "Parameter 'type' of method 'getChildrenRecursively' must not be null";
    final List<T> result = new ArrayList<>();
    collect(type, result);
    return result;
  }

  private <T> void collect(final Class<T> type, final List<T> result)
  {
    for (final NamedElement next : m_children)
    {
      if (type.isInstance(next))
      {
        result.add(type.cast(next));
      }
      next.collect(type, result);
    }
  }

  /**
   * @return the one direct child of the given class, which must exist
   */
  public <T> T getUniqueExistingChild(final Class<T> type)
  {
    final List<T> children = getChildren(type);
    assert children.size() == 1 : "Expected exactly one child of " + type.getSimpleName() + ", found " + children.size();
    return children.getFirst();
  }

  /**
   * Makes this element the child's parent and appends the child, unless it is a child already.
   */
  public void addChild(final NamedElement child)
  {
    assert child != null : "Parameter 'child' of method 'addChild' must not be null";
    if (child.m_parent != null && child.m_parent != this)
    {
      child.m_parent.m_children.remove(child);
    }
    child.m_parent = this;
    if (!m_children.contains(child))
    {
      m_children.add(child);
    }
  }

  /**
   * Detaches this element from its parent.
   */
  public void remove()
  {
    if (m_parent != null)
    {
      m_parent.m_children.remove(this);
      m_parent = null;
    }
  }
}
