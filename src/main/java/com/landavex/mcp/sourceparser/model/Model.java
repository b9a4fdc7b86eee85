package com.landavex.mcp.sourceparser.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The component dependency model of a project: its components, the edges between them with one
 * site per reference, and what could not be resolved or parsed. Cached on disk and read back from
 * the extractors' JSON, so a list missing there reads as empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Model(List<Component> components, List<Edge> edges, List<Unresolved> unresolved,
    List<SyntaxError> syntaxErrors, List<AmbiguousComponent> ambiguousComponents)
{
    public Model
    {
        components = components == null ? List.of() : components;
        edges = edges == null ? List.of() : edges;
        unresolved = unresolved == null ? List.of() : unresolved;
        syntaxErrors = syntaxErrors == null ? List.of() : syntaxErrors;
        ambiguousComponents = ambiguousComponents == null ? List.of() : ambiguousComponents;
    }

    /** A source file failed to parse; the model is then incomplete. */
    public boolean parseFailed()
    {
        return !syntaxErrors.isEmpty();
    }

    /**
     * One source file: {@code <module>/<path under its source root without extension>}, or
     * {@code External/<path>} for a target outside the sources. {@code contains} lists every
     * type it declares, nested ones included.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Component(String componentId, String module, String sourceFile, List<String> contains,
        String contentHash, boolean generated)
    {
        public Component
        {
            contains = contains == null ? List.of() : contains;
        }
    }

    /** The references of one kind from one component to another; the number of sites is its weight. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Edge(String from, String to, String kind, List<Site> sites)
    {
        public Edge
        {
            sites = sites == null ? List.of() : sites;
        }
    }

    /** Where one reference stands, and the type it names. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Site(int line, String targetFqn)
    {
    }

    /** A reference whose target could not be resolved. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Unresolved(String from, String name, int line)
    {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SyntaxError(String component, int line, int column, String message)
    {
    }

    /** Several source files map to one componentId. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AmbiguousComponent(String componentId, List<String> sourceFiles)
    {
        public AmbiguousComponent
        {
            sourceFiles = sourceFiles == null ? List.of() : sourceFiles;
        }
    }
}
