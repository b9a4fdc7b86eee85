package com.landavex.mcp.sourceanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * Breaks cyclic dependencies between groups. The relations one would cut between groups are
 * aggregated edges in the condensation of a [WeightedDigraph] to group granularity; the work to cut a
 * group relation lies in the concrete component relations the group relation expands to.
 *
 * Two strategies are offered:
 * - BREAK_GROUPS: the minimum weight feedback arc set of the quotient graph.
 * - SPLIT_GROUPS: the ratio cut split of the quotient graph.
 *
 * Every cut is offered at both levels: as the group relations it touches and as the concrete
 * component relations it consists of. The work is measured in "component sites", the component
 * cycles in "component cyclicity". The chosen cut is re-projected onto the residual graph and repeated
 * until no group cycle is left or the step limit is reached.
 */
public final class GroupCycleBreaker {
  public enum Strategy {
    /** Minimum weight feedback arc set of the condensation. */
    BREAK_GROUPS,
    /** Ratio cut split of the condensation. */
    SPLIT_GROUPS
  }

  /**
   * One cut plan: the cut at both granularity levels plus its measured effect on the residual graph
   * (after applying only this cut): how much group and component cyclicity remains and which cycles.
   * [cost] is the summed cut cost of the group relations.
   */
  public record Option(Strategy strategy, List<WeightedDigraph.Edge> relations, List<WeightedDigraph.Edge> componentCuts,
      int sites, int cost, long groupCyclicityAfter, long componentCyclicityAfter, List<List<String>> remainingGroupCycles,
      List<List<String>> remainingComponentCycles)
  {
    /** Component cyclicity removed per unit of cost. */
    public double efficiency(long componentCyclicityBefore)
    {
      // Example: cyclicity 25 before, 9 after, cost 4 gives 4.0. A free cut that removes anything
      // counts as infinitely efficient, so division by zero never happens.
      long removed = componentCyclicityBefore - componentCyclicityAfter;
      if (cost == 0)
        return removed > 0 ? Double.POSITIVE_INFINITY : 0;
      return (double) removed / cost;
    }

    /**
     * True when no remaining component cycle crosses groups - every leftover tangle sits inside one
     * group.
     */
    public boolean residueContained(Function<String,Object> groupOf)
    {
      for (List<String> cycle : remainingComponentCycles)
      {
        // This compares the group objects themselves, while condensing compares their string
        // forms.
        if (cycle.stream().map(groupOf).distinct().count() > 1)
          return false;
      }
      return true;
    }
  }

  /**
   * How far one cut takes the analysis: [steps] of cut-analyze-reproject, the cumulated component work
   * [sites], and [complete] - whether no group cycle was left before the step limit was reached.
   */
  public record Projection(int steps, int sites, boolean complete)
  {
  }

  /**
   * The analysis result: the [chosen] cut and its [alternative] (the other strategy, if computed), the
   * analyzed [groups], the cyclicity before the cut on the group and component level, the [projection]
   * of repeatedly applying the chosen cut, [inheritanceFree] - a cut without inheritance relations when
   * the chosen one cuts inheritance, with the price in [InheritanceFree.extraSites] - and the projection
   * of the alternative.
   */
  public record Step(Option chosen, Option alternative, List<String> groups, long groupCyclicityBefore,
      long componentCyclicityBefore, Projection projection, InheritanceFree inheritanceFree, Projection alternativeProjection)
  {
    /** A cut avoiding inheritance, with its extra component sites compared to the chosen cut. */
    public record InheritanceFree(Option option, int extraSites)
    {
    }

    /**
     * Leaves projection, inheritanceFree and alternativeProjection null.
     */
    public Step(Option chosen, Option alternative, List<String> groups, long groupCyclicityBefore,
        long componentCyclicityBefore)
    {
      this(chosen, alternative, groups, groupCyclicityBefore, componentCyclicityBefore, null, null, null);
    }

    /** The leftover group cycles after cutting the chosen way. */
    public List<List<String>> remainingGroupCycles()
    {
      return chosen.remainingGroupCycles();
    }

    /** The leftover component cycles after cutting the chosen way. */
    public List<List<String>> remainingComponentCycles()
    {
      return chosen.remainingComponentCycles();
    }
  }

  /**
   * Analyzes the group cycles of [graph] under the grouping [groupOf] and offers ways to cut
   * them - or null when the graph has no group cycle.
   */
  public Step analyze(WeightedDigraph graph, Function<String,Object> groupOf)
  {
    return analyze(graph, groupOf, true);
  }

  private Step analyze(WeightedDigraph graph, Function<String,Object> groupOf, boolean withProjection)
  {
    GroupCondenser.Condensed condensed = GroupCondenser.condense(graph, groupOf);
    WeightedDigraph quotient = condensed.graph();
    if (quotient.size() < 2)
      return null; // at most one group - no group cycle possible
    long groupBefore = cyclicity(quotient);
    long componentBefore = cyclicity(graph);
    if (groupBefore == 0)
      return null; // acyclic at group level

    // The ratio cut split is always computed, so an option exists even above 18 groups.
    Option split = option(Strategy.SPLIT_GROUPS, m_breaker.ratioCutSplit(quotient, WeightedDigraph.Edge::cutCost), condensed, graph, quotient);
    // The feedback arc set is only computed for up to 18 groups.
    Option exact = quotient.size() <= CycleBreaker.MAX_EXACT_NODES
        ? option(Strategy.BREAK_GROUPS, m_breaker.minWeightFeedbackArcSet(quotient, WeightedDigraph.Edge::cutCost), condensed, graph, quotient)
        : null;
    Option chosen = choose(exact, split, quotient.size(), componentBefore);
    // The comparison is by reference. When no feedback arc set was computed, chosen is the split
    // and alternative stays null.
    Option alternative = chosen == exact ? split : exact;
    // Projections run only at the top level. The analyses inside project pass false, which keeps
    // project from re-entering itself at every step.
    return new Step(chosen, alternative, sorted(quotient.nodes()), groupBefore, componentBefore,
        withProjection ? project(graph, groupOf, chosen) : null,
        inheritanceFree(condensed, graph, quotient, chosen),
        withProjection && alternative != null ? project(graph, groupOf, alternative) : null);
  }

  /**
   * A cut without inheritance relations when one exists.
   *
   * Nothing when (a) the chosen cut does not cut any inheritance relation, (b) the inheritance relations
   * cycle among themselves, or (c) the cut found under the modified costs is empty or still contains
   * inheritance relations.
   *
   * Every inheritance relation is priced above the summed weight of all group relations, capped to keep
   * the costs in a safe range.
   */
  private Step.InheritanceFree inheritanceFree(GroupCondenser.Condensed condensed, WeightedDigraph graph, WeightedDigraph quotient, Option chosen)
  {
    if (chosen == null || chosen.componentCuts().stream().noneMatch(WeightedDigraph.Edge::inheritance))
      return null; // chosen already inheritance-free
    Map<String,Set<String>> inheritanceOnly = new HashMap<>();
    for (WeightedDigraph.Edge edge : quotient.edges())
    {
      if (edge.inheritance())
        inheritanceOnly.computeIfAbsent(edge.from(), k -> new HashSet<>()).add(edge.to());
    }
    // If inheritance relations alone form a cycle, every feedback arc set must cut one of them, so
    // no inheritance-free cut exists.
    if (CycleAnalyzer.sccs(inheritanceOnly).stream().anyMatch(component -> component.size() > 1))
      return null; // inheritance relations cycle among themselves
    // The price is one above the summed weight of all group relations. Example: weights 3, 5 and 2
    // give 11. Negative weights add nothing.
    long forbidden = 1;
    for (WeightedDigraph.Edge edge : quotient.edges())
      forbidden += Math.max(0, edge.weight());
    // The cap is 536870911.
    if (forbidden > Integer.MAX_VALUE / 4)
      forbidden = Integer.MAX_VALUE / 4;
    final long unaffordable = forbidden;
    ToLongFunction<WeightedDigraph.Edge> cost = edge -> edge.inheritance() ? unaffordable : edge.cutCost();
    // This uses the same 18-group threshold as analyze, so the strategy matches the one analyze
    // could have offered.
    List<WeightedDigraph.Edge> relations = quotient.size() <= CycleBreaker.MAX_EXACT_NODES
        ? m_breaker.minWeightFeedbackArcSet(quotient, cost)
        : m_breaker.ratioCutSplit(quotient, cost);
    if (relations.isEmpty())
      return null;
    // Even at the inflated price the search may keep an inheritance relation, and then there is no
    // inheritance-free answer.
    if (relations.stream().anyMatch(WeightedDigraph.Edge::inheritance))
      return null;
    Strategy strategy = quotient.size() <= CycleBreaker.MAX_EXACT_NODES ? Strategy.BREAK_GROUPS : Strategy.SPLIT_GROUPS;
    Option option = option(strategy, relations, condensed, graph, quotient);
    // This can be negative when the inheritance-free cut touches fewer component sites.
    return new Step.InheritanceFree(option, option.sites() - chosen.sites());
  }

  /**
   * Applies the [first] cut to the graph and repeatedly applies the chosen cut of a fresh analysis of
   * the residual graph, until no group cycle is left or [MAX_PROJECTED_STEPS] is reached.
   */
  private Projection project(WeightedDigraph graph, Function<String,Object> groupOf, Option first)
  {
    // The first cut counts as step one.
    int steps = 1;
    int sites = first.sites();
    WeightedDigraph current = graph.without(first.componentCuts());
    // The residual after the last allowed cut is not re-analyzed, so complete stays false even if
    // that cut cleared every group cycle.
    while (steps < MAX_PROJECTED_STEPS)
    {
      Step next = analyze(current, groupOf, false);
      // An empty cut would leave the graph unchanged and loop without progress, so it also ends
      // the projection as complete.
      if (next == null || next.chosen() == null || next.chosen().componentCuts().isEmpty())
        return new Projection(steps, sites, true);
      steps++;
      sites += next.chosen().sites();
      current = current.without(next.chosen().componentCuts());
    }
    return new Projection(steps, sites, false);
  }

  /**
   * Picks the feedback arc set unless there are more than [ALWAYS_BREAK_UP_TO_GROUPS] groups and the
   * split is cheaper; then the split wins when its efficiency is at least SPLIT_PREFERENCE_FACTOR times
   * that of the feedback arc set.
   */
  private static Option choose(Option exact, Option split, int groupCount, long componentBefore)
  {
    if (exact == null)
      return split;
    // Example: with 4 groups, a split of cost 3 against a feedback arc set of cost 5 reaches the
    // efficiency comparison.
    if (groupCount <= ALWAYS_BREAK_UP_TO_GROUPS || split.cost() >= exact.cost())
      return exact;
    // Example: split efficiency 3.0 against 1.5 wins, since 3.0 >= 2.0 * 1.5. If both are
    // infinite, the split wins.
    return split.efficiency(componentBefore) >= SPLIT_PREFERENCE_FACTOR * exact.efficiency(componentBefore) ? split : exact;
  }

  private Option option(Strategy strategy, List<WeightedDigraph.Edge> relations, GroupCondenser.Condensed condensed, WeightedDigraph graph, WeightedDigraph quotient)
  {
    // Sites sum the component weights underneath, while cost sums the cut costs of the group
    // relations. The two measures differ.
    List<WeightedDigraph.Edge> componentCuts = condensed.expand(relations);
    int sites = 0;
    for (WeightedDigraph.Edge edge : componentCuts)
      sites += edge.weight();
    int cost = 0;
    for (WeightedDigraph.Edge relation : relations)
      cost += relation.cutCost();
    // Each option is measured on its own cut alone, not after any projection.
    WeightedDigraph remainingGroups = quotient.without(relations);
    WeightedDigraph remainingComponents = graph.without(componentCuts);
    return new Option(strategy, relations, componentCuts, sites, cost,
        cyclicity(remainingGroups), cyclicity(remainingComponents), cycles(remainingGroups), cycles(remainingComponents));
  }

  /** The non-singleton strongly connected components, each sorted. */
  private List<List<String>> cycles(WeightedDigraph graph)
  {
    List<List<String>> result = new ArrayList<>();
    for (List<String> component : m_breaker.stronglyConnectedComponents(graph))
    {
      if (component.size() >= 2)
      {
        List<String> sorted = new ArrayList<>(component);
        // A null comparator sorts in natural String order.
        sorted.sort(null);
        result.add(sorted);
      }
    }
    return result;
  }

  /**
   * Cyclicity: sum of squared sizes of the non-singleton strongly connected components - one component
   * of n nodes scores n^2, two halves score half of that.
   */
  private long cyclicity(WeightedDigraph graph)
  {
    long total = 0;
    for (List<String> component : m_breaker.stronglyConnectedComponents(graph))
    {
      if (component.size() >= 2)
        total += (long) component.size() * component.size();
    }
    return total;
  }

  private static List<String> sorted(List<String> values)
  {
    // sorted and without duplicates
    Set<String> unique = new TreeSet<>(values);
    return new ArrayList<>(unique);
  }

  /**
   * Up to this many groups, BREAK_GROUPS is always chosen when available.
   */
  static final int ALWAYS_BREAK_UP_TO_GROUPS = 3;

  /** Factor by which the efficiency of SPLIT_GROUPS must exceed that of BREAK_GROUPS to be chosen. */
  static final double SPLIT_PREFERENCE_FACTOR = 2.0;

  private static final int MAX_PROJECTED_STEPS = 24;

  private final CycleBreaker m_breaker = new CycleBreaker();
}
