package com.landavex.mcp.analyzer;

import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.Artifact;
import com.landavex.mcp.arcengine.model.Connector;
import com.landavex.mcp.arcengine.model.FilePath;
import com.landavex.mcp.arcengine.model.Interface;
import com.landavex.mcp.arcengine.model.InterfaceConnection;
import com.landavex.mcp.arcengine.model.NamedElement;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Arc files whose visible rules contain a directed cycle. Such a file makes no honest
 * statement about cycles in the code, and check_proposed_dependency answers ALLOWED for the
 * edge that would close the loop.
 */
final class RulesetCycleDetector
{
  /** Only this many materialising 'apply' lines are named per warning. */
  private static final int MAX_APPLY_SITES = 5;

  private RulesetCycleDetector()
  {
  }

  /**
   * One warning per group of ruleset cycles sharing the same declaration sites, per file.
   *
   * @return the warning texts of all files, sorted
   */
  static List<String> warnings(List<ArchitectureFile> files)
  {
    List<String> warnings = new ArrayList<>();
    for (ArchitectureFile file : files)
    {
      warnings.addAll(warningsFor(file));
    }
    warnings.sort(String::compareTo);
    return warnings;
  }

  private static List<String> warningsFor(ArchitectureFile file)
  {
    Map<String, Artifact> artifacts = new LinkedHashMap<>();
    for (Artifact artifact : file.getChildrenRecursively(Artifact.class))
    {
      // Artifacts are keyed by name, and the adjacency and cycles below refer to them only by that
      // name. A repeated name keeps the last artifact.
      artifacts.put(artifact.getName(), artifact);
    }
    Map<String, Set<String>> adjacency = adjacency(artifacts);
    // The TreeMap orders groups by origin key. Cycles whose members share the same set of
    // declaration sites collapse into one warning.
    Map<String, List<List<String>>> byOrigin = new TreeMap<>();
    for (List<String> scc : CycleAnalyzer.sccs(adjacency))
    {
      if (scc.size() < 2)
      {
        continue;  // a single artifact is not a cycle between artifacts
      }
      byOrigin.computeIfAbsent(originKey(scc, artifacts), k -> new ArrayList<>()).add(scc);
    }
    List<String> warnings = new ArrayList<>();
    byOrigin.values().forEach(group -> warnings.add(warning(file, group, artifacts)));
    return warnings;
  }

  /** Cycle-relevant dependency adjacency over artifacts of one file: unrestricted artifacts
   *  excluded, connections between an artifact and its own ancestor or descendant ignored,
   *  and targets without an artifact owner skipped. */
  private static Map<String, Set<String>> adjacency(Map<String, Artifact> artifacts)
  {
    Map<String, Set<String>> adjacency = new LinkedHashMap<>();
    for (Artifact from : artifacts.values())
    {
      // An unrestricted artifact gets no outgoing edges, so it can never lie on a cycle of two or
      // more artifacts.
      if (from.isUnrestricted())
      {
        continue;
      }
      for (Connector connector : from.getChildren(Connector.class))
      {
        for (InterfaceConnection connection : connector.getDirectConnections())
        {
          if (!connection.isCycleRelevant())
          {
            continue;
          }
          Artifact to = owner(connection.getTargetInterface());
          // contains is also true when both are the same artifact, so connections within one
          // artifact are dropped as well.
          if (to == null || contains(from, to) || contains(to, from))
          {
            continue;
          }
          adjacency.computeIfAbsent(from.getName(), k -> new LinkedHashSet<>()).add(to.getName());
        }
      }
    }
    return adjacency;
  }

  private static Artifact owner(Interface iface)
  {
    // The nearest enclosing artifact owns the interface. An interface with no artifact above it
    // yields null.
    for (NamedElement p = iface.getParent(); p != null; p = p.getParent())
    {
      if (p instanceof Artifact)
      {
        return (Artifact) p;
      }
    }
    return null;
  }

  private static boolean contains(Artifact ancestor, Artifact artifact)
  {
    for (NamedElement p = artifact; p != null; p = p.getParent())
    {
      if (p == ancestor)
      {
        return true;
      }
    }
    return false;
  }

  /** The cycle's declaration sites as a stable key — the file:line list the warning names. */
  private static String originKey(List<String> scc, Map<String, Artifact> artifacts)
  {
    // A sorted set makes the key independent of the order of the component's members and removes
    // repeated sites.
    Set<String> sites = new TreeSet<>();
    for (String name : scc)
    {
      sites.add(site(artifacts.get(name)));
    }
    return String.join(",", sites);
  }

  private static String site(Artifact artifact)
  {
    FilePath file = artifact.getDefiningFile();
    // A site reads path:line, with ? in place of the path when the artifact has no defining file.
    return (file == null ? "?" : file.getIdentifyingPath()) + ":" + artifact.getLineNumber();
  }

  /**
   * @param file the arc file whose rules contain the cycle
   * @param group the cycles sharing one set of declaration sites
   * @param artifacts the file's artifacts by unique path name
   * @return the warning text for the group
   */
  private static String warning(ArchitectureFile file, List<List<String>> group,
      Map<String, Artifact> artifacts)
  {
    // Only the first cycle of the group is listed, since the others share its declaration sites.
    // Names are sorted so the text is stable.
    List<String> members = group.get(0).stream()
        .map(name -> artifacts.get(name).getLocalName() + " (" + site(artifacts.get(name)) + ")")
        .sorted()
        .toList();
    StringBuilder warning = new StringBuilder();
    warning.append("Ruleset cycle in ")
        .append(file.getIdentifyingPath())
        .append(": the artifacts ")
        .append(String.join(", ", members))
        .append(" form a cycle in the RULES themselves, so this file cannot make an "
            + "honest statement about cycles in the code — and check_proposed_dependency "
            + "will answer ALLOWED for the edge that closes the loop. ");
    appendApplySites(warning, group, artifacts);
    warning.append("The usual cause is a 'connect to' aimed at an artifact declared "
            + "ABOVE it, while an implicit downward grant points back — a 'public' "
            + "sibling, or 'relaxed'/'strict'. Sibling order is a direction, not a "
            + "formatting convention: consumers go above providers. Remove the upward "
            + "connect, or reorder the artifacts so the dependency runs downward. "
            + "('unrestricted' artifacts are exempt from this check — that modifier "
            + "is a declared quarantine.)");
    return warning.toString();
  }

  /**
   * Adds the 'apply' lines that materialised the cycle's artifacts, if any: the fix then
   * belongs in the applied slice rather than at any one call site.
   */
  private static void appendApplySites(StringBuilder warning, List<List<String>> group,
      Map<String, Artifact> artifacts)
  {
    Set<Integer> lines = new TreeSet<>();
    for (List<String> scc : group)
    {
      for (String name : scc)
      {
        int line = artifacts.get(name).getReferencedFromLineNumber();
        // A line of zero or below means the artifact was not materialised by an 'apply'.
        if (line > 0)
        {
          lines.add(line);
        }
      }
    }
    if (lines.isEmpty())
    {
      return;
    }
    // The TreeSet leaves the lines distinct and ascending. With seven lines, 5 are shown, followed
    // by ", and 2 more".
    List<String> shown = lines.stream().limit(MAX_APPLY_SITES).map(String::valueOf).toList();
    String more = lines.size() > shown.size() ? ", and " + (lines.size() - shown.size()) + " more" : "";
    warning.append("Those artifacts come from an applied slice, materialised ")
        .append(lines.size())
        .append(lines.size() == 1 ? " time by the 'apply' at line " : " times by the 'apply's at lines ")
        .append(String.join(", ", shown))
        .append(more)
        .append(" — fix it once in the slice and every application follows. ");
  }
}
