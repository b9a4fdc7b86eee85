/*
 * Exposes trace_dependency, which reports the shortest directed dependency path between two
 * components. call validates 'from', 'to', 'kind' and 'maxDepth' before any service call, so bad
 * input throws IllegalArgumentException without querying anything. It then collects every current
 * violation as a from/to pair key and asks the service for the path. Both the path and the pair
 * set go to TraceDependencyJson, which renders the reply and can mark hops that match a violation.
 * The tool only reads.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.Violation;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Traces the shortest directed dependency chain from one component to another, flagging the
 * hops that are themselves architecture violations.
 */
public class TraceDependencyTool implements Tool
{
    /// The service the tool queries.
    private final IToolService m_service;

    /**
     * Single source for the allowed edge kinds. parseKinds validates against this set, and
     * inputSchema publishes it as the enum, so the two always accept the same values.
     */
    private static final Set<String> VALID_KINDS = Set.of (
        "EXTENDS", "IMPLEMENTS", "USES", "NEW", "CALLS", "READS", "WRITES", "ANNOTATED");

    /**
     * Depth used when 'maxDepth' is absent or null; it is also quoted in both the description and
     * the input schema.
     */
    private static final int DEFAULT_MAX_DEPTH = 20;


    /**
     * Binds the tool to the service that supplies violations and path searches; call uses it twice
     * per invocation.
     */
    public TraceDependencyTool (IToolService service)
    {
        m_service = service;
    }


    @Override
    public boolean readOnly ()
    {
        return true;
    }

    @Override
    public String name ()
    {
        return "trace_dependency";
    }


    @Override
    public String description ()
    {
        return "Traces the shortest dependency PATH from one component to another in the resolved "
             + "model — the chain that explains WHY 'from' depends on 'to'. Directional: it "
             + "follows outgoing edges from 'from' towards 'to' (to ask the reverse, swap the "
             + "arguments). Primary uses: understanding an unexpected coupling ('why does A reach "
             + "B at all?'), and the fix loops — for an illegal dependency or a cycle, seeing the "
             + "concrete chain and where to cut it. 'from' and 'to' each accept a componentId "
             + "('<module>/<path>') OR a fully-qualified type name (an FQN declared by more than "
             + "one component is rejected — pass the componentId). 'to' may be an External/* type "
             + "(the path ends there); externals never appear mid-path (they are sinks). 'kind' "
             + "optionally restricts which edge kinds may be used at every hop (EXTENDS, "
             + "IMPLEMENTS, USES, NEW, CALLS, READS, WRITES, ANNOTATED). 'maxDepth' (default "
             + DEFAULT_MAX_DEPTH + ") caps the path length. Returns 'found' (whether a path "
             + "exists within the cap), 'length' (hop count), 'nodes' (the componentIds in path "
             + "order), and 'hops' (one per edge, each with 'from', 'to', 'kinds', 'lines' — the "
             + "source lines in the hop's 'from' — and 'violation': true when that hop is ALSO an "
             + "architecture violation, i.e. a natural place to cut). This is the SHORTEST path; "
             + "other paths may exist. Static source dependencies only (no reflection/DI), at "
             + "component (file) granularity. Reflects the last scan; run rescan_sources after "
             + "editing sources.";
    }


    /**
     * Object schema with two required strings, an optional array of kinds restricted to
     * VALID_KINDS, and an optional integer depth.
     */
    @Override
    public JsonNode inputSchema (final ObjectMapper json)
    {
        ObjectNode schema = json.createObjectNode ();
        schema.put ("type", "object");
        ObjectNode props = json.createObjectNode ();

        ObjectNode from = json.createObjectNode ();
        from.put ("type", "string");
        from.put ("description", "The depending end: componentId ('<module>/<path>') or a fully-qualified type name.");
        props.set ("from", from);

        ObjectNode to = json.createObjectNode ();
        to.put ("type", "string");
        to.put ("description", "The depended-upon end: componentId or FQN (may be an External/* type).");
        props.set ("to", to);

        ObjectNode kind = json.createObjectNode ();
        kind.put ("type", "array");
        ObjectNode kindItems = json.createObjectNode ();
        kindItems.put ("type", "string");
        ArrayNode kindEnum = json.createArrayNode ();
        // Set.of has no defined iteration order and may vary between JVM runs, so the kinds are
        // sorted to publish a stable enum.
        VALID_KINDS.stream ().sorted ().forEach (kindEnum::add);
        kindItems.set ("enum", kindEnum);
        kind.set ("items", kindItems);
        kind.put ("description", "Restrict to these edge kinds at every hop.");
        props.set ("kind", kind);

        // The schema declares no minimum; parseMaxDepth is what enforces a positive value.
        ObjectNode maxDepth = json.createObjectNode ();
        maxDepth.put ("type", "integer");
        maxDepth.put ("description", "Maximum path length to search. Default " + DEFAULT_MAX_DEPTH + ".");
        props.set ("maxDepth", maxDepth);

        schema.set ("properties", props);
        // Only the endpoints are required; 'kind' and 'maxDepth' fall back to an empty set and
        // DEFAULT_MAX_DEPTH.
        ArrayNode required = json.createArrayNode ();
        required.add ("from");
        required.add ("to");
        schema.set ("required", required);
        return schema;
    }


    @Override
    public JsonNode outputSchema (final ObjectMapper json)
    {
        return JsonSchema.object (json,
                "Why one component depends on another: the shortest path.")
            .requiredField ("from", "string",
                "the start component")
            .requiredField ("to", "string",
                "the end component")
            .requiredField ("found", "boolean",
                "false when no path exists")
            .field ("length", "integer",
                "how many hops")
            .scalarArray ("nodes", "string",
                "the chain, from start to end")
            .objectArray ("hops", ReplySchemas.dependency (json, "One edge along the path."),
                "each hop, flagged when it is itself a violation")
            .build ();
    }


    /**
     * All four arguments are parsed before the service is queried, so an invalid 'kind' or
     * 'maxDepth' fails without listing violations or searching.
     */
    @Override
    public JsonNode call (final JsonNode arguments, final ObjectMapper json)
    {
        String from = requiredString (arguments, "from");
        String to = requiredString (arguments, "to");
        Set<String> kinds = parseKinds (arguments);
        int maxDepth = parseMaxDepth (arguments);

        // Mark hops that are themselves violations so the caller sees cut points on the chain.
        List<Violation> violations = m_service.listViolations ();
        // Rebuilt from the full violation list on every call. Keys are formed with
        // CyclesJson.pair, so they only match hop keys built the same way.
        Set<String> violationPairs = new HashSet<> ();
        for (Violation v : violations)
        {
            // Several violations between the same two components collapse to one key, which is
            // enough for a yes/no flag per hop.
            violationPairs.add (CyclesJson.pair (v.getFrom (), v.getTo ()));
        }

        // The search result and the violation keys are rendered together; this tool adds nothing
        // to the reply itself.
        return TraceDependencyJson.toNode (m_service.traceDependency (from, to, kinds, maxDepth),
                violationPairs, json);
    }


    /**
     * Accepts any JSON string, including "". A missing key, JSON null, or a number all throw with
     * the field named in the message.
     */
    private static String requiredString (final JsonNode arguments, final String field)
    {
        JsonNode node = arguments == null ? null : arguments.get (field);
        if (node == null || !node.isTextual ())
        {
            throw new IllegalArgumentException ("'" + field + "' is required and must be a string");
        }
        return node.asText ();
    }


    /**
     * Returns the kinds that restrict every hop. An absent or null 'kind' and an empty array []
     * both yield an empty set, so the service receives the same value either way.
     */
    private static Set<String> parseKinds (final JsonNode arguments)
    {
        JsonNode node = arguments == null ? null : arguments.get ("kind");
        if (node == null || node.isNull ())
        {
            return Set.of ();
        }
        if (!node.isArray ())
        {
            throw new IllegalArgumentException ("'kind' must be an array of dependency kinds");
        }
        // LinkedHashSet drops duplicates while keeping first-seen order: ["USES","CALLS","USES"]
        // becomes [USES, CALLS].
        Set<String> kinds = new LinkedHashSet<> ();
        for (JsonNode item : node)
        {
            // asText turns a non-string item into text, so 3 becomes "3" and is rejected as
            // unknown. Matching is case-sensitive, so "uses" is rejected too.
            String kind = item.asText ();
            if (!VALID_KINDS.contains (kind))
            {
                throw new IllegalArgumentException (
                        "Unknown dependency kind '" + kind + "'. Valid kinds: " + VALID_KINDS);
            }
            kinds.add (kind);
        }
        return kinds;
    }


    /**
     * isInt is true only for int-sized integer nodes. 5 passes, while 0, -1, 5.0, "5" and values
     * beyond int range all throw the same message.
     */
    private static int parseMaxDepth (final JsonNode arguments)
    {
        JsonNode node = arguments == null ? null : arguments.get ("maxDepth");
        if (node == null || node.isNull ())
        {
            return DEFAULT_MAX_DEPTH;
        }
        if (!node.isInt () || node.asInt () <= 0)
        {
            throw new IllegalArgumentException ("'maxDepth' must be a positive integer");
        }
        return node.asInt ();
    }
}
