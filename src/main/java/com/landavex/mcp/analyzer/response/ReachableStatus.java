package com.landavex.mcp.analyzer.response;

/** Whether an .arc file assigns the component to an artifact. */
public enum ReachableStatus {
    ASSIGNED, UNASSIGNED
}
