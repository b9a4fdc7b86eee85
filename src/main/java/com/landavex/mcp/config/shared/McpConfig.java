package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Raw zugel.json configuration file.
 * Maps to the JSON structure of the configuration file.
 *
 * <p>The {@code project} section is language-specific and passed through as a {@link JsonNode} as-is to the
 * language's parser.
 *
 * @param language Language key dispatching the parser; absent means java.
 * @param arcFiles Optional architecture description file paths, relative to the config directory (= project root by
 *     default).
 * @param project Language-specific block passed through to the parser (required).
 * @param cycles Optional cycle-findings steering ({@code componentCycleTolerance}, {@code packageCycleTolerance},
 *     {@code tolerated} includes/excludes).
 * @param serverVersion Obsolete field; when present the reader emits a warning pointing at the launcher option.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record McpConfig(
    String language, List<String> arcFiles, JsonNode project, CyclesConfig cycles, String serverVersion) {}
