package com.landavex.mcp.sourceparser.java;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A single declared type.
 *
 * @param componentId model id of the enclosing top-level type
 * @param fqn fully-qualified name
 * @param kind {@code CLASS} or {@code INTERFACE}
 * @param superclass
 * fully-qualified superclass, or null
 * @param interfaces
 * implemented/extended interfaces
 * @param annotations annotation names attached to the type
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
record DeclaredType(String componentId, String fqn, String kind, String superclass, List<String> interfaces, List<String> annotations)
{
    static final String CLASS = "CLASS";
    static final String INTERFACE = "INTERFACE";

    /** Lists are never null. */
    DeclaredType
    {
        // Null lists become empty lists, so callers can iterate interfaces and annotations without
        // null checks.
        interfaces = interfaces == null ? List.of() : interfaces;
        annotations = annotations == null ? List.of() : annotations;
    }

    /** Simple (unqualified) name: the part of the fqn after the last dot. */
    String simpleName()
    {
        final int lastDot = fqn.lastIndexOf('.');

        // No dot means the fqn is already simple: "Foo" stays "Foo", and "a.b.Foo" gives "Foo".
        return lastDot < 0 ? fqn : fqn.substring(lastDot + 1);
    }

    boolean isInterface()
    {
        // The constant goes first so that a null kind yields false instead of throwing.
        return INTERFACE.equals(kind);
    }
}
