/*
 * Turns a proposed dependency between two componentId strings into one JSON verdict that answers
 * two separate questions: whether the loaded .arc rules allow it, and what it would do to
 * dependency cycles. call checks the arguments and asks m_service for a ProposalVerdict. serialize
 * and its helpers turn the verdict's rule half into the root object, and call then adds the cycle
 * verdict, the staleness flag and any .arc compile errors to that same node. The static serialize*
 * helpers share no state; each builds a fresh subtree from the ObjectMapper passed down to it.
 * inputSchema, outputSchema and description document the arguments and the reply shape that call
 * produces, so they must change in step with it.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.CycleImpact;
import com.landavex.mcp.analyzer.response.ProposalVerdict;
import com.landavex.mcp.arcengine.result.DependencyCheckResult;
import com.landavex.mcp.arcengine.result.EndpointAssignment;
import com.landavex.mcp.arcengine.result.PerFileVerdict;
import com.landavex.mcp.arcengine.result.ResolvedEndpoint;

public class CheckProposedDependencyTool implements Tool {
    /**
     * Source of the proposal verdict, the staleness flag and the .arc compile errors; call queries
     * it three separate times per request.
     */
    private final IToolService m_service;

    public CheckProposedDependencyTool(IToolService service) {
        m_service = service;
    }

    /**
     * Builds the rule half of the reply: 'legal', both resolved endpoints, and one 'checked' entry
     * for each PerFileVerdict, in the order result.checked() yields them.
     */
    private static ObjectNode serialize(DependencyCheckResult result, ObjectMapper json) {
        var root = json.createObjectNode();
        root.put("legal", result.legal());
        root.set("from", serializeEndpoint(result.from(), json));
        root.set("to", serializeEndpoint(result.to(), json));

        var checked = json.createArrayNode();
        for (PerFileVerdict verdict : result.checked()) {
            checked.add(serializeVerdict(verdict, json));
        }
        root.set("checked", checked);

        // When the result is legal, 'objecting_files' is left out entirely rather than written as
        // an empty array. Otherwise it lists the archFile of every per-file verdict whose legal()
        // is false, in 'checked' order. For example, with three files where only the second is
        // denied, it holds just the second file's name.
        if (!result.legal()) {
            var objecting = json.createArrayNode();
            result.checked().stream().filter(v -> !v.legal()).map(PerFileVerdict::archFile).forEach(objecting::add);
            root.set("objecting_files", objecting);
        }
        return root;
    }

    /**
     * 'assessed' and 'createsOrGrowsCycle' are always written. 'reason', 'componentCycle' and
     * 'packageCycle' each appear only when non-null, so a granularity the edge leaves untouched
     * has no key at all rather than a null.
     */
    private static ObjectNode serializeCycleImpact(CycleImpact impact, ObjectMapper json) {
        var node = json.createObjectNode();
        node.put("assessed", impact.assessed());
        node.put("createsOrGrowsCycle", impact.createsOrGrowsCycle());
        if (impact.reason() != null) {
            node.put("reason", impact.reason());
        }
        if (impact.componentCycle() != null) {
            node.set("componentCycle", serializeResultingCycle(impact.componentCycle(), json));
        }
        if (impact.packageCycle() != null) {
            node.set("packageCycle", serializeResultingCycle(impact.packageCycle(), json));
        }
        return node;
    }

    /**
     * Writes the cycle's size, delta, tolerated flag and every name returned by cycle.nodes(); no
     * cap is applied here, so any limit on 'nodes' comes from whatever built the CycleImpact.
     */
    private static ObjectNode serializeResultingCycle(CycleImpact.ResultingCycle cycle, ObjectMapper json) {
        var node = json.createObjectNode();
        node.put("size", cycle.size());
        node.put("cyclicityDelta", cycle.cyclicityDelta());
        node.put("tolerated", cycle.tolerated());
        var nodes = json.createArrayNode();
        cycle.nodes().forEach(nodes::add);
        node.set("nodes", nodes);
        // An empty absorbs list drops the key instead of writing [], which matches the output
        // schema's "absent when the code was acyclic".
        if (!cycle.absorbs().isEmpty()) {
            // Existing cycles this one would swallow, so a grown cycle can be told apart from a newly formed one.
            var absorbs = json.createArrayNode();
            // Each absorbed cycle contributes only its size and tolerated flag, and entries keep
            // the order in which cycle.absorbs() yields them.
            for (CycleImpact.AbsorbedCycle prior : cycle.absorbs()) {
                var entry = json.createObjectNode();
                entry.put("size", prior.size());
                entry.put("tolerated", prior.tolerated());
                absorbs.add(entry);
            }
            node.set("absorbs", absorbs);
        }
        return node;
    }

    /**
     * An endpoint is reduced to its componentId and internal flag; nothing about artifacts is
     * included at this level, because placement is reported per .arc file in 'checked'.
     */
    private static ObjectNode serializeEndpoint(ResolvedEndpoint ep, ObjectMapper json) {
        var node = json.createObjectNode();
        node.put("componentId", ep.componentId());
        node.put("internal", ep.isInternal());
        return node;
    }

    /**
     * 'status' is the enum constant's name(), so values such as ALLOWED or DENIED_BY_RULES reach
     * the caller verbatim, and renaming a constant changes the wire format.
     */
    private static ObjectNode serializeVerdict(PerFileVerdict verdict, ObjectMapper json) {
        var node = json.createObjectNode();
        node.put("file", verdict.archFile());
        node.put("status", verdict.status().name());

        // Only endpoints placed in an artifact have a connector / interface route to report.
        if (verdict.fromAssignment().isInArtifact()) {
            // The from side reports its route under "connector" and the to side under "interface",
            // the same keys that outputSchema declares for the two placements.
            node.set("from", serializeAssignment(verdict.fromAssignment(), "connector", json));
        }
        if (verdict.toAssignment().isInArtifact()) {
            node.set("to", serializeAssignment(verdict.toAssignment(), "interface", json));
        }
        return node;
    }

    /**
     * routeKey is always written, either with the connector or interface name or as JSON null. An
     * endpoint inside an artifact but with no route therefore still shows the key, e.g.
     * {"artifact": "...", "connector": null}.
     */
    private static ObjectNode serializeAssignment(EndpointAssignment assignment, String routeKey, ObjectMapper json) {
        var node = json.createObjectNode();
        node.put("artifact", assignment.artifact());
        if (assignment.connectorOrInterface() != null) {
            node.put(routeKey, assignment.connectorOrInterface());
        } else {
            node.putNull(routeKey);
        }
        return node;
    }

    @Override
    public boolean readOnly() {
        return true;
    }

    @Override
    public String name() {
        // The description below refers to sibling tools by names of the same form (locate_fqn,
        // describe_artifact, rescan_sources, reload_all).
        return "check_proposed_dependency";
    }

    @Override
    public String description() {
        // The agent reads this text as the contract. It names the reply keys written by serialize,
        // serializeCycleImpact and call, so renaming a key there also requires updating this text
        // and outputSchema.
        return "Architecture guardrail: call this BEFORE introducing a dependency from one component to another. It answers TWO independent "
                + "questions about the same proposed edge: whether the architecture rules in the loaded .arc files permit it ('legal'), and what "
                + "it would do to the dependency cycles ('cycleImpact'). Both must come back clean before you write it. The second question is "
                + "answered from the dependency graph alone, so it is just as sharp on a project with no .arc file, where every rule verdict is "
                + "UNCONSTRAINED and 'legal' is always true. "
                + "Both endpoints are componentIds — Sonargraph physical-architecture filter names of the form '<module>/<path>' for internal "
                + "components (e.g. 'arctree-core/com/example/arctree/controller/TreeController') or 'External/<path>' for external types from the "
                + "JDK or libraries (e.g. 'External/java/sql/Connection'). The path is the source file's location relative to its module's source "
                + "root with the file extension stripped, expressed with forward slashes. For Java this coincides with the FQN's dots replaced by "
                + "slashes, so an agent holding a bare FQN can either translate by string substitution or call locate_fqn once and reuse the "
                + "filterName. For Java and Kotlin, the path of an 'External/' componentId is the JDK or library type's fully-qualified name with "
                + "dots replaced by slashes (e.g. 'java.sql.Connection' -> 'External/java/sql/Connection'). Other languages will use their own "
                + "convention when added. Hypothetical components (a class "
                + "about to be created that is not yet on disk) need no flag — pass the componentId you intend to create; the server detects "
                + "'not in the source index' from the prefix alone and evaluates the rules against the prospective path. "
                + "Sonargraph models a system as artifacts (named regions of code matched by include/exclude patterns) with interfaces "
                + "(declared inbound entry points) and connectors (declared outbound channels naming the interfaces they may reach). A "
                + "dependency from artifact A to artifact B is legal only if A has a connector whose reachable-interfaces include an interface "
                + "of B that contains the target component. "
                + "Returns legal=true only when EVERY loaded .arc file reports ALLOWED or UNCONSTRAINED; if any file reports DENIED_*, do NOT "
                + "add the dependency. The result carries: 'legal'; 'from' and 'to' (each the resolved {componentId, internal}); 'checked' "
                + "(one per-file entry per loaded .arc file with its 'file', 'status', and — when the endpoint is assigned — the 'from' "
                + "connector and 'to' interface route); when not legal, 'objecting_files' (the .arc files that denied it); and 'cycleImpact'. "
                + "Per-file verdict statuses: "
                + "ALLOWED — both endpoints sit inside artifacts and a connector→interface route permits the access. "
                + "UNCONSTRAINED — at least one endpoint is outside any artifact in this file, so the file does not constrain it. "
                + "DENIED_BY_RULES — both endpoints are inside artifacts but no connect rule permits the access. "
                + "DENIED_NO_ROUTE — endpoint is inside an artifact but not exposed by any interface/connector. "
                + "DENIED_BY_FROM_DEPRECATED / DENIED_BY_TO_DEPRECATED / DENIED_BY_BOTH_DEPRECATED — at least one "
                + "hypothetical endpoint matches a deprecated assignment; the architecture is signalling it should not grow new dependencies. "
                + "On any DENIED_* result, call describe_artifact on the from-endpoint's artifact to see which interfaces are reachable through "
                + "its connectors — those enumerate the legal alternative target components. "
                + "'cycleImpact' reports what the edge would do to the cycle picture, computed by assessing the graph WITH it exactly as a "
                + "rescan assesses the graph without it, so its numbers are the ones rescan_sources will report if you write it. It carries "
                + "'assessed' (false only when no successful scan has happened yet, with 'reason' saying so — that is 'cannot tell', NOT a "
                + "clearance), 'createsOrGrowsCycle', and one entry per affected granularity: 'componentCycle' and/or 'packageCycle', each "
                + "with 'size' (how many nodes the new cycle would contain — it absorbs everything on a path from the target back to the "
                + "source, so this is routinely far more than two), 'cyclicityDelta' (how much the ratchet metric would rise), 'tolerated', "
                + "and 'nodes' (its members, capped at 50 — compare with 'size' to detect truncation), and 'absorbs' — the cycles that "
                + "already exist and would be swallowed by this one, largest first, each with its 'size' and 'tolerated'. Read 'absorbs' "
                + "before reacting to 'size': a size of 43 with an absorbed cycle of 42 means you are adding ONE component to a tangle that "
                + "is already there, which is a different mistake from creating a 43-component tangle out of acyclic code. Its absence means "
                + "the code was acyclic and this edge is what tangles it — the serious case. Absorbing a 'tolerated' cycle discounts nothing "
                + "from cyclicityDelta, because a tolerated cycle scores 0 today. The two granularities are independent: two files in the "
                + "same package can close a component cycle without touching the package graph. If createsOrGrowsCycle is true, do NOT write "
                + "the dependency: cyclicity is a ratchet that may only fall. Depend on something already below you, invert the direction, or "
                + "extract the shared part — and if none of those is possible, tell the user the design has to change rather than writing the "
                + "edge. A 'tolerated' cycle with cyclicityDelta 0 is still a cycle you are creating: the configured tolerance decides what "
                + "the metric COUNTS, not what is structurally true, and a tolerated cycle still fuses its members into one rigid unit that "
                + "no file move can separate. The 'from' componentId must not start with 'External/' — external code is not modeled as a "
                + "dependency source. "
                + "'sourcesStale' is true when a source file has been added, removed or edited since the model was parsed. This tool does not "
                + "need a rescan to judge a HYPOTHETICAL new component (the componentId prefix alone says it is internal), but both endpoints "
                + "are otherwise placed via the model's index, so a component that has since MOVED can be judged under the artifact it used "
                + "to be in. When the flag is set and either endpoint already exists, rescan_sources before trusting the verdict. "
                + "'arcFileErrors' appears ONLY when a configured .arc file does not compile, as [{file, inForce, errors[]}]. With 'inForce' "
                + "PREVIOUS the file is still in 'checked', but its verdict comes from the version before the broken edit, which may not be "
                + "what the user now intends. With 'inForce' NONE the file is INACTIVE: it appears in neither 'checked' nor 'objecting_files', "
                + "so 'legal' is silent about every rule it holds — do not write a dependency its rules might forbid. Either way, tell the "
                + "user and show them the errors; reload_all once they have fixed the file.";
    }

    @Override
    public JsonNode inputSchema(ObjectMapper json) {
        // A single endpoint definition serves both arguments; each property gets its own deepCopy,
        // so the two never share a mutable subtree.
        var endpointDef = json.createObjectNode();
        endpointDef.put("type", "string");
        endpointDef.put(
                "description",
                "Component identifier in Sonargraph physical-architecture filter-name form: '<module>/<slash-path>' "
                        + "for internal or 'External/<slash-path>' for external types.");

        var schema = json.createObjectNode();
        schema.put("type", "object");
        var schemaProps = json.createObjectNode();
        schemaProps.set("from", endpointDef.deepCopy());
        schemaProps.set("to", endpointDef.deepCopy());
        schema.set("properties", schemaProps);
        // Both arguments are required here. call enforces the same rule at runtime and also
        // rejects values that are not strings.
        var schemaRequired = json.createArrayNode();
        schemaRequired.add("from");
        schemaRequired.add("to");
        schema.set("required", schemaRequired);
        return schema;
    }

    @Override
    public JsonNode outputSchema(ObjectMapper json) {
        // The endpoint sub-schema is built once and passed to both the 'from' and 'to' object
        // fields.
        var endpoint = JsonSchema.object(json, "One end of the proposed dependency.")
                .requiredField("componentId", "string", "its canonical id")
                .requiredField("internal", "boolean", "false for a JDK/library type");
        // Describes the object call returns. 'legal', 'sourcesStale' and the cycle flags are
        // declared with requiredField because call or serializeCycleImpact always writes them.
        // 'objecting_files', 'arcFileErrors' and the optional cycle entries are declared without
        // it because they are added only conditionally.
        return JsonSchema.object(json, "Whether a dependency you are about to write would be legal.")
                .requiredField(
                        "legal",
                        "boolean",
                        "true only when EVERY loaded .arc file allows it — do not write it when false")
                .objectField("from", endpoint, "the depending end")
                .objectField("to", endpoint, "the depended-upon end")
                .objectArray(
                        "checked",
                        JsonSchema.object(json, "One .arc file's verdict.")
                                .requiredField("file", "string", "the .arc file")
                                .requiredField(
                                        "status", "string", "ALLOWED, UNCONSTRAINED, or a DENIED_* reason")
                                .objectField(
                                        "from",
                                        JsonSchema.object(json, "the from-side placement")
                                                .field("artifact", "string", "its artifact")
                                                .field("connector", "string", "the connector used"),
                                        "how the from-side was resolved")
                                .objectField(
                                        "to",
                                        JsonSchema.object(json, "the to-side placement")
                                                .field("artifact", "string", "its artifact")
                                                .field("interface", "string", "the interface reached"),
                                        "how the to-side was resolved"),
                        "one verdict per loaded .arc file, in load order")
                .scalarArray("objecting_files", "string", "the .arc files that denied it, if any")
                .objectField(
                        "cycleImpact",
                        JsonSchema.object(
                                        json,
                                        "What writing this dependency would do to the cycle picture — the ratchet half of the "
                                                + "guardrail, independent of the .arc rules.")
                                .requiredField(
                                        "assessed",
                                        "boolean",
                                        "false only when no successful scan has happened yet: 'cannot tell', not a clearance")
                                .requiredField(
                                        "createsOrGrowsCycle",
                                        "boolean",
                                        "true means the endpoints end up in a cycle together — do not write it")
                                .field("reason", "string", "why it could not be assessed")
                                .objectField("componentCycle", resultingCycle(json), "the component cycle it would leave behind")
                                .objectField("packageCycle", resultingCycle(json), "the package cycle it would leave behind"),
                        "the cycle verdict; always present")
                .requiredField(
                        "sourcesStale",
                        "boolean",
                        "true means a source file has been added, removed or edited since the model was parsed, so this "
                                + "describes the code as it WAS: run rescan_sources first")
                .objectArray(
                        "arcFileErrors",
                        ReplySchemas.arcFileError(json),
                        "present ONLY when a configured .arc file does not compile: PREVIOUS means its verdict comes from "
                                + "the version before the broken edit, NONE means it was not consulted at all. Tell the user "
                                + "and show the errors")
                .build();
    }

    /** Schema of one resulting cycle in the cycle verdict. */
    private static JsonSchema resultingCycle(ObjectMapper json) {
        // Called twice per outputSchema, once for componentCycle and once for packageCycle, so
        // each field gets its own schema object.
        return JsonSchema.object(
                        json,
                        "The cycle the endpoints would be in once the edge is written — newly formed, or an existing "
                                + "one grown.")
                .requiredField(
                        "size",
                        "integer",
                        "how many nodes it would hold — it absorbs everything on a path from the target back to the "
                                + "source, so this is routinely far more than two")
                .requiredField("cyclicityDelta", "integer", "how much the cyclicity metric would rise")
                .requiredField(
                        "tolerated",
                        "boolean",
                        "true when the tolerance policy excuses it, so the metric stays flat — the cycle is real either way")
                .scalarArray("nodes", "string", "its members, capped at 50; compare with 'size' for truncation")
                .objectArray(
                        "absorbs",
                        JsonSchema.object(json, "A cycle that exists today and would be swallowed.")
                                .requiredField("size", "integer", "how many nodes it holds today")
                                .requiredField(
                                        "tolerated",
                                        "boolean",
                                        "if true it scores 0 today, so absorbing it discounts nothing from the delta"),
                        "the cycles this one would swallow, largest first; absent when the code was acyclic");
    }

    @Override
    public JsonNode call(JsonNode arguments, ObjectMapper json) {
        // arguments.get returns null for an absent key, which the check below treats the same as a
        // non-text value.
        JsonNode fromNode = arguments.get("from");
        JsonNode toNode = arguments.get("to");
        if (fromNode == null
                || !fromNode.isTextual()
                || toNode == null
                || !toNode.isTextual()) {
            // Thrown before the service is touched. Only presence and textual type are tested, so
            // an empty string still passes through to evaluateProposal.
            throw new IllegalArgumentException("'from' and 'to' are required and must be componentId strings");
        }
        // One service call yields both halves of the verdict; the rule half becomes the root node,
        // and the cycle half is attached to it under 'cycleImpact'.
        ProposalVerdict verdict = m_service.evaluateProposal(fromNode.asText(), toNode.asText());
        ObjectNode node = serialize(verdict.rules(), json);
        node.set("cycleImpact", serializeCycleImpact(verdict.cycles(), json));
        // The staleness flag is read after the evaluation, in a separate query, and is written on
        // every reply.
        node.put("sourcesStale", m_service.areSourcesStale());
        // Adding the 'arcFileErrors' key is delegated to RescanSourcesJson.putArcFileErrors, so
        // this reply uses the same error shape as that helper produces elsewhere.
        RescanSourcesJson.putArcFileErrors(node, m_service.arcFileErrors(), json);
        return node;
    }
}
