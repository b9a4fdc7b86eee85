/*
 * Answers the remove_baseline tool call, which deletes one named baseline or, with drifted true,
 * every drifted baseline. Both cases end in a RemovedBaselinesResult that is turned into the same
 * reply: removed names, skipped entries, and the baseline list afterwards as written by
 * BaselinesJson. The tool is marked destructive because deleted baselines are not restored by
 * anything here.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.RemovedBaselinesResult;

import java.util.List;

/**
 * Deletes a saved baseline by name, or every drifted one.
 */
public class RemoveBaselineTool implements Tool
{
    private final IToolService m_service;

    public RemoveBaselineTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "remove_baseline";
    }

    @Override
    public String description()
    {
        return "Deletes saved baselines: {\"name\": \"...\"} deletes that one, {\"drifted\": true} every baseline "
            + "that has outlived its configuration (list_baselines' 'baselineDrift'). The ACTIVE baseline is never "
            + "deleted: by name that is an error, and among the drifted ones it is reported under 'skipped' — "
            + "switch_baseline or create_baseline first. The reply is {removed[], skipped[{name, reason}], "
            + "baselines} where 'baselines' is the list_baselines payload afterwards.";
    }

    /**
     * Flags the tool as deleting data.
     */
    @Override
    public boolean destructive()
    {
        return true;
    }

    @Override
    public JsonNode inputSchema(final ObjectMapper json)
    {
        // Neither property is required in the schema; call() checks itself that at least one
        // usable argument is present.
        final ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        final ObjectNode properties = schema.putObject("properties");
        properties.putObject("name").put("type", "string").put("description", "the baseline to delete");
        properties.putObject("drifted").put("type", "boolean")
            .put("description", "true deletes every drifted baseline but the active one");
        return schema;
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        return JsonSchema.object(json, "What was deleted, and the baselines left.")
            .scalarArray("removed", "string", "the baselines deleted")
            .objectArray("skipped",
                JsonSchema.object(json, "A drifted baseline that was kept.")
                    .requiredField("name", "string", "its name")
                    .requiredField("reason", "string", "why it was kept"),
                "drifted baselines that were not deleted")
            .objectField("baselines", ReplySchemas.baselines(json, "The saved baselines afterwards."),
                "the list_baselines payload")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        final RemovedBaselinesResult result;
        // "drifted" is checked first, so a call with both drifted true and a name removes the
        // drifted baselines and ignores the name.
        if (arguments != null && arguments.path("drifted").asBoolean(false))
        {
            result = m_service.removeDriftedBaselines();
        }
        else
        {
            // A missing or non-textual "name" becomes the empty string. A blank name, including
            // one made only of spaces, then ends in the IllegalArgumentException below.
            final String name = arguments == null || !arguments.path("name").isTextual() ? ""
                : arguments.path("name").asText();
            if (name.isBlank())
            {
                throw new IllegalArgumentException("Give 'name', or 'drifted': true");
            }
            // For a removal by name, the result is built here: the name counts as removed, nothing
            // is skipped, and the baseline list is whatever removeBaseline returns.
            result = new RemovedBaselinesResult(List.of(name), List.of(), m_service.removeBaseline(name));
        }
        final ObjectNode root = json.createObjectNode();
        root.set("removed", RescanSourcesJson.strings(result.removed(), json));
        final ArrayNode skipped = root.putArray("skipped");
        // Each skipped baseline becomes {name, reason}; in the by-name case this array is always
        // empty.
        result.skipped().forEach(entry -> skipped.addObject().put("name", entry.name()).put("reason", entry.reason()));
        root.set("baselines", BaselinesJson.toNode(result.baselines(), json));
        return root;
    }
}
