package com.landavex.mcp.analyzer.model;

/** Which way a dependency query follows the edges. */
public enum DependencyDirection {
    OUTGOING, INCOMING
}
