/*
 * Exposes a cycle-breaking analysis as a named, read-only tool. Clients discover it through its
 * name, a long usage description and two schemas built with Jackson. The input schema declares a
 * required string 'node' and an optional 'granularity' limited to 'component' or 'package'. The
 * output schema nests one shared cut-edge, cluster and projection shape at every level of the
 * reply. At run time, call validates both arguments, passes them to the injected service, and
 * converts the service's result to JSON.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Proposes how to break or shrink ONE dependency cycle group with the least effort — the concrete
 * cut that {@code list_cycles} deliberately does not attempt.
 *
 * <p>The tool is iterative by design: it proposes one step against one group, and re-running it on
 * the groups that remain is how a ball of mud gets untangled. Large groups are split rather than
 * broken exactly.
 */
public class AnalyzeCycleTool implements Tool {

    /**
     * The only collaborator: every analysis is delegated to it, and this class adds no state of
     * its own beyond this reference.
     */
    private final IToolService service;

    /**
     * The service is stored as given and first used in call, so what it must be able to do is
     * decided by that one call to analyzeCycle.
     */
    public AnalyzeCycleTool(IToolService service) {
        this.service = service;
    }

    /**
     * Tells the Tool contract that invoking this tool changes nothing: call only asks the service
     * for an analysis and converts the answer, and the description points clients to a separate
     * rescan_sources tool for refreshing data.
     */
    @Override
    public boolean readOnly() {
        return true;
    }

    /**
     * This identifier is how clients address the tool, and the descriptions here and in other
     * tools refer to tools by such names (list_cycles, rescan_sources), so renaming it means
     * updating every text that mentions 'analyze_cycle'.
     */
    @Override
    public String name() {
        return "analyze_cycle";
    }

    /**
     * The text is the client-facing manual for reading the reply: one proposed step per call, plus
     * the meaning of each optional block. Its field names must stay in step with outputSchema and
     * with what AnalyzeCycleJson emits, because the text is the only thing telling a caller how to
     * use 'remainingClusters', 'packageStep', 'alternative' and the rest.
     */
    @Override
    public String description() {
        return "Proposes how to break or shrink ONE dependency cycle group with the least effort — the "
                + "concrete cut that list_cycles deliberately does NOT compute. Give it any 'node' straight "
                + "out of a list_cycles group's 'nodes[]' (a componentId at component granularity, or a "
                + "package id at package granularity); a cycle is a strongly-connected group, so any member "
                + "identifies the whole group. Set 'granularity' ('component' or 'package', default "
                + "'component') to the namespace that 'node' came from. If 'node' is in no cycle at that "
                + "granularity the reply is just 'inCycle':false. It PROPOSES ONE STEP per call and you "
                + "iterate: apply the cut, rescan_sources, then re-run on the groups it leaves in "
                + "'remainingClusters'. Violation edges are removed FIRST (they should go anyway); if that "
                + "alone is good enough — it frees the group OR already cuts its cyclicity by at least the "
                + "improvement bar (~20%) — the 'strategy' is VIOLATIONS_ONLY and you stop there, recursing "
                + "on any 'remainingClusters'. Otherwise: a small group is fully BROKEN with a proven "
                + "minimum-weight cut ('exact':true); a large group is SPLIT to shrink it. 'ballOfMud':true "
                + "means this STEP is real work AND still will not finish the job — it costs more than 50 "
                + "dependency sites to apply and leaves a residue behind, so plan for a session rather than "
                + "a quick win, and consider checking with the user first. Either condition alone is fine: "
                + "an expensive step that reaches cyclicity 0 solved its group, and a cheap step that "
                + "leaves a residue is just the next small step. Removing violations never counts towards "
                + "the cost, so a VIOLATIONS_ONLY step is never flagged. A COMPONENT cycle that spans "
                + "several PACKAGES is answered differently, and better: it is condensed to its package "
                + "quotient (one node per package) and that far smaller graph is solved instead, so the "
                + "step comes back as a handful of PACKAGE RELATIONS to remove rather than a list of "
                + "unrelated edges — the layering your packages nearly have. 'strategy' is then "
                + "SPLIT_PACKAGES (shear the package cycle into smaller ones at its cheapest seam) or "
                + "BREAK_PACKAGES (remove the exact minimum set that leaves the package graph acyclic). "
                + "Which one you get is measured, not assumed: the seam wins only when it removes clearly "
                + "more cyclicity per dependency site, and the rejected option is returned in "
                + "'packageStep.alternative' so you can overrule it. On gradle's 92-component "
                + "dependency-management tangle this turns a 187-site ball-of-mud bisection into 3 package "
                + "relations / 12 sites for 72% of the cyclicity. 'packageStep' carries 'relations' (each "
                + "with the component edges behind it in 'components' — the actual work), "
                + "'packageCyclicityBefore'/'After', 'remainingPackageCycles' (the work-list for your "
                + "NEXT call), 'residueContained', and 'alternative'. READ 'residueContained' BEFORE "
                + "CHOOSING: it says whether every cycle left over sits inside a single package. A "
                + "contained residue is a set of self-contained knots you can finish one at a time; an "
                + "uncontained one is the same problem again, one size smaller. The cyclicity numbers hide "
                + "this, and it is often the real difference between the two options — on gradle's "
                + "92-component dependency-management cycle the recommended shear leaves 2 tangles still "
                + "spanning 7 and 3 packages, while the pricier full break leaves 3 cycles each inside ONE "
                + "package, the largest small enough to then be broken optimally. 'alternative' reports its "
                + "own residue too, so you can compare, and carries 'equivalentToChosen': TRUE means the "
                + "two routes reach the same cyclicity, the same package quotient and the same residue "
                + "shape, and differ only in WHICH dependencies they cut. Then this is not a "
                + "recommendation and you should not read it as one -- pick the direction that matches the "
                + "layering you want, not the one listed first. The step stops at the package level ON "
                + "PURPOSE: cycles left inside a single package are a separate, later step, and improving "
                + "the package structure is worth doing on its own. Reply: "
                + "'strategy', 'exact', 'ballOfMud', 'size', 'tolerated', 'cyclicityBefore'/'cyclicityAfter' " +
                "and 'improvementFraction' (how much of this group's n-squared the cut removes \u2014 near 0 " +
                "means little to gain, judge whether the effort is worth it), 'breaksWithViolationsAlone', " +
                "'violationEdges' and "
                + "'violationEdges' are removed FIRST and FOR FREE, and that means what it says: an edge is listed there only "
                + "when ALL of it breaks a rule, so cutting it costs you nothing you were not already going "
                + "to do. A PACKAGE relation aggregates many component pairs and is usually a mixture -- it "
                + "is then an ordinary cut carrying "
                + "'violatingSites', the number of its sites that break a rule. Read that rather than "
                + "'sites' when deciding what the fix is: a 121-site q2 -> util relation with 8 violating "
                + "sites needs 8 dependencies rerouted, not 121, and the rest is legal traffic that a cut "
                + "would have to find another home for. The cut is CHOSEN on that same "
                + "basis: a relation is priced by its legal sites only, since its violating ones go anyway, "
                + "so a mixed relation can be proposed over a lighter legal one -- 'sites' still reports "
                + "the full count, so a proposed cut may look heavier than one it beat. Between equally "
                + "priced cuts the one removing more violations wins. That holds for a violating "
                + "EXTENDS or IMPLEMENTS too -- it goes anyway; LEGAL inheritance keeps its full price. "
                + "'additionalEdges' (the cuts \u2014 for a package step, the component edges its relations expand into, " +
                "so this stays the actionable list either way: each with "
                + "'from','to','sites' (the weight = effort to remove),'violation','kinds','lines' \u2014 at "
                + "package granularity also 'components', the component-level edges it expands into), and "
                + "'remainingClusters' (the residual groups to recurse on). 'inheritanceFreeCut' appears "
                + "ONLY when the proposed cut severs a LEGAL EXTENDS or IMPLEMENTS (a violating one goes "
                + "anyway, so it is no hierarchy change to avoid), and offers a second cut that does not "
                + "({'sites','extraSites','cyclicityAfter','edges'}). Severing inheritance is a different "
                + "KIND of work from deleting call sites -- you are changing a type hierarchy -- and it is "
                + "not expressible as a weight: measured across gradle's flagged cycles, avoiding it cost "
                + "anywhere from nothing to 430 extra dependency sites depending on the cycle, so no "
                + "single multiplier could be right and the tool prices both instead. Read 'extraSites': "
                + "when it is small, prefer the inheritance-free cut; when it is large, severing the "
                + "inheritance is probably the honest fix and the type hierarchy is where the cycle really "
                + "lives. A NEGATIVE 'extraSites' means the alternative is also cheaper -- take it, no "
                + "trade-off exists (that happens because a large group is split heuristically rather than "
                + "solved, so constraining the search can find a better answer). When the field is absent "
                + "the proposed cut already touches no inheritance. 'parentPackageStep' appears for ANY package cycle that has a coarser grouping to climb to -- not only large ones. It is the same "
                + "move packageStep makes for a component cycle, one rung up the hierarchy: the packages "
                + "are grouped by their first 'groupDepth' path segments and THAT graph is cut, so the "
                + "step is a handful of subsystem relations instead of dozens of unrelated package ones. "
                + "Measured on jPOS this turned a 22-relation, 424-site shear into a 16-relation, 260-site "
                + "break reaching cyclicity 28 with a CONTAINED residue; on gradle, 100 relations and 1057 "
                + "sites became 6 relations and 492. Prefer it when present, and read 'residueContained' "
                + "-- a contained residue means what is left are self-contained knots inside single groups, "
                + "each solvable on its own, rather than the same tangle one size smaller. It is offered "
                + "even when the flat answer is 'exact', because optimal and ACHIEVABLE are different "
                + "properties: an exact break is optimal on cyclicity and says nothing about whether "
                + "anyone will do it. On gradle a 14-package cycle the solver breaks perfectly costs 80 "
                + "dependency sites while one condensed relation costs 7. Compare the two costs and pick "
                + "-- shaving a subsystem off the outside is often the step that actually gets landed, and "
                + "'projection' says where that path leads. "
                + "'cheapestSeam' is the thinnest SINGLE relation whose removal decomposes the group at "
                + "all. It is a DIFFERENT question from the proposed cut, not a rival answer: the cut "
                + "optimises cyclicity gain per site and discards seams below a 20% improvement bar, so a "
                + "one-site relation that peels one package off an 84-package group -- a one-file fix, and "
                + "often the only place a human can start -- is exactly what it throws away. Read it the "
                + "negative way too: if the seam is somewhere else entirely, the relation you were about "
                + "to refactor was never what held the group together. 'alternative' ENUMERATES the route it did not take -- 'relations' is a list, not a count, " +
                "each with from/to/sites/kinds/violatingSites -- and carries its own 'projection'. Read " +
                "the kinds before choosing: 250 sites over twelve relations is twelve mechanical import " +
                "changes or two type-hierarchy rewrites, and cost alone cannot tell you which. The nested " +
                "'components' breakdown is deliberately omitted there (the route you ARE taking already " +
                "carries it); its absence is a decision, not a gap. A step's 'projection' ({steps, sites, "
                + "complete}) says how many steps it is the FIRST OF and what they cost in TOTAL -- read " +
                "it before judging a cheap step. A 2-site step moving cyclicity 6400 to 6241 reads like a "
                + "nibble next to an 'alternative' that finishes in one 657-site move; it is actually step "
                + "1 of 5 totalling 670, a 1% premium for having the work in five reviewable pieces instead " +
                "of one. Compare 'projection.sites' with 'alternative.sites' to make that trade honestly: " +
                "several small steps are usually easier to land than one big one, and this says what the " +
                "small path really costs. 'complete' false means the projection was cut short, so the " +
                "numbers are lower bounds and the path is NOT known to converge -- a reason to prefer the " +
                "one-shot alternative. Two per-relation fields appear only when they have something to say. " +
                "'inheritanceSites' counts how many of " +
                "a relation's sites are EXTENDS/IMPLEMENTS -- sum it over the cut to learn how much of the " +
                "work is reshaping a type hierarchy rather than retyping call sites, which 'sites' alone " +
                "cannot tell you. " +
                "'unconstrainedByRules' is TRUE when .arc rules are loaded and STILL cannot judge the " +
                "relation, because every dependency behind it runs inside a single artifact. Read that as: " +
                "direction has not been considered here. Rules being loaded does not mean they cover the " +
                "region you are cutting -- on a real project every relation of an 11-relation cut sat " +
                "inside one artifact, so not one of the project's 22 violations touched it, and seven of " +
                "the eleven pointed the architecturally NATURAL way. When you see this, the cut is a " +
                "cyclicity answer and not an architectural one; judge direction yourself, or give the " +
                "rules something to say about that region. Edge weight is the number of dependency SITES (5 one-site edges are easier to cut than 1 twenty-site " +
                "edge), and cuts prefer crossing package boundaries over splitting a package. The weight " +
                "measures SITES, not architectural wrongness: the cheapest cut may be the wrong DIRECTION " +
                "to cut, leaving a lower-level package depending on a higher-level one. Judge direction " +
                "yourself -- and note that with .arc rules loaded the server can judge it FOR you, " +
                "since 'violationEdges' are then known inversions and are removed first. " +
                "Static source deps only, component/package granularity. Reflects the last scan; run " +
                "rescan_sources after editing sources.";
    }

    /**
     * Built node by node rather than through the JsonSchema builder that outputSchema uses. The
     * result is {type: object, properties: {node, granularity}, required: [node]}.
     */
    @Override
    public JsonNode inputSchema(ObjectMapper json) {
        // The root object of the input schema. Its keys are added in order, so the serialized
        // schema reads type, properties, required.
        ObjectNode schema = json.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = json.createObjectNode();
        // 'node' is typed only as a string with no pattern, so checking that it is a real
        // component or package id is left to the service, not to the schema or to requiredString.
        ObjectNode node = json.createObjectNode();
        node.put("type", "string");
        node.put(
                "description",
                "Any node from a list_cycles group's 'nodes[]' — a componentId ('<module>/<path>') at "
                        + "component granularity, or a package id at package granularity.");
        props.set("node", node);
        // The enum values here must match the two literals parseGranularity accepts. If a value is
        // added here but not there, calls that pass schema validation will still be rejected with
        // IllegalArgumentException.
        ObjectNode granularity = json.createObjectNode();
        granularity.put("type", "string");
        ArrayNode granularityEnum = json.createArrayNode();
        granularityEnum.add("component");
        granularityEnum.add("package");
        granularity.set("enum", granularityEnum);
        // The stated default is enforced in parseGranularity, not by the schema. That is why
        // 'granularity' is left out of the required array below.
        granularity.put("description", "The namespace 'node' belongs to. Default 'component'.");
        props.set("granularity", granularity);
        schema.set("properties", props);
        // Only 'node' is required. An argument object of {"node": "m/a"} is complete and resolves
        // to component granularity.
        ArrayNode required = json.createArrayNode();
        required.add("node");
        schema.set("required", required);
        return schema;
    }

    /**
     * Describes the reply in layers. Three keys are required at the top because even a node that
     * sits in no cycle echoes node and granularity and reports inCycle. Every other top-level key
     * is declared with field or objectField and may be absent. The helper methods below are called
     * once per place their shape is nested, so a change to cutEdge or cluster changes every list
     * that uses them.
     */
    @Override
    public JsonNode outputSchema(ObjectMapper json) {
        // The three top-level requiredField calls cover exactly what a negative answer still
        // carries. For example, a node in no cycle at package granularity comes back as node,
        // granularity 'package' and inCycle false, and nothing else.
        return JsonSchema.object(json, "One proposed step against one cycle group.")
                .requiredField("node", "string", "the queried node, echoed back")
                .requiredField("granularity", "string", "'component' or 'package'")
                .requiredField("inCycle", "boolean", "false when the node is in no cycle here")
                .field("size", "integer", "the cycle group's size")
                .field("tolerated", "boolean", "whether the tolerance policy excuses this cycle")
                .field("strategy", "string", "VIOLATIONS_ONLY, BREAK, SPLIT, SPLIT_PACKAGES or BREAK_PACKAGES"
                        + " \u2014 the last two answer a multi-package cycle via its quotient")
                .field("exact", "boolean", "true for a proven-minimum cut")
                .field("ballOfMud", "boolean", "true when this step costs real work (more than 50 dependency "
                        + "sites) and still leaves a residue behind")
                .field("cyclicityBefore", "integer", "the group's cyclicity before the cut")
                .field("cyclicityAfter", "integer", "and after it")
                .field("improvementFraction", "number", "fraction of the cyclicity removed")
                .field(
                        "breaksWithViolationsAlone",
                        "boolean",
                        "removing the violation edges was already good enough")
                .objectArray("violationEdges", cutEdge(json), "violation edges \u2014 removed first, for free")
                .objectArray(
                        "additionalEdges",
                        cutEdge(json),
                        "the cuts to make; for a package step, the component edges its relations expand into")
                .objectArray("remainingClusters", cluster(json), "residual component cycles to recurse on")
                .objectField(
                        "packageStep", packageStep(json), "present only for a component cycle spanning several packages")
                .objectField(
                        "parentPackageStep",
                        JsonSchema.object(json, "A package cycle attacked through its own PARENT packages.")
                                .requiredField(
                                        "groupDepth", "integer", "how many path segments define a group")
                                .objectArray("relations", cutEdge(json), "the group relations to remove")
                                .requiredField(
                                        "groupCyclicityBefore", "integer", "the quotient's cyclicity before the step")
                                .requiredField("groupCyclicityAfter", "integer", "and after it")
                                .objectArray(
                                        "remainingGroupCycles",
                                        cluster(json),
                                        "the group cycles left \u2014 the work-list for the NEXT step")
                                .requiredField(
                                        "residueContained",
                                        "boolean",
                                        "whether every cycle left sits inside a single group")
                                .objectField(
                                        "projection", projection(json), "how many steps this one opens, and their total cost")
                                .objectField(
                                        "alternative",
                                        JsonSchema.object(json, "The option passed over.")
                                                .requiredField("strategy", "string", "SPLIT/BREAK_PACKAGES")
                                                .objectArray(
                                                        "relations",
                                                        cutEdge(json),
                                                        "the relations it would cut, enumerated; omits "
                                                                + "the nested 'components' breakdown "
                                                                + "by design")
                                                .requiredField("sites", "integer", "what it would cost")
                                                .requiredField(
                                                        "cyclicityAfter",
                                                        "integer",
                                                        "resulting PACKAGE cyclicity")
                                                .requiredField(
                                                        "groupCyclicityAfter",
                                                        "integer",
                                                        "resulting group (parent-package) cyclicity")
                                                .objectArray(
                                                        "remainingGroupCycles",
                                                        cluster(json),
                                                        "what IT would leave behind")
                                                .requiredField(
                                                        "residueContained",
                                                        "boolean",
                                                        "whether ITS residue is contained")
                                                .objectField(
                                                        "projection",
                                                        projection(json),
                                                        "where ITS path leads, on the same terms"),
                                        "the route not taken, costed the same way"),
                        "present only for a PACKAGE cycle too large to solve exactly")
                .objectField(
                        "cheapestSeam",
                        cutEdge(json),
                        "the thinnest single relation whose removal decomposes the group at all"
                                + " \u2014 'how close is this to splitting', which no other field"
                                + " answers. Absent for a 2-cycle, where the proposed cut already"
                                + " says it")
                .objectField(
                        "inheritanceFreeCut",
                        JsonSchema.object(json, "A second cut severing no EXTENDS/IMPLEMENTS relation.")
                                .requiredField("sites", "integer", "its total dependency sites")
                                .requiredField(
                                        "extraSites",
                                        "integer",
                                        "sites minus the proposed cut's"
                                                + "; NEGATIVE means it is also cheaper, in which case"
                                                + " it is simply the better plan")
                                .requiredField(
                                        "cyclicityAfter", "integer", "the group's cyclicity if these are applied instead")
                                .objectArray("edges", cutEdge(json), "the inheritance-free cuts"),
                        "present ONLY when the proposed cut severs a subclass or implemented interface")
                .build();
    }

    /**
     * A three-key summary that is nested four times: under packageStep, under its alternative,
     * under parentPackageStep and under that block's alternative. All three keys are required
     * wherever a projection appears.
     */
    private static JsonSchema projection(ObjectMapper json) {
        // steps counts the current step too. A path reported as 5 steps is this step followed by
        // four more, and 'sites' totals all five.
        return JsonSchema.object(json, "The whole path this step opens, not just this step.")
                .requiredField("steps", "integer", "how many steps, including this one, reach an acyclic quotient")
                .requiredField("sites", "integer", "their total dependency sites \u2014 compare"
                        + " with alternative.sites, the one-shot cost")
                .requiredField(
                        "complete",
                        "boolean",
                        "false when the projection was cut short, so both numbers are lower bounds and this"
                                + " path is NOT known to converge");
    }

    /**
     * The common shape for any dependency to cut, at component or package level. Package-level
     * relations fill in the optional mixture and inheritance counts and the nested 'components'
     * list. Several lists above reuse it, including both alternatives, the seam and the
     * inheritance-free cut.
     */
    private static JsonSchema cutEdge(ObjectMapper json) {
        return JsonSchema.object(json, "One dependency to remove.")
                .requiredField("from", "string", "the depending component or package")
                .requiredField("to", "string", "the depended-upon component or package")
                .requiredField("sites", "integer", "dependency sites behind it \u2014 the effort to remove")
                .field(
                        "violatingSites",
                        "integer",
                        "present only when the relation is a MIXTURE: how many of "
                                + "'sites' break a rule. A package relation aggregates many component "
                                + "pairs, so 8 illegal sites among 113 legal ones is normal"
                                + " \u2014 and it is 8 you have to fix, not 121")
                .field(
                        "inheritanceSites",
                        "integer",
                        "present only when some of 'sites' are an EXTENDS or IMPLEMENTS: how many. A "
                                + "package relation aggregates, so '32 sites, 1 an extends' is the fact "
                                + "— and summed over a cut it tells you how much is retyping call sites "
                                + "and how much is reshaping a type hierarchy")
                .field(
                        "unconstrainedByRules",
                        "boolean",
                        "present only when TRUE: .arc rules ARE loaded and still cannot judge this relation, "
                                + "because every dependency behind it runs between components of the same "
                                + "artifact. Direction has NOT been considered for it, however much the "
                                + "presence of violationEdges may suggest otherwise")
                .requiredField(
                        "violation",
                        "boolean",
                        "whether ALL of it is an architecture violation, and so free to cut"
                                + " \u2014 those dependencies were going to be removed anyway. False for"
                                + " a package relation that merely CONTAINS violations; see 'violatingSites'")
                .scalarArray("kinds", "string", "the dependency kinds realizing it")
                .scalarArray("lines", "integer", "the source lines in 'from'")
                .objectArray(
                        "components",
                        componentDep(json),
                        "for a package-level edge, the component edges it expands into");
    }

    /**
     * The innermost shape: a component pair and the lines to edit, with no sites or flags. Any
     * weight or violation status therefore belongs to the enclosing package relation.
     */
    private static JsonSchema componentDep(ObjectMapper json) {
        return JsonSchema.object(json, "A component dependency behind a package relation.")
                .requiredField("from", "string", "the depending component")
                .requiredField("to", "string", "the depended-upon component")
                .scalarArray("lines", "integer", "the source lines to edit");
    }

    /**
     * The shape of every residual cycle list (remainingClusters, remainingPackageCycles and
     * remainingGroupCycles). A residual group is reported only by its size and member ids, which
     * can be passed straight back as 'node' on a later call.
     */
    private static JsonSchema cluster(ObjectMapper json) {
        return JsonSchema.object(json, "A residual cycle group.")
                .requiredField("size", "integer", "how many nodes it has")
                .scalarArray("nodes", "string", "its members");
    }

    /**
     * The component-cycle answer expressed in package terms. Its 'alternative' is optional and, by
     * its own description, absent when the quotient was too large to solve exactly. When present,
     * it carries 'equivalentToChosen' plus both component and package cyclicity after the cut.
     */
    private static JsonSchema packageStep(ObjectMapper json) {
        return JsonSchema.object(json, "The step expressed as package relations.")
                .objectArray(
                        "relations",
                        cutEdge(json),
                        "the package relations to remove, each naming the component edges behind it")
                .requiredField(
                        "packageCyclicityBefore", "integer", "package cyclicity before the step")
                .requiredField("packageCyclicityAfter", "integer", "and after it")
                .objectArray("remainingPackageCycles", cluster(json), "the work-list for your NEXT call")
                .requiredField(
                        "residueContained",
                        "boolean",
                        "whether every cycle left sits INSIDE a single package \u2014 a contained residue"
                                + " is a set of self-contained knots each solvable on its own, an"
                                + " uncontained one is the same problem again one size smaller")
                .objectField(
                        "alternative",
                        JsonSchema.object(json, "The option the policy passed over.")
                                .requiredField("strategy", "string", "SPLIT_PACKAGES or BREAK_PACKAGES")
                                .objectArray(
                                        "relations",
                                        cutEdge(json),
                                        "the relations it would cut \u2014 enumerated, not counted,"
                                                + " because a route you cannot inspect is not one you can"
                                                + " choose. Carries 'kinds' and 'violatingSites'; omits the"
                                                + " nested 'components' breakdown, which the route you ARE"
                                                + " taking already provides")
                                .requiredField("sites", "integer", "what it would cost")
                                .requiredField("cyclicityAfter", "integer", "resulting component cyclicity")
                                .requiredField("packageCyclicityAfter", "integer", "resulting package cyclicity")
                                .objectArray("remainingPackageCycles", cluster(json), "what IT would leave behind")
                                .requiredField(
                                        "residueContained",
                                        "boolean",
                                        "whether ITS residue is contained \u2014 often the real difference"
                                                + " between the two options, and one the cyclicity numbers hide")
                                .requiredField(
                                        "equivalentToChosen",
                                        "boolean",
                                        "true when the two routes match on cyclicity, package quotient and"
                                                + " residue shape, and differ only in WHICH dependencies they"
                                                + " cut. Then the chosen one is not a recommendation \u2014 pick"
                                                + " by direction")
                                .objectField(
                                        "projection",
                                        projection(json),
                                        "where ITS path leads, on the same terms"),
                        "absent when the quotient was too large to solve exactly")
                .objectField(
                        "projection", projection(json), "how many steps this one opens, and their total cost");
    }

    /**
     * Validation order matters for error reporting. 'node' is checked first, so a call missing
     * both arguments reports only the 'node' problem, and neither check reaches the service unless
     * both pass.
     */
    @Override
    public JsonNode call(JsonNode arguments, ObjectMapper json) {
        // Throws IllegalArgumentException for a missing, null or non-string 'node', so the service
        // never receives a null id from this path.
        String node = requiredString(arguments, "node");
        String granularity = parseGranularity(arguments);
        // The same ObjectMapper used for the schemas converts the service's result, so the reply
        // node and the schemas come from one Jackson configuration.
        return AnalyzeCycleJson.toNode(service.analyzeCycle(node, granularity), json);
    }

    /**
     * Accepts only a JSON string node. A number such as 5 or a boolean is rejected rather than
     * coerced, even though asText would convert it, because isTextual is false for those types.
     */
    private static String requiredString(JsonNode arguments, String field) {
        // A null arguments object is handled like an absent field, so a call with no arguments at
        // all ends in the same IllegalArgumentException.
        JsonNode node = arguments == null ? null : arguments.get(field);
        // Jackson's get returns a NullNode for an explicit JSON null, and isTextual is false for
        // it, so {"node": null} fails here just like a missing key.
        if (node == null || !node.isTextual()) {
            throw new IllegalArgumentException("'" + field + "' is required and must be a string");
        }
        // For a textual node, asText returns the string unchanged, with no trimming, so
        // surrounding whitespace reaches the service as part of the id.
        return node.asText();
    }

    /**
     * Resolves the optional granularity to one of exactly two literals. A missing key, an explicit
     * null or a null arguments object yields 'component'. A non-string value or any other string
     * raises IllegalArgumentException.
     */
    private static String parseGranularity(JsonNode arguments) {
        JsonNode node = arguments == null ? null : arguments.get("granularity");
        // Unlike requiredString, an explicit JSON null is treated as absent here. {"node": "m/a",
        // "granularity": null} therefore proceeds with 'component'.
        if (node == null || node.isNull()) {
            return "component";
        }
        // The type check comes before the value check, so a number gets the generic 'must be a
        // string' message rather than one quoting its value.
        if (!node.isTextual()) {
            throw new IllegalArgumentException("'granularity' must be a string: 'component' or 'package'");
        }
        String value = node.asText();
        // The comparison is exact and case-sensitive. 'Package' or ' package' is rejected, and the
        // message quotes the value received so the caller can see why.
        if (!value.equals("component") && !value.equals("package")) {
            throw new IllegalArgumentException("'granularity' must be 'component' or 'package' (was '" + value + "')");
        }
        // The returned value is one of the same two literals the input schema's enum lists, and it
        // is passed through to the service unchanged.
        return value;
    }
}
