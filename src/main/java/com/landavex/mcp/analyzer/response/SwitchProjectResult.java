package com.landavex.mcp.analyzer.response;

/**
 * Result of switching to another project.
 *
 * @param state whether the project is already configured or has to be bootstrapped
 * @param configDirWarning a warning about the configuration directory, or null
 * @param reload the reload result, or null
 */
public record SwitchProjectResult(
        String projectRoot,
        State state,
        String message,
        String configDirWarning,
        ReloadAllResult reload
) {

    /**
     * BOOTSTRAP means the project still has to be configured. CONFIGURED means it already is.
     */
    public enum State {BOOTSTRAP, CONFIGURED}
}
