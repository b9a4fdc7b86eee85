package com.landavex.mcp.sourceparser.java;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base for the attributes that follow the declared type hierarchy.
 *
 * <p>Only hops whose target is resolvable through the index are followed. The cycle guard is a plain
 * visited-FQN set.
 */
abstract class JavaHierarchyRetriever extends JavaAttributeRetriever
{
    protected JavaHierarchyRetriever(final JavaTypeIndex types)
    {
        super(types);
    }

    @Override
    protected final String computeAttribute(final DeclaredType type, final String[] params)
    {
        if (!appliesTo(type))
        {
            return null;
        }

        // LinkedHashSet keeps first-found order and drops a value reached through several paths.
        final Set<String> collector = new LinkedHashSet<>();
        // Each computation gets a fresh visited set, so nothing carries over between components.
        collect(type, collector, new LinkedHashSet<>());

        return createAttribute(collector);
    }

    /** Hook for retrievers that only apply to some types (others come back null). */
    protected boolean appliesTo(final DeclaredType type)
    {
        return true;
    }

    /** Adds the type's own values to the collector and recurses into the requested parts of the hierarchy. */
    protected abstract void collect(final DeclaredType type, final Set<String> collector, final Set<String> visited);

    protected final void recurse(final String fqn, final Set<String> collector, final Set<String> visited)
    {
        // A null fqn, such as a type with no superclass, ends this branch.
        if (fqn == null || !visited.add(fqn))
        {
            return; // nothing to follow, or already seen (cycle)
        }
        final DeclaredType next = types().byFqn(fqn);
        // A type missing from the index, such as a library type, ends the walk here. It stays in
        // visited.
        if (next != null)
        {
            collect(next, collector, visited);
        }
    }
}
