package com.landavex.mcp.sourceanalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable directed graph whose edges carry a weight (dependency sites) and flags for module
 * violations and inheritance. Nodes keep the order they were given in.
 */
public final class WeightedDigraph {
   /**
    * One dependency.
    *
    * @param weight          the number of sites, the effort to remove it
    * @param violation       {@code true} when all of its sites break a rule
    * @param inheritance     {@code true} when a legal EXTENDS or IMPLEMENTS stands behind it
    * @param violatingWeight how many of its sites break a rule
    */
   public record Edge(String from, String to, int weight, boolean violation, boolean inheritance, int violatingWeight) {
      /** An edge without inheritance; a violation counts all of its sites as violating. */
      public Edge(String from, String to, int weight, boolean violation) {
         this(from, to, weight, violation, false, violation ? weight : 0);
      }

      /** The legal sites: the violating ones go anyway. */
      public int netWeight() {
         return weight - violatingWeight;
      }

      /** The price of cutting this edge, its legal sites only. */
      public int cutCost() {
         return netWeight();
      }
   }

   private final List<String> m_nodes;
   private final List<Edge> m_edges;
   private final Map<String, List<Edge>> m_outgoing = new HashMap<>();

   /** A graph over the nodes in their iteration order; every edge endpoint must be one of them. */
   public WeightedDigraph(Collection<String> nodes, Collection<Edge> edges) {
      m_nodes = List.copyOf(nodes);
      m_edges = List.copyOf(edges);
      for (var edge : m_edges) {
         m_outgoing.computeIfAbsent(edge.from(), k -> new ArrayList<>()).add(edge);
      }
   }

   public List<String> nodes() {
      return m_nodes;
   }

   public List<Edge> edges() {
      return m_edges;
   }

   /** The number of nodes. */
   public int size() {
      return m_nodes.size();
   }

   /** The edges leaving {@code node}, empty when there are none. */
   public Iterable<Edge> outgoing(String node) {
      return m_outgoing.getOrDefault(node, List.of());
   }

   /** The subgraph on {@code keep}: node order kept, edges with both ends inside. */
   public WeightedDigraph inducedOn(Set<String> keep) {
      return new WeightedDigraph(m_nodes.stream().filter(keep::contains).toList(),
              m_edges.stream().filter(e -> keep.contains(e.from()) && keep.contains(e.to())).toList());
   }

   /** The same nodes without the given edges. */
   public WeightedDigraph without(Collection<Edge> removed) {
      var drop = new HashSet<>(removed);
      return new WeightedDigraph(m_nodes, m_edges.stream().filter(e -> !drop.contains(e)).toList());
   }

   /** The same nodes without the violation edges. */
   public WeightedDigraph withoutViolations() {
      return new WeightedDigraph(m_nodes, m_edges.stream().filter(e -> !e.violation()).toList());
   }
}
