/*
 * Serves the list_reachable_components tool: call checks the required component argument, asks the
 * service for a ListReachableComponentsResult and writes componentId, one perFile entry per loaded
 * .arc file and the intersected reachableComponents list. Assignment and reachability come from
 * the service; this class does no checks beyond the argument and only shapes the reply, writing
 * artifact details for assigned entries alone.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.ListReachableComponentsResult;
import com.landavex.mcp.analyzer.response.PerFileReachable;
import com.landavex.mcp.analyzer.response.ReachableStatus;

/**
 * The components an internal component may legally depend on under every loaded .arc file.
 */
public class ListReachableComponentsTool implements Tool
{
    private final IToolService m_service;

    public ListReachableComponentsTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "list_reachable_components";
    }

    @Override
    public String description()
    {
        return "Lists the concrete legal targets of an internal component: the components it may depend on "
            + "under the .arc rules. 'component' is its componentId ('<module>/<path>'); an external component "
            + "is refused. The reply is {componentId, perFile[{file, status, artifact, connectors}], "
            + "reachableComponents[]}: per .arc file whether the component is ASSIGNED (with its artifact and the "
            + "short names of the connectors it uses) or UNASSIGNED, and the components reachable under EVERY "
            + "file that assigns it (each file is an independent architecture, so the sets are intersected). "
            + "Use it after a DENIED_* verdict, e.g. for a violation's 'from'. Components of files added since "
            + "the last rescan_sources are not listed until it runs.";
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
        return DescribeArtifactTool.stringInput(json, "component", "the internal componentId, '<module>/<path>'");
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // artifact is a plain field, not required, and connectors carries no required flag,
        // because both are left out of UNASSIGNED entries; reachableComponents is always written.
        return JsonSchema.object(json, "What a component may legally depend on.")
            .requiredField("componentId", "string", "the component asked about")
            .objectArray("perFile",
                JsonSchema.object(json, "Its assignment under one .arc file.")
                    .requiredField("file", "string", "the .arc file")
                    .requiredField("status", "string", "ASSIGNED or UNASSIGNED")
                    .field("artifact", "string", "the artifact it is assigned to, when assigned")
                    .scalarArray("connectors", "string", "the connectors it reaches through, when assigned"),
                "one entry per loaded .arc file")
            .scalarArray("reachableComponents", "string",
                "the componentIds legal under every file that assigns it")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        // A missing, non-string or blank component fails in requiredString before the service is
        // called.
        final ListReachableComponentsResult result =
            m_service.listReachableComponents(DescribeArtifactTool.requiredString(arguments, "component"));
        final ObjectNode root = json.createObjectNode();
        root.put("componentId", result.componentId());
        final ArrayNode perFile = root.putArray("perFile");
        for (final PerFileReachable reachable : result.perFile())
        {
            final ObjectNode entry = perFile.addObject();
            entry.put("file", reachable.file());
            // The enum constant's name goes out as the status string, so it is either ASSIGNED or
            // UNASSIGNED, as the schema lists.
            entry.put("status", reachable.status().name());
            // An UNASSIGNED entry carries only file and status: artifact and connectors are
            // omitted instead of written as null, since PerFileReachable leaves both null then.
            if (reachable.status() == ReachableStatus.ASSIGNED)
            {
                entry.put("artifact", reachable.artifactName());
                // connectors holds the short connector names, not Artifact.Interface targets.
                entry.set("connectors", RescanSourcesJson.strings(reachable.connectors(), json));
            }
        }
        // Written after the perFile loop, reachableComponents comes straight from the result, so
        // the reply's keys run componentId, perFile, reachableComponents.
        root.set("reachableComponents", RescanSourcesJson.strings(result.reachableComponents(), json));
        return root;
    }
}
