/*
 * Answers the locate_component tool call by asking the tool service where one componentId sits
 * under each loaded .arc file and turning the result into JSON. The reply has the componentId and
 * one perFile entry for each location the service returns. Each entry is written by
 * LocateFqnTool.serializeLocation, so both tools share one entry format. The tool only reads, so
 * repeated calls with the same component give the same answer while the loaded files stay
 * unchanged.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.ComponentLocationResult;
import com.landavex.mcp.analyzer.response.PerFileComponentLocation;

/**
 * Reports, per loaded .arc file, the artifact a component is assigned to, described as
 * {@link LocateFqnTool} describes it.
 */
public class LocateComponentTool implements Tool
{
    /**
     * Supplies the lookup itself; this class only checks the input and builds the JSON.
     */
    private final IToolService m_service;

    public LocateComponentTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "locate_component";
    }

    @Override
    public String description()
    {
        return "Reports, per loaded .arc file, which artifact a component is assigned to. 'component' is a "
            + "componentId ('<module>/<path>', or 'External/<path>' for a library type; locate_fqn gives it for "
            + "a type name). The reply is {componentId, perFile[{file, status, artifact, description}]}: status "
            + "ASSIGNED carries the artifact's dotted name and its full description (interfaces, connectors), "
            + "UNASSIGNED_KNOWN means the component is indexed but no artifact pattern of that file matches it, "
            + "UNASSIGNED_UNKNOWN that it is not in the index (a file not yet scanned, or not yet written); an "
            + "unassigned component is unconstrained.";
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
        // The input is one string property, "component", described by the shared helper that
        // DescribeArtifactTool also uses.
        return DescribeArtifactTool.stringInput(json, "component", "the componentId, '<module>/<path>'");
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // The artifact description is defined once under "artifact", and each perFile entry's
        // "description" field points to it, so the schema does not copy that shape per entry.
        return JsonSchema.object(json, "Where a component sits under each loaded .arc file.")
            .define("artifact", ReplySchemas.artifactDescription(json))
            .requiredField("componentId", "string", "the component asked about")
            .objectArray("perFile",
                JsonSchema.object(json, "Its assignment under one .arc file.")
                    .requiredField("file", "string", "the .arc file")
                    .requiredField("status", "string", "ASSIGNED, UNASSIGNED_KNOWN or UNASSIGNED_UNKNOWN")
                    .field("artifact", "string", "the artifact it landed in, when assigned")
                    .refField("description", "artifact", "that artifact's shape"),
                "one entry per loaded .arc file")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        // Reading the "component" argument goes through DescribeArtifactTool.requiredString, so a
        // missing or invalid argument is handled the same way as in that tool.
        final ComponentLocationResult result =
            m_service.locateComponent(DescribeArtifactTool.requiredString(arguments, "component"));
        final ObjectNode root = json.createObjectNode();
        // Echoes the componentId the service reports rather than the raw argument.
        root.put("componentId", result.componentId());
        final ArrayNode perFile = root.putArray("perFile");
        // Entries are added in the order result.perFile() gives them, one array element for each
        // location.
        for (final PerFileComponentLocation location : result.perFile())
        {
            perFile.add(LocateFqnTool.serializeLocation(location, json));
        }
        return root;
    }
}
