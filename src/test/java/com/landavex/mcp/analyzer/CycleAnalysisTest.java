/*
 * Builds small dependency models from "from>to:sites" strings and checks cycle handling end to
 * end. CycleAnalyzer finds the cycles, CycleTolerancePolicy marks them tolerated or counted,
 * CycleBreakPlanner picks seams to cut, and RelocationPlanner looks for single-file moves that
 * dissolve package cycles. Ids like "m/p/A" carry the module before the first slash, and the
 * assertions treat the id minus its last segment as the package. In the results, a two-member
 * cycle counts 4 and a three-member one counts 9.
 */
package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.AnalyzeCycleResult;
import com.landavex.mcp.analyzer.response.RelocationAdviceResult;
import com.landavex.mcp.arcengine.result.VerdictStatus;
import com.landavex.mcp.config.shared.CyclesConfig;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;
import com.landavex.mcp.sourceparser.model.Model;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Cycles through the tolerance policy, the cut planner and the relocation planner. */
class CycleAnalysisTest
{
    /** A model of "from>to:sites" edges; components and their modules come from the ids. */
    private static Model model( String... edges )
    {
        // Keeps ids in order of first appearance and drops repeats, so each component is created
        // once.
        Set<String> ids = new LinkedHashSet<>();
        List<Model.Edge> modelEdges = new ArrayList<>();
        for ( String spec : edges )
        {
            // Splits on '>' or ':', so "m/p/A>m/p/B:5" gives three parts and "m/a/X>m/a/Y" only
            // two, which means one site.
            String[] parts = spec.split( "[>:]" );
            ids.add( parts[0] );
            ids.add( parts[1] );
            int sites = parts.length > 2 ? Integer.parseInt( parts[2] ) : 1;
            // Each edge is a CALLS edge whose sites are identical line-1 references naming the
            // target id.
            modelEdges.add( new Model.Edge( parts[0], parts[1], "CALLS",
                                            Collections.nCopies( sites, new Model.Site( 1, parts[1] ) ) ) );
        }
        List<Model.Component> components = new ArrayList<>();
        for ( String id : ids )
        {
            // The module is the text before the first slash, "m" for "m/p/A"; an id with no slash
            // makes substring throw.
            components.add( new Model.Component( id, id.substring( 0, id.indexOf( '/' ) ), id + ".java",
                                                 List.of(), "h", false ) );
        }
        // The null lists become empty ones in the Model constructor.
        return new Model( components, modelEdges, null, null, null );
    }

    private static CyclesAssessment assess( Model model, CyclesConfig config )
    {
        // A null config goes straight to CycleTolerancePolicy.from, which gives the defaults the
        // tests rely on.
        return CycleTolerancePolicy.from( config ).assess( new CycleAnalyzer().analyze( model ) );
    }

    private static List<Boolean> tolerated( List<AssessedCycle> cycles )
    {
        return cycles.stream().map( AssessedCycle::tolerated ).toList();
    }

    @Test
    void componentCycleIsCutAtItsCheapestLegalSeam()
    {
        Model model = model( "m/p/A>m/p/B:5", "m/p/B>m/p/C:4", "m/p/C>m/p/A:1" );
        CyclesAssessment cycles = assess( model, new CyclesConfig( 0, 0, null ) );
        // One three-member cycle with nothing tolerated counts 9, even though its edges carry 5 +
        // 4 + 1 = 10 sites.
        assertEquals( 9, cycles.componentCyclicity() );

        AnalyzeCycleResult plan = new CycleBreakPlanner( cycles, List.of(), null ).plan( "m/p/A", "component" );
        assertEquals( "BREAK", plan.strategy() );
        // The single-site edge C -> A is the cheapest seam, and cutting it leaves cyclicity 0.
        assertEquals( List.of( "m/p/C m/p/A" ), plan.additionalCuts().stream().map( c -> c.from() + " " + c.to() ).toList() );
        assertEquals( "m/p/C", plan.cheapestSeam().from() );
        assertEquals( 0, plan.cyclicityAfter() );

        // a violation's sites go anyway, so the fully violating A -> B is the cheaper seam
        Violation violation = new Violation( "a.arc", "m/p/A", "m/p/B", "X", "Y", VerdictStatus.DENIED_BY_RULES, List.of() );
        plan = new CycleBreakPlanner( cycles, List.of( violation ), null ).plan( "m/p/A", "component" );
        assertEquals( "VIOLATIONS_ONLY", plan.strategy() );
        assertEquals( "m/p/A", plan.cheapestSeam().from() );
        // All 5 sites of A -> B count as violating, so that edge becomes the seam.
        assertEquals( 5, plan.cheapestSeam().violatingSites() );
    }

    @Test
    void toleratedCyclesCountNothing()
    {
        // two component cycles: one inside m/a, one across m/b/c and m/b/d (also a package cycle)
        Model model = model( "m/a/X>m/a/Y", "m/a/Y>m/a/X", "m/b/c/U>m/b/d/V", "m/b/d/V>m/b/c/U" );

        CyclesAssessment defaults = assess( model, null );
        // Defaults tolerate both component cycles, yet the package cycle between m/b/c and m/b/d
        // still counts 4; X and Y share m/a, so they form no package cycle.
        assertEquals( List.of( true, true ), tolerated( defaults.componentCycles() ) );
        assertEquals( 0, defaults.componentCyclicity() );
        assertEquals( 4, defaults.packageCyclicity() );

        // '*' stays within a segment: m/*/* takes m/a/X but not m/b/c/U, yet it takes the packages m/b/c and m/b/d
        CyclesAssessment single = assess( model, new CyclesConfig( 0, 0,
                List.of( new CyclesConfig.ToleratedGroup( List.of( "m/*/*" ), null ) ) ) );
        assertEquals( List.of( true, false ), tolerated( single.componentCycles() ) );
        assertEquals( 4, single.componentCyclicity() );
        assertEquals( 0, single.packageCyclicity() );

        // '**' crosses segments; an exclude match on any member vetoes the rule
        CyclesAssessment excluded = assess( model, new CyclesConfig( 0, 0,
                List.of( new CyclesConfig.ToleratedGroup( List.of( "m/**" ), List.of( "m/a/Y" ) ) ) ) );
        assertEquals( List.of( false, true ), tolerated( excluded.componentCycles() ) );
        // The exclude hits m/a/Y in the first cycle only, so the second stays tolerated and
        // records which rule matched.
        assertEquals( "all members match tolerance rule include=[m/**] exclude=[m/a/Y]",
                      excluded.componentCycles().get( 1 ).reason() );
    }

    /** m/a and m/b form a package cycle that moving one file dissolves. */
    private static final Model MOVABLE = model( "m/a/A1>m/b/B1", "m/b/B1>m/a/A2" );

    @Test
    void packageCycleOneMoveDissolvesIsMoveFixable()
    {
        // A constraint that allows every move, and a cap of 25.
        RelocationAdviceResult advice = new RelocationPlanner( MOVABLE, ( from, to ) -> true ).advise( 25 );
        assertEquals( 4, advice.packageCyclicityBefore() );
        assertEquals( 0, advice.packageCyclicityAfter() );
        RelocationAdviceResult.CycleAdvice cycle = advice.cycles().getFirst();
        assertEquals( "MOVE_FIXABLE", cycle.verdict() );
        // Moving A1 into m/b leaves B1 -> A2 as the only edge between the packages, so package
        // cyclicity drops from 4 to 0.
        assertEquals( List.of( new RelocationAdviceResult.Relocation( "m/a/A1", "m/a", "m/b", 4, 0,
                                                                      List.of( List.of( "m/a", "m/b" ) ), 0 ) ),
                      cycle.relocations() );
        // No weld is reported when a move is enough.
        assertNull( cycle.weld() );
    }

    @Test
    void moveTheConstraintRefusesIsNotProposed()
    {
        // the architecture forbids anything at m/b/A1, so A1 stays and A2 moves instead
        RelocationAdviceResult advice = new RelocationPlanner( MOVABLE,
                ( from, to ) -> !from.equals( "m/b/A1" ) && !to.equals( "m/b/A1" ) ).advise( 25 );
        // With A1 barred from m/b, the proposed move is A2's.
        assertEquals( "m/a/A2", advice.cycles().getFirst().relocations().getFirst().componentId() );
        // Each refusal reason is counted separately; this one must count exactly 1.
        assertEquals( 1, refused( advice, "would violate the architecture" ) );
        // moving B1, the only file of m/b, would empty its package
        assertEquals( 1, refused( advice, "would empty its source package" ) );
    }

    private static int refused( RelocationAdviceResult advice, String reason )
    {
        // Takes the first refusal with exactly this reason; if none has it, orElseThrow fails the
        // test.
        return advice.refused().stream().filter( r -> r.reason().equals( reason ) ).findFirst().orElseThrow().count();
    }

    @Test
    void weldedPackageCycleRequiresCuts()
    {
        // A1 <-> B1 and A1 <-> A2: wherever one file goes, a component cycle still spans two packages
        Model model = model( "m/a/A1>m/b/B1", "m/b/B1>m/a/A1", "m/a/A1>m/a/A2", "m/a/A2>m/a/A1" );
        RelocationAdviceResult advice = new RelocationPlanner( model, ( from, to ) -> true ).advise( 25 );
        RelocationAdviceResult.CycleAdvice cycle = advice.cycles().getFirst();
        // Moving A1 keeps B1 or A2 in a cycle across packages, and moving any other file leaves A1
        // -> B1 -> A1 across them, so no relocation is offered.
        assertEquals( "CUTS_REQUIRED", cycle.verdict() );
        assertEquals( List.of(), cycle.relocations() );
        assertEquals( "m/a/A1", cycle.weld().analyzeCycleNode() );
        // The weld is the three-file component cycle A1, B1, A2, analysed from A1.
        assertEquals( 3, cycle.weld().componentCycleSize() );
        assertEquals( List.of( "m/a", "m/b" ), cycle.weld().weldedPackages() );
        // Package cyclicity stays 4 because no move is made.
        assertEquals( 4, advice.packageCyclicityAfter() );
    }

    /** Two package cycles one move each dissolves, one per module. */
    private static final String[] TWO_MODULES = { "core/k/K1>core/m/M1", "core/m/M1>core/k/K2",
                                                  "app/u/U1>app/v/V1", "app/v/V1>app/u/U2" };

    @Test
    void cycleTheCapKeptUnsearchedGetsNoVerdict()
    {
        // With a cap of 1, only one of the two package cycles is advised, the app one, and the run
        // is not marked exhausted.
        RelocationAdviceResult advice = new RelocationPlanner( model( TWO_MODULES ), ( from, to ) -> true ).advise( 1 );
        assertFalse( advice.exhausted() );
        assertEquals( List.of( List.of( "app/u", "app/v" ) ),
                      advice.cycles().stream().map( RelocationAdviceResult.CycleAdvice::packages ).toList() );
    }

    @Test
    void crossModuleEdgesCountNothing()
    {
        List<String> edges = new ArrayList<>( List.of( TWO_MODULES ) );
        // Adds a two-way edge between core/m/M1 and app/u/U1, crossing modules.
        edges.addAll( List.of( "core/m/M1>app/u/U1", "app/u/U1>core/m/M1" ) );
        Model model = model( edges.toArray( String[]::new ) );
        CyclesAssessment cycles = assess( model, null );
        RelocationAdviceResult advice = new RelocationPlanner( model, ( from, to ) -> true ).advise( 25 );
        // The planner and the assessment must agree on both the package cyclicity and the package
        // cycles once the cross-module pair is added.
        assertEquals( cycles.packageCyclicity(), advice.packageCyclicityBefore() );
        assertEquals( cycles.packageCycles().stream().map( c -> c.cycle().nodes() ).toList(),
                      advice.cycles().stream().map( RelocationAdviceResult.CycleAdvice::packages ).toList() );
    }
}
