package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.response.RelocationAdviceResult;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;
import com.landavex.mcp.sourceanalysis.RelocationAdvisor;
import com.landavex.mcp.sourceanalysis.WeightedDigraph;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The bridge between the analyzer and the relocation advice engine: a
 * {@code Model} and an architecture check become a {@link WeightedDigraph} plus
 * an {@link RelocationAdvisor.IConstraint}, and the advisor's package-path
 * results become the component-id-based {@link RelocationAdviceResult}.
 *
 * <p>A move is allowed only when no dependency of the moved component that was
 * legal before the move becomes illegal at its new location. Dependencies are
 * deduplicated to at most one edge per (from, to) pair, weighted by site count.
 */
public final class RelocationPlanner
{
  /**
   * Legality of a dependency between two components, as the host's architecture check
   * renders it: {@code true} = allowed, {@code false} = a violation. The constraint uses it to
   * refuse any candidate move that would make an existing legal dependency illegal.
   */
  public interface IDependencyLegality
  {
    /** @return whether the dependency from one component to another is allowed. */
    boolean isLegal(String from, String to);
  }

  private final Model m_model;
  private final WeightedDigraph m_graph;
  private final Set<String> m_toleratedComponents;
  private final IDependencyLegality m_legality;
  private final List<List<String>> m_excusedPackageCycles;
  private final Map<String, List<String>> m_outgoing = new LinkedHashMap<>();
  private final Map<String, List<String>> m_incoming = new LinkedHashMap<>();
  private final Map<String, Boolean> m_legalityCache = new HashMap<>();
  private final Set<String> m_componentIds;

  /** Plans with the host's legality check and no excused package cycles; see
   *  {@link #RelocationPlanner(Model, IDependencyLegality, List)}. */
  public RelocationPlanner(Model model, IDependencyLegality legality)
  {
    this(model, legality, List.of());
  }

  /** Plans against the model with the host's legality check; a move is refused when a
   *  dependency on or from the moved node that was legal becomes illegal at the node's new
   *  location. */
  public RelocationPlanner(Model model, IDependencyLegality legality, List<List<String>> excusedPackageCycles)
  {
    this(model, legality, excusedPackageCycles, List.of());
  }

  /**
   * Plans against the model with the host's legality check, the package-level cycles the user
   * excused, and the tolerated component cycles, whose members are used to flag welds caused
   * by a tolerated cycle.
   */
  public RelocationPlanner(Model model, IDependencyLegality legality, List<List<String>> excusedPackageCycles,
                           List<List<String>> toleratedComponentCycles)
  {
    // Only the members of tolerated cycles matter here. A weld is flagged as tolerated when its
    // sample node is one of them.
    m_toleratedComponents = new HashSet<>();
    toleratedComponentCycles.forEach(m_toleratedComponents::addAll);
    m_model = model;
    m_legality = legality;
    m_excusedPackageCycles = excusedPackageCycles;
    m_componentIds = new HashSet<>();
    for (Model.Component component : model.components())
    {
      m_componentIds.add(component.componentId());
    }
    // One edge per (from, to) pair, weighted by site count, with adjacency built in the same
    // pass so that repeated edges on the same endpoints are walked and checked only once.
    Map<String, int[]> sitesByPair = new LinkedHashMap<>();
    Map<String, String[]> endpointsByPair = new LinkedHashMap<>();
    Set<String> seenPairs = new HashSet<>();
    for (Model.Edge edge : model.edges())
    {
      // Self-dependencies are dropped before anything else. They enter neither the adjacency the
      // constraint checks nor the advisor's graph.
      if (edge.from().equals(edge.to()))
      {
        continue;
      }
      // Edges from unmodelled sources are dropped entirely, so the constraint never checks an
      // incoming dependency whose source is not a modelled component.
      if (!m_componentIds.contains(edge.from()))
      {
        continue;
      }
      String pairKey = edge.from() + " " + edge.to();
      // Outgoing adjacency also records targets that are not modelled components, so the
      // constraint checks those dependencies too; each pair is recorded once.
      if (seenPairs.add(pairKey))
      {
        m_outgoing.computeIfAbsent(edge.from(), k -> new ArrayList<>()).add(edge.to());
        if (m_componentIds.contains(edge.to()))
        {
          m_incoming.computeIfAbsent(edge.to(), k -> new ArrayList<>()).add(edge.from());
        }
      }
      // From here on only pairs between modelled components count, since the digraph is built over
      // m_componentIds alone.
      if (!m_componentIds.contains(edge.to()))
      {
        continue;
      }
      // putIfAbsent returns null on the first edge of a pair, leaving that edge's own count in
      // place; later edges add theirs to the same array. Three A to B edges with 2, 0 and 3 sites
      // give weight 5.
      int[] sites = sitesByPair.putIfAbsent(pairKey, new int[] { edge.sites().size() });
      if (sites != null)
      {
        sites[0] += edge.sites().size();
        continue;
      }
      // Endpoints are stored on a pair's first edge only, so every key in sitesByPair has an entry
      // here.
      endpointsByPair.put(pairKey, new String[] { edge.from(), edge.to() });
    }
    List<WeightedDigraph.Edge> edges = new ArrayList<>(sitesByPair.size());
    sitesByPair.forEach((pairKey, sites) ->
    {
      String[] endpoints = endpointsByPair.get(pairKey);
      // A pair whose edges carry no sites still weighs 1, so no edge reaches the digraph with
      // weight 0.
      edges.add(new WeightedDigraph.Edge(endpoints[0], endpoints[1], Math.max(1, sites[0]), false));
    });
    m_graph = new WeightedDigraph(m_componentIds, edges);
  }

  /** @return the reduced digraph handed to the advisor. */
  public WeightedDigraph graph()
  {
    return m_graph;
  }

  /** Runs the advisor with this planner's move constraint; package-path results. */
  public RelocationAdvisor.Advice plan(int maxRelocations)
  {
    // Packages are derived from component ids by CycleAnalyzer.packageOf, so the advice speaks in
    // package paths.
    return new RelocationAdvisor().advise(m_graph, CycleAnalyzer::packageOf, RelocationPlanner::module,
      constraint(), maxRelocations, m_excusedPackageCycles);
  }

  /** Plans and reports in component ids. */
  public RelocationAdviceResult advise(int maxRelocations)
  {
    return advise(maxRelocations, List.of());
  }

  /** Plans and reports in component ids; the ignored weld list is not consulted. */
  public RelocationAdviceResult advise(int maxRelocations, List<String> ignoredWelds)
  {
    RelocationAdvisor.Advice advice = plan(maxRelocations);
    List<RelocationAdviceResult.CycleAdvice> cycles = new ArrayList<>();
    for (RelocationAdvisor.GroupAdvice group : advice.groups())
    {
      List<RelocationAdviceResult.Relocation> moves = new ArrayList<>();
      for (RelocationAdvisor.Relocation move : group.relocations())
      {
        moves.add(new RelocationAdviceResult.Relocation(move.node(), move.fromGroup(), move.toGroup(),
          move.cyclicityBefore(), move.cyclicityAfter(), move.dissolvedGroups(), move.dependents()));
      }
      RelocationAdviceResult.Weld weld = null;
      if (group.weld() != null)
      {
        // Tolerance is judged by the weld's sample node alone.
        boolean tolerated = m_toleratedComponents.contains(group.weld().sampleNode());
        // A weld caused by a tolerated cycle says so explicitly: it contributes nothing to
        // componentCyclicity, list_cycles hides it by default, and it still welds packages.
        String suffix = tolerated ? ". NOTE: your tolerance policy EXCUSES that cycle, so it "
            + "contributes nothing to componentCyclicity and list_cycles hides it unless you "
            + "pass includeTolerated. It welds these packages regardless — tolerance decides "
            + "what is COUNTED, not what is structurally possible. Cutting it is invisible to "
            + "both ratchets and may still be the cheapest thing you can do" : "";
        weld = new RelocationAdviceResult.Weld(group.weld().sampleNode(), group.weld().componentCycleSize(),
          List.of(group.weld().fromGroup(), group.weld().toGroup()),
          "a component cycle of " + group.weld().componentCycleSize() + " components spans "
            + group.weld().fromGroup() + " and " + group.weld().toGroup()
            + ", so no relocation can separate these packages — cut instead" + suffix, tolerated);
      }
      // The module is read from the group's first package. A group with no packages reports an
      // empty module.
      cycles.add(new RelocationAdviceResult.CycleAdvice(moduleOfPackages(group.packages()), group.verdict().name(),
        group.packages(), group.cyclicityBefore(), group.cyclicityAfter(), moves, weld));
    }
    return new RelocationAdviceResult(advice.cyclicityBefore(), advice.cyclicityAfter(), true,
      advice.exhausted(), advice.candidatesEvaluated(), cycles, refusals(advice.skipped()));
  }

  /**
   * The refusal counts per reason class, every class always present (a zero is a fact about
   * this run), biggest first. The skipped messages are grouped into fixed classes.
   */
  private static List<RelocationAdviceResult.Refusal> refusals(List<RelocationAdvisor.Skipped> skipped)
  {
    // Seeding every class at zero keeps each one in the result, in this order. The sort is stable,
    // so equal counts, for example all zeros, stay as listed.
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (String reason : List.of("would create or enlarge a package cycle elsewhere",
        "would overwrite an existing file", "would empty its source package",
        "would violate the architecture", "cross-module move"))
    {
      counts.put(reason, 0);
    }
    for (RelocationAdvisor.Skipped entry : skipped)
    {
      counts.merge(classify(entry.reason()), 1, Integer::sum);
    }
    List<RelocationAdviceResult.Refusal> refusals = new ArrayList<>();
    counts.forEach((reason, count) -> refusals.add(new RelocationAdviceResult.Refusal(reason, count)));
    refusals.sort(Comparator.comparingInt(RelocationAdviceResult.Refusal::count).reversed());
    return refusals;
  }

  /**
   * Maps an advisor's refusal message to a fixed class by substring. The first match wins, so the
   * order of these tests decides a message that matches several. A message matching none counts as
   * an architecture violation.
   */
  private static String classify(String reason)
  {
    if (reason.contains("package cycle"))
    {
      return "would create or enlarge a package cycle elsewhere";
    }
    if (reason.contains("overwrite"))
    {
      return "would overwrite an existing file";
    }
    if (reason.contains("empty"))
    {
      return "would empty its source package";
    }
    if (reason.contains("cross-module"))
    {
      return "cross-module move";
    }
    return "would violate the architecture";
  }

  private static String moduleOfPackages(List<String> packages)
  {
    return packages.isEmpty() ? "" : module(packages.getFirst());
  }

  /**
   * The move legality rule. Forbidden: a cross-module move; a move onto an existing
   * component id; and a move that turns any legal dependency of the node (outgoing or
   * incoming) into an illegal one at the relocated id. Returns the refusal reason, or
   * {@code null} when the move is allowed.
   */
  RelocationAdvisor.IConstraint constraint()
  {
    return (node, targetPackage) ->
    {
      // The module is the text before the first slash: core/com/x/Foo lies in module core.
      if (!module(node).equals(module(targetPackage)))
      {
        return "cross-module move: " + module(node) + " -> " + module(targetPackage);
      }
      // The relocated id keeps the simple name: moving core/com/x/Foo to core/com/y gives
      // core/com/y/Foo.
      String relocated = targetPackage + "/" + simpleName(node);
      if (m_componentIds.contains(relocated))
      {
        return "would overwrite the existing component " + relocated;
      }
      // Legality bar: a relocation may not turn any dependency's verdict from allowed to
      // violating, in either direction.
      for (String to : m_outgoing.getOrDefault(node, List.of()))
      {
        // Only a dependency that was legal before can block the move; one that was already a
        // violation is ignored. Targets here include ids that are not modelled components.
        if (isLegal(node, to) && !isLegal(relocated, to))
        {
          return "would violate the architecture: " + relocated + " -> " + to;
        }
      }
      for (String from : m_incoming.getOrDefault(node, List.of()))
      {
        // Incoming sources are modelled components only, as recorded in the constructor.
        if (isLegal(from, node) && !isLegal(from, relocated))
        {
          return "would violate the architecture: " + from + " -> " + relocated;
        }
      }
      return null;
    };
  }

  /** Memoized legality lookup; the constraint re-checks the same pairs for many candidates. */
  private boolean isLegal(String from, String to)
  {
    // Entries are never evicted, so the answer for a pair is taken as fixed for the planner's
    // lifetime.
    return m_legalityCache.computeIfAbsent(from + " " + to, k -> m_legality.isLegal(from, to));
  }

  private static String module(String id)
  {
    int slash = id.indexOf('/');
    return slash < 0 ? id : id.substring(0, slash);
  }

  private static String simpleName(String componentId)
  {
    // An id without a slash is its own simple name.
    int slash = componentId.lastIndexOf('/');
    return slash < 0 ? componentId : componentId.substring(slash + 1);
  }

  /** @return the model backing this planner. */
  public Model model()
  {
    return m_model;
  }
}
