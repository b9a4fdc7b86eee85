/*
 * Indexes a model's components and edges once, at construction, into node, outgoing, incoming and
 * type-to-component maps, then answers read-only queries over them. Each public query first turns
 * its name argument into candidate components through resolveAll, which throws when nothing
 * matches. query gathers either direct neighbors or a breadth-first walk for each candidate and
 * merges them. trace runs a breadth-first shortest-path search over outgoing edges for every
 * candidate pair. Completeness flags come from the model's unresolved references, its ambiguous
 * component ids and the duplicate type names passed in.
 */
package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.model.DependencyDirection;
import com.landavex.mcp.analyzer.model.DuplicateFqn;
import com.landavex.mcp.analyzer.response.QueryDependenciesResult;
import com.landavex.mcp.analyzer.response.TraceDependencyResult;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Traverses a {@link Model}'s dependency graph — the engine behind
 * {@code query_dependencies} and {@code trace_dependency}.
 *
 * <p>The graph is built once from the Model's components and {@code edges[]};
 * queries are pure in-memory BFS. Nodes are component IDs and external stubs,
 * whose IDs start with {@code External/}.
 */
public final class DependencyQuery
{

    /**
     * Kept only so completeness can scan the model's unresolved references at query time.
     */
    private final Model m_model;

    /**
     * Every component id plus both ends of every edge, so endpoints that no component declares,
     * such as external stubs, still resolve as nodes.
     */
    private final Set<String> m_allNodes = new HashSet<>();
    /**
     * Edges keyed by source id; query uses these for the outgoing direction, and trace always uses
     * them.
     */
    private final Map<String, List<Model.Edge>> m_outgoing = new HashMap<>();
    /**
     * The same edges keyed by target id, which query walks for the incoming direction.
     */
    private final Map<String, List<Model.Edge>> m_incoming = new HashMap<>();
    /**
     * Maps a type name to the ids of the components whose contains list names it, in model order;
     * a list longer than one marks an ambiguous type.
     */
    private final Map<String, List<String>> m_fqnToComponents = new HashMap<>();

    private final Set<String> m_duplicateFqns = new HashSet<>();   // fqns declared by >1 component
    private final Set<String> m_ambiguousIds = new HashSet<>();    // components duplicating another's id

    public DependencyQuery(final Model model)
    {
        // With no duplicate list, declaresDuplicateFqn never finds a match, so the
        // duplicate-declaration flag stays false.
        this(model, List.of());
    }

    public DependencyQuery(final Model model, final List<DuplicateFqn> duplicateFqns)
    {
        m_model = model;
        for (final DuplicateFqn duplicate : duplicateFqns)
        {
            m_duplicateFqns.add(duplicate.fqn());
        }
        for (final Model.Component c : model.components())
        {
            m_allNodes.add(c.componentId());
            for (final String fqn : c.contains())
            {
                m_fqnToComponents.computeIfAbsent(fqn, k -> new ArrayList<>()).add(c.componentId());
            }
        }
        for (final Model.AmbiguousComponent ambiguousComponent : model.ambiguousComponents())
        {
            m_ambiguousIds.add(ambiguousComponent.componentId());
        }
        // Edges are indexed after components, so an edge endpoint absent from components still
        // becomes a node. Each adjacency list keeps model order, which fixes the order in which
        // the searches visit nodes.
        for (final Model.Edge e : model.edges())
        {
            m_allNodes.add(e.from());
            m_allNodes.add(e.to());
            m_outgoing.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(e);
            m_incoming.computeIfAbsent(e.to(), k -> new ArrayList<>()).add(e);
        }
    }

    /**
     * Rejects a seed naming no component and no known type rather than
     * resolving it to a phantom node that matches nothing. Ambiguous names
     * resolve to the alphabetically first candidate deterministically —
     * use {@link #resolveAll(String)} to see them all.
     */
    public String resolve(final String componentOrFqn)
    {
        // resolveAll throws for an unknown name and never returns an empty list, so getFirst
        // always has an element; for a type declared by components b and a, it returns a.
        return resolveAll(componentOrFqn).getFirst();
    }

    /**
     * All components that could be meant by a name: the name itself if it is
     * a component id, or every component that declares it as a type. A name
     * with several candidates is ambiguous — callers should surface that
     * rather than pick silently.
     */
    public List<String> resolveAll(final String componentOrFqn)
    {
        // An exact node id wins over a type name, so a string that is both never fans out to the
        // components that declare it.
        if (m_allNodes.contains(componentOrFqn))
        {
            return List.of(componentOrFqn);
        }
        final List<String> byFqn = m_fqnToComponents.get(componentOrFqn);
        if (byFqn != null && !byFqn.isEmpty())
        {
            // Sorted copy, so candidate order, and with it resolve's choice and trace's
            // tie-breaking, does not depend on model order.
            return byFqn.stream().sorted().toList();
        }
        throw new IllegalArgumentException("No component or type found for '" + componentOrFqn
                + "'. Pass a componentId ('<module>/<path>') or a fully-qualified type name.");
    }


    /**
     * Follows the dependencies of every component the seed resolves to, merging
     * the results. Direct or transitive; outgoing or incoming; optionally filtered
     * by edge kind and by an include-external flag (which only applies to outgoing
     * direction).
     */
    public QueryDependenciesResult query(
            final String componentOrFqn,
            final DependencyDirection direction,
            final boolean transitive,
            final Set<String> kinds,
            final boolean includeExternal,
            final int maxResults)
    {
        // Throws before any traversal when the name matches nothing.
        final List<String> components = resolveAll(componentOrFqn);
        final Map<String, List<Model.Edge>> adjacency =
                direction == DependencyDirection.OUTGOING ? m_outgoing : m_incoming;

        // Keyed by neighbor id in first-seen order: the first candidate that reaches a node
        // supplies its entry, so its hop count or edge list is kept over those of later
        // candidates.
        final Map<String, QueryDependenciesResult.Neighbor> merged = new LinkedHashMap<>();
        for (final String component : components)
        {
            final List<QueryDependenciesResult.Neighbor> found = transitive
                    ? walk(component, adjacency, direction, kinds, includeExternal, maxResults)
                    : directNeighbors(component, adjacency, direction, kinds, includeExternal);
            for (final QueryDependenciesResult.Neighbor neighbor : found)
            {
                // Candidates themselves are left out, so with candidates A and B where A depends
                // on B, B is not listed as a dependency of A.
                if (!components.contains(neighbor.componentId()))
                {
                    merged.putIfAbsent(neighbor.componentId(), neighbor);
                }
            }
        }
        final List<QueryDependenciesResult.Neighbor> results = List.copyOf(merged.values());

        // A transitive result is marked truncated once its size reaches maxResults; direct results
        // never are.
        final boolean truncated = transitive && results.size() >= maxResults;
        return new QueryDependenciesResult(
                components,
                direction == DependencyDirection.OUTGOING ? "outgoing" : "incoming",
                transitive ? "transitive" : "direct",
                results.size(),
                truncated,
                results,
                completeness(components));
    }

    // Shortest outgoing path over all candidate pairs of the resolved endpoints;
    // the first shortest path found wins.
    public TraceDependencyResult trace(
            final String fromOrFqn,
            final String toOrFqn,
            final Set<String> kinds,
            final int maxDepth)
    {
        final List<String> fromCandidates = resolveAll(fromOrFqn);
        final List<String> toCandidates = resolveAll(toOrFqn);

        // Defaults, so an unreachable pair still reports the first candidate of each side.
        String from = fromCandidates.getFirst();
        String to = toCandidates.getFirst();
        List<String> nodes = null;
        for (final String candidateFrom : fromCandidates)
        {
            for (final String candidateTo : toCandidates)
            {
                // Returns at the first pair where both sides name the same node, with a one-node
                // path and no hops.
                if (candidateFrom.equals(candidateTo))
                {
                    return new TraceDependencyResult(candidateFrom, candidateTo, true, 0,
                            List.of(candidateFrom), List.of());
                }
                final List<String> path = shortestPath(candidateFrom, candidateTo, kinds, maxDepth);
                // Strict less-than keeps the earlier pair on ties; because candidates are sorted,
                // the alphabetically first from, then the first to, wins among paths of equal
                // length.
                if (path != null && (nodes == null || path.size() < nodes.size()))
                {
                    nodes = path;
                    from = candidateFrom;
                    to = candidateTo;
                }
            }
        }
        if (nodes == null)
        {
            return new TraceDependencyResult(from, to, false, 0, List.of(), List.of());
        }

        final List<TraceDependencyResult.Hop> hops = new ArrayList<>();
        // A path of n nodes yields n-1 hops. Each hop lists every matching edge from u to v, since
        // several edge kinds may join the same pair.
        for (int i = 0; i + 1 < nodes.size(); i++)
        {
            final String u = nodes.get(i);
            final String v = nodes.get(i + 1);
            hops.add(new TraceDependencyResult.Hop(u, v, edgesBetween(u, v, kinds)));
        }
        return new TraceDependencyResult(from, to, true, hops.size(), nodes, hops);
    }

    // BFS up to maxDepth; returns the ordered nodes of the shortest path
    // (endpoints inclusive), or null if none exists within the budget.
    private List<String> shortestPath(final String from, final String to,
            final Set<String> kinds, final int maxDepth)
    {
        final Map<String, String> parent = new HashMap<>();
        final Map<String, Integer> depth = new HashMap<>();
        final Deque<String> queue = new ArrayDeque<>();
        // A null parent marks the start and ends the walk back in reconstruct.
        parent.put(from, null);
        depth.put(from, 0);
        queue.add(from);

        while (!queue.isEmpty())
        {
            final String current = queue.poll();
            // Nodes at maxDepth are not expanded, so with maxDepth 2 a target three edges away is
            // not found. A maxDepth of 0 or less finds nothing.
            if (depth.get(current) >= maxDepth)
            {
                continue;
            }
            for (final Model.Edge edge : m_outgoing.getOrDefault(current, List.of()))
            {
                // parent doubles as the visited set. In a BFS the first discovery of a node is
                // along a shortest route, so later edges into it are ignored.
                if (matchesKind(edge, kinds) && !parent.containsKey(edge.to()))
                {
                    parent.put(edge.to(), current);
                    depth.put(edge.to(), depth.get(current) + 1);
                    // Checked on discovery rather than on dequeue, so the search stops as soon as
                    // the target is reached. When from equals to this never fires, but trace
                    // returns before calling in that case.
                    if (edge.to().equals(to))
                    {
                        return reconstruct(parent, to);
                    }
                    queue.add(edge.to());
                }
            }
        }
        return null;
    }

    private static List<String> reconstruct(final Map<String, String> parent, final String to)
    {
        final List<String> path = new ArrayList<>();
        // Follows parents from the target back to the start, then reverses; for start A via B to
        // C, the loop collects C, B, A.
        for (String node = to; node != null; node = parent.get(node))
        {
            path.add(node);
        }
        Collections.reverse(path);
        return path;
    }

    private List<Model.Edge> edgesBetween(final String u, final String v, final Set<String> kinds)
    {
        final List<Model.Edge> edges = new ArrayList<>();
        for (final Model.Edge edge : m_outgoing.getOrDefault(u, List.of()))
        {
            if (edge.to().equals(v) && matchesKind(edge, kinds))
            {
                edges.add(edge);
            }
        }
        return edges;
    }

    // ----- internals -----

    private static boolean isExternal(final String componentId)
    {
        // External stubs are recognized only by this id prefix.
        return componentId.startsWith("External/");
    }

    private static String otherEnd(final Model.Edge edge, final DependencyDirection direction)
    {
        // In the incoming direction the neighbor is the edge's source.
        return direction == DependencyDirection.OUTGOING ? edge.to() : edge.from();
    }

    private static boolean matchesKind(final Model.Edge edge, final Set<String> kinds)
    {
        // An empty kinds set means no filter.
        return kinds.isEmpty() || kinds.contains(edge.kind());
    }

    private boolean excluded(final String neighbor, final DependencyDirection direction,
                             final boolean includeExternal)
    {
        // External stubs are dropped only when looking outgoing; incoming queries keep them
        // whatever the flag.
        return direction == DependencyDirection.OUTGOING && !includeExternal && isExternal(neighbor);
    }

    private List<QueryDependenciesResult.Neighbor> directNeighbors(
            final String component,
            final Map<String, List<Model.Edge>> adjacency,
            final DependencyDirection direction,
            final Set<String> kinds,
            final boolean includeExternal)
    {
        // The TreeMap sorts neighbors by id and groups parallel edges, so a component reaching X
        // by two kinds yields one neighbor carrying both edges.
        final Map<String, List<Model.Edge>> byNeighbor = new TreeMap<>();
        for (final Model.Edge edge : adjacency.getOrDefault(component, List.of()))
        {
            if (!matchesKind(edge, kinds))
            {
                continue;
            }
            final String neighbor = otherEnd(edge, direction);
            if (excluded(neighbor, direction, includeExternal))
            {
                continue;
            }
            byNeighbor.computeIfAbsent(neighbor, k -> new ArrayList<>()).add(edge);
        }
        final List<QueryDependenciesResult.Neighbor> neighbors = new ArrayList<>();
        byNeighbor.forEach((id, edges) ->
                neighbors.add(new QueryDependenciesResult.Neighbor(
                        id, isExternal(id), edges, null)));
        return neighbors;
    }

    private List<QueryDependenciesResult.Neighbor> walk(
            final String start,
            final Map<String, List<Model.Edge>> adjacency,
            final DependencyDirection direction,
            final Set<String> kinds,
            final boolean includeExternal,
            final int maxResults)
    {
        // Holds each discovered node with its BFS distance; its size minus the start entry is the
        // number of results so far.
        final Map<String, Integer> hops = new LinkedHashMap<>();
        final Deque<String> queue = new ArrayDeque<>();
        hops.put(start, 0);
        queue.add(start);

        // Stops once maxResults nodes besides the start are found; with maxResults 3 the walk ends
        // right after the third discovery, through the inner break and this condition together.
        while (!queue.isEmpty() && (hops.size() - 1) < maxResults)
        {
            final String current = queue.poll();
            final int distance = hops.get(current);
            for (final Model.Edge edge : adjacency.getOrDefault(current, List.of()))
            {
                if (!matchesKind(edge, kinds))
                {
                    continue;
                }
                final String neighbor = otherEnd(edge, direction);
                // A node already in hops is skipped, so its recorded distance is its first,
                // shortest BFS distance. The start is in hops too, so cycles back to it are
                // ignored.
                if (excluded(neighbor, direction, includeExternal) || hops.containsKey(neighbor))
                {
                    continue;
                }
                hops.put(neighbor, distance + 1);
                queue.add(neighbor);
                if (hops.size() - 1 >= maxResults)
                {
                    break;
                }
            }
        }

        final List<QueryDependenciesResult.Neighbor> neighbors = new ArrayList<>();
        hops.forEach((id, distance) ->
        {
            if (!id.equals(start))
            {
                neighbors.add(new QueryDependenciesResult.Neighbor(
                        id, isExternal(id), List.of(), distance));
            }
        });
        // Sorted by distance, then by id, so all one-hop neighbors precede two-hop ones regardless
        // of discovery order.
        neighbors.sort(Comparator.comparingInt(QueryDependenciesResult.Neighbor::hops)
                .thenComparing(QueryDependenciesResult.Neighbor::componentId));
        return neighbors;
    }

    // Completeness is per query: only unresolved references, ambiguous ids and
    // duplicate declarations of the queried components count.
    private QueryDependenciesResult.Completeness completeness(final List<String> components)
    {
        // Counts unresolved references whose source is one of the queried components; any count
        // above zero makes the result incomplete.
        int unresolvedFrom = 0;
        for (final Model.Unresolved u : m_model.unresolved())
        {
            if (components.contains(u.from()))
            {
                unresolvedFrom++;
            }
        }
        final boolean ambiguous = components.stream().anyMatch(m_ambiguousIds::contains);
        final boolean duplicateFqn = components.stream().anyMatch(this::declaresDuplicateFqn);
        final boolean complete = unresolvedFrom == 0 && !ambiguous && !duplicateFqn;
        return new QueryDependenciesResult.Completeness(complete, unresolvedFrom, ambiguous, duplicateFqn);
    }

    private boolean declaresDuplicateFqn(final String component)
    {
        // Linear in the number of duplicate names; a component counts when it is among the
        // declarers of any of them.
        for (final String fqn : m_duplicateFqns)
        {
            if (m_fqnToComponents.getOrDefault(fqn, List.of()).contains(component))
            {
                return true;
            }
        }
        return false;
    }
}
