/*
 * Exposes switch_project, which binds the server to a project root. call first checks that 'root'
 * is a non-blank string, then asks the service to switch. It turns a ConfigException into an
 * IllegalStateException, and builds its reply from the reload_all JSON produced by
 * ReloadArchitectureTool.toNode. To that it adds the binding fields projectRoot and state, plus
 * message and configDirWarning when present. The capability flags let the tool answer when no
 * project is bound or configured yet, which is exactly when it is first needed.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.SwitchProjectResult;
import com.landavex.mcp.config.shared.ConfigException;

/**
 * Binds the server to the project at a given root directory.
 */
public class SwitchProjectTool implements Tool
{
    /**
     * The service that performs the actual binding; call dereferences it, so it must be non-null.
     */
    private final IToolService m_service;

    public SwitchProjectTool (final IToolService service)
    {
        m_service = service;
    }


    @Override
    public boolean worksUnbound ()
    {
        /* Names its own target, so it must answer when the session is unbound. */
        return true;
    }


    /**
     * Must be true as well: a root with no configuration yet still needs to be bindable, and the
     * reply's BOOTSTRAP state covers that case.
     */
    @Override
    public boolean worksUnconfigured ()
    {
        return true;
    }


    /**
     * Declared idempotent because binding the same root again leaves that same project bound; per
     * the description it acts as a reload.
     */
    @Override
    public boolean idempotent ()
    {
        return true;
    }


    @Override
    public String name ()
    {
        return "switch_project";
    }


    @Override
    public String description ()
    {
        return "Binds this server to the project at 'root' — an ABSOLUTE directory, normally the root "
             + "of the repository you are working in, i.e. your working directory. Call it FIRST when "
             + "the server says it is not bound to a project, and again whenever you move to another "
             + "repository in this session. One project is bound at a time: the previous one is "
             + "released entirely, so every answer you remember about it (verdicts, violations, "
             + "cycles) is about the OTHER repository. Every reply of every tool carries "
             + "'projectRoot' — check it before relying on an answer. The reply depends on what is "
             + "at the root. 'state' BOOTSTRAP: the project has no zugel.json yet; 'message' says "
             + "what was detected, and generate_config is the next step. 'state' CONFIGURED: the "
             + "project was loaded, and the reply carries exactly what reload_all returns — 'ok', "
             + "'reloaded', 'failed' (.arc files that do not compile, with their errors; show them "
             + "to the user) and 'rescan' (the rescan_sources payload). Its diff compares against "
             + "the project's own last scan, so it describes that project, not the one you left. "
             + "A project bound before is loaded from its persisted model; the first switch to a "
             + "project on this machine parses it from scratch and can take minutes on a large "
             + "codebase (progress is streamed). 'configDirWarning' is set when the configuration "
             + "seems to be somewhere else than where the session's --config_dir says — do not call "
             + "generate_config before the user has looked at it. Switching to the project already "
             + "bound is a reload_all. A root that does not exist, or a relative path, is rejected "
             + "and changes nothing; a zugel.json that cannot be read is rejected while the current "
             + "project is still bound.";
    }


    /**
     * A single required string property. The schema cannot express "absolute path", so that rule
     * is left to whatever the service does with the text.
     */
    @Override
    public JsonNode inputSchema (final ObjectMapper json)
    {
        ObjectNode root = json.createObjectNode ();
        root.put ("type", "string");
        root.put ("description", "Absolute path of the project's root directory.");

        ObjectNode properties = json.createObjectNode ();
        properties.set ("root", root);

        ArrayNode required = json.createArrayNode ();
        required.add ("root");

        ObjectNode schema = json.createObjectNode ();
        schema.put ("type", "object");
        schema.set ("properties", properties);
        schema.set ("required", required);
        return schema;
    }


    @Override
    public JsonNode outputSchema (final ObjectMapper json)
    {
        /* The binding fields are added to the reload_all schema; 'message' and
           'configDirWarning' appear only in some states. */
        return ReloadArchitectureTool.reloadSchema (json,
                "The project now bound, and what binding it produced.", false)
            .requiredField ("state", "string", "BOOTSTRAP (no zugel.json: see 'message') or CONFIGURED (loaded: the reload_all fields)")
            .field ("message", "string", "BOOTSTRAP only: what was detected and what to do next")
            .field ("configDirWarning", "string",
                    "the configuration looks misplaced relative to the session's --config_dir")
            .build ();
    }


    /**
     * Validates 'root', delegates the switch to the service, then assembles the reply. arguments
     * must be non-null here, unlike the other tools' parsers, which tolerate null.
     */
    @Override
    public JsonNode call (final JsonNode arguments, final ObjectMapper json)
    {
        JsonNode rootNode = arguments.get ("root");
        // Rejects a missing key, a non-string value such as 42, and a whitespace-only string such
        // as "  ", all before the service is called.
        if (rootNode == null || !rootNode.isTextual () || rootNode.asText ().isBlank ())
        {
            throw new IllegalArgumentException (
                    "'root' is required: the absolute root directory of the project");
        }

        SwitchProjectResult result;
        try
        {
            // The text is passed through untrimmed and unnormalised; any path resolution is up to
            // the service.
            result = m_service.switchProject (rootNode.asText ());
        }
        catch (final ConfigException e)
        {
            // Keeps the ConfigException as the cause and prefixes its message, so the agent sees
            // why the switch failed.
            throw new IllegalStateException ("Cannot switch project: " + e.getMessage (), e);
        }

        /* The reply is the reload_all JSON with the binding fields added. */
        ObjectNode node = result.reload () == null ? json.createObjectNode ()
                                                   : ReloadArchitectureTool.toNode (result.reload (), json);
        // When the result carries no reload the reply starts as an empty object, otherwise as the
        // full reload_all JSON. projectRoot and state are written after those fields, so
        // ObjectNode.put overwrites any same-named key that came from the reload JSON.
        node.put ("projectRoot", result.projectRoot ());
        // Written as the enum constant's name, e.g. BOOTSTRAP or CONFIGURED, as the output schema
        // documents.
        node.put ("state", result.state ().name ());
        // Optional fields are omitted when null rather than written as JSON null, matching the
        // non-required 'message' and 'configDirWarning' in the output schema.
        if (result.message () != null)
        {
            node.put ("message", result.message ());
        }
        if (result.configDirWarning () != null)
        {
            node.put ("configDirWarning", result.configDirWarning ());
        }
        return node;
    }
}
