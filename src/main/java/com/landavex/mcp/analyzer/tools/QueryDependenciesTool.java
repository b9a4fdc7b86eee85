/*
 * Implements the query_dependencies tool. Call validates each argument and fills in defaults,
 * passes them all to the service in one call, and turns the result into JSON through
 * QueryDependenciesJson. It then adds a staleness flag taken from a second service call. Checking
 * happens before the service is touched, so a missing, mistyped or unknown value raises
 * IllegalArgumentException and no query runs. VALID_KINDS feeds both the input schema's enum and
 * parseKinds, so the advertised and accepted edge kinds stay the same.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.DependencyDirection;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ask the fact graph who uses a component, or what it uses — directly or as
 * the transitive closure.
 */
public class QueryDependenciesTool implements Tool
{
    /**
     * The only edge kinds accepted. Set.of has no fixed iteration order, so the error message in
     * parseKinds lists them in whatever order the set yields.
     */
    private static final Set<String> VALID_KINDS = Set.of(
        "EXTENDS", "IMPLEMENTS", "USES", "NEW", "CALLS", "READS", "WRITES", "ANNOTATED");

    /**
     * Used only when maxResults is absent or JSON null. The description and the schema text also
     * state 200, so they must change along with this value.
     */
    private static final int DEFAULT_MAX_RESULTS = 200;

    private final IToolService m_service;

    public QueryDependenciesTool(IToolService service)
    {
        m_service = service;
    }

    /**
     * Call only queries the service and reads its staleness flag; nothing in this tool writes.
     */
    @Override
    public boolean readOnly()
    {
        return true;
    }

    @Override
    public String name()
    {
        return "query_dependencies";
    }

    /**
     * The agent reads this text to choose its arguments. The defaults it states (direct depth,
     * includeExternal true, maxResults 200) must stay equal to the ones call applies.
     */
    @Override
    public String description()
    {
        return "Queries the resolved dependency graph: what a component actually depends on, or what actually depends on it, computed from the source model (ecj-resolved bindings — no grep false positives from comments/strings, no false negatives from star imports). This is FACT-space (real edges); contrast list_reachable_components, which is RULE-space (what the .arc rules would permit). "
                + "ALWAYS use this instead of grep/rg for: 'who uses X' (direction=incoming — the reverse lookup grep cannot do), 'what does X depend on' (direction=outgoing), 'who constructs X' (add kind [NEW]), 'who subclasses/implements X' (add kind [EXTENDS,IMPLEMENTS]), and 'impact of changing X' (depth=transitive, direction=incoming). "
                + "Grep is not merely slower here, it is WRONG: it has no reverse or transitive lookup, silently misses star-import usages, and matches comments and string literals — and gives you no way to tell. This tool answers from resolved compiler bindings and reports 'completeness' so you know when the answer is provably complete. "
                + "'component' accepts a componentId ('<module>/<path>') OR a fully-qualified type name (resolved via the index like locate_fqn). A name declared by SEVERAL components — a C# 'partial' type is one type written across several files — is answered for all of them as one: the reply's 'components' lists every part, the results are the union of what they reach, and the parts are not reported as depending on each other. "
                + "'direction' (required) is 'outgoing' (edges from the component) or 'incoming' (edges to it). "
                + "'depth' is 'direct' (default — the immediate neighbors, each with the connecting 'kinds' and 'lines') or 'transitive' (the whole reachable set, compact: each neighbor with its shortest 'hops'). "
                + "'kind' optionally restricts to specific edge kinds (EXTENDS, IMPLEMENTS, USES, NEW, CALLS, READS, WRITES, ANNOTATED); on a transitive walk the filter applies at every hop. "
                + "'includeExternal' (default true) applies to 'outgoing' only — whether External/* targets (JDK, libraries) are listed; 'incoming' results are always internal. "
                + "'maxResults' (default 200) caps a transitive walk; 'count' is the number of results and 'truncated' is set true when the cap is hit (the nearest matches are returned). "
                + "Granularity is the COMPONENT (file): an edge means some member of the component references the target component ('who has a CALLS edge into this component, at these lines'), NOT method-level ('who calls this method'). Static source dependencies only — reflection and DI are invisible. "
                + "'completeness' reports whether the answer is known-complete: 'unresolvedFromComponent' (references the parser could not bind — for outgoing, dependencies missing here), 'ambiguousComponent' (the id is shared by several files), and 'duplicateFqn' (its type FQN is declared elsewhere, so incoming edges may have resolved to the other one and be under-counted). "
                + "'sourcesStale' is the separate question of whether the model is still the CODE: true when a source file has been added, removed or edited since the last parse, so an edge you just wrote is in neither the graph nor 'completeness'. Call rescan_sources and ask again.";
    }

    /**
     * Only 'component' and 'direction' are listed as required; call fills in defaults for the
     * rest. The schema sets no minimum for maxResults, so optionalMaxResults enforces positivity
     * itself.
     */
    @Override
    public JsonNode inputSchema(ObjectMapper json)
    {
        ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = json.createObjectNode();

        ObjectNode component = json.createObjectNode();
        component.put("type", "string");
        component.put("description", "componentId ('<module>/<path>') or a fully-qualified type name.");
        props.set("component", component);

        ObjectNode direction = json.createObjectNode();
        direction.put("type", "string");
        ArrayNode dirEnum = json.createArrayNode();
        dirEnum.add("outgoing");
        dirEnum.add("incoming");
        direction.set("enum", dirEnum);
        direction.put("description", "'outgoing' = what the component depends on; 'incoming' = what depends on it.");
        props.set("direction", direction);

        ObjectNode depth = json.createObjectNode();
        depth.put("type", "string");
        ArrayNode depthEnum = json.createArrayNode();
        depthEnum.add("direct");
        depthEnum.add("transitive");
        depth.set("enum", depthEnum);
        depth.put("description", "'direct' (default) = immediate neighbors with edges; 'transitive' = reachable set.");
        props.set("depth", depth);

        ObjectNode kind = json.createObjectNode();
        kind.put("type", "array");
        ObjectNode kindItems = json.createObjectNode();
        kindItems.put("type", "string");
        ArrayNode kindEnum = json.createArrayNode();
        // Sorting gives the enum a stable order in the schema, which iterating VALID_KINDS
        // directly would not.
        VALID_KINDS.stream().sorted().forEach(kindEnum::add);
        kindItems.set("enum", kindEnum);
        kind.set("items", kindItems);
        kind.put("description", "Restrict to these edge kinds (applied at every hop for transitive).");
        props.set("kind", kind);

        ObjectNode includeExternal = json.createObjectNode();
        includeExternal.put("type", "boolean");
        includeExternal.put("description", "outgoing only: include External/* targets. Default true.");
        props.set("includeExternal", includeExternal);

        ObjectNode maxResults = json.createObjectNode();
        maxResults.put("type", "integer");
        maxResults.put("description", "Transitive cap; sets 'truncated' when hit. Default 200.");
        props.set("maxResults", maxResults);

        schema.set("properties", props);
        ArrayNode required = json.createArrayNode();
        required.add("component");
        required.add("direction");
        schema.set("required", required);
        return schema;
    }

    /**
     * Must match what QueryDependenciesJson.toNode writes, plus the 'sourcesStale' flag that call
     * adds. 'hops' and the 'kinds'/'lines' pair are optional because each result carries one or
     * the other, depending on depth.
     */
    @Override
    public JsonNode outputSchema(ObjectMapper json)
    {
        return JsonSchema.object(json, "What a component depends on, or what depends on it.")
            .scalarArray("components", "string", "the components asked about — usually one, but SEVERAL "
                + "when the argument was a type name a language spreads across files (a C# partial type). "
                + "They are answered as ONE: the results are the union, and the parts themselves are not "
                + "reported as depending on each other")
            .requiredField("direction", "string", "outgoing (what it uses) or incoming (who uses it)")
            .requiredField("depth", "string", "direct or transitive")
            .requiredField("count", "integer", "how many results are returned")
            .requiredField("truncated", "boolean", "true when a cap was hit — never a silent cap")
            .objectArray("results", JsonSchema.object(json, "One component at the other end.")
                .requiredField("componentId", "string", "its id")
                .requiredField("external", "boolean", "true for a JDK/library type")
                .field("hops", "integer", "distance, on a transitive query")
                .scalarArray("kinds", "string", "the dependency kinds, on a direct query")
                .scalarArray("lines", "integer", "the source lines, on a direct query"),
                "FACT-space: the edges that really exist")
            .objectField("completeness", JsonSchema.object(json, "Whether this answer can be trusted whole.")
                .requiredField("complete", "boolean", "false when something below applies")
                .requiredField("unresolvedFromComponent", "integer", "references the parser could not resolve")
                .requiredField("ambiguousComponent", "boolean", "the queried id was minted from more than one file")
                .requiredField("duplicateFqn", "boolean", "its FQN is declared by more than one component"),
                "read this before claiming an exhaustive answer")
            .requiredField("sourcesStale", "boolean", "true means a source file has been added, removed or "
                + "edited since the model was parsed, so this describes the code as it WAS: run rescan_sources "
                + "first")
            .build();
    }

    @Override
    public JsonNode call(JsonNode arguments, ObjectMapper json)
    {
        // Every argument is parsed before the service is called, so a bad value throws without
        // running a query. For example, {component:'a/B.java', direction:'incoming'} yields depth
        // direct, no kind filter, includeExternal true and a cap of 200.
        String component = requiredString(arguments, "component");
        DependencyDirection direction = parseDirection(requiredString(arguments, "direction"));
        // Transitive is true only for the exact string 'transitive'. Any other spelling, such as
        // 'Transitive', is rejected by optionalEnum rather than silently treated as direct.
        boolean transitive = "transitive".equals(
            optionalEnum(arguments, "depth", "direct", "direct", "transitive"));
        // A missing kind field and an empty array both produce an empty set, so the service cannot
        // tell those two requests apart.
        Set<String> kinds = parseKinds(arguments);
        boolean includeExternal = optionalBoolean(arguments, "includeExternal", true);
        int maxResults = optionalMaxResults(arguments);

        // The converted node is mutable, which lets the staleness flag be appended after
        // conversion instead of being passed into QueryDependenciesJson.
        ObjectNode result = QueryDependenciesJson.toNode(
            m_service.queryDependencies(component, direction, transitive, kinds, includeExternal, maxResults),
            json);
        // Orthogonal to 'complete': that is whether the model resolved everything, this is
        // whether the model can still BE what is on disk.
        result.put("sourcesStale", m_service.areSourcesStale());
        return result;
    }

    /**
     * Accepts only a JSON string. A missing field, a JSON null or a number all throw. An empty
     * string passes here and is left for the service or parseDirection to judge. A null arguments
     * node is treated as if every field were missing.
     */
    private static String requiredString(JsonNode arguments, String field)
    {
        JsonNode node = arguments == null ? null : arguments.get(field);
        if (node != null && node.isTextual())
        {
            return node.asText();
        }
        throw new IllegalArgumentException("'" + field + "' is required and must be a string");
    }

    /**
     * Matching is exact and case-sensitive, so 'Incoming' is rejected. The value is never null
     * here because requiredString throws first.
     */
    private static DependencyDirection parseDirection(String value)
    {
        switch (value)
        {
            case "outgoing": return DependencyDirection.OUTGOING;
            case "incoming": return DependencyDirection.INCOMING;
            default:
                throw new IllegalArgumentException("'direction' must be 'outgoing' or 'incoming', got: " + value);
        }
    }

    /**
     * Returns the default when the field is absent or JSON null, without checking the default
     * against allowed. Otherwise the value must be a string equal to one of allowed. For depth,
     * 'direct' and 'transitive' pass, while 'deep' throws a message naming both choices.
     */
    private static String optionalEnum(JsonNode arguments, String field, String defaultValue, String... allowed)
    {
        JsonNode node = arguments == null ? null : arguments.get(field);
        if (node == null || node.isNull())
        {
            return defaultValue;
        }
        if (!node.isTextual())
        {
            throw new IllegalArgumentException("'" + field + "' must be a string");
        }
        String value = node.asText();
        for (String candidate : allowed)
        {
            if (candidate.equals(value))
            {
                return value;
            }
        }
        throw new IllegalArgumentException(
            "'" + field + "' must be one of " + String.join(", ", allowed) + ", got: " + value);
    }

    /**
     * Absent or null gives an empty set. Each element goes through asText, so a number element
     * such as 5 becomes '5' and is rejected as unknown. A string must match a VALID_KINDS name
     * exactly, including case. The LinkedHashSet keeps the request order and drops repeats, so
     * [CALLS, NEW, CALLS] becomes [CALLS, NEW]. One bad element rejects the whole request.
     */
    private static Set<String> parseKinds(JsonNode arguments)
    {
        JsonNode node = arguments == null ? null : arguments.get("kind");
        if (node == null || node.isNull())
        {
            return Set.of();
        }
        if (!node.isArray())
        {
            throw new IllegalArgumentException("'kind' must be an array of dependency kinds");
        }
        Set<String> kinds = new LinkedHashSet<>();
        for (JsonNode n : node)
        {
            String kind = n.asText();
            if (!VALID_KINDS.contains(kind))
            {
                throw new IllegalArgumentException(
                    "Unknown dependency kind '" + kind + "'. Valid kinds: " + VALID_KINDS);
            }
            kinds.add(kind);
        }
        return kinds;
    }

    /**
     * Only a real JSON boolean is accepted. The string 'true' or the number 1 throws instead of
     * being coerced.
     */
    private static boolean optionalBoolean(JsonNode arguments, String field, boolean defaultValue)
    {
        JsonNode node = arguments == null ? null : arguments.get(field);
        if (node == null || node.isNull())
        {
            return defaultValue;
        }
        if (!node.isBoolean())
        {
            throw new IllegalArgumentException("'" + field + "' must be a boolean");
        }
        return node.asBoolean();
    }

    /**
     * Absent or JSON null falls back to DEFAULT_MAX_RESULTS.
     */
    private static int optionalMaxResults(JsonNode arguments)
    {
        JsonNode node = arguments == null ? null : arguments.get("maxResults");
        if (node == null || node.isNull())
        {
            return DEFAULT_MAX_RESULTS;
        }
        // isInt is false for decimals such as 10.5, for strings such as '50' and for numbers too
        // large for an int. The second test rejects zero and negatives, so only 1 up to
        // Integer.MAX_VALUE gets through.
        if (!node.isInt() || node.asInt() <= 0)
        {
            throw new IllegalArgumentException("'maxResults' must be a positive integer");
        }
        return node.asInt();
    }
}
