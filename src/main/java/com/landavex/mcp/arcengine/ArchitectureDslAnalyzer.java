/*
 * Loads architecture specifications, assigns source components to their artifacts, and judges
 * proposed dependencies between components. For each checked architecture file, every component is
 * offered to the file's artifacts in priority order; the first artifact that accepts it decides
 * the final owner. Connectors and interfaces reported through an observer are recorded into a
 * per-file AssignmentIndex, or into a short-lived Assignment when the component is marked new. The
 * map of indices is the shared state: assignComponents and reassignComponents fill it,
 * retainAssignments prunes it, and the query methods read it. Those queries therefore report
 * nothing for a file until components have been assigned to it. Attribute retrievers are kept by
 * name, with the built-in filter-name retriever re-added on every registration, and all of them
 * are reset after each assignment run.
 */
package com.landavex.mcp.arcengine;

import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.ArchitectureFilterNameRetriever;
import com.landavex.mcp.arcengine.model.Artifact;
import com.landavex.mcp.arcengine.model.Connector;
import com.landavex.mcp.arcengine.model.IAssignableAttributeRetriever;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.IBaseDirectory;
import com.landavex.mcp.arcengine.model.IClearableArchitectureElement;
import com.landavex.mcp.arcengine.model.Interface;
import com.landavex.mcp.arcengine.model.UnassignedExternal;
import com.landavex.mcp.arcengine.model.UnassignedInternal;
import com.landavex.mcp.arcengine.parser.ArchitectureFileLoader;
import com.landavex.mcp.arcengine.parser.ArchitectureProvider;
import com.landavex.mcp.arcengine.parser.IErrorSink;
import com.landavex.mcp.arcengine.result.ArtifactAssignment;
import com.landavex.mcp.arcengine.result.ArtifactAssignmentPerFile;
import com.landavex.mcp.arcengine.result.Assignment;
import com.landavex.mcp.arcengine.result.DependencyCheckResult;
import com.landavex.mcp.arcengine.result.EndpointAssignment;
import com.landavex.mcp.arcengine.result.PerFileVerdict;
import com.landavex.mcp.arcengine.result.ResolvedEndpointWithAssignable;
import com.landavex.mcp.arcengine.result.VerdictStatus;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Supplies ArchitectureProvider with a default retriever name and with named retrievers through
 * the two overrides below, and holds the assignment indices between calls, so query results
 * reflect the last assignment run.
 */
public final class ArchitectureDslAnalyzer extends ArchitectureProvider
{
  /**
   * Keyed by each retriever's getName(), so two retrievers reporting the same name cannot both be
   * held; the later put wins.
   */
  private final Map<String, IAssignableAttributeRetriever> m_assignableAttributeRetrievers = new THashMap<>();
  /**
   * One index per architecture file that went through assignComponents; entries leave only through
   * retainAssignments or the clear in reassignComponents.
   */
  private final Map<ArchitectureFile, AssignmentIndex> m_assignmentIndexMap = new THashMap<>();

  /**
   * Shared by every instance and immutable; it is put into the map before any custom retriever, so
   * a custom one with the same name trips the duplicate assertion.
   */
  private static final List<IAssignableAttributeRetriever> BUILT_IN = List.of(new ArchitectureFilterNameRetriever());

  /**
   * Create a new instance of the ArchitectureDslAnalyzer with only the built-in attribute retrievers registered.
   */
  public ArchitectureDslAnalyzer()
  {
    // An empty list leaves the map holding only the built-in retrievers.
    registerAttributeRetrievers(List.of());
  }

  /**
   * Replace the registered retrievers by the built-in ones plus the given ones.
   *
   * @param retrievers to be added
   */
  public void registerAttributeRetrievers(final List<? extends IAssignableAttributeRetriever> retrievers)
  {
    assert retrievers != null : "Parameter 'retrievers' of method 'registerAttributeRetrievers' must not be null";

    // Clearing first makes this a replacement, so retrievers from an earlier call are dropped.
    m_assignableAttributeRetrievers.clear();

    for (final var next : BUILT_IN)
    {
      m_assignableAttributeRetrievers.put(next.getName(), next);
    }

    for (final var next : retrievers)
    {
      // Map.put returns the displaced value; with assertions disabled, a duplicate name is
      // replaced silently by the retriever registered last.
      final IAssignableAttributeRetriever previous = m_assignableAttributeRetrievers.put(next.getName(), next);
      assert previous == null : "Duplicate attribute retriever: " + next;
    }
  }

  @Override
  public String getDefaultRetrieverName()
  {
    // The name is resolved through getAttributeRetriever like any other, so it finds a retriever
    // only if one registered under it reports this name from getName().
    return "ArchitectureFilterName";
  }

  @Override
  public IAssignableAttributeRetriever getAttributeRetriever(final String name)
  {
    // Returns null for a name that no registered retriever reported.
    return m_assignableAttributeRetrievers.get(name);
  }

  /**
   * Loads and parses the architecture file, clearing a previously loaded model first.
   *
   * @param file the ARCHITECTURE file (i.e. ArchitectureSpecification), which should be loaded.
   * @param errorSink the sink, to which parsing errors should be sent.
   */
  public void compile(final ArchitectureFile file, final IErrorSink errorSink)
  {
    // The loader is given the file's base-directory parent and this analyzer as provider, so the
    // parser can reach the retrievers registered here.
    final ArchitectureFileLoader loader = new ArchitectureFileLoader(file.getParent(IBaseDirectory.class), this, errorSink);
    // Only an already loaded model is cleared, with the flag false, unlike the clear(true) used
    // for assignments; reloading therefore starts from an empty model.
    if (file.modelLoaded())
    {
      file.clear(false);
    }
    loader.loadArchitectureFile(file);
  }

  /**
   * Resolves a new component without touching any index: it returns an Assignment built from the
   * first matching artifact, or null when no artifact in the file accepts it.
   */
  private Assignment feedComponent(final ArchitectureFile architectureFile, final IAssignableToArtifact assignable)
  {
    assert architectureFile != null : "Parameter 'architectureFile' of method 'feedComponent' must not be null";
    assert assignable != null : "Parameter 'assignable' of method 'feedComponent' must not be null";
    assert assignable.isNew() : "Parameter 'assignable' must be new";

    // Priority order decides ownership; once an artifact returns a Match, artifacts later in the
    // order are never asked.
    for (final var consumer : architectureFile.getArtifactsByPriority())
    {
      final Artifact.Match match = consumer.offerComponent(assignable);
      if (match == null)
      {
        continue;
      }

      // The owner comes from the Match and may differ from the artifact that was offered the
      // component.
      final Artifact finalOwner = match.getFinalOwner();

      // The Assignment is built after assignComponent returns, so it carries every connector and
      // interface the observer reported during that call.
      final List<Connector> connectors = new ArrayList<>();
      final List<Interface> interfaces = new ArrayList<>();
      finalOwner.assignComponent(assignable, new Artifact.IAssignmentObserver()
      {
        @Override
        public void assignedToConnector(final Connector connector, final IAssignableToArtifact assignable)
        {
          connectors.add(connector);
        }

        @Override
        public void assignedToInterface(final Interface iface, final IAssignableToArtifact assignable)
        {
          interfaces.add(iface);
        }
      });

      return new Assignment(assignable, finalOwner, connectors, interfaces);
    }

    return null;
  }

  /**
   * Indexed variant: each element ends up either recorded with its artifact, connectors and
   * interfaces in assignmentIndex, or added once to its unassigned set.
   */
  private void feedComponent(final ArchitectureFile architectureFile, final IAssignableToArtifact element,
      final AssignmentIndex assignmentIndex)
  {
    assert architectureFile != null : "Parameter 'architectureFile' of method 'feedComponent' must not be null";
    assert element != null : "Parameter 'element' of method 'feedComponent' must not be null";
    assert assignmentIndex != null : "Parameter 'assignmentIndex' of method 'feedComponent' must not be null";

    for (final var consumer : architectureFile.getArtifactsByPriority())
    {
      final Artifact.Match match = consumer.offerComponent(element);
      if (match == null)
      {
        continue;
      }

      final Artifact finalOwner = match.getFinalOwner();

      finalOwner.assignComponent(element, new Artifact.IAssignmentObserver()
      {
        @Override
        public void assignedToConnector(final Connector connector, final IAssignableToArtifact assignable)
        {
          assignmentIndex.assignToConnector(assignable, connector);
        }

        @Override
        public void assignedToInterface(final Interface iface, final IAssignableToArtifact assignable)
        {
          assignmentIndex.assignToInterface(assignable, iface);
        }
      });

      // The artifact is recorded after the observer callbacks, once connectors and interfaces are
      // already in the index.
      assignmentIndex.assignToArtifact(element, finalOwner);
      return;
    }

    // Reached only when no artifact in the priority list matched.
    assignmentIndex.addUnassigned(element);
  }

  /**
   * List of components that are not assigned to any artifact.
   *
   * @param architectureFile the file to get the components from.
   * @return a collection of components that are not assigned to any artifact.
   */
  public Collection<IAssignableToArtifact> getUnassignedInternalComponents(final ArchitectureFile architectureFile)
  {
    assert architectureFile != null : "Parameter 'architectureFile' of method 'getUnassignedInternalComponents' must not be null";
    // Reads the model's UnassignedInternal child rather than an AssignmentIndex, so it reflects
    // what the model itself holds.
    return architectureFile.getUniqueExistingChild(UnassignedInternal.class).getAssignedElements();
  }

  /**
   * List of elements that are not assigned to any artifact.
   *
   * @param architectureFile the file to get the components from.
   * @return a collection of components that are not assigned to any artifact.
   */
  public Collection<IAssignableToArtifact> getUnassignedExternalComponents(final ArchitectureFile architectureFile)
  {
    assert architectureFile != null : "Parameter 'architectureFile' of method 'getUnassignedExternalComponents' must not be null";
    return architectureFile.getUniqueExistingChild(UnassignedExternal.class).getAssignedElements();
  }

  void clearAssignments(final ArchitectureFile architectureFile)
  {
    assert architectureFile != null : "Parameter 'architectureFile' of method 'clearAssignments' must not be null";
    // Uses the same clear(true) that resetComponentAssignment applies to each available file.
    architectureFile.clear(true);
  }

  /**
   * Clear all assignments of the available architecture specifications.
   *
   * @param resetChecked if <code>true</code>, then the clearable elements of
   *        <u>all</u> architecture specifications are reset and their checked
   *        state is restored afterwards, otherwise only the <em>checked</em>
   *        architecture specifications are affected by that operation.
   * @return the list of all checked architecture specifications.
   */
  private List<ArchitectureFile> resetComponentAssignment(final boolean resetChecked)
  {
    final var available = getAvailableArchitectureFiles();

    final var checked = new ArrayList<ArchitectureFile>();
    for (final var nextAvailable : available)
    {
      // Every available file is cleared and has its deprecation and violation flags reset, whether
      // or not it is checked.
      nextAvailable.clear(true);

      nextAvailable.setHasDeprecations(false);
      nextAvailable.setHasViolations(false);

      // The checked list is taken here, before child elements are cleared, because the existing
      // comment below notes that clearing can destroy the checked state.
      if (nextAvailable.isChecked())
      {
        checked.add(nextAvailable);
      }
    }

    if (resetChecked)
    {
      /* Reset all architecture specifications */
      for (final var nextAvailable : available)
      {
        final boolean isChecked = checked.contains(nextAvailable);

        nextAvailable.getChildren(IClearableArchitectureElement.class).forEach(IClearableArchitectureElement::clear);

        /* Recover the original checked state as the clear might destroy it */
        nextAvailable.checked(isChecked);
      }
    }
    else
    {
      /* Reset only the checked architecture specifications */
      for (final var nextArchitectureFile : checked)
      {
        nextArchitectureFile.getChildren(IClearableArchitectureElement.class).forEach(IClearableArchitectureElement::clear);
      }
    }

    // Holds the files that were checked when the first loop ran.
    return checked;
  }

  /**
   * Remove the assignment indices of all architecture files not mentioned in the argument.
   *
   * @param active The file which should remain assigned, must not be null
   */
  public void retainAssignments(final Collection<ArchitectureFile> active)
  {
    assert active != null : "Parameter 'active' of method 'retainAssignments' must not be null";

    // Removing keys from keySet() removes the map entries. An empty collection drops every index,
    // and files in active that have no index gain none.
    m_assignmentIndexMap.keySet().retainAll(active);
  }

  public void reassignComponents(final List<ArchitectureFile> checked, final Collection<? extends IAssignableToArtifact> assignableElements)
  {
    assert checked != null && !checked.isEmpty() : "Parameter 'checked' of method 'reassignComponents' must not be null and not be empty";
    assert assignableElements != null : "Parameter 'assignableElements' of method 'reassignComponents' must not be null";

    // Without this clear, indices of files missing from checked would survive, because
    // assignComponents only overwrites entries for the files it is given.
    m_assignmentIndexMap.clear();
    assignComponents(checked, assignableElements);
  }

  public void assignComponents(final List<ArchitectureFile> checked, final Collection<? extends IAssignableToArtifact> assignableElements)
  {
    assert checked != null && !checked.isEmpty() : "Parameter 'checked' of method 'assignComponents' must not be null and not be empty";
    assert assignableElements != null : "Parameter 'assignableElements' of method 'assignComponents' must not be null";

    for (final var nextArchitectureFile : checked)
    {
      // A fresh index per file; putting it replaces any earlier index for the same file.
      final AssignmentIndex assignmentIndex = new AssignmentIndex(nextArchitectureFile);

      m_assignmentIndexMap.put(nextArchitectureFile, assignmentIndex);

      // Every element is fed to every checked file, so the work grows as files × elements ×
      // artifacts offered.
      for (final var nextElement : assignableElements)
      {
        feedComponent(nextArchitectureFile, nextElement, assignmentIndex);
      }
    }

    // reset retrievers
    m_assignableAttributeRetrievers.values().forEach(IAssignableAttributeRetriever::reset);

    // notify the artifacts only once all components have been assigned
    for (final var nextArchitectureFile : checked)
    {
      // Each Artifact child of each checked file is told that assignment has finished.
      nextArchitectureFile.getChildren(Artifact.class).forEach(Artifact::assignmentFinished);
    }
  }

  private Assignment getAssignment(final ArchitectureFile file, final IAssignableToArtifact assignable, final AssignmentIndex assignmentIndex)
  {
    // New components are not in any index, so they are assigned on the fly and the result is not
    // stored.
    if (assignable.isNew())
    {
      return feedComponent(file, assignable);
    }
    else
    {
      return assignmentIndex.getAssignmentOf(assignable);
    }
  }

  public Assignment getAssignment(final ArchitectureFile file, final IAssignableToArtifact assignable)
  {
    final AssignmentIndex assignmentIndex = m_assignmentIndexMap.get(file);
    // Returns null for a file without an index, even when the component is new.
    return assignmentIndex != null ? getAssignment(file, assignable, assignmentIndex) : null;
  }

  // checks whether the dependency is allowed by rules or not
  private PerFileVerdict check(
    final ArchitectureFile file,
    final AssignmentIndex index,
    final ResolvedEndpointWithAssignable from,
    final ResolvedEndpointWithAssignable to)
  {
    // Both endpoints are resolved against the same file and index, so each per-file verdict uses
    // only that file's rules.
    final var fromAssignment = getAssignment(file, from.assignable(), index);
    final var toAssignment   = getAssignment(file, to.assignable(), index);

    // Only the deprecation branch sets status, and a non-null status ends the check before any
    // other rule runs. Example: a deprecated source and an unassigned target give
    // DENIED_BY_FROM_DEPRECATED, with the target reported as UNASSIGNED.
    VerdictStatus status             = null;
    EndpointAssignment fromEndpointAssignment = null;
    EndpointAssignment toEndpointAssignment   = null;

    // 1. deprecation wins over everything
    if (fromAssignment != null && fromAssignment.isDeprecated())
    {
      if (toAssignment != null && toAssignment.isDeprecated())
      {
        status = VerdictStatus.DENIED_BY_BOTH_DEPRECATED;
        fromEndpointAssignment = new EndpointAssignment(fromAssignment.artifact().getName(), null);
        toEndpointAssignment   = new EndpointAssignment(toAssignment.artifact().getName(), null);
      }
      else
      {
        fromEndpointAssignment = new EndpointAssignment(fromAssignment.artifact().getName(), null);
        toEndpointAssignment   = toAssignment != null
          ? new EndpointAssignment(toAssignment.artifact().getName(), null)
          : EndpointAssignment.UNASSIGNED;
        status = VerdictStatus.DENIED_BY_FROM_DEPRECATED;
      }
    }
    else if (toAssignment != null && toAssignment.isDeprecated())
    {
      fromEndpointAssignment = fromAssignment != null
        ? new EndpointAssignment(fromAssignment.artifact().getName(), null)
        : EndpointAssignment.UNASSIGNED;
      toEndpointAssignment = new EndpointAssignment(toAssignment.artifact().getName(), null);
      status = VerdictStatus.DENIED_BY_TO_DEPRECATED;
    }

    if (status != null)
    {
      return new PerFileVerdict(file.getIdentifyingPath(), status, fromEndpointAssignment, toEndpointAssignment);
    }

    // 2. either endpoint unassigned → unconstrained
    if (fromAssignment == null || toAssignment == null)
    {
      // Both endpoints are reported as UNASSIGNED even when one of them has an artifact.
      return new PerFileVerdict(file.getIdentifyingPath(), VerdictStatus.UNCONSTRAINED, EndpointAssignment.UNASSIGNED,  EndpointAssignment.UNASSIGNED);
    }

    // 3. self dependency → allowed
    if (fromAssignment.artifact() == toAssignment.artifact())
    {
      fromEndpointAssignment = new EndpointAssignment(fromAssignment.artifact().getName(), null);
      toEndpointAssignment   = new EndpointAssignment(toAssignment.artifact().getName(), null);
      return new PerFileVerdict(file.getIdentifyingPath(), VerdictStatus.ALLOWED, fromEndpointAssignment, toEndpointAssignment);
    }

    // 4. target nested inside the source artifact → allowed
    if (toAssignment.artifact().hasAsParent(fromAssignment.artifact(), false))
    {
      fromEndpointAssignment = new EndpointAssignment(fromAssignment.artifact().getName(), null);
      toEndpointAssignment   = new EndpointAssignment(toAssignment.artifact().getName(), null);
      return new PerFileVerdict(file.getIdentifyingPath(), VerdictStatus.ALLOWED, fromEndpointAssignment, toEndpointAssignment);
    }

    // 5. check connector/interface access
    if (!fromAssignment.connectors().isEmpty() && !toAssignment.interfaces().isEmpty())
    {
      // Connectors are tried in list order, each against every interface, and the first pair that
      // canAccess decides. Example: connectors [A, B] and interfaces [X], where only B can reach
      // X, give ALLOWED naming B and X.
      for (final Connector connector : fromAssignment.connectors())
      {
        for (final Interface iface : toAssignment.interfaces())
        {
          if (connector.canAccess(iface))
          {
            return new PerFileVerdict(file.getIdentifyingPath(),
              VerdictStatus.ALLOWED,
              new EndpointAssignment(fromAssignment.artifact().getName(), connector.getShortName()),
              new EndpointAssignment(toAssignment.artifact().getName(), iface.getShortName()));
          }
        }
      }

      // matched connector/interface exists but no access rule covers it
      return new PerFileVerdict(file.getIdentifyingPath(),
        VerdictStatus.DENIED_BY_RULES,
        new EndpointAssignment(fromAssignment.artifact().getName(), fromAssignment.connectors().getFirst().getShortName()),
        new EndpointAssignment(toAssignment.artifact().getName(), toAssignment.interfaces().getFirst().getShortName()));
    }

    // 6. assigned but no connector/interface → no structural route
    fromEndpointAssignment = new EndpointAssignment(fromAssignment.artifact().getName(), null);
    toEndpointAssignment   = new EndpointAssignment(toAssignment.artifact().getName(), null);
    return new PerFileVerdict(file.getIdentifyingPath(), VerdictStatus.DENIED_NO_ROUTE, fromEndpointAssignment, toEndpointAssignment);
  }

  /**
   * New components are resolved from the file's artifacts directly; others are looked up by filter
   * name in the file's index, giving null if the file has no index.
   */
  public Artifact locateFqn(final ArchitectureFile arcFile, final IAssignableToArtifact assignable)
  {
    if (assignable.isNew())
    {
      final Assignment assignment = feedComponent(arcFile, assignable);
      return assignment != null ? assignment.artifact() : null;
    }
    else
    {
      final AssignmentIndex index = m_assignmentIndexMap.get(arcFile);
      return index != null ? index.getArtifactForFilterName(assignable.getArchitectureFilterName()) : null;
    }
  }

  /**
   * Returns architecture-hygiene warnings: leaf artifacts that match nothing
   * (their rules are inert), and deprecated artifacts that still hold
   * components (their deprecation is incomplete).
   *
   * @return human-readable warnings, sorted alphabetically.
   */
  public List<String> architectureWarnings()
  {
    // Collects one warning per empty leaf artifact and one per deprecated artifact still in use,
    // across every indexed file.
    final List<String> warnings = new ArrayList<>();
    for (final Map.Entry<ArchitectureFile, AssignmentIndex> entry : m_assignmentIndexMap.entrySet())
    {
      final String arcFile = entry.getKey().getIdentifyingPath();
      for (final Artifact artifact : entry.getValue().emptyLeafArtifacts())
      {
        warnings.add("Artifact '" + artifact.getName()
          + "' (" + arcFile + ") matches no component, so every rule referring to it is inert. "
          + "Check its include patterns against the componentIds the scan produced — "
          + "or mark it 'optional' if it is meant to be empty for now.");
      }
      entry.getValue().deprecatedArtifactsInUse().forEach(
        (artifact, components) -> warnings.add(deprecationWarning(artifact, components, arcFile)));
    }
    // Sorting makes the output independent of the hash map's iteration order.
    warnings.sort(String::compareTo);
    return warnings;
  }

  private static String deprecationWarning(final Artifact artifact, final List<String> components, final String arcFile)
  {
    // Example: five components list the first three and add ", and 2 more"; with three or fewer,
    // no suffix is added.
    final List<String> examples = components.stream().limit(3).toList();
    final String more = components.size() > examples.size()
      ? ", and " + (components.size() - examples.size()) + " more" : "";
    return "Deprecated artifact '" + artifact.getName() + "' (" + arcFile + ") still holds " + components.size()
      + " component(s): " + examples + more
      + ", which are the unfinished part of the deprecation. "
      + "Dependencies into them are denied like any other unrouted dependency"
      + " — UNLESS a 'connect to " + artifact.getName() + "' still names it, which a migration usually leaves in place"
      + " while it runs, and in that case nothing else reports the work that is left. "
      + "Move them to their replacement artifact; the deprecation is done when this one is empty.";
  }

  /**
   * Yields one entry per indexed file whose index knows the artifact, and an empty list when none
   * does.
   */
  public List<ArtifactAssignmentPerFile> listArtifactComponents(final String artifactFqn)
  {
    final List<ArtifactAssignmentPerFile> results = new ArrayList<>();
    for (final Map.Entry<ArchitectureFile, AssignmentIndex> entry : m_assignmentIndexMap.entrySet())
    {
      final ArtifactAssignment assignment = entry.getValue().getAssignedElements(artifactFqn);
      if (assignment != null) // null if artifact is unknown/invalid.
      {
        results.add(new ArtifactAssignmentPerFile(entry.getKey().getIdentifyingPath(), assignment));
      }
    }

    return results;
  }

  // determine assignment for given endpoints in every arc file and check if dependency is allowed.
  public DependencyCheckResult checkProposedDependency(final ResolvedEndpointWithAssignable from, final ResolvedEndpointWithAssignable to)
  {
    // Only files that have an index are judged; other architecture files give no verdict.
    final List<PerFileVerdict> verdicts = new ArrayList<>();
    for (final Map.Entry<ArchitectureFile, AssignmentIndex> entry : m_assignmentIndexMap.entrySet())
    {
      final ArchitectureFile architectureFile = entry.getKey();
      final AssignmentIndex assignmentIndex = entry.getValue();

      verdicts.add(check(architectureFile, assignmentIndex, from, to));
    }

    // allMatch on an empty stream is true, so with no indices the dependency is reported legal
    // with an empty verdict list.
    return new DependencyCheckResult(verdicts.stream().allMatch(PerFileVerdict::legal), from.endpoint(), to.endpoint(), verdicts);
  }

  public Collection<String> getReachableElements(final ArchitectureFile arcFile, final Assignment assignment)
  {
    // Precondition: assignComponents must have covered arcFile, because the index is used directly
    // without a check for null.
    final AssignmentIndex index = m_assignmentIndexMap.get(arcFile);
    return index.getReachables(assignment);
  }
}
