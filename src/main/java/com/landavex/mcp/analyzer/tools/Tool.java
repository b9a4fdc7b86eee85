package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One MCP tool: identity (name + description, the self-describing part the agent sees) plus
 * behaviour (the input and output schemas and the handler).
 */
public interface Tool
{
    /**
     * The tool name an agent calls.
     *
     * @return the tool name
     */
    String name ();


    /**
     * The agent-facing description: what the tool does and when to call it.
     */
    String description ();


    /**
     * Whether the tool answers in a session whose project has no usable configuration.
     *
     * @return true if the tool works unconfigured
     */
    default boolean worksUnconfigured ()
    {
        // Defaults to false, so a tool answers without a usable configuration only if it overrides
        // this.
        return false;
    }


    /**
     * Whether the tool answers with no project bound at all.
     *
     * @return true if the tool works unbound
     */
    default boolean worksUnbound ()
    {
        // Defaults to false, so with no project bound only tools that opt in are answered.
        return false;
    }


    /**
     * Whether the tool answers while the server has no valid license.
     *
     * @return true if the tool works unlicensed
     */
    default boolean worksUnlicensed ()
    {
        return false;
    }


    /**
     * Whether the tool only reads and never changes anything.
     */
    default boolean readOnly ()
    {
        // The conservative default: a tool counts as possibly writing until it declares otherwise.
        return false;
    }


    /**
     * Whether repeating a call with the same arguments leaves the same state as a single call.
     */
    default boolean idempotent ()
    {
        // Defaults to false, so a repeated call is not assumed to be harmless unless the tool says
        // so.
        return false;
    }


    /**
     * Whether the tool may destroy existing state.
     */
    default boolean destructive ()
    {
        // Defaults to false, meaning a tool is not marked as destroying state unless it declares
        // it.
        return false;
    }


    /**
     * A JSON Schema describing the tool's arguments object.
     *
     * @param json the shared ObjectMapper used to build the schema node
     * @return the tool's input schema
     */
    JsonNode inputSchema (ObjectMapper json);


    /**
     * The tool's structured result as a JSON Schema. Null, the default, means the reply has no
     * published shape.
     *
     * @param json the shared ObjectMapper used to build the schema node
     * @return the structured output schema, or null
     */
    default JsonNode outputSchema (final ObjectMapper json)
    {
        return null;
    }


    /**
     * Executes the tool and returns its structured result. Implementations throw
     * {@link IllegalArgumentException} for missing or invalid arguments.
     *
     * @param arguments the argument object
     * @param json the shared ObjectMapper to build the result
     * @return the structured result
     */
    JsonNode call (JsonNode arguments, ObjectMapper json);
}
