/*
 * Plans how to break the dependency cycle that contains one node. It picks the assessed cycle
 * holding the node and turns each cycle dependency into a weighted edge carrying its site count,
 * violation flag and inheritance flag. That graph goes to CycleBreaker. At component level, when
 * the violation cuts alone leave cycles, a package-grouped plan from GroupCycleBreaker is tried
 * first and returned if one exists. At package level a step grouped by parent package is added.
 * The violation pair sets built by the constructor are shared by every call, while the witness map
 * keyed by "from to" pairs is rebuilt per call and used to map planner edges back to source edges.
 */
package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.AnalyzeCycleResult;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;
import com.landavex.mcp.sourceanalysis.CycleBreaker;
import com.landavex.mcp.sourceanalysis.GroupCycleBreaker;
import com.landavex.mcp.sourceanalysis.WeightedDigraph;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Plans how to break the dependency cycle that contains a given node, at component or
 * package granularity.
 */
public final class CycleBreakPlanner
{
    /**
     * Cut-site count above which a plan that still leaves cycles behind is flagged as a ball of mud.
     */
    static final int MUD_SITES = 50;

    /** Upper bound on the number of groups a parent-package projection may contract to. */
    private static final int MAX_QUOTIENT_NODES = 18;

    /**
     * Whether a plan leaves cycles behind and needs more than {@link #MUD_SITES} cut sites.
     */
    private static boolean isBallOfMud( long cyclicityAfter, int sites )
    {
        // Both conditions must hold, and the site test is strict. For example, cyclicityAfter 0
        // with 80 sites gives false, cyclicityAfter 3 with 51 sites gives true, and cyclicityAfter
        // 3 with 50 sites gives false.
        return cyclicityAfter > 0 && sites > MUD_SITES;
    }

    /**
     * The sum of the given cuts' sites.
     */
    private static int sites( List<AnalyzeCycleResult.CutEdge> cuts )
    {
        // An empty list sums to 0, so an empty cut list is never flagged as a ball of mud.
        int total = 0;
        for ( AnalyzeCycleResult.CutEdge cut : cuts )
        {
            total += cut.sites();
        }
        return total;
    }

    /**
     * Read by plan, which takes either the package cycle list or the component cycle list from it,
     * depending on granularity.
     */
    private final CyclesAssessment m_cycles;

    /**
     * Tells whether a dependency (from, to) is constrained by an active rule. With a null predicate
     * no dependency is reported as unconstrained.
     */
    private final BiPredicate<String, String> m_constrainedByRules;

    // Violating component-level (from -> to) pairs.
    private final Set<String> m_componentViolationPairs;

    // The same, lifted to package level.
    private final Set<String> m_packageViolationPairs;

    /**
     * Both violation sets are built once here, with keys from pair(). A violation lands in the
     * component set as is and in the package set through its endpoints' packages, and duplicates
     * collapse.
     */
    public CycleBreakPlanner( CyclesAssessment cycles, List<Violation> violations,
                              BiPredicate<String, String> constrainedByRules )
    {
        m_constrainedByRules = constrainedByRules;
        m_cycles = cycles;
        m_componentViolationPairs = new HashSet<>();
        m_packageViolationPairs = new HashSet<>();

        for ( Violation v : violations )
        {
            m_componentViolationPairs.add( pair( v.getFrom(), v.getTo() ) );
            // Several violations between components of the same two packages add a single package
            // pair.
            m_packageViolationPairs.add( pair( CycleAnalyzer.packageOf( v.getFrom() ),
                                               CycleAnalyzer.packageOf( v.getTo() ) ) );
        }
    }

    /**
     * Plans how to break the cycle containing {@code node} at the given granularity; a not-in-cycle
     * result when no cycle contains it.
     */
    public AnalyzeCycleResult plan( String node, String granularity )
    {
        // The comparison is exact and case-sensitive, so any granularity other than "package" is
        // planned at component level.
        boolean packageLevel = granularity.equals( "package" );
        List<AssessedCycle> cycles = packageLevel ? m_cycles.packageCycles() : m_cycles.componentCycles();
        Set<String> violationPairs = packageLevel ? m_packageViolationPairs : m_componentViolationPairs;

        // find the one cycle this node belongs to; everything below is built for that cycle only
        AssessedCycle selected = null;
        // The first cycle in list order that contains the node wins, and the search stops there.
        for ( AssessedCycle assessed : cycles )
        {
            if ( assessed.cycle().nodes().contains( node ) )
            {
                selected = assessed;
                break;
            }
        }
        if ( selected == null )
        {
            return AnalyzeCycleResult.notInCycle( node, granularity );
        }

        CycleAnalyzer.Cycle cycle = selected.cycle();

        // Keyed by pair(from, to) of the cycle dependency, each entry holds the witness edges
        // behind that dependency. toCutEdges and toQuotientRelations later map planner edges back
        // to source lines through it.
        Map<String, List<Model.Edge>> witnessesByPair = new HashMap<>();
        List<WeightedDigraph.Edge> edges = new ArrayList<>();
        for ( CycleAnalyzer.CycleDep dep : cycle.deps() )
        {
            // The edge weight is the total site count over all witnesses; for example, witnesses
            // with 2 and 3 sites give a weight of 5.
            int sites = 0;
            for ( Model.Edge witness : dep.witnesses() )
            {
                sites += witness.sites().size();
            }

            // The edge is marked inheritance only when some extends/implements witness is not
            // itself a component-level violation, so an inheritance link that is already a
            // violation does not set the flag.
            boolean inheritance = dep.witnesses().stream().anyMatch(
                    w -> isInheritance( w ) && !m_componentViolationPairs.contains( pair( w.from(), w.to() ) ) );

            // an edge counts as a violation only when all of its sites violate
            int violatingSites = violatingSites( dep, packageLevel, violationPairs );
            // For example, 5 sites with 3 violating gives violation=false while still passing
            // violatingSites=3. 0 sites with 0 violating also gives false, because of the > 0
            // test.
            boolean violation = violatingSites > 0 && violatingSites == sites;

            edges.add( new WeightedDigraph.Edge( dep.from(), dep.to(), sites, violation, inheritance, violatingSites ) );
            witnessesByPair.put( pair( dep.from(), dep.to() ), dep.witnesses() );
        }

        WeightedDigraph graph = new WeightedDigraph( cycle.nodes(), edges );

        // CycleAnalyzer::packageOf is passed as the grouping function used by the breaker.
        CycleBreaker.Plan plan = new CycleBreaker().analyze( graph, node, CycleAnalyzer::packageOf );

        List<AnalyzeCycleResult.CutEdge> violationCuts = toCutEdges( plan.violationCuts(), witnessesByPair, packageLevel );

        // at component level, try a package-based plan when the violations alone do not break the cycle
        if ( !packageLevel && !plan.breaksWithViolationsAlone() )
        {
            // The violation cuts already computed are passed in so the package-based answer
            // reports the same ones. A null result falls through to the plain plan below.
            AnalyzeCycleResult viaPackages = planByPackages( node, granularity, selected, graph, plan,
                                                            violationCuts, witnessesByPair );
            if ( viaPackages != null )
            {
                return viaPackages;
            }
        }

        // Only these additional cuts feed the ball-of-mud check; the violation cuts are counted
        // out.
        List<AnalyzeCycleResult.CutEdge> additionalCuts = toCutEdges( plan.additionalCuts(), witnessesByPair, packageLevel );

        // package-level answers only: also try grouping the packages by a common parent
        AnalyzeCycleResult.ParentPackageStep parentStep =
                packageLevel ? planByParentPackages( graph, plan, witnessesByPair ) : null;

        // The package-step argument is null on this path, parentStep is null at component level,
        // and the cheapest seam is computed for both granularities.
        return new AnalyzeCycleResult( node, granularity, true, selected.tolerated(), plan.sccSize(),
                                       plan.strategy().name(), plan.exact(), isBallOfMud( plan.cyclicityAfter(), sites( additionalCuts ) ),
                                       plan.cyclicityBefore(), plan.cyclicityAfter(),
                                       plan.improvementFraction(), plan.breaksWithViolationsAlone(),
                                       violationCuts, additionalCuts,
                                       clusters( plan.remainingClusters() ), null,
                                       inheritanceFreeCut( plan, witnessesByPair, packageLevel ),
                                       parentStep, cheapestSeam( graph, plan, witnessesByPair, packageLevel ) );
    }

    /**
     * One step up the package tree: plans the break on packages grouped by a common parent.
     * Null when no depth qualifies or no option is chosen.
     */
    private AnalyzeCycleResult.ParentPackageStep planByParentPackages(
            WeightedDigraph graph, CycleBreaker.Plan plan,
            Map<String, List<Model.Edge>> witnessesByPair )
    {
        // These graph nodes are packages, because this method is only reached at package level.
        List<String> nodes = graph.nodes();
        // A depth of -1 means no depth yields a usable grouping, so no parent step is produced.
        int depth = chooseDepth( nodes );
        if ( depth < 0 )
        {
            return null;
        }
        // For example, at depth 2 the package a/b/c maps to a/b.
        Function<String, Object> groupOf = pkg -> truncate( pkg, depth );

        // works on the graph with the violation cuts removed
        GroupCycleBreaker.Step step = new GroupCycleBreaker().analyze(
                graph.without( plan.violationCuts() ), groupOf );
        if ( step == null || step.chosen() == null )
        {
            return null;
        }

        GroupCycleBreaker.Option chosen = step.chosen();
        // The relations are between parent groups but the witnesses are component edges, so
        // componentToGroup(depth) maps witness endpoints into the same group space for matching.
        return new AnalyzeCycleResult.ParentPackageStep(
                depth, toQuotientRelations( chosen.relations(), witnessesByPair, componentToGroup( depth ), true ),
                step.groupCyclicityBefore(), chosen.groupCyclicityAfter(),
                clusters( step.remainingGroupCycles() ), chosen.residueContained( groupOf ),
                alternative( step, groupOf, witnessesByPair, componentToGroup( depth ) ),
                projection( step.projection() ) );
    }

    /**
     * The deepest depth at which the packages contract to between 2 and {@link #MAX_QUOTIENT_NODES}
     * groups, fewer than the packages themselves, or -1 when no depth qualifies.
     */
    private static int chooseDepth( List<String> packages )
    {
        // Depth counts "/"-separated segments. An empty package list gives maxDepth 1 through
        // orElse, and then one group-count check runs.
        int maxDepth = packages.stream().mapToInt( p -> p.split( "/" ).length ).max().orElse( 1 );
        // The loop walks from deepest to shallowest, so the first qualifying depth is the deepest.
        // For example, with a/b/c, a/b/d and a/e, depth 3 gives 3 groups, which is not fewer than
        // 3 packages. Depth 2 gives a/b and a/e, 2 groups, so 2 is returned.
        for ( int depth = maxDepth; depth >= 1; depth-- )
        {
            // The lambda below needs an effectively final copy of the loop variable.
            int at = depth;
            long groups = packages.stream().map( p -> truncate( p, at ) ).distinct().count();
            if ( groups >= 2 && groups <= MAX_QUOTIENT_NODES && groups < packages.size() )
            {
                return depth;
            }
        }
        return -1;
    }

    private static String truncate( String path, int depth )
    {
        String[] parts = path.split( "/" );
        // Math.min stops copyOfRange from padding with nulls when depth exceeds the segment count,
        // so truncate("a/b", 3) returns "a/b".
        return String.join( "/", Arrays.copyOfRange( parts, 0, Math.min( depth, parts.length ) ) );
    }

    /**
     * The cheapest single dependency whose removal splits the cycle apart; null for cycles of fewer
     * than three nodes or when no single removal does.
     */
    private AnalyzeCycleResult.CutEdge cheapestSeam(
            WeightedDigraph graph, CycleBreaker.Plan plan,
            Map<String, List<Model.Edge>> witnessesByPair, boolean packageLevel )
    {
        List<String> nodes = graph.nodes();
        // In a two-node cycle every single removal splits it, so no seam is reported.
        if ( nodes.size() < 3 )
        {
            return null;
        }

        // cheapest edge whose removal no longer leaves all nodes strongly connected
        WeightedDigraph.Edge cheapest = null;
        for ( WeightedDigraph.Edge candidate : graph.edges() )
        {
            // A candidate whose netWeight is not strictly lower than the current best is skipped,
            // so on ties the edge found first in graph.edges() order is kept.
            if ( cheapest != null && candidate.netWeight() >= cheapest.netWeight() )
            {
                continue;
            }
            // The adjacency map is rebuilt without the candidate. Removal is by reference, so only
            // that one edge object is dropped.
            Map<String, Set<String>> without = new HashMap<>();
            for ( WeightedDigraph.Edge edge : graph.edges() )
            {
                if ( edge != candidate )
                {
                    without.computeIfAbsent( edge.from(), k -> new HashSet<>() ).add( edge.to() );
                }
            }
            // The cycle is still intact when some strongly connected component still has as many
            // members as the whole node list.
            boolean intact = CycleAnalyzer.sccs( without ).stream().anyMatch( scc -> scc.size() == nodes.size() );
            if ( !intact )
            {
                cheapest = candidate;
            }
        }
        if ( cheapest == null )
        {
            return null;
        }
        // The one-element list turns the chosen edge into a finding with the same witness lookup
        // used for the other cuts.
        return toCutEdges( List.of( cheapest ), witnessesByPair, packageLevel ).getFirst();
    }

    /**
     * The plan's alternative cut that avoids inheritance edges, or null when there is none.
     */
    private AnalyzeCycleResult.InheritanceFreeCut inheritanceFreeCut(
            CycleBreaker.Plan plan, Map<String, List<Model.Edge>> witnessesByPair, boolean packageLevel )
    {
        CycleBreaker.Plan.InheritanceFree free = plan.inheritanceFree();
        if ( free == null )
        {
            return null;
        }

        // The reported sites are summed from the converted cuts themselves, while extraSites comes
        // straight from the plan.
        List<AnalyzeCycleResult.CutEdge> cuts = toCutEdges( free.cuts(), witnessesByPair, packageLevel );
        return new AnalyzeCycleResult.InheritanceFreeCut( cuts, free.cyclicityAfter(), sites( cuts ),
                                                           free.extraSites() );
    }

    /**
     * A cycle dependency's violating sites: at component level all or nothing by the pair, at package
     * level summed over the witness component edges that are violations.
     */
    private int violatingSites( CycleAnalyzer.CycleDep dep, boolean packageLevel,
                                Set<String> violationPairs )
    {
        // At component level a pair counts all or nothing: if it is a violation, every witness
        // site counts.
        if ( !packageLevel )
        {
            return violationPairs.contains( pair( dep.from(), dep.to() ) )
                    ? dep.witnesses().stream().mapToInt( w -> w.sites().size() ).sum()
                    : 0;
        }
        // At package level only the witnesses whose own component pair violates are summed. For
        // example, witnesses with 4 violating and 2 other sites give 4, so the edge with 6 sites
        // is not a full violation.
        int violating = 0;
        for ( Model.Edge witness : dep.witnesses() )
        {
            if ( m_componentViolationPairs.contains( pair( witness.from(), witness.to() ) ) )
            {
                violating += witness.sites().size();
            }
        }
        return violating;
    }

    private static int inheritanceSites( List<Model.Edge> witnesses )
    {
        // Only extends/implements witnesses count, whether or not they are violations.
        int total = 0;
        for ( Model.Edge witness : witnesses )
        {
            if ( isInheritance( witness ) )
            {
                total += witness.sites().size();
            }
        }
        return total;
    }

    /**
     * True when there are witnesses, a rule predicate is set, and no witness edge is constrained by it.
     */
    private boolean unconstrained( List<Model.Edge> witnesses )
    {
        // Both a null predicate and an empty witness list give false, so "unconstrained" is never
        // claimed without evidence.
        if ( m_constrainedByRules == null || witnesses.isEmpty() )
        {
            return false;
        }
        for ( Model.Edge witness : witnesses )
        {
            // One constrained witness is enough to make the whole relation constrained.
            if ( m_constrainedByRules.test( witness.from(), witness.to() ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Extends and implements edges only.
     */
    private static boolean isInheritance( Model.Edge witness )
    {
        // Putting the constant first makes a null kind yield false rather than throw.
        return "EXTENDS".equals( witness.kind() ) || "IMPLEMENTS".equals( witness.kind() );
    }

    /**
     * A component-level plan built on the package grouping of the graph without its violation cuts.
     * Null when the package view yields no step or no option is chosen.
     */
    private AnalyzeCycleResult planByPackages( String node, String granularity, AssessedCycle selected,
                                               WeightedDigraph graph, CycleBreaker.Plan plan,
                                               List<AnalyzeCycleResult.CutEdge> violationCuts,
                                               Map<String, List<Model.Edge>> witnessesByPair )
    {
        // The residual graph is the cycle with the plan's violation cuts already removed, and
        // components are grouped by package on it.
        WeightedDigraph residual = graph.without( plan.violationCuts() );
        GroupCycleBreaker.Step step = new GroupCycleBreaker().analyze( residual, CycleAnalyzer::packageOf );
        if ( step == null || step.chosen() == null )
        {
            return null;
        }

        GroupCycleBreaker.Option chosen = step.chosen();
        // The cuts are component edges, so no component breakdown is attached.
        List<AnalyzeCycleResult.CutEdge> componentCuts = toCutEdges( chosen.componentCuts(), witnessesByPair, false );

        long cyclicityAfter = chosen.componentCyclicityAfter();
        // The guard avoids division by zero. For example, cyclicityBefore 10 and after 4 gives
        // 0.6.
        double improvement = plan.cyclicityBefore() == 0 ? 0.0
                : (double) ( plan.cyclicityBefore() - cyclicityAfter ) / plan.cyclicityBefore();

        AnalyzeCycleResult.PackageStep packageStep = new AnalyzeCycleResult.PackageStep(
                toQuotientRelations( chosen.relations(), witnessesByPair, PACKAGE_OF, true ),
                step.groupCyclicityBefore(), chosen.groupCyclicityAfter(), clusters( step.remainingGroupCycles() ),
                chosen.residueContained( CycleAnalyzer::packageOf ),
                alternative( step, PACKAGE_OF, witnessesByPair, PACKAGE_OF ),
                projection( step.projection() ) );

        // exact is set to true and breaksWithViolationsAlone to false, because this path only runs
        // after the plan reported that violations alone do not break the cycle. The parent-package
        // step is null.
        return new AnalyzeCycleResult( node, granularity, true, selected.tolerated(), plan.sccSize(),
                                       strategyName( chosen ), true, isBallOfMud( cyclicityAfter, sites( componentCuts ) ),
                                       plan.cyclicityBefore(), cyclicityAfter, improvement, false,
                                       violationCuts, componentCuts, clusters( step.remainingComponentCycles() ),
                                       packageStep, quotientInheritanceFreeCut( step, witnessesByPair ), null,
                                       cheapestSeam( graph, plan, witnessesByPair, false ) );
    }

    private static AnalyzeCycleResult.Projection projection( GroupCycleBreaker.Projection projection )
    {
        // A null projection passes through as null.
        return projection == null ? null : new AnalyzeCycleResult.Projection(
                projection.steps(), projection.sites(), projection.complete() );
    }

    private AnalyzeCycleResult.InheritanceFreeCut quotientInheritanceFreeCut(
            GroupCycleBreaker.Step step, Map<String, List<Model.Edge>> witnessesByPair )
    {
        GroupCycleBreaker.Step.InheritanceFree free = step.inheritanceFree();
        if ( free == null )
        {
            return null;
        }

        // The inheritance-free option's component cuts are reported with their own site count and
        // extra sites.
        List<AnalyzeCycleResult.CutEdge> cuts = toCutEdges( free.option().componentCuts(), witnessesByPair, false );
        return new AnalyzeCycleResult.InheritanceFreeCut( cuts, free.option().componentCyclicityAfter(),
                                                           free.option().sites(), free.extraSites() );
    }

    private static String strategyName( GroupCycleBreaker.Option option )
    {
        // Any strategy other than SPLIT_GROUPS is reported as BREAK_PACKAGES.
        return option.strategy() == GroupCycleBreaker.Strategy.SPLIT_GROUPS
                ? "SPLIT_PACKAGES" : "BREAK_PACKAGES";
    }

    /** Maps a component to its package. */
    private static final Function<String, Object> PACKAGE_OF = CycleAnalyzer::packageOf;

    private static Function<String, Object> componentToGroup( int depth )
    {
        // For example, at depth 2 a component whose package is a/b/c maps to a/b.
        return component -> truncate( CycleAnalyzer.packageOf( component ), depth );
    }

    private AnalyzeCycleResult.Alternative alternative(
            GroupCycleBreaker.Step step, Function<String, Object> groupOf,
            Map<String, List<Model.Edge>> witnessesByPair, Function<String, Object> nodeOf )
    {
        GroupCycleBreaker.Option option = step.alternative();
        // groupOf judges residue containment in group terms, while nodeOf maps witness endpoints
        // for relation matching. The alternative's relations carry no component breakdown.
        return option == null ? null : new AnalyzeCycleResult.Alternative(
                strategyName( option ), toQuotientRelations( option.relations(), witnessesByPair, nodeOf, false ),
                option.sites(),
                option.componentCyclicityAfter(), option.groupCyclicityAfter(),
                clusters( option.remainingGroupCycles() ), option.residueContained( groupOf ),
                projection( step.alternativeProjection() ) );
    }

    /** A quotient graph as findings: each relation with the witness edges that put it there. */
    private List<AnalyzeCycleResult.CutEdge> toQuotientRelations(
            List<WeightedDigraph.Edge> relations, Map<String, List<Model.Edge>> witnessesByPair,
            Function<String, Object> nodeOf, boolean withComponents )
    {
        List<AnalyzeCycleResult.CutEdge> result = new ArrayList<>();
        for ( WeightedDigraph.Edge relation : relations )
        {
            // collect the witness groups whose first edge maps onto this relation
            List<Model.Edge> witnesses = new ArrayList<>();
            // Every witness group is scanned for each relation, and a group is judged only by its
            // first edge mapped through nodeOf. Empty groups are skipped, and several groups can
            // feed one relation.
            for ( List<Model.Edge> group : witnessesByPair.values() )
            {
                Model.Edge first = group.isEmpty() ? null : group.getFirst();
                if ( first != null && nodeOf.apply( first.from() ).equals( relation.from() )
                        && nodeOf.apply( first.to() ).equals( relation.to() ) )
                {
                    witnesses.addAll( group );
                }
            }
            // Weight, violation and violating weight come from the quotient relation, while kinds,
            // lines, inheritance sites and the constraint flag come from the collected witnesses.
            result.add( new AnalyzeCycleResult.CutEdge( relation.from(), relation.to(), relation.weight(),
                                                       relation.violation(), kinds( witnesses ), lines( witnesses ),
                                                       withComponents ? componentBreakdown( witnesses )
                                                                      : List.of(),
                                                       relation.violatingWeight(),
                                                       inheritanceSites( witnesses ), unconstrained( witnesses ) ) );
        }
        return result;
    }

    private static List<AnalyzeCycleResult.Cluster> clusters( List<List<String>> groups )
    {
        List<AnalyzeCycleResult.Cluster> clusters = new ArrayList<>();
        for ( List<String> group : groups )
        {
            // The group is copied before sorting, so the caller's list is left unchanged.
            // sort(null) uses natural string order.
            List<String> nodes = new ArrayList<>( group );
            nodes.sort( null );
            clusters.add( new AnalyzeCycleResult.Cluster( nodes.size(), nodes ) );
        }
        return clusters;
    }

    private List<AnalyzeCycleResult.CutEdge> toCutEdges( List<WeightedDigraph.Edge> cuts,
                                                         Map<String, List<Model.Edge>> witnessesByPair,
                                                         boolean packageLevel )
    {
        List<AnalyzeCycleResult.CutEdge> result = new ArrayList<>();
        for ( WeightedDigraph.Edge cut : cuts )
        {
            // A cut with no recorded witnesses gets empty kinds and lines, 0 inheritance sites and
            // unconstrained=false.
            List<Model.Edge> witnesses = witnessesByPair.getOrDefault( pair( cut.from(), cut.to() ), List.of() );
            result.add( new AnalyzeCycleResult.CutEdge( cut.from(), cut.to(), cut.weight(), cut.violation(),
                                                       kinds( witnesses ), lines( witnesses ),
                                                       packageLevel ? componentBreakdown( witnesses ) : List.of(),
                                                       cut.violatingWeight(), inheritanceSites( witnesses ),
                                                       unconstrained( witnesses ) ) );
        }
        return result;
    }

    private static List<String> kinds( List<Model.Edge> witnesses )
    {
        // The TreeSet removes duplicates and sorts the kinds alphabetically.
        Set<String> kinds = new TreeSet<>();
        for ( Model.Edge witness : witnesses )
        {
            kinds.add( witness.kind() );
        }
        return new ArrayList<>( kinds );
    }

    private static List<Integer> lines( List<Model.Edge> witnesses )
    {
        // Lines from every site of every witness are merged, with duplicates removed, in ascending
        // order.
        Set<Integer> lines = new TreeSet<>();
        for ( Model.Edge witness : witnesses )
        {
            for ( Model.Site site : witness.sites() )
            {
                lines.add( site.line() );
            }
        }
        return new ArrayList<>( lines );
    }

    /**
     * The component edges behind a relation, each with its sorted distinct lines, ordered by
     * source and then target.
     */
    private static List<AnalyzeCycleResult.ComponentDep> componentBreakdown( List<Model.Edge> witnesses )
    {
        Map<String, Set<Integer>> linesByPair = new HashMap<>();
        Map<String, String[]> endpointsByPair = new HashMap<>();
        for ( Model.Edge witness : witnesses )
        {
            String key = pair( witness.from(), witness.to() );
            // Witnesses sharing a component pair merge into one entry. putIfAbsent keeps the
            // endpoints of the first one seen.
            endpointsByPair.putIfAbsent( key, new String[]{ witness.from(), witness.to() } );
            Set<Integer> lines = linesByPair.computeIfAbsent( key, k -> new TreeSet<>() );
            for ( Model.Site site : witness.sites() )
            {
                lines.add( site.line() );
            }
        }

        List<AnalyzeCycleResult.ComponentDep> breakdown = new ArrayList<>();
        for ( Map.Entry<String, String[]> entry : endpointsByPair.entrySet() )
        {
            String[] ends = entry.getValue();
            breakdown.add( new AnalyzeCycleResult.ComponentDep( ends[0], ends[1],
                                                               new ArrayList<>( linesByPair.get( entry.getKey() ) ) ) );
        }
        // HashMap iteration order is unspecified, so sorting by source and then target makes the
        // output order stable.
        breakdown.sort( ( a, b ) -> a.from().equals( b.from() ) ? a.to().compareTo( b.to() )
                                                                 : a.from().compareTo( b.from() ) );
        return breakdown;
    }

    private static String pair( String from, String to )
    {
        // This "from to" key is used for every pair set and map in this class, so all lookups must
        // build it the same way.
        return from + " " + to;
    }

}
