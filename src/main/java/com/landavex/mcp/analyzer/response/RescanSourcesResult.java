package com.landavex.mcp.analyzer.response;

import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.model.DuplicateFqn;
import com.landavex.mcp.analyzer.model.RescanDiff;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;

/**
 * Summary returned after re-scanning the source tree.
 *
 * @param modulesScanned modules scanned
 * @param totalFiles summed across modules
 */
public record RescanSourcesResult(
        int modulesScanned,
        int totalFiles,
        boolean parseFailed,
        List<Model.SyntaxError> syntaxErrors,
        List<Model.AmbiguousComponent> ambiguousComponents,
        List<DuplicateFqn> duplicateFqns,
        List<String> configWarnings,
        List<String> architectureWarnings,
        List<BaselineDrift> baselineDrift,
        RescanDiff diff,
        boolean arcRulesStale,
        boolean configStale,
        List<ArcFileError> arcFileErrors
) {}
