package com.landavex.mcp.sourceparser.spi;

import com.fasterxml.jackson.databind.JsonNode;
import com.landavex.mcp.sourceparser.model.Model;

/** A model and language layer from an earlier run, for a parser to start from. */
public record ParserSeed(Model model, JsonNode languageModel)
{
    public static final ParserSeed NONE = new ParserSeed(null, null);
}
