package com.landavex.mcp.sourceparser.spi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/** The language-specific facts beside the model, persisted with it and answered through retrievers. */
public interface ILanguageModel
{
    List<IAttributeRetriever> retrievers();

    /** The facts as JSON, handed back as {@link ParserSeed#languageModel()}. */
    JsonNode toJson();
}
