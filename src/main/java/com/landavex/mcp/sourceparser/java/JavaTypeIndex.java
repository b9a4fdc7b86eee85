package com.landavex.mcp.sourceparser.java;

/** Read-only view of the index handed to each retriever. */
interface JavaTypeIndex {
    /** The declared type of the given top-level component, if there is one. */
    DeclaredType mainType(String componentId);

    /** A declared type by its fully-qualified name, if it is part of the index. */
    DeclaredType byFqn(String fqn);
}
