/*
 * Carries out the reload_all tool call: the service re-reads the configuration, recompiles the
 * .arc files and rescans, and the result is turned into JSON. reloadSchema and toNode are static
 * and package-visible so other tools can reuse the same reply shape. reloadSchema's flag lets a
 * caller make "ok" optional. Configuration errors from the service are rethrown as
 * IllegalStateException, so they surface as a server-side state problem rather than as an input
 * error.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.ReloadAllResult;
import com.landavex.mcp.config.shared.ConfigException;

/**
 * reload_all: re-reads zugel.json, recompiles the .arc files and rescans the sources.
 */
public class ReloadArchitectureTool implements Tool
{
    private final IToolService m_service;

    public ReloadArchitectureTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "reload_all";
    }

    @Override
    public String description()
    {
        return "Re-reads zugel.json, recompiles every .arc file it lists and rescans the sources. Call it after "
            + "an .arc file or zugel.json changed (arcRulesStale or configStale in another reply says so). The "
            + "reply is {ok, reloaded[{file, reactivated}], failed[{file, errors, inForce}], rescan}: 'reloaded' "
            + "names the .arc files now in force ('reactivated' when one was inactive before); 'failed' the ones "
            + "that do not compile, with their errors as '<file>: <line>: <message>' — show them to the user; "
            + "with inForce PREVIOUS the file's earlier version still applies, with NONE none of its rules do. "
            + "'rescan' is the rescan_sources payload, its diff measured against the scan before. 'ok' is false "
            + "when a file failed or the sources did not parse.";
    }

    /**
     * Marked idempotent: two reloads in a row with no change on disk should give the same files in
     * force.
     */
    @Override
    public boolean idempotent()
    {
        return true;
    }

    @Override
    public JsonNode inputSchema(final ObjectMapper json)
    {
        // An empty "properties" object declares that the tool takes no arguments.
        final ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        schema.set("properties", json.createObjectNode());
        return schema;
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // Passes true because this tool's own reply always carries the reload fields.
        return reloadSchema(json, "What the reload compiled and what the rescan found.", true).build();
    }

    /**
     * The reload reply's shape, left open for callers that add fields.
     *
     * @param reloadFieldsRequired false where a reply may carry no reload at all
     */
    static JsonSchema reloadSchema(final ObjectMapper json, final String description,
        final boolean reloadFieldsRequired)
    {
        // Only "ok" switches between required and optional. The reloaded, failed and rescan arrays
        // and objects are added the same way in both cases.
        final JsonSchema schema = JsonSchema.object(json, description);
        final String ok = "true when every .arc file compiled and the sources parsed";
        if (reloadFieldsRequired)
        {
            schema.requiredField("ok", "boolean", ok);
        }
        else
        {
            schema.field("ok", "boolean", ok);
        }
        // The builder is returned without build(), so callers can add further fields before
        // finishing it.
        return schema
            .objectArray("reloaded",
                JsonSchema.object(json, "An .arc file now in force.")
                    .requiredField("file", "string", "the .arc file")
                    .requiredField("reactivated", "boolean", "it was inactive before this reload"),
                "the .arc files that compiled")
            .objectArray("failed", ReplySchemas.arcFileError(json), "the .arc files that do not compile")
            .objectField("rescan", ReplySchemas.rescanResult(json, "the scan after the reload"),
                "the same payload rescan_sources returns");
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        try
        {
            // The only exception caught is ConfigException; anything else the service throws
            // passes through unchanged.
            return toNode(m_service.reloadAll(), json);
        }
        catch (final ConfigException e)
        {
            // Not bad input: the configuration on disk cannot be used.
            throw new IllegalStateException("Cannot reload: " + e.getMessage(), e);
        }
    }

    static ObjectNode toNode(final ReloadAllResult result, final ObjectMapper json)
    {
        final ObjectNode root = json.createObjectNode();
        // Computes ok from both parts of the result. For example, one failed .arc file with a
        // clean rescan gives false, and no failed files with a rescan whose parseFailed() is true
        // also gives false.
        root.put("ok", result.failed().isEmpty() && !result.rescan().parseFailed());
        final ArrayNode reloaded = root.putArray("reloaded");
        for (final ReloadAllResult.ReloadedArcFile file : result.reloaded())
        {
            // One object per reloaded file, in the order the result lists them.
            reloaded.addObject().put("file", file.file()).put("reactivated", file.reactivated());
        }
        // Failed files and the rescan payload are serialised by RescanSourcesJson, so they match
        // what rescan_sources itself returns.
        root.set("failed", RescanSourcesJson.arcFileErrors(result.failed(), json));
        root.set("rescan", RescanSourcesJson.toNode(result.rescan(), json));
        return root;
    }
}
