package com.landavex.mcp.analyzer.response;

/**
 * Where a component stands in one .arc file: in an artifact, in none though the index knows it,
 * or in none and unknown to the index.
 */
public enum ComponentLocationStatus {
    ASSIGNED, UNASSIGNED_KNOWN, UNASSIGNED_UNKNOWN
}
