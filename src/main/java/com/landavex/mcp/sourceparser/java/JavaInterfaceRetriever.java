package com.landavex.mcp.sourceparser.java;

import java.util.Set;

/**
 * Collects every interface a type implements or extends, directly or through its superclasses and
 * superinterfaces, as far as the index knows them.
 */
abstract class JavaInterfaceRetriever extends JavaHierarchyRetriever
{
    JavaInterfaceRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    protected final void collect(final DeclaredType type, final Set<String> collector, final Set<String> visited)
    {
        collector.addAll(type.interfaces());
        for (final String fqn : type.interfaces())
        {
            recurse(fqn, collector, visited);
        }
        recurse(type.superclass(), collector, visited);
    }
}
