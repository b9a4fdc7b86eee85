/*
 * Exposes license activation as a tool, so that a server refusing its other tools can still be
 * given a license. The input schema asks for one string, "license". The call trims it, rejects an
 * empty one, and passes it to the service's activateLicense. The result is then copied into a JSON
 * object shaped like the output schema.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.LicenseActivationResult;

/**
 * Activates a Zügel license on a running server: an activation code, or the
 * path of a license file. It is the one tool that runs without a valid
 * license: the way out of a refusal.
 */
public class ActivateLicenseTool implements Tool
{
    /**
     * Does the actual activation; this tool only checks the argument and builds the JSON reply.
     */
    private final IToolService m_service;

    public ActivateLicenseTool(final IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        return "activate_license";
    }

    @Override
    public String description()
    {
        return "Activates a Zügel license: an activation code (XXXX-XXXX-XXXX-XXXX) or the absolute path of a .license "
            + "file. Call it when the user gives you one — typically after Zügel refused a tool because an evaluation "
            + "ended or no valid license is configured, or when the user has just bought a subscription. It takes "
            + "effect at once, without a restart, and is the only tool that runs without a valid license. It stays in "
            + "force at every start until another license is activated, with this tool or by changing the license in "
            + "Zügel's MCP configuration (the plugin's license settings or the license argument): whichever was set "
            + "last wins. Tell the user what 'message' says. Everything the user types is part of the conversation, "
            + "so their AI provider sees an activation code given this way. When that matters, they can enter it in "
            + "their agent's MCP configuration instead (in Claude Code: /config, then the Zügel plugin), or give a "
            + "license file's path. A failed activation is an error naming the reason, and the license in force "
            + "before stays.";
    }

    /**
     * Returning true here, and in the next two flags, keeps the tool callable when the license,
     * the configuration or the binding would otherwise block it.
     */
    @Override
    public boolean worksUnlicensed()
    {
        return true;
    }

    @Override
    public boolean worksUnconfigured()
    {
        return true;
    }

    @Override
    public boolean worksUnbound()
    {
        return true;
    }

    /**
     * Marked destructive because a successful call replaces the license in force.
     */
    @Override
    public boolean destructive()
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
        // The input schema is built by hand. Its "required" list makes clients send "license", and
        // the description is the only place that names the two accepted forms.
        final ObjectNode license = json.createObjectNode();
        license.put("type", "string");
        license.put("description", "an activation code, or the absolute path of a .license file");

        final ObjectNode properties = json.createObjectNode();
        properties.set("license", license);
        final ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        schema.set("properties", properties);
        schema.set("required", json.createArrayNode().add("license"));
        return schema;
    }

    @Override
    public JsonNode outputSchema(final ObjectMapper json)
    {
        // Expiration is an optional field, unlike the other two, because call leaves it out when
        // the result has no date.
        return JsonSchema.object(json, "The license now in force.")
            .requiredField("evaluation", "boolean", "whether it is an evaluation license")
            .field("expiration", "string", "its expiration date, yyyy-MM-dd; absent when it has none")
            .requiredField("message", "string", "what to tell the user")
            .build();
    }

    @Override
    public JsonNode call(final JsonNode arguments, final ObjectMapper json)
    {
        // An absent or null argument becomes "" through path and asText(""), and trim turns an
        // argument of only spaces into "" as well. For example, "  " becomes "" and is rejected
        // below.
        final String license = arguments.path("license").asText("").trim();
        if(license.isEmpty())
        {
            throw new IllegalArgumentException(
                "'license' is required: an activation code or the path of a .license file");
        }
        final LicenseActivationResult result = m_service.activateLicense(license);
        final ObjectNode reply = json.createObjectNode();
        reply.put("evaluation", result.evaluation());
        // The key is omitted rather than written as JSON null, so the reply matches the optional
        // field in the output schema.
        if(result.expiration() != null)
        {
            reply.put("expiration", result.expiration());
        }
        reply.put("message", result.message());
        return reply;
    }
}
