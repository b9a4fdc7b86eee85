/*
 * Serves the describe_artifact tool and holds two argument helpers that other tools of this
 * package reuse. call reads the required artifact name, asks the service for its per-file
 * DescribeArtifactResult and writes {artifact, perFile[]}, each entry built by serializePerFile in
 * the shape ReplySchemas.artifactDescription declares. stringInput builds the one-string-argument
 * input schema and requiredString pulls and checks that argument, so create_baseline,
 * list_artifact_components and list_reachable_components share the same input rules.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.ConnectorDescription;
import com.landavex.mcp.analyzer.response.DescribeArtifactResult;
import com.landavex.mcp.analyzer.response.InterfaceDescription;
import com.landavex.mcp.analyzer.response.PerFileArtifactDescription;

/**
 * Describes one artifact as each loaded .arc file declares it: its modifiers, patterns,
 * interfaces, connectors and nested artifacts.
 */
public class DescribeArtifactTool implements Tool
{
    private final IToolService m_service;

    public DescribeArtifactTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "describe_artifact";
    }

    @Override
    public String description()
    {
        return "Describes an artifact as every loaded .arc file that defines it declares it: 'artifact' is its "
            + "fully-qualified dotted name (e.g. 'core.Persistence', as list_artifacts, locate_fqn and the "
            + "violations report it). The reply is {artifact, perFile[]} with one entry per defining .arc file: "
            + "{file, parent (absent at top level), modifiers, includes, excludes, interfaces[{name, includes, "
            + "excludes}], connectors[{name, includes, excludes, reachableInterfaces}], nested}. Interfaces are "
            + "what the artifact exposes, connectors what it may reach; reachableInterfaces names "
            + "'<artifact>.<interface>' targets, transitively. Call it after a DENIED_* verdict to find a legal "
            + "target. It reports the declared shape and is unaffected by rescans; an unknown name is an error.";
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
        return stringInput(json, "artifact", "the artifact's fully-qualified dotted name, e.g. 'core.Persistence'");
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // The shape is registered once under $defs as 'artifact' and perFile items point to it
        // through #/$defs/artifact; the def name is separate from the property of the same name,
        // and define must sit on this root schema for the reference to resolve.
        return JsonSchema.object(json, "One artifact, as each .arc file that defines it declares it.")
            .define("artifact", ReplySchemas.artifactDescription(json))
            .requiredField("artifact", "string", "the artifact asked about")
            .refArray("perFile", "artifact", "one description per .arc file that defines it")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        final DescribeArtifactResult result = m_service.describeArtifact(requiredString(arguments, "artifact"));
        final ObjectNode root = json.createObjectNode();
        // The name echoed is the one the service returns, not the raw argument.
        root.put("artifact", result.artifactName());
        final ArrayNode perFile = root.putArray("perFile");
        result.perFile().forEach(description -> perFile.add(serializePerFile(description, json)));
        return root;
    }

    /** One artifact description, in the shape of {@link ReplySchemas#artifactDescription}. */
    static JsonNode serializePerFile(final PerFileArtifactDescription description, final ObjectMapper json)
    {
        final ObjectNode node = json.createObjectNode();
        node.put("file", description.file());
        // A top-level artifact gets no parent key at all rather than a JSON null, matching the
        // description's 'absent at top level'.
        if (description.parent() != null)
        {
            node.put("parent", description.parent());
        }
        node.set("modifiers", RescanSourcesJson.strings(description.modifiers(), json));
        node.set("includes", RescanSourcesJson.strings(description.includes(), json));
        node.set("excludes", RescanSourcesJson.strings(description.excludes(), json));
        // Interfaces and connectors are always written as arrays, empty when there are none, since
        // putArray creates them and the loops only add entries.
        final ArrayNode interfaces = node.putArray("interfaces");
        for (final InterfaceDescription iface : description.interfaces())
        {
            final ObjectNode entry = interfaces.addObject();
            entry.put("name", iface.name());
            entry.set("includes", RescanSourcesJson.strings(iface.includes(), json));
            entry.set("excludes", RescanSourcesJson.strings(iface.excludes(), json));
        }
        final ArrayNode connectors = node.putArray("connectors");
        for (final ConnectorDescription connector : description.connectors())
        {
            final ObjectNode entry = connectors.addObject();
            entry.put("name", connector.name());
            entry.set("includes", RescanSourcesJson.strings(connector.includes(), json));
            entry.set("excludes", RescanSourcesJson.strings(connector.excludes(), json));
            // reachableInterfaces carries the Artifact.Interface names already computed into
            // ConnectorDescription; nothing is resolved here.
            entry.set("reachableInterfaces", RescanSourcesJson.strings(connector.reachableInterfaces(), json));
        }
        node.set("nested", RescanSourcesJson.strings(description.nested(), json));
        return node;
    }

    /** An input schema with one required string argument. */
    static JsonNode stringInput(final ObjectMapper json, final String field, final String description)
    {
        // For field 'artifact' this yields {type: object, properties: {artifact: {type: string,
        // description}}, required: [artifact]}; no other keys are set.
        final ObjectNode property = json.createObjectNode();
        property.put("type", "string");
        property.put("description", description);
        final ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        schema.putObject("properties").set(field, property);
        schema.putArray("required").add(field);
        return schema;
    }

    /** The named string argument; a missing or blank one is refused. */
    static String requiredString(final JsonNode arguments, final String field)
    {
        // A null arguments node is treated like a missing field, so a call with no arguments fails
        // with the same message.
        final JsonNode node = arguments == null ? null : arguments.get(field);
        // A number, object or array fails isTextual, and an empty or whitespace-only string fails
        // isBlank; all of these end in the IllegalArgumentException below.
        if (node == null || !node.isTextual() || node.asText().isBlank())
        {
            throw new IllegalArgumentException("'" + field + "' is required");
        }
        // The text is returned as sent, surrounding whitespace included; only an all-blank value
        // is rejected.
        return node.asText();
    }
}
