package com.landavex.mcp.analyzer.response;

import java.util.List;

/** A component's location in every loaded .arc file. */
public record ComponentLocationResult(String componentId, List<PerFileComponentLocation> perFile) {
}
