/*
 * Answers the switch_baseline tool call by passing the required "name" to the service and
 * returning the baselines it reports, written by BaselinesJson.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Makes another saved baseline the active one.
 */
public class SwitchBaselineTool implements Tool
{
    private final IToolService m_service;

    public SwitchBaselineTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "switch_baseline";
    }

    @Override
    public String description()
    {
        return "Makes the saved baseline 'name' the ACTIVE one: the ratchet's reference point moves, and the "
            + "next rescan_sources reports 'sinceSessionBaseline' against it. Nothing is rescanned. To only "
            + "compare against a baseline without moving the reference point, use list_baseline_changes. An "
            + "unknown name is an error. The reply is the list_baselines payload.";
    }

    /**
     * Idempotent because activating the baseline that is already active leaves the same one
     * active.
     */
    @Override
    public boolean idempotent()
    {
        return true;
    }

    @Override
    public JsonNode inputSchema(final ObjectMapper json)
    {
        return DescribeArtifactTool.stringInput(json, "name", "the saved baseline to activate");
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        return ReplySchemas.baselines(json, "The saved baselines, the chosen one active.").build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        // The reply is exactly the list_baselines payload, so the output schema reuses
        // ReplySchemas.baselines.
        return BaselinesJson.toNode(m_service.switchBaseline(DescribeArtifactTool.requiredString(arguments, "name")),
            json);
    }
}
