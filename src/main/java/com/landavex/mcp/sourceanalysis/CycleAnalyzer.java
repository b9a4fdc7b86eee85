package com.landavex.mcp.sourceanalysis;

import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Cyclic-dependency analysis as a pure function over a built {@link Model}.
 *
 * <p>Only edges whose endpoints both belong to the same module are considered;
 * edges into synthetic {@code External/} nodes are skipped. Cycles are found as
 * strongly connected components of size two or more.
 */
public final class CycleAnalyzer
{
   /** A cycle group: the nodes of one strongly connected component, plus the edges among them. */
   public record Cycle(String module, List<String> nodes, List<CycleDep> deps)
   {
   }

   /** One collapsed edge inside a cycle, with the model edges that witness it. */
   public record CycleDep(String from, String to, List<Model.Edge> witnesses)
   {
   }

   /**
    * Cyclic dependencies, reported at two levels:
    * <ul>
    *   <li>{@code componentCycles} — cycles between components inside one module.</li>
    *   <li>{@code packageCycles} — cycles between <b>packages</b>, derived by
    *       collapsing each component to its package node. Lifting component
    *       edges to packages can turn an acyclic component graph into a package
    *       cycle.</li>
    * </ul>
    */
   public record CycleReport(List<Cycle> componentCycles, List<Cycle> packageCycles)
   {
   }

   public CycleReport analyze(final Model model)
   {
      // Edges whose endpoints are not listed as components are dropped later, because their module
      // lookup returns null.
      final Map<String, String> componentToModule = new HashMap<>();
      for (final Model.Component c : model.components())
         componentToModule.put(c.componentId(), c.module());
      return new CycleReport(
            cyclesByNode(model, componentToModule, Function.identity()),
            cyclesByNode(model, componentToModule, CycleAnalyzer::packageOf));
   }

   /**
    * Find each cycle group: same-module edges are collapsed to {@code nodeOf(component)},
    * an SCC of size ≥ 2 is a cyclic dependency. Intra-node self-loops (both endpoints collapse
    * to one node) are skipped.
    */
   private static List<Cycle> cyclesByNode(final Model model,
                                            final Map<String, String> componentToModule,
                                            final Function<String, String> nodeOf)
   {
      final Map<String, Set<String>> adj = new HashMap<>();
      final Map<List<String>, List<Model.Edge>> witnesses = new HashMap<>();
      final Map<String, String> nodeModule = new HashMap<>();

      for (final Model.Edge e : model.edges())
      {
         // Edges into synthetic External/<group> nodes never lie within a module.
         if (e.to().startsWith("External/")) continue;
         final String fromMod = componentToModule.get(e.from());
         final String toMod = componentToModule.get(e.to());
         // Only edges with both endpoints in one known module are kept.
         if (fromMod == null || toMod == null || !fromMod.equals(toMod)) continue;
         final String from = nodeOf.apply(e.from());
         final String to = nodeOf.apply(e.to());
         // At the package level, every edge between components of the same package collapses to a
         // self-loop and is dropped here.
         if (from.equals(to)) continue;
         // A TreeSet keeps successor order sorted, which makes Tarjan's traversal and its output
         // deterministic.
         adj.computeIfAbsent(from, k -> new TreeSet<>()).add(to);
         // Several model edges can collapse to one (from, to) pair. All of them are kept as
         // witnesses of that pair.
         witnesses.computeIfAbsent(List.of(from, to), k -> new ArrayList<>()).add(e);
         nodeModule.put(from, fromMod);
         nodeModule.put(to, toMod);
      }

      final List<Cycle> cycles = new ArrayList<>();
      for (final List<String> scc : sccs(adj))
      {
         // A single node cannot be cyclic because self-loops were filtered out above.
         if (scc.size() < 2) continue; // size ≥ 2 ⇒ genuinely cyclic (no self-loops here)
         final Set<String> inScc = new HashSet<>(scc);
         final List<String> nodes = new ArrayList<>(scc);
         nodes.sort(Comparator.naturalOrder());
         final List<CycleDep> deps = new ArrayList<>();
         for (final String from : nodes)
            for (final String to : adj.getOrDefault(from, Set.of()))
               if (inScc.contains(to))
                  deps.add(new CycleDep(from, to, witnesses.getOrDefault(List.of(from, to), List.of())));
         deps.sort(Comparator.comparing(CycleDep::from).thenComparing(CycleDep::to));
         // The cycle's module is taken from its alphabetically first node.
         cycles.add(new Cycle(nodeModule.get(nodes.get(0)), nodes, deps));
      }
      // Cycles are ordered by module, then by first node. Each nodes list is already sorted, so
      // the whole report is stable.
      cycles.sort(Comparator.comparing(Cycle::module).thenComparing(c -> c.nodes().get(0)));
      return cycles;
   }

   /** Package = component id minus its last path segment (the enclosing package). */
   public static String packageOf(final String componentId)
   {
      final int slash = componentId.lastIndexOf('/');
      // Example: "a/b/C" gives "a/b". An id without a slash is its own package.
      return slash < 0 ? componentId : componentId.substring(0, slash);
   }

   // ---- iterative Tarjan SCC --------------------------------------------------

   private static final class Frame
   {
      final String node;
      boolean started;
      Iterator<String> it;

      Frame(final String node)
      {
         this.node = node;
      }
   }

   /**
    * Strongly connected components via an iterative Tarjan (no recursion — the
    * graph can be deep enough to overflow the stack). Returns each SCC as a
    * list of node names.
    */
   public static List<List<String>> sccs(final Map<String, Set<String>> adj)
   {
      final Map<String, Integer> index = new HashMap<>();
      final Map<String, Integer> low = new HashMap<>();
      final Set<String> onStack = new HashSet<>();
      final Deque<String> stack = new ArrayDeque<>();
      final List<List<String>> result = new ArrayList<>();
      int counter = 0;

      // The node set includes nodes that only appear as successors. Sorting it fixes the order of
      // the roots.
      final Set<String> nodes = new TreeSet<>(adj.keySet());
      for (final Set<String> succ : adj.values()) nodes.addAll(succ);

      for (final String root : nodes)
      {
         if (index.containsKey(root)) continue;
         final Deque<Frame> call = new ArrayDeque<>();
         call.push(new Frame(root));
         while (!call.isEmpty())
         {
            final Frame f = call.peek();
            // On the first visit a node gets its index and low-link and is pushed on the SCC
            // stack.
            if (!f.started)
            {
               f.started = true;
               index.put(f.node, counter);
               low.put(f.node, counter);
               counter++;
               stack.push(f.node);
               onStack.add(f.node);
               f.it = adj.getOrDefault(f.node, Set.of()).iterator();
            }
            boolean recursed = false;
            // The frame's iterator keeps its position, so after a child frame finishes, the scan
            // resumes at the next successor.
            while (f.it.hasNext())
            {
               final String w = f.it.next();
               if (!index.containsKey(w))
               {
                  // An unvisited successor stands in for a recursive call: its frame is pushed and
                  // this frame is suspended.
                  call.push(new Frame(w));
                  recursed = true;
                  break;
               }
               else if (onStack.contains(w))
                  low.put(f.node, Math.min(low.get(f.node), index.get(w)));
            }
            if (recursed) continue;

            // When low equals index, this node is the SCC root. Everything above it on the stack
            // forms one component.
            if (low.get(f.node).intValue() == index.get(f.node).intValue())
            {
               final List<String> component = new ArrayList<>();
               String w;
               do
               {
                  w = stack.pop();
                  onStack.remove(w);
                  component.add(w);
               }
               while (!w.equals(f.node));
               result.add(component);
            }
            call.pop();
            if (!call.isEmpty())
            {
               final Frame parent = call.peek();
               // This emulates the post-recursion step. If the child closed its own SCC, its low
               // is greater than the parent's index, so the parent's low-link does not change.
               low.put(parent.node, Math.min(low.get(parent.node), low.get(f.node)));
            }
         }
      }
      return result;
   }
}
