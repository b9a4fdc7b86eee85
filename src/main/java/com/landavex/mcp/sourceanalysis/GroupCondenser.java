package com.landavex.mcp.sourceanalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Condenses a {@link WeightedDigraph} to group granularity: all nodes of a group collapse into one node
 * per group, inter-group relations collapse into one aggregate group-to-group edge. The aggregate
 * remembers which original component relations it represents, so a chosen cut applies to the relations
 * underneath. Edge attributes combine as: violation only if every member edge is one, inheritance if
 * any is, weights and violating weights add up.
 */
public final class GroupCondenser {

  /**
   * The condensation result: the group [graph], and for every aggregate group-to-group edge the original
   * component relations it expands to ([members]), plus the member nodes behind every group node
   * ([nodesByGroup]).
   */
  public record Condensed(WeightedDigraph graph, Map<WeightedDigraph.Edge,List<WeightedDigraph.Edge>> members, Map<String,List<String>> nodesByGroup)
  {
    /** The original component relations a chosen group-level cut applies to. */
    public List<WeightedDigraph.Edge> expand(Collection<WeightedDigraph.Edge> groupEdges)
    {
      // A group edge this condensation did not produce adds nothing. Passing the same group edge
      // twice lists its members twice.
      List<WeightedDigraph.Edge> result = new ArrayList<>();
      for (WeightedDigraph.Edge groupEdge : groupEdges)
        result.addAll(members.getOrDefault(groupEdge, List.of()));
      return result;
    }

    /** The member nodes of [group] - empty for an unknown group. */
    public List<String> membersOf(String group)
    {
      return nodesByGroup.getOrDefault(group, List.of());
    }

    /** Only [group]s own relations - the relations between its members. */
    public WeightedDigraph intraGroup(WeightedDigraph source, String group)
    {
      return source.inducedOn(new HashSet<>(membersOf(group)));
    }
  }

  /** Condenses [graph] to the groups of [groupOf]. Nodes mapping to one group collapse. */
  public static Condensed condense(WeightedDigraph graph, Function<String,Object> groupOf)
  {
    Objects.requireNonNull(groupOf, "groupOf");
    Map<String,List<String>> nodesByGroup = new LinkedHashMap<>();
    Map<String,String> groupOfNode = new LinkedHashMap<>();
    for (String node : graph.nodes())
    {
      // String.valueOf turns a null group into "null", so all nodes without a group collapse into
      // one group named "null". Distinct group objects with equal string forms merge as well.
      String group = String.valueOf(groupOf.apply(node));
      groupOfNode.put(node, group);
      nodesByGroup.computeIfAbsent(group, k -> new ArrayList<>()).add(node);
    }

    // The key is the ordered pair (from, to), so A->B and B->A stay two separate aggregate edges.
    Map<List<String>,List<WeightedDigraph.Edge>> membersByPair = new LinkedHashMap<>();
    for (WeightedDigraph.Edge edge : graph.edges())
    {
      String from = groupOfNode.get(edge.from());
      String to = groupOfNode.get(edge.to());
      // Relations inside one group are dropped, so the quotient has no self loops. They stay
      // reachable only through intraGroup on the source graph.
      if (Objects.equals(from, to))
        continue;
      membersByPair.computeIfAbsent(List.of(from, to), k -> new ArrayList<>()).add(edge);
    }

    List<WeightedDigraph.Edge> groupEdges = new ArrayList<>();
    Map<WeightedDigraph.Edge,List<WeightedDigraph.Edge>> members = new LinkedHashMap<>();
    for (Map.Entry<List<String>,List<WeightedDigraph.Edge>> entry : membersByPair.entrySet())
    {
      // Every pair here has at least one member, so allViolations never keeps its starting value
      // of true through an empty loop.
      List<WeightedDigraph.Edge> memberEdges = List.copyOf(entry.getValue());
      // The sums are int and wrap on overflow. Example: members of weight 2 and 5, one of them
      // violating with violating weight 2, give weight 7, violatingWeight 2, violation false.
      int weight = 0;
      int violatingWeight = 0;
      boolean allViolations = true;
      for (WeightedDigraph.Edge member : memberEdges)
      {
        weight += member.weight();
        violatingWeight += member.violatingWeight();
        allViolations &= member.violation();
      }
      // A violation only when all members are violations; inheritance when any member is.
      WeightedDigraph.Edge groupEdge = new WeightedDigraph.Edge(entry.getKey().get(0), entry.getKey().get(1),
          weight, allViolations, memberEdges.stream().anyMatch(WeightedDigraph.Edge::inheritance), violatingWeight);
      groupEdges.add(groupEdge);
      members.put(groupEdge, memberEdges);
    }
    WeightedDigraph quotient = new WeightedDigraph(nodesByGroup.keySet(), groupEdges);
    // Map.copyOf yields immutable maps without the insertion order. Only the quotient's node set
    // keeps the order in which groups were first seen.
    return new Condensed(quotient, Map.copyOf(members), Map.copyOf(nodesByGroup));
  }

  /**
   * Groups that still have a dependency cycle inside them once [cuts] are applied.
   */
  public static Set<String> groupsWithInternalCycle(WeightedDigraph source, Condensed condensed,
      Collection<WeightedDigraph.Edge> cuts, CycleBreaker breaker)
  {
    // The cuts apply at component level. Only strongly connected components of two or more members
    // count, so a lone self loop does not mark a group.
    WeightedDigraph remaining = source.without(cuts);
    Set<String> tangled = new HashSet<>();
    for (String group : condensed.nodesByGroup().keySet())
    {
      WeightedDigraph inside = condensed.intraGroup(remaining, group);
      for (List<String> component : breaker.stronglyConnectedComponents(inside))
      {
        if (component.size() >= 2)
        {
          tangled.add(group);
          // One cycle is enough to mark the group.
          break;
        }
      }
    }
    return tangled;
  }

  private GroupCondenser()
  {
  }
}
