package com.landavex.mcp.analyzer.model;

import java.util.List;

/**
 * The component and package cycles of a model, each judged by the tolerance policy. Cyclicity
 * is the sum of n² over the cycles that are not tolerated.
 */
public record CyclesAssessment(List<AssessedCycle> componentCycles, List<AssessedCycle> packageCycles)
{
    public long componentCyclicity()
    {
        return cyclicity(componentCycles);
    }

    public long packageCyclicity()
    {
        return cyclicity(packageCycles);
    }

    private static long cyclicity(final List<AssessedCycle> cycles)
    {
        long sum = 0;
        for (AssessedCycle cycle : cycles)
        {
            if (!cycle.tolerated())
            {
                long size = cycle.cycle().nodes().size();
                sum += size * size;
            }
        }
        return sum;
    }
}
