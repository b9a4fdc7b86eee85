/*
 * Exposes the suggest_relocations tool. The tool does no graph work of its own: call reads an
 * optional cap from the arguments through parseMax, passes it to the service's suggestRelocations,
 * and hands the returned advice to RelocationAdviceJson for conversion to JSON. inputSchema and
 * outputSchema only describe that exchange for the agent, and description carries the prose
 * explanation of the same fields. Argument checking happens before the service is touched, so a
 * bad cap throws IllegalArgumentException without starting a search.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Proposes file moves that dissolve package cycles without cutting any dependency.
 */
public class SuggestRelocationsTool implements Tool
{
    /// The service the tool queries; null when constructed without one.
    private final IToolService m_service;

    /**
     * The cap applied when the agent gives none. The input schema's description quotes this same
     * constant, so the advertised default and the applied default cannot drift apart.
     */
    private static final int DEFAULT_MAX_RELOCATIONS = 25;


    /**
     * Binds the tool to the service that computes the relocation advice; call dereferences it on
     * every invocation.
     */
    public SuggestRelocationsTool (IToolService service)
    {
        m_service = service;
    }


    /**
     * Delegates to the one-argument constructor with no service.
     */
    public SuggestRelocationsTool ()
    {
        this (null);
    }


    /**
     * Declares that the tool changes nothing. The other capability flags keep the Tool defaults of
     * false, so this tool does not claim to work unbound, unconfigured or unlicensed.
     */
    @Override
    public boolean readOnly ()
    {
        return true;
    }

    @Override
    public String name ()
    {
        return "suggest_relocations";
    }


    /**
     * This text is the agent's only prose guide to the reply. Field names quoted here
     * ('exhausted', 'verdict', 'weld', 'refused' and so on) must match what outputSchema declares
     * and what RelocationAdviceJson emits, or the agent will look for keys that are not there.
     */
    @Override
    public String description ()
    {
        return "Finds PACKAGE cycles that need no dependency cut at all, because the real "
             + "fault is a file in the wrong package — then names the file to move. Sweeps "
             + "EVERY package cycle in the project in one call; there is no argument for "
             + "targeting a single one. Run this BEFORE analyze_cycle on package cycles: a "
             + "move is a file relocation plus import updates, with no change to logic or "
             + "API, so it is far cheaper than breaking a dependency, and proposing a cut "
             + "where a move would do is wasted work. This is the cheap first pass at a ball "
             + "of mud. Moving a file cannot change component cyclicity (it re-labels a node "
             + "and touches no edge), so this tool only ever addresses cycles at PACKAGE "
             + "granularity; use analyze_cycle for component cycles. Reply: "
             + "'packageCyclicityBefore'/'packageCyclicityAfter' for the whole project, "
             + "'exhausted' (false means maxRelocations cut the search short and more may "
             + "remain), and 'cycles' — one entry per package cycle group, worst first "
             + "('packageCount' is the exact size; 'packages' lists at most 8 of them with "
             + "'packagesOmitted' counting the rest). Each carries a 'verdict': "
             + "MOVE_FIXABLE (the listed moves dissolve it entirely), "
             + "PARTIALLY_MOVE_FIXABLE (they shrink it, the rest needs cuts), "
             + "CUTS_REQUIRED (a component cycle welds its packages together so NO relocation "
             + "can separate them — 'weld' gives you 'analyzeCycleNode' to hand straight to "
             + "analyze_cycle). When that weld carries 'tolerated': true, the cycle blocking "
             + "you is one your OWN tolerance policy excuses: it contributes nothing to "
             + "componentCyclicity and list_cycles hides it unless you ask for includeTolerated, "
             + "yet it welds these packages as hard as any cycle. Tolerance decides what is "
             + "COUNTED; welding is what is structurally possible. Such a blocker is invisible "
             + "to both ratchets, so driving the metrics down will never lead you to it -- on "
             + "one project a tolerated 2-component cycle withheld 224 points of package "
             + "cyclicity reachable by file moves alone and took four sessions to find, and on "
             + "another 16 of 26 welds were tolerated cycles. Cut it anyway and expect the "
             + "metrics not to move. Or "
             + "NO_MOVE_FOUND (nothing welds it but no legal move helps). Each relocation "
             + "carries 'componentId', 'fromPackage', 'suggestedPackage', the group's "
             + "cyclicity before/after, 'dissolves', and 'importsToUpdate' (how many files "
             + "reference it — the blast radius; a one-file move with 200 dependents is not "
             + "free). IMPORTANT: 'suggestedPackage' is a HINT, not a recommendation. "
             + "Destinations are chosen by graph topology, so some are semantically wrong; "
             + "what this tool identifies reliably is WHICH file welds the packages. Judge "
             + "the destination yourself, or ask the user. Every proposal already satisfies "
             + "four hard rules: it introduces no architecture violation (each candidate is "
             + "checked against the .arc rules at its prospective path, including its "
             + "dependencies on externals), creates or enlarges no package cycle anywhere in "
             + "the project, overwrites no existing file, and never empties its source "
             + "package (which would shrink a cycle by deleting a package instead of "
             + "decoupling anything). 'refused' reports how many candidates each rule "
             + "rejected, so nothing is dropped silently. Reflects the last scan; run "
             + "rescan_sources after moving files, and expect the diff to show "
             + "packageCyclicity falling with componentCyclicity unchanged.";
    }


    /**
     * Builds an object schema with a single integer property. The 'minimum' of 1 mirrors the lower
     * bound that parseMax enforces, so a schema-aware client and the handler reject the same
     * values.
     */
    @Override
    public JsonNode inputSchema (final ObjectMapper json)
    {
        ObjectNode schema = json.createObjectNode ();
        schema.put ("type", "object");
        ObjectNode props = json.createObjectNode ();

        ObjectNode max = json.createObjectNode ();
        max.put ("type", "integer");
        max.put ("minimum", 1);
        max.put ("description",
            "Cap on the number of proposed relocations. Default " + DEFAULT_MAX_RELOCATIONS
             + ". When the cap is reached the reply sets 'exhausted':false, so raise it to "
             + "keep going.");
        props.set ("maxRelocations", max);

        schema.set ("properties", props);
        // An empty 'required' array makes 'maxRelocations' optional; omitting it yields
        // DEFAULT_MAX_RELOCATIONS in parseMax.
        schema.set ("required", json.createArrayNode ());
        return schema;
    }


    @Override
    public JsonNode outputSchema (final ObjectMapper json)
    {
        // The schemas are built bottom-up because each level embeds the one below it: relocation
        // and weld are built first, cycle embeds both, and the top-level object embeds cycle.
        JsonSchema relocation = JsonSchema.object (json,
                "One file to move.")
            .requiredField ("componentId", "string",
                "the file to move")
            .requiredField ("fromPackage", "string",
                "where it lives now")
            .requiredField ("suggestedPackage", "string",
                "a destination satisfying every rule — a HINT chosen by topology, not a "
                 + "recommendation")
            .requiredField ("packageCyclicityBefore", "integer",
                "its group's cyclicity before the move")
            .requiredField ("packageCyclicityAfter", "integer",
                "and after it")
            .requiredField ("importsToUpdate", "integer",
                "how many files reference it — the blast radius")
            .nestedScalarArray ("dissolves", "string",
                "the cycle groups this single move eliminates, each a bare list of package ids");

        // Schema for the blocker attached to a cycle group that file moves cannot separate.
        // 'tolerated' is declared with field rather than requiredField, so the key may be left out
        // of a weld entirely, as its description says.
        JsonSchema weld = JsonSchema.object (json,
                "Why a package cycle cannot be fixed by moving files.")
            .requiredField ("analyzeCycleNode", "string",
                "a member of the welding component cycle — pass it to analyze_cycle")
            .requiredField ("componentCycleSize", "integer",
                "how big that component cycle is")
            .scalarArray ("weldedPackages", "string",
                "the two packages it straddles")
            .requiredField ("reason", "string",
                "the explanation to relay")
            .field ("tolerated", "boolean",
                "present only when TRUE: the welding cycle is one your tolerance policy "
                 + "excuses, so it scores zero on componentCyclicity and is hidden by "
                 + "list_cycles while blocking every relocation here");

        // One entry per package cycle group. 'packages' is capped while 'packageCount' is exact,
        // so a client must read packageCount for the true size; 'packagesOmitted' covers the
        // difference.
        JsonSchema cycle = JsonSchema.object (json,
                "One package cycle group and its outcome.")
            .requiredField ("module", "string",
                "the module it lives in")
            .requiredField ("verdict", "string",
                "MOVE_FIXABLE, PARTIALLY_MOVE_FIXABLE, CUTS_REQUIRED or NO_MOVE_FOUND")
            .scalarArray ("packages", "string",
                "up to 8 of its packages")
            .requiredField ("packageCount", "integer",
                "the exact number of packages")
            .field ("packagesOmitted", "integer",
                "how many were not listed; absent when none were")
            .requiredField ("packageCyclicityBefore", "integer",
                "its cyclicity before the moves")
            .requiredField ("packageCyclicityAfter", "integer",
                "and after them")
            .objectArray ("relocations", relocation,
                "the moves to make, in order")
            .objectField ("weld", weld,
                "present only for a CUTS_REQUIRED verdict");

        // Top-level reply schema. componentCyclicityUnchanged is documented as always true, since
        // a relocation re-labels a node without touching any edge.
        return JsonSchema.object (json,
                "Package cycles fixable by moving files rather than cutting.")
            .requiredField ("packageCyclicityBefore", "integer",
                "whole-project, as of the last scan")
            .requiredField ("packageCyclicityAfter", "integer",
                "what it becomes once every proposed move is applied")
            .requiredField ("componentCyclicityUnchanged", "boolean",
                "always true — a move re-labels a node and changes no edge")
            .requiredField ("exhausted", "boolean",
                "false when maxRelocations cut the search short, so more may remain")
            .requiredField ("candidatesEvaluated", "integer",
                "how many (file, target) pairs were scored")
            .objectArray ("cycles", cycle,
                "one entry per package cycle group, worst first")
            .objectArray ("refused",
                JsonSchema.object (json,
                        "A rule and how many candidates it rejected.")
                    .requiredField ("reason", "string",
                        "the rule that rejected them")
                    .requiredField ("count", "integer",
                        "how many — zero still proves it ran"),
                "why candidates were rejected, so nothing is dropped silently")
            .build ();
    }


    /**
     * Parses the cap first, so an invalid argument throws before the service runs, then converts
     * the service's advice with the caller's ObjectMapper.
     */
    @Override
    public JsonNode call (final JsonNode arguments, final ObjectMapper json)
    {
        return RelocationAdviceJson.toNode (
                m_service.suggestRelocations (parseMax (arguments)), json);
    }


    /**
     * Returns the relocation cap. Worked cases: a null argument object, a missing key or JSON null
     * give 25; 10 gives 10; 0 throws with "(was 0)"; "10" as a string or 10.5 as a number throws
     * the integer message.
     */
    private static int parseMax (final JsonNode arguments)
    {
        // A null argument object is treated like an empty one, so the tool can be called with no
        // arguments at all.
        JsonNode node = arguments == null ? null : arguments.get ("maxRelocations");
        if (node == null || node.isNull ())
        {
            return DEFAULT_MAX_RELOCATIONS;
        }
        // isIntegralNumber is false for textual and floating-point nodes, so "5" and 5.0 are both
        // rejected rather than coerced.
        if (!node.isIntegralNumber ())
        {
            throw new IllegalArgumentException ("'maxRelocations' must be an integer");
        }
        int max = node.asInt ();
        // Enforces the same lower bound the input schema advertises as its minimum.
        if (max < 1)
        {
            throw new IllegalArgumentException ("'maxRelocations' must be at least 1 (was "
                    + max + ")");
        }
        return max;
    }
}
