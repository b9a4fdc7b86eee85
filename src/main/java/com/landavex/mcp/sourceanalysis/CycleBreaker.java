package com.landavex.mcp.sourceanalysis;

import com.landavex.mcp.sourceanalysis.WeightedDigraph.Edge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * Plans how to cut a circular dependency.
 *
 * <p>For the strongly connected component that contains a node, the breaker decides which call/use
 * sites to remove. The cyclicity of a component is its number of nodes squared; a plan reports it
 * before and after the planned cuts.</p>
 *
 * <ul>
 *   <li>{@link Strategy#VIOLATIONS_ONLY} — removing the module-violating edges alone leaves the node
 *       outside any cycle, or reduces cyclicity by at least {@link #GOOD_SPLIT_IMPROVEMENT}.</li>
 *   <li>{@link Strategy#BREAK} — the cyclic core left after removing violations is small enough to
 *       solve exactly. A minimum weight feedback arc set is removed, computed with Held–Karp style
 *       dynamic programming over subsets.</li>
 *   <li>{@link Strategy#SPLIT} — the cyclic core is too large to break exactly. It is split along its
 *       spectral ratio cut, or along a balanced bisection when the ratio cut falls short.</li>
 * </ul>
 *
 * <p>Among cut sets of equal cost, the exact feedback arc set prefers the one carrying more violating
 * weight. When the chosen cuts include an inheritance edge, an alternative that avoids cutting
 * inheritance is computed as well.</p>
 */
public final class CycleBreaker {
   /** Largest cyclic core solved with the exact feedback arc set ({@value}). Beyond this: split. */
   static final int MAX_EXACT_NODES = 18;

   /** Cyclicity reduction that counts as good enough for the violation cuts alone or for the spectral split. */
   static final double GOOD_SPLIT_IMPROVEMENT = 0.20;

   /** Default cyclic-core size routed to the exact feedback arc set ({@value}, {@link #MAX_EXACT_NODES} cap). */
   public static final int DEFAULT_BREAK_THRESHOLD = 16;

   /** How a cycle was handled. */
   public enum Strategy {
      /** The node has no cyclic dependency. */
      NOT_IN_CYCLE,
      /** Removing the module-violating call sites is enough. */
      VIOLATIONS_ONLY,
      /** The residual component is broken exactly with a minimum weight feedback arc set. */
      BREAK,
      /** The component is too large to break exactly; it is split into two parts. */
      SPLIT
   }

   /**
    * The planned refactoring.
    *
    * @param inCycle              {@code false} if the node is not part of a cycle at all
    * @param strategy             how the component (after optional violation removal) was handled
    * @param exact                {@code true} if the cut set is provably minimal (not for {@link Strategy#SPLIT})
    * @param sccSize              classes in the cyclic component that contains the node
    * @param cyclicityBefore      cyclicity of that component (|SCC|², the analyzer's measure)
    * @param cyclicityAfter       cyclicity once the cuts are applied
    * @param violationCuts        call/use sites that break modularity, removing them fixes an encapsulation breach
    * @param additionalCuts       call/use sites to remove on top of {@code violationCuts} (empty for {@link Strategy#VIOLATIONS_ONLY})
    * @param remainingClusters    the components still cyclic after applying all cuts
    * @param bruteForced          {@code true} if the spectral split fell short and the balanced bisection was measured too
    * @param inheritanceFree      when the additional cuts include an inheritance edge: the alternative set that
    *                             avoids cutting inheritance, {@code null} if none was found
    */
   public record Plan(boolean inCycle, Strategy strategy, boolean exact, int sccSize,
                      long cyclicityBefore, long cyclicityAfter, List<Edge> violationCuts,
                      List<Edge> additionalCuts, List<List<String>> remainingClusters,
                      boolean bruteForced, InheritanceFree inheritanceFree) {
      /**
       * A cut set that avoids inheritance edges, the cyclicity left after it, and how many more
       * call/use sites it needs than the chosen cuts.
       */
      public record InheritanceFree(List<Edge> cuts, long cyclicityAfter, int extraSites) {}

      /** Convenience constructor for plans without an inheritance-free alternative. */
      public Plan(boolean inCycle, Strategy strategy, boolean exact, int sccSize,
                  long cyclicityBefore, long cyclicityAfter, List<Edge> violationCuts,
                  List<Edge> additionalCuts, List<List<String>> remainingClusters,
                  boolean bruteForced) {
         this(inCycle, strategy, exact, sccSize, cyclicityBefore, cyclicityAfter, violationCuts, additionalCuts,
              remainingClusters, bruteForced, null);
      }

      /** {@code true} if removing the module violations alone is enough. */
      public boolean breaksWithViolationsAlone() {
         return strategy == Strategy.VIOLATIONS_ONLY;
      }

      /** The fraction of cyclicity the plan eliminates, 0..1. */
      public double improvementFraction() {
         // Example: 25 before and 4 after give 0.84. Zero before yields 0 rather than a division
         // by zero.
         return cyclicityBefore == 0 ? 0 : (double) (cyclicityBefore - cyclicityAfter) / cyclicityBefore;
      }

      static Plan notInCycle() {
         // A plan for a node outside any cycle reports exact with no cuts and zero cyclicity.
         return new Plan(false, Strategy.NOT_IN_CYCLE, true, 0, 0, 0,
                 List.of(), List.of(), List.of(), false);
      }
   }

   /**
    * Plans how to take {@code nodeId} out of its cyclic component, splitting cyclic cores larger than
    * {@value #DEFAULT_BREAK_THRESHOLD} classes.
    *
    * @param graph the dependency graph, violation edges flagged
    * @param nodeId the FQN to break out of its cycle
    * @return the plan
    */
   public Plan analyze(WeightedDigraph graph, String nodeId) {
      return analyze(graph, nodeId, DEFAULT_BREAK_THRESHOLD, null);
   }

   /**
    * Plans how to take {@code nodeId} out of its cyclic component, breaking exactly up to
    * {@code breakThreshold} cyclic classes.
    *
    * @param graph          the dependency graph, violation edges flagged
    * @param nodeId         the FQN to break out of its cycle
    * @param breakThreshold largest cyclic core routed to the exact feedback arc set (capped at
    *                       {@value #MAX_EXACT_NODES})
    * @return the plan
    */
   public Plan analyze(WeightedDigraph graph, String nodeId, int breakThreshold) {
      return analyze(graph, nodeId, breakThreshold, null);
   }

   /**
    * Plans how to take {@code nodeId} out of its cyclic component, splitting cyclic cores larger
    * than {@value #DEFAULT_BREAK_THRESHOLD} classes.
    *
    * @param graph          the dependency graph, violation edges flagged
    * @param nodeId         the FQN to break out of its cycle
    * @param groupOf        maps a node to its grouping key (e.g. the containing package). Cutting an
    *                       edge within one group costs four times as much as its plain cost, but at
    *                       most {@value #MAX_INTRA_GROUP_CUT_SURCHARGE} more, so cuts across group
    *                       boundaries are preferred.
    * @return the plan
    */
   public Plan analyze(WeightedDigraph graph, String nodeId, Function<String, Object> groupOf) {
      return analyze(graph, nodeId, DEFAULT_BREAK_THRESHOLD, groupOf);
   }

   /**
    * Plans how to take {@code nodeId} out of its cyclic component.
    *
    * @param graph          the dependency graph, violation edges flagged
    * @param nodeId         the FQN to break out of its cycle
    * @param breakThreshold largest cyclic core routed to the exact feedback arc set (capped at
    *                       {@value #MAX_EXACT_NODES})
    * @param groupOf        maps a node to its grouping key (see {@link #analyze(WeightedDigraph, String, Function)})
    * @return the plan
    */
   public Plan analyze(WeightedDigraph graph, String nodeId, int breakThreshold, Function<String, Object> groupOf) {
      return analyze(graph, nodeId, breakThreshold, groupOf, true);
   }

   /**
    * @param withAlternative whether to compute the inheritance-free alternative (only wanted once,
    *                        at the top level — the constrained re-analysis it runs must not recurse)
    */
   private Plan analyze(WeightedDigraph graph, String nodeId, int breakThreshold, Function<String, Object> groupOf,
                        boolean withAlternative) {
      // Keeps the 2^n tables of minWeightFeedbackArcSet bounded, whatever threshold the caller
      // passes.
      breakThreshold = Math.min(breakThreshold, MAX_EXACT_NODES);
      var cost = costFunction(groupOf);
      var scc = sccContaining(graph, nodeId);
      // A single node is not counted as cyclic, even with a self-loop, because cyclicity only
      // counts components of two or more nodes.
      if (scc == null || scc.size() < 2) {
         return Plan.notInCycle();
      }
      var component = graph.inducedOn(new HashSet<>(scc));
      // Example: a 5-node SCC has cyclicity 25.
      var cyclicityBefore = (long) scc.size() * scc.size();

      // 1. cut the module violations inside this component first
      var violationCuts = component.edges().stream().filter(WeightedDigraph.Edge::violation).toList();
      var afterViolations = component.withoutViolations();
      var afterViolationsScc = sccContaining(afterViolations, nodeId);
      // A null lookup is treated as a component of size 1, which is not cyclic.
      var afterViolationsSize = afterViolationsScc == null ? 1 : afterViolationsScc.size();
      // Measured over every cluster still cyclic after the violations are removed, not only the
      // node's. Example: an SCC of 10 (cyclicity 100) that falls into clusters of 8 and 2 leaves
      // 68, an improvement of 0.32, which passes the 0.20 target even though the node stays in an
      // 8-node cycle.
      var violationImprovement = (double) (cyclicityBefore - cyclicityAfter(afterViolations, List.of())) / cyclicityBefore;

      List<Edge> additionalCuts;
      Strategy strategy;
      var bruteForced = false;
      // VIOLATIONS_ONLY can therefore leave the node inside a cycle; remainingClusters reports it.
      if (afterViolationsSize < 2 || violationImprovement >= GOOD_SPLIT_IMPROVEMENT) {
         // the violation cuts alone take the node out of its cycle or reach the improvement target
         additionalCuts = List.of();
         strategy = Strategy.VIOLATIONS_ONLY;
      } else {
         // Only the node's own remaining SCC is cut further; other clusters left after the
         // violation cuts are not touched.
         var residual = afterViolations.inducedOn(new HashSet<>(afterViolationsScc));
         if (afterViolationsSize <= breakThreshold) {
            additionalCuts = minWeightFeedbackArcSet(residual, cost);
            strategy = Strategy.BREAK;
         } else {
            var split = bestSplit(residual, cost, GOOD_SPLIT_IMPROVEMENT);
            additionalCuts = split.cuts();
            bruteForced = split.bruteForced();
            strategy = Strategy.SPLIT;
         }
      }

      // verify: apply the cuts and look at what remains cyclic
      var allCuts = new HashSet<WeightedDigraph.Edge>(violationCuts);
      allCuts.addAll(additionalCuts);
      var cleaned = component.without(allCuts);
      var remainingClusters = new ArrayList<List<String>>();
      long cyclicityAfter = 0;
      for (var cluster : stronglyConnectedComponents(cleaned)) {
         if (cluster.size() >= 2) {
            remainingClusters.add(cluster);
            cyclicityAfter += (long) cluster.size() * cluster.size();
         }
      }
      // VIOLATIONS_ONLY is also reported as exact; only SPLIT is not.
      var exact = strategy != Strategy.SPLIT;
      return new Plan(true, strategy, exact, scc.size(), cyclicityBefore, cyclicityAfter,
              violationCuts, additionalCuts, remainingClusters, bruteForced,
              withAlternative ? inheritanceFree(component, nodeId, breakThreshold, groupOf, additionalCuts) : null);
   }

   /**
    * If the plan cuts at least one inheritance edge, looks for an alternative: the same analysis
    * with every inheritance edge made very expensive to cut. Returns that alternative only when its
    * additional cuts contain no inheritance edge and the inheritance edges alone do not form a cycle.
    */
   private Plan.InheritanceFree inheritanceFree(WeightedDigraph component, String nodeId,
                                                int breakThreshold, Function<String, Object> groupOf,
                                                List<WeightedDigraph.Edge> chosen) {
      // Only the additional cuts are checked; inheritance edges among the violation cuts do not
      // trigger an alternative.
      if (chosen.stream().noneMatch(WeightedDigraph.Edge::inheritance)) {
         return null;
      }
      // if inheritance edges by themselves already cycle among each other, some of them must be cut
      var inheritanceOnly = new HashMap<String, Set<String>>();
      for (var edge : component.edges()) {
         if (edge.inheritance()) {
            inheritanceOnly.computeIfAbsent(edge.from(), k -> new HashSet<>()).add(edge.to());
         }
      }
      // An inheritance-only cycle means any valid cut set must include an inheritance edge, so no
      // alternative exists.
      if (CycleAnalyzer.sccs(inheritanceOnly).stream().anyMatch(c -> c.size() > 1)) {
         return null;
      }
      // weight each inheritance edge above the total weight of all edges, so the minimiser avoids
      // them whenever it can; the weight is capped to stay within int range
      long forbidden = 1;
      // forbidden ends up one more than the sum of all non-negative edge weights. Example: weights
      // 3, 4 and 5 give 13.
      for (var edge : component.edges()) {
         forbidden += Math.max(0, edge.weight());
      }
      var reweighted = new ArrayList<WeightedDigraph.Edge>();
      for (var edge : component.edges()) {
         reweighted.add(edge.inheritance()
                 ? new WeightedDigraph.Edge(edge.from(), edge.to(), (int) Math.min(0x1FFFFFFF, forbidden),
                 edge.violation(), true, edge.violatingWeight())
                 : edge);
      }
      var constrained = new WeightedDigraph(component.nodes(), reweighted);
      // withAlternative is false here so the constrained run does not try to compute an
      // alternative of its own.
      var alternative = analyze(constrained, nodeId, breakThreshold, groupOf, false);
      // The alternative is dropped if the minimiser still cut an inheritance edge despite the
      // raised weight.
      if (!alternative.inCycle() || alternative.additionalCuts().stream().anyMatch(WeightedDigraph.Edge::inheritance)) {
         return null;
      }
      // report the alternative with the original weights
      var realWeight = new HashMap<String, Integer>();
      // The NUL separator keeps pairs such as "a.b" + "c" and "a" + "b.c" from sharing a key. With
      // parallel edges the last weight put wins.
      component.edges().forEach(e -> realWeight.put(e.from() + "\0" + e.to(), e.weight()));
      var cuts = new ArrayList<WeightedDigraph.Edge>();
      var alternativeSites = 0;
      for (var cut : alternative.additionalCuts()) {
         var weight = realWeight.getOrDefault(cut.from() + "\0" + cut.to(), cut.weight());
         cuts.add(new WeightedDigraph.Edge(cut.from(), cut.to(), weight, cut.violation(), cut.inheritance(), cut.violatingWeight()));
         alternativeSites += weight;
      }
      // Only the additional cuts are compared; violation cuts are not counted on either side.
      var chosenSites = chosen.stream().mapToInt(WeightedDigraph.Edge::weight).sum();
      return new Plan.InheritanceFree(List.copyOf(cuts), alternative.cyclicityAfter(),
              alternativeSites - chosenSites);
   }

   private static ToLongFunction<WeightedDigraph.Edge> costFunction(Function<String, Object> groupOf) {
      if (groupOf == null) {
         return WeightedDigraph.Edge::cutCost;
      }
      // intra-group cuts cost four times as much, but at most a fixed surcharge more
      return edge -> {
         long w = edge.cutCost();
         // Example: cutCost 5 inside one group costs min(20, 35) = 20, and cutCost 20 costs
         // min(80, 50) = 50. Objects.equals treats two null group keys as the same group.
         return Objects.equals(groupOf.apply(edge.from()), groupOf.apply(edge.to()))
                 ? Math.min(w * INTRA_GROUP_CUT_PENALTY, w + MAX_INTRA_GROUP_CUT_SURCHARGE)
                 : w;
      };
   }

   static final int INTRA_GROUP_CUT_PENALTY = 4;
   static final int MAX_INTRA_GROUP_CUT_SURCHARGE = 30;

   private List<String> sccContaining(WeightedDigraph graph, String nodeId) {
      // Computes all SCCs of the graph and scans them for the node, so each call costs a full
      // Tarjan pass.
      for (var scc : stronglyConnectedComponents(graph)) {
         if (scc.contains(nodeId)) {
            return scc;
         }
      }
      return null;
   }

   // -- minimum weight feedback arc set (Held-Karp) ---------------------------------------------

   /**
    * The minimum weight feedback arc set of {@code graph}: the edges of least total cost whose removal
    * leaves a DAG. Exact Held-Karp style dynamic programming over {@code 2^n} subsets.
    */
   List<Edge> minWeightFeedbackArcSet(WeightedDigraph graph, ToLongFunction<Edge> cost) {
      var nodes = graph.nodes();
      var n = nodes.size();
      // With at most one node no order has back edges, so nothing needs cutting.
      if (n <= 1) {
         return List.of();
      }
      var idx = new HashMap<String, Integer>();
      for (var i = 0; i < n; i++) {
         idx.put(nodes.get(i), i);
      }
      // scale the costs and subtract each edge's violating weight, so that among cut sets of equal
      // cost the one carrying the most violating weight is chosen
      var tieBreak = violationTieBreakScale(graph, cost);
      var weight = new long[n][n];
      for (var edge : graph.edges()) {
         var price = cost.applyAsLong(edge);
         // += sums parallel edges between the same pair of nodes into one entry.
         weight[idx.get(edge.from())][idx.get(edge.to())] +=
                 tieBreak == 1 ? price : price * tieBreak - edge.violatingWeight();
      }

      // The cap at MAX_EXACT_NODES in analyze keeps these tables bounded: 18 nodes give 262,144
      // entries in dp and in last.
      var full = (1 << n) - 1;
      var dp = new long[1 << n];
      var last = new int[1 << n];
      Arrays.fill(dp, Long.MAX_VALUE);
      dp[0] = 0;
      // dp[mask] is the least back-edge cost of any order that places exactly the nodes of mask
      // first. Every prev is numerically smaller than its mask, so ascending iteration finishes it
      // before it is read.
      for (var mask = 1; mask <= full; mask++) {
         for (var v = 0; v < n; v++) {
            if ((mask & (1 << v)) == 0) {
               continue;
            }
            var prev = mask ^ (1 << v);
            // Skips the Long.MAX_VALUE sentinel so that adding to it cannot overflow.
            if (dp[prev] == Long.MAX_VALUE) {
               continue;
            }
            // appending v to the order prev: v follows everything already in prev,
            // so every edge v -> u with u in prev turns into a feedback arc
            var backWeight = 0L;
            // rest &= rest - 1 clears the lowest set bit, so this visits each node of prev exactly
            // once.
            for (var rest = prev; rest != 0; rest &= rest - 1) {
               backWeight += weight[v][Integer.numberOfTrailingZeros(rest)];
            }
            var candidate = dp[prev] + backWeight;
            if (candidate < dp[mask]) {
               dp[mask] = candidate;
               last[mask] = v;
            }
         }
      }

      // reconstruct the optimal order, then collect the edges that point backwards in it
      var position = new int[n];
      var mask = full;
      // last[mask] is the node placed last in the best order of mask, so positions are filled from
      // n - 1 down while that node is stripped from the mask.
      for (var pos = n - 1; pos >= 0; pos--) {
         var v = last[mask];
         position[v] = pos;
         mask ^= 1 << v;
      }
      var fas = new ArrayList<Edge>();
      for (var edge : graph.edges()) {
         // Edges from a later to an earlier position are the feedback arcs, and without them the
         // order is topological. A self-loop has equal positions and is never included; it is
         // never weighted in dp either, because v is not in prev.
         if (position[idx.get(edge.from())] > position[idx.get(edge.to())]) {
            fas.add(edge);
         }
      }
      return fas;
   }

   /**
    * The factor by which cut costs are scaled so that subtracting an edge's violating weight only
    * decides between cut sets of equal cost: the total violating weight plus one. Returns 1 —
    * disabling the tie-break — when there is no violating weight or the scaled costs could overflow.
    */
   private static long violationTieBreakScale(WeightedDigraph graph, ToLongFunction<Edge> cost) {
      long violating = 0;
      long totalCost = 0;
      for (var edge : graph.edges()) {
         violating += edge.violatingWeight();
         // Negative costs are clamped to zero and do not lower the overflow bound.
         totalCost += Math.max(0, cost.applyAsLong(edge));
      }
      if (violating == 0) {
         return 1;
      }
      var scale = violating + 1;
      // Falls back to 1 unless totalCost times scale stays below a quarter of Long.MAX_VALUE.
      return totalCost < Long.MAX_VALUE / 4 / scale ? scale : 1;
   }

   // -- split for cores larger than the exact threshold ------------------------------------------

   /** A planned cut: the edges to remove, plus whether the bisection was measured as well. */
   record Split(List<Edge> cuts, boolean bruteForced) {}

   /**
    * Plans a split for a large cyclic core: first the spectral cut, unless it is predicted to reduce
    * cyclicity by less than {@code minSpectralImprovement}, in which case the balanced bisection is
    * measured too and the better of the two is taken. Spectral wins whenever it is good enough, so
    * the common case never pays for the second measurement.
    */
   Split bestSplit(WeightedDigraph scc, ToLongFunction<Edge> cost, double minSpectralImprovement) {
      var spectral = ratioCutSplit(scc, cost);
      var before = (long) scc.size() * scc.size();
      // Only an empty graph reaches this; it avoids a division by zero below.
      if (before == 0) {
         return new Split(spectral, false);
      }
      var spectralImprovement = (double) (before - cyclicityAfter(scc, spectral)) / before;
      if (spectralImprovement >= minSpectralImprovement) {
         return new Split(spectral, false);
      }
      var bisection = bisect(scc, cost);
      var bisectionImprovement = (double) (before - cyclicityAfter(scc, bisection)) / before;
      // Strict: on equal improvement the spectral cut is kept.
      var chosen = bisectionImprovement > spectralImprovement ? bisection : spectral;
      return new Split(chosen, true);
   }

   /**
    * Splits along the spectral order at the prefix size within the middle 40–60% of the nodes whose
    * back edges cost least, and returns those back edges. A difference array yields the crossing
    * cost at every prefix size in a single sweep; among equal costs the earliest prefix wins.
    */
   List<Edge> bisect(WeightedDigraph graph, ToLongFunction<Edge> cost) {
      var order = spectralOrder(graph);
      var n = order.size();
      var position = new HashMap<String, Integer>();
      for (var i = 0; i < n; i++) {
         position.put(order.get(i), i);
      }
      // a back edge u -> v (v earlier in the order) crosses every prefix p with pv < p <= pu
      var diff = new long[n + 2];
      for (var edge : graph.edges()) {
         var pu = position.get(edge.from());
         var pv = position.get(edge.to());
         if (pu > pv) {
            var c = cost.applyAsLong(edge);
            diff[pv + 1] += c;
            diff[pu + 1] -= c;
         }
      }
      var running = 0L;
      // Example: n = 10 gives prefixes 4 through 6, and n = 2 gives only prefix 1. bestP = n / 2
      // holds only if that range is empty.
      var lo = Math.max(1, (int) Math.round(0.40 * n));
      var hi = Math.min(n - 1, (int) Math.round(0.60 * n));
      var bestCut = Long.MAX_VALUE;
      var bestP = n / 2;
      for (var p = 1; p < n; p++) {
         running += diff[p];
         if (p < lo || p > hi) {
            continue;
         }
         if (running < bestCut) { // strict: the sweep order chooses among ties
            bestCut = running;
            bestP = p;
         }
      }
      var cut = new ArrayList<Edge>();
      for (var edge : graph.edges()) {
         // Cuts every edge from the suffix back into the prefix. Only forward edges then cross the
         // boundary, so no cycle can span both parts.
         if (position.get(edge.to()) < bestP && position.get(edge.from()) >= bestP) {
            cut.add(edge);
         }
      }
      return cut;
   }

   private long cyclicityAfter(WeightedDigraph graph, List<Edge> cut) {
      var cleaned = graph.without(cut);
      var cyclicity = 0L;
      for (var component : stronglyConnectedComponents(cleaned)) {
         if (component.size() >= 2) {
            cyclicity += (long) component.size() * component.size();
         }
      }
      return cyclicity;
   }

   /**
    * Orders the nodes spectrally and cuts at the prefix size {@code p} where
    * {@code ratio = 2 * p * (n - p) / cutCost} is largest: a balanced split with a cheap cut scores
    * highest. Only prefixes crossed by at least one back edge are considered; ties keep the lowest
    * prefix. The cut cost of every prefix is computed in one sweep over a difference array.
    */
   List<Edge> ratioCutSplit(WeightedDigraph graph, ToLongFunction<Edge> cost) {
      var order = spectralOrder(graph);
      var n = order.size();
      var position = new HashMap<String, Integer>();
      for (var i = 0; i < n; i++) {
         position.put(order.get(i), i);
      }
      // a back edge u -> v (v earlier in the order) crosses every prefix p with pv < p <= pu;
      // the cost and the number of crossing edges are accumulated per prefix
      var diff = new long[n + 2];
      var crossingDiff = new int[n + 2];
      for (var edge : graph.edges()) {
         var pu = position.get(edge.from());
         var pv = position.get(edge.to());
         if (pu > pv) {
            var c = cost.applyAsLong(edge);
            diff[pv + 1] += c;
            diff[pu + 1] -= c;
            crossingDiff[pv + 1] += 1;
            crossingDiff[pu + 1] -= 1;
         }
      }
      var cutWeight = new long[n];
      var crossings = new int[n];
      var running = 0L;
      var runningCrossings = 0;
      for (var p = 1; p < n; p++) {
         running += diff[p];
         runningCrossings += crossingDiff[p];
         cutWeight[p] = running;
         crossings[p] = runningCrossings;
      }
      var bestRatio = -1.0;
      var bestP = -1;
      for (var p = 1; p < n; p++) {
         // a prefix that no back edge crosses has nothing to cut
         if (crossings[p] == 0) {
            continue;
         }
         // Negative summed costs are clamped so the ratio stays non-negative.
         var cutCost = Math.max(0, cutWeight[p]);
         // A zero-cost cut gets a huge ratio instead of a division by zero. Example: n = 10, p = 5
         // and cost 10 give 2 * 5 * 5 / 10 = 5.
         var ratio = 2.0 * p * (n - p) / (cutCost == 0 ? 1e-9 : cutCost);
         if (ratio > bestRatio) { // strict: keeps the earliest prefix among equal scores
            bestRatio = ratio;
            bestP = p;
         }
      }
      if (bestP < 0) {
         // No prefix is crossed by a back edge, so there is nothing to cut.
         return List.of();
      }
      var cut = new ArrayList<Edge>();
      for (var edge : graph.edges()) {
         if (position.get(edge.to()) < bestP && position.get(edge.from()) >= bestP) {
            cut.add(edge);
         }
      }
      return cut;
   }

   /**
    * Orders the nodes by the Fiedler vector — the eigenvector for the second-smallest eigenvalue
    * of the symmetric Laplacian of the component — so that strongly connected nodes end up next to
    * each other. Power iteration on the shifted matrix {@code (c*I - L)}, with the constant vector
    * deflated out each step so the iteration converges on the Fiedler mode. Deterministic: fixed
    * starting vector, at most 120 iterations, and a stable sort that keeps node order among ties.
    */
   private List<String> spectralOrder(WeightedDigraph graph) {
      var nodes = graph.nodes();
      var n = nodes.size();
      // symmetric adjacency with summed weights, turned into compact arrays for the iteration
      var id = new HashMap<String, Integer>();
      for (var i = 0; i < n; i++) {
         id.put(nodes.get(i), i);
      }
      var sym = new ArrayList<Map<Integer, Double>>();
      for (var i = 0; i < n; i++) {
         sym.add(new HashMap<>());
      }
      for (var edge : graph.edges()) {
         var i = id.get(edge.from());
         var j = id.get(edge.to());
         // Self-loops are skipped because they do not change the Laplacian.
         if (i.equals(j)) {
            continue;
         }
         // Edge direction is dropped: u -> v and v -> u add into the same symmetric entry.
         sym.get(i).merge(j, (double) edge.weight(), Double::sum);
         sym.get(j).merge(i, (double) edge.weight(), Double::sum);
      }
      var neighbour = new int[n][];
      var weight = new double[n][];
      var degree = new double[n];
      var maxDegree = 0.0;
      for (var i = 0; i < n; i++) {
         var row = sym.get(i);
         neighbour[i] = new int[row.size()];
         weight[i] = new double[row.size()];
         var k = 0;
         for (var entry : row.entrySet()) {
            neighbour[i][k] = entry.getKey();
            weight[i][k] = entry.getValue();
            degree[i] += entry.getValue();
            k++;
         }
         maxDegree = Math.max(maxDegree, degree[i]);
      }
      // The largest Laplacian eigenvalue is at most 2 * maxDegree, so with this shift c*I - L has
      // only positive eigenvalues. Its dominant mode, once the constant vector is deflated, is the
      // Fiedler vector.
      var shift = 2 * maxDegree + 1;
      var x = new double[n];
      for (var i = 0; i < n; i++) {
         x[i] = Math.sin((i + 1) * 0.7); // deterministic starting vector
      }
      deflateAndNormalise(x);
      var next = new double[n];
      for (var iteration = 0; iteration < 120; iteration++) {
         for (var i = 0; i < n; i++) {
            var sum = (shift - degree[i]) * x[i];
            var nb = neighbour[i];
            var w = weight[i];
            for (var k = 0; k < nb.length; k++) {
               sum += w[k] * x[nb[k]];
            }
            next[i] = sum;
         }
         var tmp = x;
         x = next;
         next = tmp;
         // Stops once the vector degenerates to zero, for example with a single node. The order
         // then falls back to the stable sort's tie order.
         if (!deflateAndNormalise(x)) {
            break;
         }
      }
      var order = new Integer[n];
      for (var i = 0; i < n; i++) {
         order[i] = i;
      }
      var fiedler = x;
      // Arrays.sort on objects is stable, so nodes with equal Fiedler values keep their graph
      // order.
      Arrays.sort(order, (a, b) -> Double.compare(fiedler[a], fiedler[b]));
      var result = new ArrayList<String>(n);
      for (var i : order) {
         result.add(nodes.get(i));
      }
      return result;
   }

   /** Subtracts the mean (deflating the constant eigenvector) and normalises. False if degenerate. */
   private static boolean deflateAndNormalise(double[] x) {
      var mean = 0.0;
      for (var v : x) {
         mean += v;
      }
      // For an empty array the mean is NaN, but no element is touched and the zero norm returns
      // false.
      mean /= x.length;
      var norm = 0.0;
      for (var i = 0; i < x.length; i++) {
         x[i] -= mean;
         norm += x[i] * x[i];
      }
      norm = Math.sqrt(norm);
      if (norm < 1e-12) {
         return false;
      }
      for (var i = 0; i < x.length; i++) {
         x[i] /= norm;
      }
      return true;
   }

   // -- tarjan SCC over the weighted digraph -----------------------------------------------------

   /**
    * The strongly connected components of a digraph, via Tarjan's algorithm with an explicit call
    * stack instead of recursion.
    */
   List<List<String>> stronglyConnectedComponents(WeightedDigraph graph) {
      var index = new HashMap<String, Integer>();
      var low = new HashMap<String, Integer>();
      var onStack = new HashSet<String>();
      var stack = new ArrayDeque<String>();
      var result = new ArrayList<List<String>>();
      var counter = new int[] { 0 };

      for (var root : graph.nodes()) {
         // Nodes already reached from an earlier root are skipped, so each node lands in exactly
         // one component.
         if (index.containsKey(root)) {
            continue;
         }
         var call = new ArrayDeque<Frame>();
         call.push(new Frame(root, graph.outgoing(root).iterator()));
         index.put(root, counter[0]);
         low.put(root, counter[0]);
         counter[0]++;
         stack.push(root);
         onStack.add(root);
         while (!call.isEmpty()) {
            var frame = call.peek();
            var pushed = false;
            while (frame.edges.hasNext()) {
               var to = frame.edges.next().to();
               // An unvisited target is a tree edge. Its frame is pushed and the loop breaks, and
               // the parent's iterator resumes from the next edge later.
               if (!index.containsKey(to)) {
                  index.put(to, counter[0]);
                  low.put(to, counter[0]);
                  counter[0]++;
                  stack.push(to);
                  onStack.add(to);
                  call.push(new Frame(to, graph.outgoing(to).iterator()));
                  pushed = true;
                  break;
               } else if (onStack.contains(to)) {
                  // A target still on the stack belongs to the current SCC, so its index can lower
                  // this node's low-link.
                  low.put(frame.node, Math.min(low.get(frame.node), index.get(to)));
               }
            }
            if (pushed) {
               continue;
            }
            // A node whose low-link equals its index is the root of an SCC; everything above it on
            // the stack belongs to it.
            if (low.get(frame.node).equals(index.get(frame.node))) {
               var component = new ArrayList<String>();
               String w;
               do {
                  w = stack.pop();
                  onStack.remove(w);
                  component.add(w);
               } while (!w.equals(frame.node));
               result.add(component);
            }
            call.pop();
            if (!call.isEmpty()) {
               var parent = call.peek();
               // Once a child finishes, its low-link is propagated to the parent, which is what a
               // recursive call would do on return.
               low.put(parent.node, Math.min(low.get(parent.node), low.get(frame.node)));
            }
         }
      }
      return result;
   }

   private static final class Frame {
      final String node;
      final Iterator<Edge> edges;

      Frame(String node, Iterator<Edge> edges) {
         this.node = node;
         this.edges = edges;
      }
   }
}
