package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.model.AddedDependency;
import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.CycleMembershipDelta;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.CyclicityDelta;
import com.landavex.mcp.analyzer.model.ProjectSnapshot;
import com.landavex.mcp.analyzer.model.SnapshotDiff;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure diff of two {@link ProjectSnapshot}s, free of IO or engine calls.
 *
 * <h3>Matching keys</h3>
 * Violations are matched by {@code (from, to, arcFile)}. Cycle membership is
 * compared per node, separately for tolerated and non-tolerated cycles. Added
 * dependencies are keyed by {@code (from, to)}.
 *
 * <h3>Added dependencies</h3>
 * Edges in the current source model whose {@code (from, to)} pair did not exist
 * in the baseline, annotated with whether the pair is a violation and whether
 * both ends lie on the same current component or package cycle (non-tolerated
 * cycles, plus tolerated cycles that gained nodes not tolerated before). Only
 * pairs of internal components are compared; dependencies to or from
 * {@code External/} nodes are excluded.
 */
public final class SnapshotDiffer
{
  private static final String EXTERNAL_PREFIX = "External/";

  private SnapshotDiffer()
  {
  }

  public static SnapshotDiff diff(ProjectSnapshot baseline, ProjectSnapshot current)
  {
    // Argument order is significant: violations only in current are new, and those only in
    // baseline are resolved.
    return new SnapshotDiff(
      violationsOnlyIn(current, baseline),
      violationsOnlyIn(baseline, current),
      new CyclicityDelta(baseline.cycles().componentCyclicity(), current.cycles().componentCyclicity()),
      new CyclicityDelta(baseline.cycles().packageCyclicity(), current.cycles().packageCyclicity()),
      membershipDelta(baseline.cycles().componentCycles(), current.cycles().componentCycles()),
      membershipDelta(baseline.cycles().packageCycles(), current.cycles().packageCycles()),
      addedDependencies(baseline.model(), current.model(),
                        baseline.cycles(), current.cycles(), current.violations()),
      baseline.scopeAdditions(current.scope()));
  }

  private static List<Violation> violationsOnlyIn(ProjectSnapshot present, ProjectSnapshot other)
  {
    // Violations with the same from, to and arc file match regardless of any other field. Repeats
    // of a key in present are all reported when the key is absent from other.
    Set<ViolationKey> otherKeys = new HashSet<>();
    for (Violation v : other.violations())
    {
      otherKeys.add(key(v));
    }
    List<Violation> result = new ArrayList<>();
    for (Violation v : present.violations())
    {
      if (!otherKeys.contains(key(v)))
      {
        result.add(v);
      }
    }
    return result;
  }

  private static ViolationKey key(Violation v)
  {
    return new ViolationKey(v.getFrom(), v.getTo(), v.arcFile());
  }

  /**
   * Nodes entering and leaving non-tolerated cycles, and separately nodes entering
   * and leaving tolerated cycles, so a change of tolerance alone is still reported.
   */
  private static CycleMembershipDelta membershipDelta(List<AssessedCycle> baseline,
                                                       List<AssessedCycle> current)
  {
    // Tolerated and non-tolerated memberships are compared separately, so a node that only
    // switched tolerance appears in both halves.
    Set<String> base = nodes(baseline, false);
    Set<String> cur = nodes(current, false);
    Set<String> baseTolerated = nodes(baseline, true);
    Set<String> curTolerated = nodes(current, true);
    return new CycleMembershipDelta(
      onlyIn(cur, base), onlyIn(base, cur),
      onlyIn(curTolerated, baseTolerated), onlyIn(baseTolerated, curTolerated));
  }

  private static List<String> onlyIn(Set<String> present, Set<String> other)
  {
    // Sorted so the delta does not depend on set iteration order.
    return present.stream().filter(n -> !other.contains(n)).sorted().toList();
  }

  private static Set<String> nodes(List<AssessedCycle> cycles, boolean tolerated)
  {
    Set<String> nodes = new HashSet<>();
    for (AssessedCycle assessed : cycles)
    {
      if (assessed.tolerated() == tolerated)
      {
        nodes.addAll(assessed.cycle().nodes());
      }
    }
    return nodes;
  }

  private static List<AddedDependency> addedDependencies(
    Model baseline, Model current,
    CyclesAssessment baselineCycles, CyclesAssessment currentCycles,
    List<Violation> currentViolations)
  {
    // Only internal pairs are collected, matching the filter on current edges, so external pairs
    // are never reported as added.
    Set<Dependency> baselinePairs = new HashSet<>();
    for (Model.Edge edge : baseline.edges())
    {
      if (isInternalDependency(edge))
      {
        baselinePairs.add(new Dependency(edge.from(), edge.to()));
      }
    }

    Set<Dependency> violationPairs = new HashSet<>();
    for (Violation violation : currentViolations)
    {
      // Violation pairs ignore the arc file: a pair that violates in any arc file marks the
      // dependency as a violation.
      violationPairs.add(new Dependency(violation.getFrom(), violation.getTo()));
    }

    List<Set<String>> componentCycleSets = actionableCycleSets(
      baselineCycles.componentCycles(), currentCycles.componentCycles());
    List<Set<String>> packageCycleSets = actionableCycleSets(
      baselineCycles.packageCycles(), currentCycles.packageCycles());

    // Every current edge of a pair is kept and passed on with the added dependency. Insertion
    // order fixes the output order.
    Map<Dependency, List<Model.Edge>> currentByPair = new LinkedHashMap<>();
    for (Model.Edge edge : current.edges())
    {
      if (isInternalDependency(edge))
      {
        currentByPair.computeIfAbsent(new Dependency(edge.from(), edge.to()), k -> new ArrayList<>()).add(edge);
      }
    }

    List<AddedDependency> added = new ArrayList<>();
    for (Map.Entry<Dependency, List<Model.Edge>> entry : currentByPair.entrySet())
    {
      Dependency dep = entry.getKey();
      // A pair present in the baseline is never reported, even if its edges changed.
      if (baselinePairs.contains(dep))
      {
        continue;
      }
      boolean inComponentCycle = inSameCycle(componentCycleSets, dep.from(), dep.to());
      String fromPackage = CycleAnalyzer.packageOf(dep.from());
      String toPackage = CycleAnalyzer.packageOf(dep.to());
      // A dependency inside one package can never lie on a package cycle.
      boolean inPackageCycle = !fromPackage.equals(toPackage)
                               && inSameCycle(packageCycleSets, fromPackage, toPackage);
      boolean isViolation = violationPairs.contains(dep);
      added.add(new AddedDependency(dep.from(), dep.to(), isViolation, inComponentCycle, inPackageCycle, entry.getValue()));
    }
    return added;
  }

  /**
   * The node sets of all current non-tolerated cycles, plus those of current tolerated
   * cycles that contain a node which was not on a tolerated cycle in the baseline.
   */
  private static List<Set<String>> actionableCycleSets(List<AssessedCycle> baseline,
                                                        List<AssessedCycle> current)
  {
    Set<String> toleratedBefore = nodes(baseline, true);
    // cycleNodeSets returns a mutable list, which the loop below extends.
    List<Set<String>> sets = cycleNodeSets(current, false);
    for (AssessedCycle assessed : current)
    {
      // Example: with a baseline tolerated cycle {A, B}, a current tolerated cycle {A, B, C}
      // counts because C is new, while {A, B} again does not.
      if (assessed.tolerated()
          && assessed.cycle().nodes().stream().anyMatch(n -> !toleratedBefore.contains(n)))
      {
        sets.add(new HashSet<>(assessed.cycle().nodes()));
      }
    }
    return sets;
  }

  private static List<Set<String>> cycleNodeSets(List<AssessedCycle> cycles, boolean tolerated)
  {
    List<Set<String>> sets = new ArrayList<>();
    for (AssessedCycle assessed : cycles)
    {
      if (assessed.tolerated() == tolerated)
      {
        sets.add(new HashSet<>(assessed.cycle().nodes()));
      }
    }
    return sets;
  }

  private static boolean inSameCycle(List<Set<String>> cycleNodeSets, String a, String b)
  {
    for (Set<String> nodes : cycleNodeSets)
    {
      // Both ends must lie in the same cycle; membership in two different cycles does not count.
      if (nodes.contains(a) && nodes.contains(b))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isInternalDependency(Model.Edge edge)
  {
    return isInternal(edge.from()) && isInternal(edge.to());
  }

  private static boolean isInternal(String componentId)
  {
    // Internal means the id does not start with External/; the test is case-sensitive.
    return !componentId.startsWith(EXTERNAL_PREFIX);
  }

  private record ViolationKey(String from, String to, String arcFile) {}

  private record Dependency(String from, String to) {}
}
