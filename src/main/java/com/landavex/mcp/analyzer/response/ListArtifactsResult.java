package com.landavex.mcp.analyzer.response;

import java.util.List;

/** The artifacts of every loaded .arc file. */
public record ListArtifactsResult(List<PerFileArtifactList> perFile) {
}
