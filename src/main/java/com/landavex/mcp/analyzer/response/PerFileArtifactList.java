package com.landavex.mcp.analyzer.response;

import java.util.List;

/** The dotted names of every artifact one .arc file declares, depth-first. */
public record PerFileArtifactList(String file, List<String> artifactNames) {
}
