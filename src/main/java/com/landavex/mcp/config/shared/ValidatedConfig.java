package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;

/**
 * The outcome of a validation pass.
 *
 * @param projectRoot        The project root.
 * @param configDir          The configuration directory.
 * @param language           The project language.
 * @param arcFiles           The .arc files the server should load.
 * @param projectConfig      The parsed project config tree.
 * @param cycles             The resolved cycle-reporting config.
 * @param configFile         The config file.
 * @param contentFingerprint Content hash of the project inputs captured at validation time.
 * @param warnings           Operator-facing notes gathered during this pass.
 */
public record ValidatedConfig(
    Path projectRoot,
    Path configDir,
    String language,
    List<Path> arcFiles,
    JsonNode projectConfig,
    CyclesConfig cycles,
    Path configFile,
    String contentFingerprint,
    List<String> warnings)
{
}
