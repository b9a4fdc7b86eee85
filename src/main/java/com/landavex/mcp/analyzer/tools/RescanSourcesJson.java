/*
 * Turns a RescanSourcesResult into the JSON object the rescan tool returns, building it node by
 * node with the caller's ObjectMapper rather than by data binding. toNode writes the top-level
 * flags and counts. It then writes either the syntax errors of a failed parse or the two ambiguity
 * lists of a successful one, followed by the warning arrays that are always present, the drift and
 * arc-file-error blocks that appear only when non-empty, and the diff. The diff is rendered as a
 * full detail view for the last rescan and a counts-only summary for the session baseline, and
 * both views use the same per-entry helpers. Listed entries are cut to MAX_LISTED, while their
 * totals are taken from the uncapped lists.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.AddedDependency;
import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.model.CycleMembershipDelta;
import com.landavex.mcp.analyzer.model.CyclicityDelta;
import com.landavex.mcp.analyzer.model.DuplicateFqn;
import com.landavex.mcp.analyzer.model.RescanDiff;
import com.landavex.mcp.analyzer.model.SnapshotDiff;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.ArcFileError;
import com.landavex.mcp.analyzer.response.RescanSourcesResult;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Wire representation for diff-producing tools.
 */
final class RescanSourcesJson
{
    /** Cap for the listed entries; totals and the cyclicity deltas are always complete. */
    private static final int MAX_LISTED = 50;

    private RescanSourcesJson()
    {
    }

    /**
     * Builds the whole reply. The warning, drift and arc-file-error lists are read without null
     * checks, so they must be non-null, though they may be empty; only the diff may be null.
     */
    static ObjectNode toNode(RescanSourcesResult result, ObjectMapper json)
    {
        var node = json.createObjectNode();
        // 'ok' is just the negation of parseFailed, so the two flags never disagree. The module
        // and file counts below are written in both cases.
        node.put("ok", !result.parseFailed());
        node.put("parseFailed", result.parseFailed());
        node.put("arcRulesStale", result.arcRulesStale());
        node.put("configStale", result.configStale());
        node.put("modulesScanned", result.modulesScanned());
        node.put("totalFiles", result.totalFiles());
        // The branches exclusive: a failed parse carries message and syntaxErrors but no ambiguity
        // arrays. A successful one carries ambiguousComponents and duplicateFqns, possibly empty,
        // but no message.
        if (result.parseFailed()) {
            node.put("message", "Parse failed: the sources have syntax errors. The model, index, and baselines were NOT changed (they still reflect the last successful scan) and no diff was produced. Fix the syntax errors listed below and rescan.");
            node.set("syntaxErrors", syntaxErrors(result.syntaxErrors(), json));
        } else {
            node.set("ambiguousComponents", ambiguousComponents(result.ambiguousComponents(), json));
            node.set("duplicateFqns", duplicateFqns(result.duplicateFqns(), json));
        }
        // Unlike the blocks that follow, both warning arrays are written on every result, as empty
        // arrays when there is nothing to report.
        node.set("configWarnings", strings(result.configWarnings(), json));
        node.set("architectureWarnings", strings(result.architectureWarnings(), json));
        // The baselineDrift key is left out entirely when the list is empty, so callers test for
        // the key's presence rather than for an empty array.
        if (!result.baselineDrift().isEmpty()) {
            node.set("baselineDrift", baselineDrift(result.baselineDrift(), json));
        }
        // Follows the same presence-only rule as baselineDrift; the emptiness check happens inside
        // putArcFileErrors.
        putArcFileErrors(node, result.arcFileErrors(), json);
        // Always set: a null diff becomes an explicit JSON null under 'diff' rather than a missing
        // key.
        node.set("diff", rescanDiff(result.diff(), json));
        return node;
    }

    /**
     * One object per syntax error, in the order the list holds them; component, line, column and
     * message are copied unchanged.
     */
    private static ArrayNode syntaxErrors(List<Model.SyntaxError> errors, ObjectMapper json)
    {
        var array = json.createArrayNode();
        for (Model.SyntaxError e : errors) {
            var node = json.createObjectNode();
            node.put("component", e.component());
            node.put("line", e.line());
            node.put("column", e.column());
            node.put("message", e.message());
            array.add(node);
        }
        return array;
    }

    /**
     * Each ambiguous componentId is written with every source file that collapses onto it, and the
     * files keep their given order.
     */
    private static ArrayNode ambiguousComponents(List<Model.AmbiguousComponent> items, ObjectMapper json)
    {
        var array = json.createArrayNode();
        for (Model.AmbiguousComponent ambiguous : items) {
            var node = json.createObjectNode();
            node.put("componentId", ambiguous.componentId());
            node.set("sourceFiles", strings(ambiguous.sourceFiles(), json));
            array.add(node);
        }
        return array;
    }

    private static ArrayNode duplicateFqns(List<DuplicateFqn> items, ObjectMapper json)
    {
        var array = json.createArrayNode();
        for (DuplicateFqn d : items) {
            var node = json.createObjectNode();
            node.put("fqn", d.fqn());
            node.set("componentIds", strings(d.componentIds(), json));
            array.add(node);
        }
        return array;
    }

    /**
     * Either view may itself be null. Each helper writes its own null as JSON null, independently
     * of the other view.
     */
    private static JsonNode rescanDiff(RescanDiff diff, ObjectMapper json)
    {
        if (diff == null) {
            return json.nullNode();
        }
        var node = json.createObjectNode();
        // The same SnapshotDiff shape is rendered two ways: with full entries for the last rescan,
        // and as counts only for the session baseline.
        node.set("sinceLastRescan", snapshotDetail(diff.sinceLastRescan(), json));
        node.set("sinceSessionBaseline", snapshotSummary(diff.sinceSessionBaseline(), json));
        return node;
    }

    /** Full view of what changed since the previous rescan, because this is the set the agent should work through. */
    static JsonNode snapshotDetail(SnapshotDiff diff, ObjectMapper json)
    {
        if (diff == null) {
            return json.nullNode();
        }
        var node = json.createObjectNode();
        // Added violations are passed uncapped, so MAX_LISTED can never hide a new violation.
        node.set("addedViolationsByArcFile", violationsByArcFile(diff.addedViolations(), json));
        // The total is taken before capping. With 73 removed violations this writes 73, and only
        // the first 50 rows go on to be grouped. The cap therefore counts rows, not files, and a
        // file's group can be cut short.
        node.put("removedViolationsTotal", diff.removedViolations().size());
        node.set("removedViolationsByArcFile", violationsByArcFile(capped(diff.removedViolations()), json));
        node.set("componentCyclicity", cyclicity(diff.componentCyclicity(), json));
        node.set("packageCyclicity", cyclicity(diff.packageCyclicity(), json));
        setMembership(node, "component", diff.componentCycleMembership(), json);
        setMembership(node, "package", diff.packageCycleMembership(), json);
        // Computed once and used both for the uncapped total and for the capped list. Because the
        // list is already ordered, the listed 50 are the first 50 in reading order.
        var problematic = problematic(diff);
        node.put("problematicAddedDependenciesTotal", problematic.size());
        node.set("problematicAddedDependencies", addedDependencies(capped(problematic), json));
        node.set("addedModules", strings(diff.addedModules(), json));
        return node;
    }

    /**
     * Net change against the session baseline: counts and cyclicity deltas, not the violations themselves. That block only ever grows, so including the violation lists would re-send work the agent
     * has already seen on every scan; what it needs here is whether it is net-better off than where it started, which a count answers.
     */
    private static JsonNode snapshotSummary(SnapshotDiff diff, ObjectMapper json)
    {
        // A null diff is written as JSON null, not as a block of zero counts.
        if (diff == null) {
            return json.nullNode();
        }
        var node = json.createObjectNode();
        node.put("addedViolationsCount", diff.addedViolations().size());
        node.put("removedViolationsCount", diff.removedViolations().size());
        node.set("componentCyclicity", cyclicity(diff.componentCyclicity(), json));
        node.set("packageCyclicity", cyclicity(diff.packageCyclicity(), json));
        putMembershipCounts(node, "component", diff.componentCycleMembership());
        putMembershipCounts(node, "package", diff.packageCycleMembership());
        // Uses the same isProblematic filter as the detail view, so a dependency is counted here
        // exactly when it would be listed there.
        node.put("problematicAddedDependenciesCount", problematic(diff).size());
        node.put("addedModulesCount", diff.addedModules().size());
        return node;
    }

    /** Only the problematic added dependencies: violations first, then cycle members, each ordered by from and to. */
    private static List<AddedDependency> problematic(SnapshotDiff diff)
    {
        // The filter lets through only readingOrder 0 or 1, so rank 2 never reaches the sort. For
        // example, A→B in a cycle, C→D a violation and A→C a violation come out as A→C, C→D, A→B:
        // the violations first, ordered by from, then the cycle member.
        return diff.addedDependencies().stream()
            .filter(RescanSourcesJson::isProblematic)
            .sorted(Comparator.comparingInt(RescanSourcesJson::readingOrder)
                .thenComparing(AddedDependency::from)
                .thenComparing(AddedDependency::to))
            .toList();
    }

    /**
     * Violations come out grouped by the {@code .arc} file whose rules denied them, files sorted by name; within a file they keep their incoming order.
     */
    static ArrayNode violationsByArcFile(List<Violation> violations, ObjectMapper json)
    {
        // The TreeMap keys sort the files by name. Rows are appended to an ArrayList, so each file
        // keeps its incoming order. Every violation needs a non-null arcFile, because a naturally
        // ordered TreeMap throws on a null key.
        Map<String, List<Violation>> byFile = new TreeMap<>();
        for (Violation v : violations) {
            byFile.computeIfAbsent(v.arcFile(), f -> new ArrayList<>()).add(v);
        }
        var array = json.createArrayNode();
        for (Map.Entry<String, List<Violation>> entry : byFile.entrySet()) {
            var group = json.createObjectNode();
            group.put("arcFile", entry.getKey());
            var rows = json.createArrayNode();
            for (Violation v : entry.getValue()) {
                var row = json.createObjectNode();
                row.put("from", v.getFrom());
                row.put("to", v.getTo());
                row.put("fromArtifact", v.fromArtifact());
                // toArtifact is omitted rather than written as null when it is absent, whereas
                // fromArtifact is always written.
                if (v.toArtifact() != null) {
                    row.put("toArtifact", v.toArtifact());
                }
                row.put("verdict", v.verdict().name());
                // kinds and lines are both derived from the same edges, and the helpers below
                // deduplicate and sort each of them.
                row.set("kinds", kinds(v.edges(), json));
                row.set("lines", lines(v.edges(), json));
                rows.add(row);
            }
            group.set("violations", rows);
            array.add(group);
        }
        return array;
    }

    /**
     * Copies baseline, current and delta exactly as the CyclicityDelta holds them, with nothing
     * recomputed. The object is always written whole and is never capped.
     */
    private static JsonNode cyclicity(CyclicityDelta delta, ObjectMapper json)
    {
        var node = json.createObjectNode();
        node.put("baseline", delta.baseline());
        node.put("current", delta.current());
        node.put("delta", delta.delta());
        return node;
    }

    /**
     * granularity is a key prefix: "component" yields componentCyclesJoined, componentCyclesLeft,
     * componentToleratedCyclesJoined and componentToleratedCyclesLeft. All four lists are written
     * in full.
     */
    private static void setMembership(ObjectNode parent, String granularity, CycleMembershipDelta delta,
        ObjectMapper json)
    {
        parent.set(granularity + "CyclesJoined", strings(delta.added(), json));
        parent.set(granularity + "CyclesLeft", strings(delta.removed(), json));
        parent.set(granularity + "ToleratedCyclesJoined", strings(delta.toleratedAdded(), json));
        parent.set(granularity + "ToleratedCyclesLeft", strings(delta.toleratedRemoved(), json));
    }

    /**
     * The counts-only counterpart of setMembership: it writes the same four keys with a Count
     * suffix, for example packageCyclesJoinedCount.
     */
    private static void putMembershipCounts(ObjectNode parent, String granularity, CycleMembershipDelta delta)
    {
        parent.put(granularity + "CyclesJoinedCount", delta.added().size());
        parent.put(granularity + "CyclesLeftCount", delta.removed().size());
        parent.put(granularity + "ToleratedCyclesJoinedCount", delta.toleratedAdded().size());
        parent.put(granularity + "ToleratedCyclesLeftCount", delta.toleratedRemoved().size());
    }

    /** A capped list says {@code total} next to itself; totals and cyclicity are never capped. */
    private static <T> List<T> capped(List<T> entries)
    {
        // Returns the list itself when it has 50 or fewer entries, and otherwise a subList view of
        // the first 50. So 50 entries pass unchanged, while 51 lose the last one.
        return entries.size() <= MAX_LISTED ? entries : entries.subList(0, MAX_LISTED);
    }

    /** A new component-to-component coupling that actually matters: a violation, or a member of a flagged component or package cycle. A mere addition in a cycle-free area is just growth. */
    private static boolean isProblematic(AddedDependency dep)
    {
        return dep.isViolation() || dep.inComponentCycle() || dep.inPackageCycle();
    }

    private static ArrayNode addedDependencies(List<AddedDependency> ordered, ObjectMapper json)
    {
        var array = json.createArrayNode();
        for (AddedDependency dep : ordered) {
            var node = json.createObjectNode();
            node.put("from", dep.from());
            node.put("to", dep.to());
            node.put("isViolation", dep.isViolation());
            node.put("inComponentCycle", dep.inComponentCycle());
            node.put("inPackageCycle", dep.inPackageCycle());
            node.set("kinds", kinds(dep.edges(), json));
            node.set("lines", lines(dep.edges(), json));
            array.add(node);
        }
        return array;
    }

    /**
     * Sort rank for problematic: 0 for a violation, even one that also sits in a cycle; 1 for a
     * cycle member that is not a violation; 2 for anything else.
     */
    private static int readingOrder(AddedDependency dep)
    {
        if (dep.isViolation()) {
            return 0;
        }
        return dep.inComponentCycle() || dep.inPackageCycle() ? 1 : 2;
    }

    /** The distinct dependency kinds across the edges, sorted. */
    static ArrayNode kinds(List<Model.Edge> edges, ObjectMapper json)
    {
        // The TreeSet both removes repeated kinds and sorts them, so [b, a, b] becomes [a, b].
        var kinds = new TreeSet<String>();
        for (Model.Edge edge : edges) {
            kinds.add(edge.kind());
        }
        return strings(kinds, json);
    }

    /** Every distinct source line across the edges, sorted. */
    static ArrayNode lines(List<Model.Edge> edges, ObjectMapper json)
    {
        // Lines from every site of every edge are merged into one numerically sorted set, so sites
        // at 12, 7 and 12 give [7, 12]. Which edge a line came from is not kept.
        var lines = new TreeSet<Integer>();
        for (Model.Edge edge : edges) {
            for (Model.Site site : edge.sites()) {
                lines.add(site.line());
            }
        }
        var array = json.createArrayNode();
        lines.forEach(array::add);
        return array;
    }

    /** Emitted only when some baseline has drifted. */
    static ArrayNode baselineDrift(List<BaselineDrift> drift, ObjectMapper json)
    {
        // One object per drifted baseline, in input order. The status is written as its enum
        // constant name.
        var drifted = json.createArrayNode();
        for (BaselineDrift entry : drift) {
            var d = json.createObjectNode();
            d.put("name", entry.name());
            d.put("active", entry.active());
            d.put("status", entry.status().name());
            d.put("reason", entry.reason());
            drifted.add(d);
        }
        return drifted;
    }

    static void putArcFileErrors(ObjectNode node, List<ArcFileError> broken, ObjectMapper json)
    {
        // An empty list writes nothing, so the key appears only when there is at least one entry.
        if (!broken.isEmpty()) {
            node.set("arcFileErrors", arcFileErrors(broken, json));
        }
    }

    /**
     * inForce is written as its enum constant name, and each file's errors are written as a string
     * array in input order.
     */
    static ArrayNode arcFileErrors(List<ArcFileError> broken, ObjectMapper json)
    {
        var files = json.createArrayNode();
        for (ArcFileError entry : broken) {
            var file = json.createObjectNode();
            file.put("file", entry.file());
            file.put("inForce", entry.inForce().name());
            file.set("errors", strings(entry.errors(), json));
            files.add(file);
        }
        return files;
    }

    /**
     * Copies any Iterable in its iteration order, so a TreeSet comes out sorted and a List keeps
     * its order. Empty input gives an empty array, never null.
     */
    static ArrayNode strings(Iterable<String> values, ObjectMapper json)
    {
        var array = json.createArrayNode();
        values.forEach(array::add);
        return array;
    }
}
