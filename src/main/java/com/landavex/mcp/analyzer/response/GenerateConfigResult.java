package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * The outcome of generating a configuration and binding it, with the first scan it ran.
 */
public record GenerateConfigResult(String configFile, List<String> modules, List<String> addedModules,
        List<String> removedModules, List<String> moduleIncludes, List<String> moduleExcludes,
        int sourceFilesIndexed, List<String> warnings, int arcFilesLoaded, RescanSourcesResult rescan) {
}
