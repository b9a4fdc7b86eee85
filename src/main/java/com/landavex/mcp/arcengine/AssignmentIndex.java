package com.landavex.mcp.arcengine;

import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.Artifact;
import com.landavex.mcp.arcengine.model.Connector;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.Interface;
import com.landavex.mcp.arcengine.result.ArtifactAssignment;
import com.landavex.mcp.arcengine.result.Assignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The assignments of one architecture file after one assignComponents run, keyed by filter name.
 */
public final class AssignmentIndex
{
  private final ArchitectureFile m_file;
  private final Map<String, Assignment> m_assignments = new LinkedHashMap<>();
  private final Map<String, List<Connector>> m_pendingConnectors = new HashMap<>();
  private final Map<String, List<Interface>> m_pendingInterfaces = new HashMap<>();
  private final List<IAssignableToArtifact> m_unassigned = new ArrayList<>();

  public AssignmentIndex(final ArchitectureFile file)
  {
    assert file != null : "Parameter 'file' of method 'AssignmentIndex' must not be null";
    m_file = file;
  }

  public void assignToConnector(final IAssignableToArtifact assignable, final Connector connector)
  {
    m_pendingConnectors.computeIfAbsent(assignable.getArchitectureFilterName(), k -> new ArrayList<>()).add(connector);
  }

  public void assignToInterface(final IAssignableToArtifact assignable, final Interface iface)
  {
    m_pendingInterfaces.computeIfAbsent(assignable.getArchitectureFilterName(), k -> new ArrayList<>()).add(iface);
  }

  /**
   * Records the final owner, together with the connectors and interfaces reported for the element
   * before.
   */
  public void assignToArtifact(final IAssignableToArtifact assignable, final Artifact finalOwner)
  {
    final String name = assignable.getArchitectureFilterName();
    final List<Connector> connectors = m_pendingConnectors.remove(name);
    final List<Interface> interfaces = m_pendingInterfaces.remove(name);
    m_assignments.put(name, new Assignment(assignable, finalOwner, connectors != null ? connectors : List.of(),
      interfaces != null ? interfaces : List.of()));
  }

  public void addUnassigned(final IAssignableToArtifact assignable)
  {
    m_unassigned.add(assignable);
  }

  /**
   * @return the assignment of the element with the same filter name, null if it is unassigned or unknown
   */
  public Assignment getAssignmentOf(final IAssignableToArtifact assignable)
  {
    return m_assignments.get(assignable.getArchitectureFilterName());
  }

  public Artifact getArtifactForFilterName(final String filterName)
  {
    final Assignment assignment = m_assignments.get(filterName);
    return assignment != null ? assignment.artifact() : null;
  }

  /**
   * @return the leaf artifacts that hold no component and are not marked 'optional'
   */
  public Iterable<Artifact> emptyLeafArtifacts()
  {
    final List<Artifact> result = new ArrayList<>();
    for (final Artifact next : m_file.getChildrenRecursively(Artifact.class))
    {
      if (next.getChildren(Artifact.class).isEmpty() && !next.isOptional() && componentsOf(next, false).isEmpty())
      {
        result.add(next);
      }
    }
    return result;
  }

  /**
   * @return each artifact declared 'deprecated' that still holds components, itself or through its
   *         nested artifacts, with their componentIds
   */
  public Map<Artifact, List<String>> deprecatedArtifactsInUse()
  {
    final Map<Artifact, List<String>> result = new LinkedHashMap<>();
    for (final Artifact next : m_file.getChildrenRecursively(Artifact.class))
    {
      if (next.getStereotypesAsSet().contains(Artifact.Stereotype.DEPRECATED))
      {
        final List<String> components = componentsOf(next, true);
        if (!components.isEmpty())
        {
          result.put(next, components);
        }
      }
    }
    return result;
  }

  /**
   * @param artifactFqn the artifact's dotted name
   * @return the components assigned to the artifact itself, null if the file has no such artifact
   */
  public ArtifactAssignment getAssignedElements(final String artifactFqn)
  {
    for (final Artifact next : m_file.getChildrenRecursively(Artifact.class))
    {
      if (next.getName().equals(artifactFqn))
      {
        return new ArtifactAssignment(artifactFqn, componentsOf(next, false));
      }
    }
    return null;
  }

  private List<String> componentsOf(final Artifact artifact, final boolean withNested)
  {
    final TreeSet<String> result = new TreeSet<>();
    for (final Assignment next : m_assignments.values())
    {
      if (next.artifact() == artifact || withNested && next.artifact().hasAsParent(artifact, false))
      {
        result.add(next.assignable().getArchitectureFilterName());
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * @return the componentIds of the index that the assigned element may legally depend on: those in
   *         its own artifact or nested in it, those an interface reached by one of its connectors
   *         covers, and the unassigned ones, which this file does not constrain
   */
  public Collection<String> getReachables(final Assignment source)
  {
    final TreeSet<String> result = new TreeSet<>();
    for (final Assignment next : m_assignments.values())
    {
      if (next.artifact() == source.artifact() || next.artifact().hasAsParent(source.artifact(), false)
        || source.connectors().stream().anyMatch(c -> next.interfaces().stream().anyMatch(c::canAccess)))
      {
        result.add(next.assignable().getArchitectureFilterName());
      }
    }
    m_unassigned.forEach(next -> result.add(next.getArchitectureFilterName()));
    return result;
  }
}
