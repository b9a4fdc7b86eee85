package com.landavex.mcp.arcengine;

import com.landavex.mcp.arcengine.model.ExternalSourceFile;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.InternalSourceFile;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This class keeps track of all assignments of FQN/package, FQN/class etc. to
 * {@link InternalSourceFile}s.
 */
public class ProjectIndex
{
  private final Map<String, List<InternalSourceFile>> m_entries                 = new THashMap<>();
  private final Map<String, InternalSourceFile>       m_filterNameToSourceMap   = new THashMap<>();

  /**
   * A later component with the same filter name replaces the earlier one.
   */
  public void addComponent(final InternalSourceFile component)
  {
    m_filterNameToSourceMap.put(component.getArchitectureFilterName(), component);
  }

  public void mapFqnToComponent(final String fqn, final InternalSourceFile component)
  {
    // An FQN can be declared by several files. Each file is kept once per FQN.
    final var declaring = m_entries.computeIfAbsent(fqn, k -> new ArrayList<>());
    if (!declaring.contains(component))
    {
      declaring.add(component);
    }
  }

  /**
   * Retrieves the component by its architecture filter name. If no
   * associated component is known for the filter name, the method generates a
   * new component: an {@link ExternalSourceFile} if the filter name starts
   * with <code>External/</code>, otherwise an {@link InternalSourceFile}.
   *
   * @param filterName the architecture filter name of the assignable.
   * @return a known component assignable to the filter name, otherwise a new
   *         component depending on whether the filter name starts with
   *         <code>External/</code>.
   */
  public IAssignableToArtifact getComponentByFilterName(final String filterName)
  {
    // look up the existing IAssignableToArtifact or create one
    IAssignableToArtifact result = m_filterNameToSourceMap.get(filterName);
    if (result == null)
    {
      // Components created here are not stored, so each call for an unknown name returns a new
      // instance.
      if (filterName.startsWith("External/"))
      {
        result = new ExternalSourceFile(filterName);
      }
      else
      {
        result = new InternalSourceFile(filterName);
      }
    }

    return result;
  }

  public List<IAssignableToArtifact> getComponentsByFqn(String fqn)
  {
    final List<InternalSourceFile> declaring = m_entries.get(fqn);
    if (declaring == null || declaring.isEmpty())
    {
      return List.of();
    }

    // Sorted by filter name, so the order does not depend on the order of mapFqnToComponent calls.
    return declaring.stream()
      .sorted(Comparator.comparing(InternalSourceFile::getArchitectureFilterName))
      .map(IAssignableToArtifact.class::cast)
      .toList();
  }

  /**
   * View on all components known to the analyzer
   *
   * @return Collection of components
   */
  public Collection<InternalSourceFile> getSourceFiles()
  {
    // This is a view of the map's values, so later addComponent calls show through.
    return m_filterNameToSourceMap.values();
  }
}
