package com.landavex.mcp.analyzer.response;

import java.util.List;

/**
 * An artifact's definition in one .arc file.
 *
 * @param parent the enclosing artifact's dotted name, null at top level
 * @param nested the dotted names of the nested artifacts
 */
public record PerFileArtifactDescription(String file, String parent, List<String> modifiers, List<String> includes,
        List<String> excludes, List<InterfaceDescription> interfaces, List<ConnectorDescription> connectors,
        List<String> nested) {
}
