/*
 * Exposes a read-only tool that takes no arguments and turns the service's PreventionReport into a
 * flat JSON object. The description, the output schema and the body of call must all use the same
 * field names. The schema marks every count as required and 'since' as optional, and call matches
 * that by writing 'since' only when the report has one. Every other value is copied straight from
 * the report except 'caveat', which is a fixed sentence set here rather than read from the report.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.PreventionReport;

/**
 * Reports what the guardrail has done on this project, read from the ledger
 * the server itself writes as a side effect of the tools an agent calls.
 */
public class PreventionReportTool implements Tool
{
    /**
     * Source of the report. Call asks it for a fresh report each time and the tool keeps no report
     * of its own between calls.
     */
    private final IToolService m_service;

    public PreventionReportTool(IToolService service)
    {
        m_service = service;
    }

    /**
     * Call only asks the service for a report and builds JSON from it, so nothing in this tool
     * writes to the ledger.
     */
    @Override
    public boolean readOnly()
    {
        return true;
    }

    @Override
    public String name()
    {
        return "prevention_report";
    }

    /**
     * The agent reads this text to interpret the reply, so every field name it mentions must be
     * one that call actually writes, or the agent will look for values that are not there.
     */
    @Override
    public String description()
    {
        return "What this server's guardrail has done on this project, counted from a ledger the server writes as a side effect of the tools you call. There is no way for you to write to it, which is what makes it evidence rather than self-report. Intended for the USER: run it when they ask what the server has been worth, and quote it rather than summarising it. "
                + "Read the activity figures FIRST -- 'dependenciesAdded', 'violationsAdded' and the two cyclicity totals. The prevention counts mean nothing except as a fraction of the work they happened during: '41 proposals stopped' is unfalsifiable on its own, while '3412 dependencies added, no violation ever added, component cyclicity down 1020, and 41 proposals stopped along the way' is a claim every term of which was measured. "
                + "'checks' counts every check_proposed_dependency an agent made; 'flagged' those that came back illegal, cyclic or both. "
                + "'byRules' and 'byCycle' OVERLAP -- one proposal can be both -- so never add them together. "
                + "'grewExisting' is the milder half of byCycle: proposals that would have joined a tangle already present rather than tangling acyclic code. "
                + "Outcomes: 'redirected' is the strongest signal, a flagged proposal where the same component then checked a different target, got a clean answer, and wrote that instead; 'overridden' is a flagged proposal written anyway, reported deliberately because a report that counts only its wins is an advertisement; 'held' is the remainder -- not written so far -- and is a remainder rather than an observation. "
                + "'caveat' states the limit of all of it and should be passed on with the numbers: none of this is a counterfactual. 'held' means a flagged proposal was not written, NOT that it would have been written without the warning. Do not report it as disasters averted. "
                + "'since' is the oldest event, or null when nothing has been recorded yet -- which is also what a project gets on the day it upgrades, since the ledger starts empty and grows.";
    }

    /**
     * An object schema whose properties map is empty declares that the tool takes no arguments;
     * call never reads the arguments it is given.
     */
    @Override
    public JsonNode inputSchema(ObjectMapper json)
    {
        ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        schema.set("properties", json.createObjectNode());
        return schema;
    }

    /**
     * 'since' is the only optional field, to match call leaving the key out instead of writing a
     * JSON null. The other fourteen are required, and each must be put by call on every reply.
     */
    @Override
    public JsonNode outputSchema(ObjectMapper json)
    {
        return JsonSchema.object(json, "What the guardrail has done on this project.")
            .field("since", "string", "oldest recorded event; null when nothing is recorded yet")
            .requiredField("checks", "integer", "every check_proposed_dependency an agent made")
            .requiredField("flagged", "integer", "those that came back illegal, cyclic, or both")
            .requiredField("byRules", "integer", "of those, refused by the .arc rules")
            .requiredField("byCycle", "integer", "of those, would have created or grown a cycle; OVERLAPS byRules")
            .requiredField("grewExisting", "integer", "of byCycle, would have joined a tangle already there rather than tangling clean code")
            .requiredField("held", "integer", "flagged and not written so far — a remainder")
            .requiredField("redirected", "integer", "flagged, then a different target was checked clean and written instead")
            .requiredField("overridden", "integer", "flagged and written anyway")
            .requiredField("rescans", "integer", "clean refreshes recorded")
            .requiredField("dependenciesAdded", "integer", "dependencies added across them")
            .requiredField("violationsAdded", "integer", "violations added across them")
            .requiredField("componentCyclicity", "integer", "net change over the ledger's life")
            .requiredField("packageCyclicity", "integer", "net change over the ledger's life")
            .requiredField("caveat", "string", "the limit of these numbers; pass it on with them")
            .build();
    }

    @Override
    public JsonNode call(JsonNode arguments, ObjectMapper json)
    {
        // A single service call supplies every count, so all the figures in one reply come from
        // the same report.
        PreventionReport report = m_service.preventionReport();
        ObjectNode node = json.createObjectNode();
        // Skipping the put leaves the key absent, so a project with an empty ledger gets a reply
        // with no 'since' key at all. The schema allows this because the field is not required.
        if (report.since() != null) node.put("since", report.since());
        node.put("checks", report.checks());
        node.put("flagged", report.flagged());
        node.put("byRules", report.byRules());
        node.put("byCycle", report.byCycle());
        node.put("grewExisting", report.grewExisting());
        node.put("held", report.held());
        node.put("redirected", report.redirected());
        node.put("overridden", report.overridden());
        node.put("rescans", report.rescans());
        node.put("dependenciesAdded", report.dependenciesAdded());
        node.put("violationsAdded", report.violationsAdded());
        node.put("componentCyclicity", report.componentCyclicity());
        node.put("packageCyclicity", report.packageCyclicity());
        // The caveat is a constant rather than a report value, so it is present even when every
        // count is zero.
        node.put("caveat", "These count what the guardrail was asked and what happened next. They are not counterfactuals: 'held' means a flagged proposal was not written, not that it would have been written without the warning. byRules and byCycle overlap.");
        return node;
    }
}
