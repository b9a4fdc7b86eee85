package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * Per-cycle package relocation advice: which component could move to which package, with the package cyclicity before and after.
 */
public record RelocationAdviceResult(
        long packageCyclicityBefore,
        long packageCyclicityAfter,
        boolean componentCyclicityUnchanged,
        boolean exhausted,
        int candidatesEvaluated,
        List<CycleAdvice> cycles,
        List<Refusal> refused
) {

    /**
     * @param module the module the advice concerns
     * @param verdict the verdict for this module
     * @param packages the module's cyclic packages
     * @param packageCyclicityBefore package cyclicity before the relocations
     * @param packageCyclicityAfter package cyclicity after the relocations
     * @param relocations the suggested relocations
     * @param weld the cycle no relocation can end, or null
     */
    public record CycleAdvice(
            String module,
            String verdict,
            List<String> packages,
            long packageCyclicityBefore,
            long packageCyclicityAfter,
            List<Relocation> relocations,
            Weld weld
    ) {}

    /**
     * @param analyzeCycleNode the node to analyze the cycle with
     * @param componentCycleSize nodes in the component cycle
     * @param weldedPackages the packages welded together
     * @param reason why the cycle is welded
     * @param tolerated whether the cycle is tolerated
     */
    public record Weld(String analyzeCycleNode, int componentCycleSize, List<String> weldedPackages, String reason, boolean tolerated) {}

    /**
     * @param componentId the component to move
     * @param fromPackage its current package
     * @param suggestedPackage the package to move it to
     * @param packageCyclicityBefore package cyclicity before this relocation
     * @param packageCyclicityAfter package cyclicity after this relocation
     * @param dissolves the package cycles this move dissolves
     * @param importsToUpdate number of imports to update
     */
    public record Relocation(String componentId, String fromPackage, String suggestedPackage, long packageCyclicityBefore, long packageCyclicityAfter,
            List<List<String>> dissolves, int importsToUpdate) {}

    /**
     * @param reason why no relocation is suggested
     * @param count components withheld for this reason
     */
    public record Refusal(String reason, int count) {}
}
