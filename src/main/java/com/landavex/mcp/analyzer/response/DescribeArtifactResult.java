package com.landavex.mcp.analyzer.response;

import java.util.List;

/** An artifact's definition in each .arc file that defines it. */
public record DescribeArtifactResult(String artifactName, List<PerFileArtifactDescription> perFile) {
}
