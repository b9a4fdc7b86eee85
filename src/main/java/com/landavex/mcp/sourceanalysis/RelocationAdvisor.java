package com.landavex.mcp.sourceanalysis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Finds single-node moves between groups (packages) that dissolve group cycles without cutting any
 * edge. Moving a node re-labels it and touches no edge, so only the group graph changes.
 *
 * <p>Group cycles are the strongly connected components of two or more groups; cyclicity is the sum
 * of their squared sizes over the whole graph. Each cycle group, worst first, receives the moves that
 * lower that cyclicity most, one at a time. A move is never proposed when it would empty its source
 * group, create or enlarge a group cycle anywhere, or when the constraint refuses it.</p>
 */
public final class RelocationAdvisor {
   /** Decides whether a node may move to a group. */
   @FunctionalInterface
   public interface IConstraint {
      /** @return why the move is refused, or {@code null} when it is allowed */
      String refusal(String node, String targetGroup);
   }

   /**
    * The whole result.
    *
    * @param cyclicityBefore     whole-graph group cyclicity before any move (excused cycles count nothing)
    * @param cyclicityAfter      and after every proposed move
    * @param exhausted           {@code false} when the move cap cut the search short
    * @param candidatesEvaluated the (node, target) pairs scored
    * @param groups              one entry per group cycle, worst first
    * @param skipped             the refused candidates
    */
   public record Advice(long cyclicityBefore, long cyclicityAfter, boolean exhausted, int candidatesEvaluated,
                        List<GroupAdvice> groups, List<Skipped> skipped) {}

   /** One group cycle and its outcome; {@code weld} is set for {@link Verdict#CUTS_REQUIRED} only. */
   public record GroupAdvice(Verdict verdict, List<String> packages, long cyclicityBefore, long cyclicityAfter,
                             List<Relocation> relocations, Weld weld) {
      public enum Verdict {
         /** The moves dissolve it entirely. */
         MOVE_FIXABLE,
         /** The moves shrink it; the rest needs cuts. */
         PARTIALLY_MOVE_FIXABLE,
         /** A node cycle spans two of its groups, so no move can separate them. */
         CUTS_REQUIRED,
         /** Nothing welds it, but no allowed move helps. */
         NO_MOVE_FOUND
      }
   }

   /**
    * One move, with its group cycle's cyclicity before and after it, the group cycles it eliminates
    * and how many nodes depend on the moved one.
    */
   public record Relocation(String node, String fromGroup, String toGroup, long cyclicityBefore, long cyclicityAfter,
                            List<List<String>> dissolvedGroups, int dependents) {}

   /** A node cycle of {@code componentCycleSize} nodes spanning two groups; {@code sampleNode} is one member. */
   public record Weld(String sampleNode, int componentCycleSize, String fromGroup, String toGroup) {}

   /** A refused candidate. */
   public record Skipped(String reason) {}

   private static final String ENLARGES = "would create or enlarge a package cycle elsewhere";

   private Map<String, String> m_groupOf;
   private Function<String, Object> m_moduleOf;
   private Map<String, Integer> m_population;
   /** Group edges: from group -> to group -> number of node edges behind it. */
   private Map<String, Map<String, Integer>> m_groupEdges;
   private Map<String, List<WeightedDigraph.Edge>> m_incoming;
   private WeightedDigraph m_graph;
   private List<Set<String>> m_excused;

   /**
    * Advises moves for every group cycle of {@code graph} that is not one of {@code excusedGroupCycles},
    * at most {@code maxRelocations} in all; an edge between nodes of two modules counts nothing.
    */
   public Advice advise(WeightedDigraph graph, Function<String, Object> groupOf, Function<String, Object> moduleOf,
                        IConstraint constraint, int maxRelocations, List<List<String>> excusedGroupCycles) {
      m_graph = graph;
      m_moduleOf = moduleOf;
      m_groupOf = new HashMap<>();
      m_population = new HashMap<>();
      m_groupEdges = new HashMap<>();
      m_incoming = new HashMap<>();
      m_excused = excusedGroupCycles.stream().<Set<String>>map(HashSet::new).toList();
      for (var node : graph.nodes()) {
         var group = String.valueOf(groupOf.apply(node));
         m_groupOf.put(node, group);
         m_population.merge(group, 1, Integer::sum);
      }
      for (var edge : graph.edges()) {
         m_incoming.computeIfAbsent(edge.to(), k -> new ArrayList<>()).add(edge);
         count(edge.from(), edge.to(), 1);
      }

      var cycles = groupCycles();
      var cyclicityBefore = cyclicity(cycles);
      var worstFirst = new ArrayList<>(cycles.stream().filter(c -> !excused(c)).toList());
      worstFirst.sort(Comparator.comparingInt((List<String> c) -> -c.size()).thenComparing(c -> c.getFirst()));

      var refusals = new LinkedHashMap<String, String>();
      var evaluated = new int[] { 0 };
      var budget = maxRelocations;
      var exhausted = true;
      var groups = new ArrayList<GroupAdvice>();
      for (var cycle : worstFirst) {
         var members = new HashSet<>(cycle);
         var relocations = new ArrayList<Relocation>();
         while (cyclicityWithin(members) > 0) {
            if (budget == 0) {
               exhausted = false;
               break;
            }
            var move = bestMove(members, constraint, refusals, evaluated);
            if (move == null) {
               break;
            }
            move(move.node(), move.toGroup());
            relocations.add(move);
            budget--;
         }
         var after = cyclicityWithin(members);
         var before = (long) cycle.size() * cycle.size();
         var weld = after > 0 && relocations.isEmpty() ? weld(members) : null;
         var verdict = after == 0 ? GroupAdvice.Verdict.MOVE_FIXABLE
                 : !relocations.isEmpty() ? GroupAdvice.Verdict.PARTIALLY_MOVE_FIXABLE
                 : weld != null ? GroupAdvice.Verdict.CUTS_REQUIRED : GroupAdvice.Verdict.NO_MOVE_FOUND;
         if (verdict == GroupAdvice.Verdict.NO_MOVE_FOUND && budget == 0) {
            // the cap kept it from being searched: no verdict
            continue;
         }
         groups.add(new GroupAdvice(verdict, cycle, before, after, List.copyOf(relocations), weld));
      }
      var skipped = refusals.values().stream().map(Skipped::new).toList();
      return new Advice(cyclicityBefore, cyclicity(groupCycles()), exhausted, evaluated[0], groups, skipped);
   }

   /**
    * The allowed move of a node in {@code members} that lowers the whole cyclicity most (fewer
    * dependents win ties), or {@code null}. Targets are the groups the node is connected to.
    */
   private Relocation bestMove(Set<String> members, IConstraint constraint, Map<String, String> refusals,
                               int[] evaluated) {
      var before = groupCycles();
      var cyclicityBefore = cyclicity(before);
      Relocation best = null;
      long bestAfter = cyclicityBefore;
      for (var node : m_graph.nodes()) {
         var from = m_groupOf.get(node);
         if (!members.contains(from)) {
            continue;
         }
         var targets = new LinkedHashSet<String>();
         m_graph.outgoing(node).forEach(e -> targets.add(m_groupOf.get(e.to())));
         m_incoming.getOrDefault(node, List.of()).forEach(e -> targets.add(m_groupOf.get(e.from())));
         targets.remove(from);
         for (var target : targets) {
            var key = node + " " + target;
            if (m_population.get(from) == 1) {
               refusals.putIfAbsent(key, "would empty its source package " + from);
               continue;
            }
            var reason = constraint.refusal(node, target);
            if (reason != null) {
               refusals.putIfAbsent(key, reason);
               continue;
            }
            evaluated[0]++;
            move(node, target);
            var after = groupCycles();
            move(node, from);
            if (after.stream().anyMatch(c -> before.stream().noneMatch(b -> b.containsAll(c)))) {
               refusals.putIfAbsent(key, ENLARGES);
               continue;
            }
            var cyclicityAfter = cyclicity(after);
            var dependents = dependents(node);
            if (cyclicityAfter < bestAfter || best != null && cyclicityAfter == bestAfter && dependents < best.dependents()) {
               bestAfter = cyclicityAfter;
               var dissolved = before.stream()
                       .filter(b -> after.stream().noneMatch(c -> c.stream().anyMatch(b::contains))).toList();
               best = new Relocation(node, from, target, within(before, members), within(after, members),
                       dissolved, dependents);
            }
         }
      }
      return best;
   }

   /** The nodes with an edge into {@code node}. */
   private int dependents(String node) {
      var from = new HashSet<String>();
      m_incoming.getOrDefault(node, List.of()).forEach(e -> from.add(e.from()));
      from.remove(node);
      return from.size();
   }

   /** A node cycle spanning two groups of {@code members}, or {@code null}. */
   private Weld weld(Set<String> members) {
      Weld weld = null;
      for (var scc : new CycleBreaker().stronglyConnectedComponents(m_graph)) {
         var groups = new TreeSet<String>();
         scc.forEach(n -> groups.add(m_groupOf.get(n)));
         groups.retainAll(members);
         if (groups.size() < 2) {
            continue;
         }
         var sample = scc.stream().filter(n -> groups.contains(m_groupOf.get(n))).sorted().findFirst().orElseThrow();
         var fromGroup = m_groupOf.get(sample);
         var toGroup = groups.stream().filter(g -> !g.equals(fromGroup)).findFirst().orElseThrow();
         if (weld == null || sample.compareTo(weld.sampleNode()) < 0) {
            weld = new Weld(sample, scc.size(), fromGroup, toGroup);
         }
      }
      return weld;
   }

   /** Re-labels {@code node} to {@code target}, updating the group edges. */
   private void move(String node, String target) {
      var from = m_groupOf.get(node);
      countEdgesOf(node, -1);
      m_groupOf.put(node, target);
      m_population.merge(from, -1, Integer::sum);
      m_population.merge(target, 1, Integer::sum);
      countEdgesOf(node, 1);
   }

   /** Adds {@code delta} to the group edges behind every edge of {@code node}, a self-edge once. */
   private void countEdgesOf(String node, int delta) {
      for (var edge : m_graph.outgoing(node)) {
         count(node, edge.to(), delta);
      }
      for (var edge : m_incoming.getOrDefault(node, List.of())) {
         if (!edge.from().equals(node)) {
            count(edge.from(), node, delta);
         }
      }
   }

   private void count(String fromNode, String toNode, int delta) {
      var from = m_groupOf.get(fromNode);
      var to = m_groupOf.get(toNode);
      if (!from.equals(to) && m_moduleOf.apply(fromNode).equals(m_moduleOf.apply(toNode))) {
         m_groupEdges.computeIfAbsent(from, k -> new HashMap<>()).merge(to, delta, Integer::sum);
      }
   }

   /** The current group cycles (two or more groups), each sorted. */
   private List<List<String>> groupCycles() {
      var adjacency = new HashMap<String, Set<String>>();
      m_groupEdges.forEach((from, targets) -> targets.forEach((to, n) -> {
         if (n > 0) {
            adjacency.computeIfAbsent(from, k -> new TreeSet<>()).add(to);
         }
      }));
      var cycles = new ArrayList<List<String>>();
      for (var scc : CycleAnalyzer.sccs(adjacency)) {
         if (scc.size() >= 2) {
            cycles.add(scc.stream().sorted().toList());
         }
      }
      return cycles;
   }

   private boolean excused(List<String> cycle) {
      return m_excused.stream().anyMatch(e -> e.containsAll(cycle));
   }

   /** Sum of squared sizes over the cycles that are not excused. */
   private long cyclicity(List<List<String>> cycles) {
      return cycles.stream().filter(c -> !excused(c)).mapToLong(c -> (long) c.size() * c.size()).sum();
   }

   private static long within(List<List<String>> cycles, Set<String> members) {
      return cycles.stream().filter(c -> members.containsAll(c)).mapToLong(c -> (long) c.size() * c.size()).sum();
   }

   private long cyclicityWithin(Set<String> members) {
      return within(groupCycles(), members);
   }
}
