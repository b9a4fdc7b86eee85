package com.landavex.mcp.analyzer.model;

import java.util.List;

/** A fully-qualified name claimed by more than one component. */
public record DuplicateFqn(String fqn, List<String> componentIds) {
}
