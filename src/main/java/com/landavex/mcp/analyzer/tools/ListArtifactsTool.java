/*
 * Serves the list_artifacts tool, which takes no arguments: call asks the service for every loaded
 * .arc file's PerFileArtifactList and writes one {file, artifacts} entry per file, keeping the
 * names in the depth-first order the service supplies.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.PerFileArtifactList;

/**
 * Lists the artifacts each loaded .arc file declares.
 */
public class ListArtifactsTool implements Tool
{
    private final IToolService m_service;

    public ListArtifactsTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "list_artifacts";
    }

    @Override
    public String description()
    {
        return "Lists, per loaded .arc file, every artifact it declares by its fully-qualified dotted name, "
            + "nested ones included (depth first, a parent before its children). Use it to discover artifact "
            + "names for describe_artifact and list_artifact_components. The reply is {perFile[{file, "
            + "artifacts[]}]}; it is empty in cycles-only mode (no .arc file loaded).";
    }

    @Override
    public boolean readOnly()
    {
        return true;
    }

    @Override
    public boolean idempotent()
    {
        return true;
    }

    @Override
    public JsonNode inputSchema(final ObjectMapper json)
    {
        // An object schema with empty properties and no required list, so any arguments pass; call
        // never reads them.
        final ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        schema.set("properties", json.createObjectNode());
        return schema;
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // perFile is declared without a required flag, but call always writes it, as an empty
        // array when no .arc file is loaded.
        return JsonSchema.object(json, "The artifacts of every loaded .arc file.")
            .objectArray("perFile",
                JsonSchema.object(json, "The artifacts of one .arc file.")
                    .requiredField("file", "string", "the .arc file")
                    .scalarArray("artifacts", "string", "every artifact's dotted name, depth first"),
                "one entry per loaded .arc file")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        final ObjectNode root = json.createObjectNode();
        final ArrayNode perFile = root.putArray("perFile");
        // The service's result wraps the list in ListArtifactsResult; only its perFile list is
        // read.
        for (final PerFileArtifactList list : m_service.listArtifacts().perFile())
        {
            final ObjectNode entry = perFile.addObject();
            entry.put("file", list.file());
            // The record's artifactNames field is written under the key 'artifacts', the name the
            // schema and description use.
            entry.set("artifacts", RescanSourcesJson.strings(list.artifactNames(), json));
        }
        return root;
    }
}
