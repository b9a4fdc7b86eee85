package com.landavex.mcp.analyzer.response;

import java.util.List;

/** An artifact interface as written: its name and its include and exclude patterns. */
public record InterfaceDescription(String name, List<String> includes, List<String> excludes) {
}
