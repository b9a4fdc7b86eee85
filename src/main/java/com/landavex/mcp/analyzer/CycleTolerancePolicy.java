/*
 * Marks each cycle of a CycleReport as tolerated or not and attaches a reason string. Three checks
 * run in fixed order, and the first that applies supplies the reason: size within the
 * granularity's threshold, membership in the generated-only set, then configured rules in
 * configuration order. from builds the thresholds and compiled rules once, and both assess
 * overloads then produce component and package lists that keep the report's order.
 */
package com.landavex.mcp.analyzer;

import com.landavex.foundation.CustomPattern;
import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.config.shared.CyclesConfig;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Decides which dependency cycles are <i>tolerated</i>: reported in full, but set apart.
 *
 * <p>A cycle is tolerated when its size does not exceed the granularity's threshold (default
 * {@value #DEFAULT_COMPONENT_THRESHOLD} for components, {@value #DEFAULT_PACKAGE_THRESHOLD} for
 * packages), when it is formed entirely by generated code, or when every member matches one of the
 * project's {@code cycles.tolerated} rules.
 */
public final class CycleTolerancePolicy
{
    private static final int DEFAULT_COMPONENT_THRESHOLD = 3;
    /**
     * With 0, size alone tolerates a package cycle only if it has no nodes.
     */
    private static final int DEFAULT_PACKAGE_THRESHOLD = 0;

    private final int m_componentThreshold;
    private final int m_packageThreshold;
    private final List<Rule> m_rules;

    private CycleTolerancePolicy( int componentThreshold, int packageThreshold, List<Rule> rules )
    {
        m_componentThreshold = componentThreshold;
        m_packageThreshold = packageThreshold;
        m_rules = rules;
    }

    /**
     * Builds the policy from the cycles configuration; a null config or missing values give the defaults.
     */
    public static CycleTolerancePolicy from( CyclesConfig config )
    {
        // The settings are boxed values, and each falls back to its default on its own, so one
        // threshold can be set without the other.
        int component = config != null && config.componentCycleTolerance() != null
                ? config.componentCycleTolerance() : DEFAULT_COMPONENT_THRESHOLD;
        int pkg = config != null && config.packageCycleTolerance() != null
                ? config.packageCycleTolerance() : DEFAULT_PACKAGE_THRESHOLD;

        List<Rule> rules = new ArrayList<>();
        if ( config != null && config.tolerated() != null )
        {
            // Rules keep configuration order, which decides which rule's description appears in
            // the reason when several match.
            for ( CyclesConfig.ToleratedGroup group : config.tolerated() )
            {
                rules.add( Rule.compile( group ) );
            }
        }
        return new CycleTolerancePolicy( component, pkg, rules );
    }

    /**
     * Assesses every cycle of both granularities.
     */
    public CyclesAssessment assess( CycleAnalyzer.CycleReport report )
    {
        // An empty set means no cycle is tolerated for being generated.
        return assess( report, Set.of() );
    }

    /**
     * @param generatedOnlyCycles cycles formed entirely by generated code; they are tolerated with a
     *            reason pointing at the code generator
     */
    public CyclesAssessment assess( CycleAnalyzer.CycleReport report,
                                    Set<CycleAnalyzer.Cycle> generatedOnlyCycles )
    {
        // The same generated set is checked for both granularities, and matching relies on Cycle
        // equality.
        return new CyclesAssessment(
                assess( report.componentCycles(), m_componentThreshold, generatedOnlyCycles ),
                assess( report.packageCycles(), m_packageThreshold, generatedOnlyCycles ) );
    }

    private List<AssessedCycle> assess( List<CycleAnalyzer.Cycle> cycles, int threshold,
                                        Set<CycleAnalyzer.Cycle> generatedOnlyCycles )
    {
        List<AssessedCycle> result = new ArrayList<>( cycles.size() );
        for ( CycleAnalyzer.Cycle cycle : cycles )
        {
            String reason = toleranceReason( cycle, threshold, generatedOnlyCycles );
            // The tolerated flag is exactly whether a reason was found, so flag and reason never
            // disagree.
            result.add( new AssessedCycle( cycle, reason != null, reason ) );
        }
        return result;
    }

    private String toleranceReason( CycleAnalyzer.Cycle cycle, int threshold,
                                    Set<CycleAnalyzer.Cycle> generatedOnlyCycles )
    {
        int size = cycle.nodes().size();
        // The bound is inclusive. For example, with threshold 3 a 3-node cycle is tolerated and a
        // 4-node cycle goes on to the next checks.
        if ( size <= threshold )
        {
            return "size " + size + " within tolerance threshold " + threshold;
        }
        if ( generatedOnlyCycles.contains( cycle ) )
        {
            return "formed entirely by generated code — only the code generator can change this";
        }
        for ( Rule rule : m_rules )
        {
            // The first matching rule wins and the rest are not checked.
            if ( rule.tolerates( cycle.nodes() ) )
            {
                return "all members match tolerance rule " + rule.describe();
            }
        }
        return null;
    }

    /**
     * One compiled {@code cycles.tolerated} group: a cycle is tolerated when the group has include
     * globs, every member matches one of them and none matches an exclude glob.
     */
    private static final class Rule
    {
        private final List<String> m_includePatterns;
        private final List<String> m_excludePatterns;
        private final List<CustomPattern> m_includes;
        private final List<CustomPattern> m_excludes;

        private Rule( List<String> includePatterns, List<String> excludePatterns,
                      List<CustomPattern> includes, List<CustomPattern> excludes )
        {
            m_includePatterns = includePatterns;
            m_excludePatterns = excludePatterns;
            m_includes = includes;
            m_excludes = excludes;
        }

        static Rule compile( CyclesConfig.ToleratedGroup group )
        {
            // A missing include or exclude list becomes empty. A rule with no includes then never
            // tolerates anything.
            List<String> include = group.include() == null ? List.of() : group.include();
            List<String> exclude = group.exclude() == null ? List.of() : group.exclude();
            return new Rule( include, exclude, glob( include ), glob( exclude ) );
        }

        private static List<CustomPattern> glob( List<String> patterns )
        {
            List<CustomPattern> compiled = new ArrayList<>( patterns.size() );
            for ( String pattern : patterns )
            {
                // Each glob is compiled once here and reused for every member of every cycle
                // checked.
                compiled.add( CustomPattern.compileWildcardPattern( pattern, "/", false, true ) );
            }
            return compiled;
        }

        private static boolean matchesAny( List<CustomPattern> patterns, String node )
        {
            for ( CustomPattern pattern : patterns )
            {
                if ( pattern.matches( node ) )
                {
                    return true;
                }
            }
            return false;
        }

        boolean tolerates( List<String> nodes )
        {
            // Without includes nothing matches, even when the exclude list is empty too.
            if ( m_includes.isEmpty() )
            {
                return false;
            }
            // Every member has to match some include, so a single unmatched member rejects the
            // cycle.
            for ( String node : nodes )
            {
                if ( !matchesAny( m_includes, node ) )
                {
                    return false;
                }
            }
            // Exclusion only runs after inclusion passed, and one excluded member vetoes the whole
            // cycle.
            for ( String node : nodes )
            {
                if ( matchesAny( m_excludes, node ) )
                {
                    return false;
                }
            }
            return true;
        }

        String describe()
        {
            // The raw pattern strings are shown, and the exclude part is left out when it is
            // empty.
            return "include=" + m_includePatterns
                    + ( m_excludePatterns.isEmpty() ? "" : " exclude=" + m_excludePatterns );
        }
    }
}
