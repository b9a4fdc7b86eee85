package com.landavex.mcp.analyzer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.landavex.mcp.arcengine.result.VerdictStatus;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.List;

/**
 * A dependency between two components that an .arc file denies, with the model edges that
 * witness it. Artifact names are dotted; {@code toArtifact} is null when the target lies in none.
 */
public record Violation(@JsonProperty("arcFile") String arcFile, @JsonProperty("from") String from,
    @JsonProperty("to") String to, @JsonProperty("fromArtifact") String fromArtifact,
    @JsonProperty("toArtifact") String toArtifact, @JsonProperty("verdict") VerdictStatus verdict,
    @JsonProperty("edges") List<Model.Edge> edges)
{
    @JsonIgnore
    public String getFrom()
    {
        return from;
    }

    @JsonIgnore
    public String getTo()
    {
        return to;
    }
}
