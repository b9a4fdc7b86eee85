package com.landavex.mcp.analyzer.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.landavex.mcp.sourceparser.model.Model;

/**
 * The persisted form of the parsed source model.
 *
 * @param fingerprint   the state of the sources the models were parsed from
 * @param model         the engine model
 * @param languageModel an additional model kept as a JSON tree, or null (then omitted from the JSON)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record CachedModel(String fingerprint, Model model, JsonNode languageModel) {

    /** A cache without a language model. */
    public CachedModel(String fingerprint, Model model) {
        // The language model is null here, so the NON_NULL inclusion leaves it out of the JSON.
        this(fingerprint, model, null);
    }
}
