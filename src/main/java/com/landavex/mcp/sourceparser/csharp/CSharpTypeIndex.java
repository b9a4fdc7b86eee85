package com.landavex.mcp.sourceparser.csharp;

import java.util.List;

/**
 * The C# type table as the retrievers need it, handed in at construction.
 */
interface CSharpTypeIndex
{
    /** The primary declaration of the component. */
    CSharpDeclaredType primaryTypeOf(String componentId);

    /**
     * Every declaration recorded under the fully qualified name.
     */
    List<CSharpDeclaredType> declarationsOf(String fqn);
}
