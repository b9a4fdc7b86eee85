package com.landavex.mcp.sourceparser.csharp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Payload model of one declared C# type. Unknown properties are tolerated.
 *
 * @param fqn
 *            fully-qualified name (keys an index entry)
 * @param name
 *            simple name
 * @param kind
 *            the type kind, e.g. {@code Class}, {@code Interface} or {@code Enum}
 * @param extended
 *            extended types; null becomes an empty list
 * @param implemented
 *            implemented interfaces; null becomes an empty list
 * @param partial
 *            whether this declaration carries the {@code partial} modifier
 */
@JsonIgnoreProperties(ignoreUnknown = true)
record CSharpDeclaredType(String fqn, String name, String kind, List<String> extended, List<String> implemented,
    boolean partial)
{
    CSharpDeclaredType
    {
        // Null lists become empty, and the lists are copied into immutable ones. List.copyOf
        // rejects null elements.
        extended = extended == null ? List.of() : List.copyOf(extended);
        implemented = implemented == null ? List.of() : List.copyOf(implemented);
    }

    CSharpDeclaredType(String fqn, String name, String kind, List<String> extended, List<String> implemented)
    {
        // This shorter form builds a non-partial declaration.
        this(fqn, name, kind, extended, implemented, false);
    }

    boolean isClass()
    {
        // The kind is compared exactly and case-sensitively, so "class" matches none of the
        // predicates.
        return "Class".equals(kind);
    }

    boolean isInterface()
    {
        return "Interface".equals(kind);
    }

    boolean isEnum()
    {
        return "Enum".equals(kind);
    }
}
