/*
 * Builds the JSON output schemas that describe the tools' replies, as static factory methods over
 * the JsonSchema builder. Every method takes the same ObjectMapper and hands it to each nested
 * builder, so a reply schema is put together bottom-up. Violation rows feed violation groups,
 * groups and cyclicity deltas feed the detailed and summary diffs, and those diffs feed the rescan
 * and baseline-change replies. Each call builds fresh JsonSchema objects, so a shape used in two
 * places is constructed twice rather than shared. The class keeps no state, so the methods can be
 * called in any order.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The output schemas of the tools' replies, built with {@link JsonSchema}.
 */
final class ReplySchemas {
    /**
     * Only static factories live here, and the private constructor keeps the class from being
     * instantiated.
     */
    private ReplySchemas() {}

    // ---- shared shapes ----------------------------------------------------

    static JsonSchema violation(ObjectMapper json) {
        // A row under violationGroup. Unlike dependency, it carries the artifacts on both sides
        // and a verdict. toArtifact is added with field rather than requiredField, matching its
        // description that it is absent when the target is unassigned.
        return JsonSchema.object(json, "One illegal dependency under the group's .arc file.")
                .requiredField("from", "string", "the offending component")
                .requiredField("to", "string", "what it illegally depends on")
                .requiredField("fromArtifact", "string", "the artifact the offender is assigned to")
                .field("toArtifact", "string", "the target's artifact; absent when unassigned")
                .requiredField("verdict", "string",
                        "which kind of denial (a DENIED_* status); it varies within one file, "
                        + "which is why it is on the row rather than hoisted to the group")
                .scalarArray("kinds", "string", "the dependency kinds realizing it")
                .scalarArray("lines", "integer", "the source lines in 'from' where it occurs");
    }

    /**
     * Violations are grouped by the {@code .arc} file that denies them, which is named once
     * per group rather than on every row.
     */
    static JsonSchema violationGroup(ObjectMapper json) {
        // Wraps violation rows so that arcFile is named once per group. violation(json) is called
        // anew each time, so every group schema gets its own row schema, and snapshotDetail calls
        // this twice: once for added violations and once for removed ones.
        return JsonSchema.object(json, "The violations under one .arc file.")
                .requiredField("arcFile", "string",
                        "the .arc file whose rules these break. Files are evaluated "
                        + "independently, so the same dependency can be legal under one and "
                        + "illegal under another")
                .objectArray("violations", violation(json), "one entry per illegal dependency");
    }

    /**
     * A shared row shape for plain dependencies that takes the caller's description. cycle uses it
     * for the dependencies inside a cycle.
     */
    static JsonSchema dependency(ObjectMapper json, String description) {
        return JsonSchema.object(json, description)
                .requiredField("from", "string", "the depending component or package")
                .requiredField("to", "string", "the depended-upon component or package")
                .requiredField("violation", "boolean", "true when this dependency is ALSO a violation")
                .scalarArray("kinds", "string", "the dependency kinds realizing it")
                .scalarArray("lines", "integer", "the source lines in 'from'");
    }

    /**
     * Describes one strongly-connected group. reason is added with field, matching its description
     * that it appears only for tolerated groups. deps nests dependency rows, whose violation flag
     * marks the ones that also break a rule.
     */
    static JsonSchema cycle(ObjectMapper json) {
        return JsonSchema.object(json, "One strongly-connected group.")
                .requiredField("module", "string", "the module it lives in")
                .requiredField("size", "integer", "how many nodes it has")
                .requiredField("tolerated", "boolean", "whether the tolerance policy excuses it")
                .field("reason", "string", "why it is tolerated; present only when it is")
                .scalarArray("nodes", "string", "the componentIds or package ids in the group")
                .objectArray("deps", dependency(json, "A dependency inside the cycle."),
                        "ALL dependencies participating in the cycle — NOT a cut set");
    }

    /**
     * One ratchet figure at two points in time, reused for component and package cyclicity in both
     * diff shapes. For example, baseline 7 and current 5 give delta 5 - 7 = -2, which keeps the
     * never-positive rule, while current 9 would give +2.
     */
    static JsonSchema cyclicityDelta(ObjectMapper json, String description) {
        return JsonSchema.object(json, description)
                .requiredField("baseline", "integer", "the value at the comparison point")
                .requiredField("current", "integer", "the value now")
                .requiredField("delta", "integer", "current minus baseline; must never be positive");
    }

    /**
     * The detailed diff: violation groups, capped lists of removed violations and problematic
     * additions, cyclicity deltas, added modules, and the nodes joining or leaving cycles.
     */
    static JsonSchema snapshotDetail(ObjectMapper json, String description) {
        // Builds the detail diff, which lists entries rather than counting them. Added violations
        // get no total field because their description says they are never capped. Removed
        // violations and problematic additions each pair a required total with a list capped at 50
        // rows. For example, 120 resolved violations give removedViolationsTotal 120 and at most
        // 50 rows spread across the groups.
        JsonSchema diff = JsonSchema.object(json, description)
                .objectArray("addedViolationsByArcFile", violationGroup(json),
                        "violations that appeared, grouped by .arc file — must stay empty, "
                        + "and never capped for that reason")
                .requiredField("removedViolationsTotal", "integer",
                        "how many violations were resolved; the groups below carry at most "
                        + "the first 50 of them (rows, not groups)")
                .objectArray("removedViolationsByArcFile", violationGroup(json),
                        "violations that were resolved, grouped by .arc file")
                .objectField("componentCyclicity",
                        cyclicityDelta(json, "component cyclicity"), "the ratchet")
                .objectField("packageCyclicity",
                        cyclicityDelta(json, "package cyclicity"), "the ratchet")
                // PROBLEMATIC additions only: a dependency is listed because it breaks a rule or
                // lands in a cycle. New coupling that does neither is the project growing.
                .requiredField("problematicAddedDependenciesTotal", "integer",
                        "how many newly appeared dependencies are violations or sit inside a "
                        + "cycle; the list below carries at most the first 50 of them")
                .objectArray("problematicAddedDependencies", addedDependency(json),
                        "new dependencies that break a rule or land in a cycle, violations "
                        + "first. New couplings that do neither are not listed — that is just "
                        + "the project growing, and on a first scan it is every dependency there is")
                .scalarArray("addedModules", "string",
                        "modules in scope now that the comparison point never covered; everything "
                        + "inside them reads as added above, and is growth, not a regression");
        // Appends four node lists per granularity, eight in all, named by prefixing the
        // granularity. Component comes first, giving componentCyclesJoined, componentCyclesLeft,
        // componentToleratedCyclesJoined and componentToleratedCyclesLeft, then the same four with
        // package. The loop discards each call's return value and returns diff, so it counts on
        // the calls adding to diff in place.
        for (String granularity : new String[] {"component", "package"}) {
            diff.scalarArray(granularity + "CyclesJoined", "string",
                    "nodes that joined a flagged " + granularity + " cycle");
            diff.scalarArray(granularity + "CyclesLeft", "string",
                    "nodes that left a flagged " + granularity + " cycle");
            // Tolerated cycles get their own lists apart from flagged ones, so that, as the
            // description says, they are reported without feeding the ratchet.
            diff.scalarArray(granularity + "ToleratedCyclesJoined", "string",
                    "nodes that joined a TOLERATED " + granularity + " cycle — information, not ratchet input");
            diff.scalarArray(granularity + "ToleratedCyclesLeft", "string",
                    "nodes that left a tolerated " + granularity + " cycle");
        }
        // Returned only after the loop, so the granularity fields come after the fixed ones in
        // building order.
        return diff;
    }

    /**
     * The summary diff: plain counts and deltas, never a list; the entries behind a count
     * come from {@code list_baseline_changes}.
     */
    static JsonSchema snapshotSummary(ObjectMapper json, String description) {
        // Mirrors snapshotDetail with counts in place of lists, so it holds no violation or
        // dependency rows. Its count fields take a Count suffix where the detail diff uses Total
        // or a list. For example, problematicAddedDependenciesCount matches
        // problematicAddedDependenciesTotal, and addedModulesCount matches the addedModules list.
        JsonSchema diff = JsonSchema.object(json, description)
                .requiredField("addedViolationsCount", "integer",
                        "how many violations appeared — list_baseline_changes has them")
                .requiredField("removedViolationsCount", "integer",
                        "how many were resolved")
                .objectField("componentCyclicity",
                        cyclicityDelta(json, "component cyclicity"), "the ratchet")
                .objectField("packageCyclicity",
                        cyclicityDelta(json, "package cyclicity"), "the ratchet")
                .requiredField("problematicAddedDependenciesCount", "integer",
                        "how many newly appeared dependencies break a rule or sit inside a cycle")
                .requiredField("addedModulesCount", "integer",
                        "how many modules in scope now the baseline never covered; their share "
                        + "of the counts above is growth, not a regression — list_baseline_changes "
                        + "names them");
        // Produces the same four cycle figures per granularity as the detail loop, each with Count
        // appended and added as a required integer, for example packageToleratedCyclesLeftCount.
        // The return values are discarded here as well.
        for (String granularity : new String[] {"component", "package"}) {
            diff.requiredField(granularity + "CyclesJoinedCount", "integer",
                    "how many nodes joined a flagged " + granularity + " cycle");
            diff.requiredField(granularity + "CyclesLeftCount", "integer",
                    "how many nodes left a flagged " + granularity + " cycle");
            diff.requiredField(granularity + "ToleratedCyclesJoinedCount", "integer",
                    "how many joined a TOLERATED " + granularity + " cycle — information, not ratchet input");
            diff.requiredField(granularity + "ToleratedCyclesLeftCount", "integer",
                    "how many left a tolerated " + granularity + " cycle");
        }
        return diff;
    }

    /**
     * The row shape for problematicAddedDependencies in the detail diff. Together with
     * isViolation, its two separate cycle flags, one per granularity, say why the entry was
     * listed. Its rule flag is keyed isViolation, while dependency rows use violation.
     */
    static JsonSchema addedDependency(ObjectMapper json) {
        return JsonSchema.object(json, "A dependency that did not exist at the comparison point.")
                .requiredField("from", "string", "the depending component")
                .requiredField("to", "string", "the depended-upon component")
                .requiredField("isViolation", "boolean", "true is a regression to back out")
                .requiredField("inComponentCycle", "boolean", "whether it sits in a component cycle")
                .requiredField("inPackageCycle", "boolean", "whether it sits in a package cycle")
                .scalarArray("kinds", "string", "the dependency kinds realizing it")
                .scalarArray("lines", "integer", "the source lines in 'from'");
    }

    /**
     * Used by rescanResult under arcFileErrors. inForce is a plain string with two documented
     * values: PREVIOUS means the file's older rules still apply, and NONE means none of its rules
     * do.
     */
    static JsonSchema arcFileError(ObjectMapper json) {
        return JsonSchema.object(json, "A configured .arc file that does not compile.")
                .requiredField("file", "string", "its path")
                .requiredField("inForce", "string",
                        "PREVIOUS: the version that last compiled this session is still enforced, "
                        + "so answers reflect the rules as they were before the broken edit. "
                        + "NONE: it never compiled, so it is INACTIVE and none of its rules are enforced")
                .scalarArray("errors", "string", "the compiler's diagnostics — show them to the user");
    }

    // ---- the tools --------------------------------------------------------

    /**
     * The result of a source rescan, including the ratchet report and any baseline drift.
     */
    static JsonSchema rescanResult(ObjectMapper json, String description) {
        // Assembles the rescan reply in this order: status flags and counts, inline schemas for
        // syntax errors, id collisions and duplicate FQNs, the warning lists, arcFileErrors,
        // baselineDrift, and finally the two-view diff. The diff pairs snapshotDetail for the
        // previous scan with snapshotSummary for the active baseline, so the full entries since
        // the baseline are left to list_baseline_changes. Per the descriptions,
        // sinceSessionBaseline is null while an active baseline has drifted.
        return JsonSchema.object(json, description)
                .requiredField("ok", "boolean", "false when the sources did not compile")
                .requiredField("parseFailed", "boolean", "true when the scan was rejected as a whole")
                .requiredField("arcRulesStale", "boolean",
                        "a loaded .arc file changed on disk; run reload_all before trusting the violations")
                .requiredField("configStale", "boolean",
                        "zugel.json changed on disk since it was loaded, so this scan used an "
                        + "outdated module set; run reload_all")
                .requiredField("modulesScanned", "integer", "how many modules were scanned")
                .requiredField("totalFiles", "integer", "how many source files were indexed")
                .field("message", "string", "present only on a parse failure: what was NOT advanced")
                .objectArray("syntaxErrors",
                        JsonSchema.object(json, "A compile error that rejected the scan.")
                                .requiredField("component", "string", "the offending component")
                                .requiredField("line", "integer", "line")
                                .requiredField("column", "integer", "column")
                                .requiredField("message", "string", "the compiler's message"),
                        "present only on a parse failure")
                .objectArray("ambiguousComponents",
                        JsonSchema.object(json, "One componentId minted from more than one source file.")
                                .requiredField("componentId", "string", "the colliding id")
                                .scalarArray("sourceFiles", "string", "the files that claim it"),
                        "id collisions that make edge resolution arbitrary")
                .objectArray("duplicateFqns",
                        JsonSchema.object(json, "One FQN declared by more than one component.")
                                .requiredField("fqn", "string", "the duplicated fully-qualified name")
                                .scalarArray("componentIds", "string", "the components declaring it"),
                        "cross-component ambiguity, which weakens completeness claims")
                .scalarArray("configWarnings", "string",
                        "zugel.json contradicting itself (a dependsOn naming no configured "
                        + "module, a source root two modules claim, a module that indexed "
                        + "nothing). Each names its own remedy; nothing here failed the scan")
                .scalarArray("architectureWarnings", "string",
                        "the .arc side: artifacts that matched no component and are not "
                        + "marked 'optional' (their rules are inert), and deprecated "
                        + "artifacts that still hold components (the unfinished part of a "
                        + "migration, reported nowhere else). Warnings, not failures")
                .objectArray("arcFileErrors", arcFileError(json),
                        "present ONLY when a configured .arc file does not compile. With inForce "
                        + "PREVIOUS this scan used the file's rules as they were before the "
                        + "broken edit; with NONE its violations are missing from the scan "
                        + "altogether. Show the errors to the user; reload_all once they have fixed the file")
                .objectArray("baselineDrift",
                        JsonSchema.object(json, "A baseline that has outlived its configuration.")
                                .requiredField("name", "string", "its name")
                                .requiredField("active", "boolean", "whether it is the active one")
                                .requiredField("status", "string",
                                        "DRIFTED or UNVERIFIABLE")
                                .requiredField("reason", "string", "what happened, and what to do"),
                        "present ONLY when something has drifted. While an ACTIVE entry is "
                        + "listed, diff.sinceSessionBaseline is null — re-anchor with "
                        + "create_baseline, and clean the rest up with remove_baseline {drifted:true}")
                .objectField("diff",
                        JsonSchema.object(json, "What changed, from two viewpoints.")
                                .objectField("sinceLastRescan",
                                        snapshotDetail(json, "since the previous scan"),
                                        "what your latest edits did, in full — watch this in a fix loop")
                                .objectField("sinceSessionBaseline",
                                        snapshotSummary(json, "since the active baseline"),
                                        "net change as COUNTS and cyclicity deltas, so "
                                        + "intermediate rescans cannot hide the direction; "
                                        + "call list_baseline_changes for the entries behind a count. "
                                        + "NULL when baselineDrift is present — the reference point is gone"),
                        "the ratchet report");
    }

    /**
     * The full diff against one baseline, withheld while that baseline is drifted.
     */
    static JsonSchema baselineChanges(ObjectMapper json, String description) {
        // Pairs with rescanResult. Its changes field uses snapshotDetail, the list form of the
        // counts in sinceSessionBaseline, and the active flag tells whether both refer to the same
        // baseline. Unlike rescanResult, it also carries sourcesStale, and its baselineDrift is a
        // single object for this one baseline rather than an array.
        return JsonSchema.object(json, description)
                .requiredField("baseline", "string", "the baseline compared against")
                .requiredField("active", "boolean",
                        "whether that is the active session baseline — i.e. whether this is "
                        + "the detail behind a rescan's sinceSessionBaseline summary")
                .objectField("baselineDrift",
                        JsonSchema.object(json, "Why the baseline no longer matches.")
                                .requiredField("status", "string", "DRIFTED or UNVERIFIABLE")
                                .requiredField("reason", "string", "what happened, and what to do"),
                        "present ONLY when the baseline has outlived its configuration. While a "
                        + "DRIFTED one is reported, 'changes' is null")
                .objectField("changes",
                        snapshotDetail(json, "everything that differs from the baseline"),
                        "the full diff; null when withheld for drift")
                .requiredField("arcRulesStale", "boolean",
                        "a loaded .arc file changed on disk; run reload_all before trusting the violations")
                .requiredField("sourcesStale", "boolean",
                        "a source file changed on disk; run rescan_sources — this describes "
                        + "the code as it was")
                .requiredField("configStale", "boolean",
                        "zugel.json changed on disk since it was loaded; run reload_all — "
                        + "the module set this was computed over may be outdated");
    }

    /** The saved baselines, the active one, and any that have drifted. */
    static JsonSchema baselines(ObjectMapper json, String description) {
        // Lists the saved baselines. The baselineDrift entry schema repeats the one in
        // rescanResult but is built separately here with longer descriptions, so a change to one
        // does not reach the other. Its status text separates DRIFTED, whose diff is withheld
        // while active, from UNVERIFIABLE, whose diff is still served.
        return JsonSchema.object(json, description)
                .requiredField("activeBaseline", "string",
                        "the baseline diffs are measured against")
                .objectArray("baselines",
                        JsonSchema.object(json, "A saved reference point.")
                                .requiredField("name", "string", "its name")
                                .requiredField("active", "boolean", "whether it is the active one"),
                        "every saved baseline")
                .objectArray("baselineDrift",
                        JsonSchema.object(json, "A baseline that has outlived its configuration.")
                                .requiredField("name", "string", "its name")
                                .requiredField("active", "boolean",
                                        "whether it is the active one — the entry that "
                                        + "costs something now")
                                .requiredField("status", "string",
                                        "DRIFTED (known not to match: its diff is withheld "
                                        + "while active) or UNVERIFIABLE (predates scope "
                                        + "recording, so it cannot be checked; its diff is "
                                        + "still served)")
                                .requiredField("reason", "string",
                                        "what changed: modules removed, or whose roots moved"),
                        "present ONLY when something has drifted. Such a baseline is not a "
                        + "usable reference point; while the ACTIVE one is drifted "
                        + "rescan_sources withholds sinceSessionBaseline. Clean them up with "
                        + "remove_baseline {drifted:true}");
    }

    /**
     * One artifact as an {@code .arc} file declares it: its patterns, interfaces, connectors
     * and nested artifacts.
     */
    static JsonSchema artifactDescription(ObjectMapper json) {
        // The sub-schemas are built first. patterns describes a named region with includes and
        // excludes and is used only for the interfaces list below.
        JsonSchema patterns = JsonSchema.object(json, "A named region matched by include/exclude patterns.")
                .requiredField("name", "string", "its name")
                .scalarArray("includes", "string", "the include patterns")
                .scalarArray("excludes", "string", "the exclude patterns");
        // Has the same name, includes and excludes fields as patterns, plus reachableInterfaces,
        // which its description says covers interfaces reached transitively. It is used only for
        // connectors.
        JsonSchema connector = JsonSchema.object(json, "An outbound channel and what it may reach.")
                .requiredField("name", "string", "its name")
                .scalarArray("includes", "string", "the include patterns")
                .scalarArray("excludes", "string", "the exclude patterns")
                .scalarArray("reachableInterfaces", "string",
                        "the interfaces this connector may reach, transitively");
        // Nested artifacts are given only as dotted names, not as embedded artifact schemas, so
        // this shape does not refer to itself. parent is added with field because, per its
        // description, it is present only when the artifact is nested.
        return JsonSchema.object(json, "One artifact's shape, as one .arc file declares it.")
                .requiredField("file", "string", "the .arc file this description comes from")
                .field("parent", "string", "the enclosing artifact, when nested")
                .scalarArray("modifiers", "string", "declared modifiers (public, optional, ...)")
                .scalarArray("includes", "string", "the include patterns")
                .scalarArray("excludes", "string", "the exclude patterns")
                .objectArray("interfaces", patterns, "inbound entry points")
                .objectArray("connectors", connector, "outbound channels")
                .scalarArray("nested", "string", "the dotted names of the artifacts declared inside this one");
    }
}
