/*
 * Serves the list_artifact_components tool: call checks the required artifact argument, asks the
 * service for one ArtifactAssignmentPerFile per defining .arc file and writes each as {file,
 * components}, in the order the service returns them. The component lists reflect the assignments
 * of the last scan, so files added since then do not show up until the next rescan.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.arcengine.result.ArtifactAssignmentPerFile;

/**
 * The components the last scan assigned to one artifact, per .arc file that defines it.
 */
public class ListArtifactComponentsTool implements Tool
{
    private final IToolService m_service;

    public ListArtifactComponentsTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "list_artifact_components";
    }

    @Override
    public String description()
    {
        return "Lists the components assigned to an artifact, per .arc file that defines it. 'artifact' is its "
            + "fully-qualified dotted name (see list_artifacts). The reply is {artifact, perFile[{file, "
            + "components[]}]}, componentIds as '<module>/<path>' or 'External/<path>'; components of a nested "
            + "artifact are listed under that artifact, not its parent. Components of files added since the last "
            + "rescan_sources are missing until it runs. An unknown artifact is an error.";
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
        return DescribeArtifactTool.stringInput(json, "artifact", "the artifact's fully-qualified dotted name");
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // perFile entries mark only file as required; components is always written by call but
        // declared without a required flag, since scalarArray never adds one.
        return JsonSchema.object(json, "The components an artifact holds.")
            .requiredField("artifact", "string", "the artifact asked about")
            .objectArray("perFile",
                JsonSchema.object(json, "What it holds under one .arc file.")
                    .requiredField("file", "string", "the .arc file")
                    .scalarArray("components", "string", "the componentIds assigned to it"),
                "one entry per .arc file that defines it")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        final String artifact = DescribeArtifactTool.requiredString(arguments, "artifact");
        final ObjectNode root = json.createObjectNode();
        // The argument is echoed as given rather than a name returned by the service.
        root.put("artifact", artifact);
        final ArrayNode perFile = root.putArray("perFile");
        // An empty list from the service leaves perFile as an empty array while the root still
        // carries artifact.
        for (final ArtifactAssignmentPerFile entry : m_service.listArtifactComponents(artifact))
        {
            final ObjectNode node = perFile.addObject();
            node.put("file", entry.arcFile());
            // entry.arcFile() becomes 'file' and assignment().components() becomes 'components',
            // the keys the output schema names.
            node.set("components", RescanSourcesJson.strings(entry.assignment().components(), json));
        }
        return root;
    }
}
