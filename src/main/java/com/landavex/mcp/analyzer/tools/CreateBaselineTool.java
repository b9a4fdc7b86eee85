/*
 * Exposes baseline creation as the create_baseline tool: call reads the required name argument,
 * hands it to the service's createBaseline, and turns the returned BaselinesResult into the same
 * JSON that list_baselines gives, in the shape ReplySchemas.baselines declares.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Saves the last scan as a named baseline and makes it the active one.
 */
public class CreateBaselineTool implements Tool
{
    private final IToolService m_service;

    public CreateBaselineTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "create_baseline";
    }

    @Override
    public String description()
    {
        return "Saves the state of the last successful scan (violations and cycles) as a named baseline and makes "
            + "it the ACTIVE one: from now on rescan_sources reports 'sinceSessionBaseline' against it. Call it "
            + "before a refactoring, or to re-anchor after the active baseline drifted. 'name' is a simple name "
            + "([A-Za-z0-9_-]+); an existing baseline of that name is replaced. Fails before the first successful "
            + "scan. The reply is the list_baselines payload.";
    }

    @Override
    public boolean idempotent()
    {
        // A repeat call with the same name replaces the baseline of that name rather than adding a
        // second one, as the description states.
        return true;
    }

    @Override
    public JsonNode inputSchema(final ObjectMapper json)
    {
        return DescribeArtifactTool.stringInput(json, "name", "the baseline's name, [A-Za-z0-9_-]+");
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        return ReplySchemas.baselines(json, "The saved baselines, the new one active.").build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        // requiredString throws before the service runs when name is absent, not a string or
        // blank; the [A-Za-z0-9_-]+ pattern is not checked here.
        return BaselinesJson.toNode(m_service.createBaseline(DescribeArtifactTool.requiredString(arguments, "name")),
            json);
    }
}
