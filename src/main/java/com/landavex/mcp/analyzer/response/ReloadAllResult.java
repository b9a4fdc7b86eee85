package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * Result of reloading the {@code .arc} files and rescanning the sources.
 *
 * @param reloaded `.arc` files that were (re)loaded
 * @param failed   `.arc` files that failed to load
 * @param rescan   the result of the source rescan
 */
public record ReloadAllResult(
        List<ReloadedArcFile> reloaded,
        List<ArcFileError> failed,
        RescanSourcesResult rescan
) {

    /**
     * reactivated is reported separately for each reloaded file.
     */
    public record ReloadedArcFile(String file, boolean reactivated) {}
}
