/*
 * Serves a bundled markdown reference text as a one-field JSON reply. It takes no arguments, reads
 * the resource afresh on each call, and is flagged to run without configuration or a bound
 * project.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Returns the agent-oriented reference for the .arc architecture DSL: the mental model, the access
 * rules, all artifact modifiers, the interface/connector system, and the translation table from spoken
 * design intent to DSL constructs. The text lives in the classpath resource
 * <code>arc-language-reference.md</code>.
 */
public class ExplainArchitectureDslTool implements Tool {
    /**
     * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root
     * instead of relative to this class's package.
     */
    private static final String RESOURCE = "/arc-language-reference.md";

    @Override
    public boolean readOnly() {
        return true;
    }

    @Override
    public String name() {
        return "explain_architecture_dsl";
    }

    @Override
    public String description() {
        return "Returns the complete agent reference for the .arc architecture DSL as markdown: the mental model, the "
                + "access rules, all artifact modifiers, the interface/connector system, and a table translating spoken "
                + "design intent ('layers', 'shared by everything', 'implementation detail', 'only persistence may use "
                + "JDBC') into DSL constructs, plus the authoring workflow. Call this BEFORE writing or editing any .arc "
                + "file -- the DSL's semantics are not guessable from its syntax (sibling order is meaningful, modifiers "
                + "interact with default interfaces/connectors, nested patterns only partition the parent). Typical flow: "
                + "the user describes the intended architecture in conversation, you call this tool, translate the intent "
                + "into an .arc file, add it to the 'arcFiles' array in zugel.json, and call reload_all to compile and "
                + "apply it.";
    }

    @Override
    public JsonNode inputSchema(ObjectMapper json) {
        var schema = json.createObjectNode();
        schema.put("type", "object");
        // An empty properties object declares that the tool takes no arguments; call ignores
        // whatever it is given.
        schema.set("properties", json.createObjectNode());
        return schema;
    }

    @Override
    public boolean worksUnconfigured() {
        // The reply depends only on a bundled resource, so there is nothing to configure or bind
        // before it can run.
        return true;
    }

    @Override
    public boolean worksUnbound() {
        return true;
    }

    @Override
    public JsonNode outputSchema(ObjectMapper json) {
        return JsonSchema.object(json, "The .arc language reference.")
                .requiredField("reference", "string", "the full DSL reference text")
                .build();
    }

    @Override
    public JsonNode call(JsonNode arguments, ObjectMapper json) {
        // Nothing is cached: every call rereads and decodes the whole resource.
        var root = json.createObjectNode();
        root.put("reference", loadReference());
        return root;
    }

    private static String loadReference() {
        // try-with-resources closes the stream on every path. A missing resource yields null here
        // rather than an exception, hence the explicit check.
        try (var in = ExplainArchitectureDslTool.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource " + RESOURCE);
            }
            // The whole file is read into memory and decoded as UTF-8 in one step.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is wrapped because call declares no checked exceptions.
            throw new UncheckedIOException("Failed to read " + RESOURCE, e);
        }
    }
}
