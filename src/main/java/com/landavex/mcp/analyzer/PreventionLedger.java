package com.landavex.mcp.analyzer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.AddedDependency;
import com.landavex.mcp.analyzer.model.SnapshotDiff;
import com.landavex.mcp.analyzer.response.CycleImpact;
import com.landavex.mcp.analyzer.response.PreventionReport;
import com.landavex.mcp.arcengine.result.DependencyCheckResult;
import com.landavex.mcp.arcengine.result.PerFileVerdict;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The append-only ledger behind {@link PreventionReport}.
 *
 * <p>Three event kinds:
 * <ul>
 *   <li><b>check</b> — a {@code check_proposed_dependency} decision, flagged when the
 *       dependency is illegal by the architecture rules or creates or grows a
 *       cycle.</li>
 *   <li><b>rescan</b> — the summary of a re-scan's snapshot diff.</li>
 *   <li><b>resolution</b> — a re-scan proved the story of a flagged check: the
 *       warned-against dependency was written anyway (the warning was
 *       <i>overridden</i>), or a different dependency out of the same source,
 *       approved by a later check, was written instead (the call
 *       <i>redirected</i> it there).</li>
 * </ul>
 *
 * <p>A flagged check no re-scan ever followed up stays in neither bucket.
 * Resolutions are recorded once per from/to pair.</p>
 *
 * <p>One JSON object per line in {@code <config-dir>/.prevention.jsonl}.
 * Best-effort throughout — an unreadable or unwritable file degrades the
 * report, never a tool call.</p>
 */
public final class PreventionLedger
{
    static final String FILE_NAME = ".prevention.jsonl";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path m_file;
    // Replayed state: the check decisions made, and the logical dependencies
    // whose warning a later re-scan saw through. In memory so classifying a new
    // re-scan never rereads the whole file — it is replayed once, at
    // construction.
    private final List<Recorded> m_checks = new ArrayList<>();
    private final Set<String> m_resolved = new HashSet<>();

    public PreventionLedger(final Path configDir)
    {
        // Without a config dir nothing is read or written and report is always empty. Checks and
        // resolutions are still tracked in memory for this instance.
        m_file = configDir == null ? null : configDir.resolve(FILE_NAME);
        replay();
    }

    /**
     * Pair key shared by replay, resolve and resolution; all of them must build it the same way or
     * lookups miss.
     */
    private static String key(final String from, final String to)
    {
        return from + " -> " + to;
    }

    /** A check decision as the ledger remembers it for redirect detection. */
    private record Recorded(String from, String to, boolean flagged) {}

    /** Rebuilds the check decisions and resolutions from the ledger. */
    private void replay()
    {
        // A missing file is an empty history, not an error.
        if (m_file == null || !Files.isRegularFile(m_file))
        {
            return;
        }
        try (Stream<String> lines = Files.lines(m_file, StandardCharsets.UTF_8))
        {
            lines.forEach(line ->
            {
                try
                {
                    final JsonNode event = JSON.readTree(line);
                    final String kind = event.path("kind").asText();
                    // Rescan events carry nothing that classification needs, so replay skips them.
                    if ("check".equals(kind))
                    {
                        // A check without a flagged field replays as unflagged and so is never
                        // resolved.
                        m_checks.add(new Recorded(event.path("from").asText(),
                                event.path("to").asText(),
                                event.path("flagged").asBoolean(false)));
                    }
                    else if ("resolution".equals(kind))
                    {
                        m_resolved.add(key(event.path("from").asText(), event.path("to").asText()));
                    }
                }
                catch (final IOException | RuntimeException ignored)
                {
                    // An unparsable line drops that one event rather than the
                    // ledger.
                }
            });
        }
        catch (final IOException e)
        {
            // If the file cannot be opened, the ledger starts empty and still accepts new events.
            System.err.println("[PreventionLedger] could not read " + m_file + ": " + e.getMessage());
        }
    }

    private void append(final ObjectNode event)
    {
        if (m_file == null)
        {
            return;
        }
        // The timestamp is set on the caller's node at write time, replacing any "at" already
        // there.
        event.put("at", Instant.now().toString());
        // Creation decides who owns the union-merge attribute (see
        // VersionControlHints) — after the write below the file always exists,
        // so the check has to come first.
        final boolean creating = !Files.exists(m_file);
        try
        {
            // Creates a missing config dir so the first event does not fail.
            Files.createDirectories(m_file.getParent());
            // One event per line. CREATE with APPEND starts the file on first use and never
            // truncates it.
            Files.writeString(m_file, JSON.writeValueAsString(event) + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (creating)
            {
                VersionControlHints.mergeByUnion(m_file,
                        "Zuegel's prevention ledger is append-only; keep both sides' entries.");
            }
        }
        catch (final IOException e)
        {
            // Losing one ledger line must not turn into a failed tool call.
            System.err.println("[PreventionLedger] could not append to " + m_file + ": " + e.getMessage());
        }
    }

    /**
     * Records a {@code check_proposed_dependency} decision. Every check is written; it is
     * flagged when the architecture rules refuse it or it creates or grows a
     * cycle.
     */
    public void recordCheck(final String from, final String to,
                            final DependencyCheckResult rules, final CycleImpact cycles)
    {
        // Flagged for either reason. Both are written separately, as "legal" and the "cycle"
        // object, so report can count them apart.
        final boolean byRules = !rules.legal();
        final boolean byCycle = cycles.createsOrGrowsCycle();
        final ObjectNode event = JSON.createObjectNode();
        event.put("kind", "check");
        event.put("from", from);
        event.put("to", to);
        event.put("legal", rules.legal());
        event.put("flagged", byRules || byCycle);
        if (byRules)
        {
            // Statuses of the illegal verdicts only, deduped and sorted.
            final Set<String> statuses = new TreeSet<>();
            for (final PerFileVerdict verdict : rules.checked())
            {
                if (!verdict.legal())
                {
                    statuses.add(verdict.status().name());
                }
            }
            event.set("denials", JSON.valueToTree(statuses));
        }
        if (byCycle)
        {
            final ObjectNode cycle = event.putObject("cycle");
            // The component cycle is preferred when both granularities have one. Whenever byCycle
            // holds, at least one of the two must be non-null.
            final CycleImpact.ResultingCycle worst = cycles.componentCycle() != null
                    ? cycles.componentCycle() : cycles.packageCycle();
            cycle.put("granularity", cycles.componentCycle() != null ? "component" : "package");
            cycle.put("size", worst.size());
            cycle.put("cyclicityDelta", worst.cyclicityDelta());
            // Growing a cycle that is already there is a different message from
            // creating one, and the summary needs to say which.
            cycle.put("grewExisting", !worst.absorbs().isEmpty());
        }
        append(event);
        // Keep the replayed state in step with what was just written, so the
        // next re-scan is classified without rereading the file.
        m_checks.add(new Recorded(from, to, byRules || byCycle));
    }

    /**
     * Folds a re-scan into the ledger: writes its summary and resolves the
     * warnings it confirms. {@code null} contributes nothing.
     */
    public void recordRescan(final SnapshotDiff diff)
    {
        if (diff == null)
        {
            return;
        }
        final ObjectNode event = JSON.createObjectNode();
        event.put("kind", "rescan");
        event.put("dependenciesAdded", diff.addedDependencies().size());
        event.put("violationsAdded", diff.addedViolations().size());
        event.put("componentCyclicityDelta", diff.componentCyclicity().delta());
        event.put("packageCyclicityDelta", diff.packageCyclicity().delta());
        // Written before resolve, so the resolutions from this re-scan follow its summary line in
        // the file.
        append(event);

        // Only additions matter; removed dependencies resolve nothing.
        resolve(diff.addedDependencies());
    }

    // Classifies each still-unresolved flagged check against the added
    // dependencies, oldest check first. Writing the warned-against dependency
    // itself is an override and is checked first; otherwise a redirect target
    // is looked for among the writes out of the same source.
    private void resolve(final List<AddedDependency> added)
    {
        if (added.isEmpty())
        {
            return;
        }
        final Set<String> addedPairs = new HashSet<>();
        final Map<String, List<String>> addedByFrom = new HashMap<>();
        for (final AddedDependency dependency : added)
        {
            addedPairs.add(key(dependency.from(), dependency.to()));
            // addedByFrom keeps diff order, so when several writes qualify as a redirect, the
            // first in the diff wins.
            addedByFrom.computeIfAbsent(dependency.from(), f -> new ArrayList<>()).add(dependency.to());
        }

        // Indexed loop because redirectTarget looks only at checks made after this one.
        for (int i = 0; i < m_checks.size(); i++)
        {
            final Recorded check = m_checks.get(i);
            // m_resolved is keyed by pair, and resolution() updates it inside this loop, so a pair
            // flagged several times resolves once. Its other flagged checks stay counted as open
            // in report.
            if (!check.flagged() || m_resolved.contains(key(check.from(), check.to())))
            {
                continue;
            }
            // Override beats redirect: once the warned pair was written, other writes from the
            // source are not considered.
            if (addedPairs.contains(key(check.from(), check.to())))
            {
                resolution(check, "OVERRIDDEN", null);
                continue;
            }
            // A check matching neither stays open and is tried again on every later re-scan.
            final String via = redirectTarget(i, check, addedByFrom.getOrDefault(check.from(), List.of()));
            if (via != null)
            {
                resolution(check, "REDIRECTED", via);
            }
        }
    }

    // Picks the write that redirected this warning: a dependency out of the same
    // source to a different target, approved (not flagged) by a check made after
    // the warning.
    private String redirectTarget(final int afterIndex, final Recorded warned,
                                  final List<String> writtenFromSameSource)
    {
        for (final String candidate : writtenFromSameSource)
        {
            // The warned target itself is an override, never a redirect.
            if (candidate.equals(warned.to()))
            {
                continue;
            }
            // Only approvals made after the warning count; an earlier approval proves nothing.
            // Cost is candidates times later checks.
            for (int j = afterIndex + 1; j < m_checks.size(); j++)
            {
                final Recorded later = m_checks.get(j);
                if (!later.flagged() && later.from().equals(warned.from())
                        && later.to().equals(candidate))
                {
                    return candidate;
                }
            }
        }
        return null;
    }

    private void resolution(final Recorded check, final String outcome, final String via)
    {
        final ObjectNode event = JSON.createObjectNode();
        event.put("kind", "resolution");
        event.put("from", check.from());
        event.put("to", check.to());
        event.put("outcome", outcome);
        if (via != null)
        {
            event.put("via", via);
        }
        append(event);
        // Marked resolved even if append failed. This instance will not resolve the pair again,
        // but a new instance replaying the file may.
        m_resolved.add(key(check.from(), check.to()));
    }

    /**
     * Reads the whole ledger back into a report. A ledger that does not exist
     * yet folds to {@link PreventionReport#empty()}.
     */
    public PreventionReport report()
    {
        if (m_file == null || !Files.isRegularFile(m_file))
        {
            return PreventionReport.empty();
        }
        int checks = 0;
        int flagged = 0;
        int byRules = 0;
        int byCycle = 0;
        int grewExisting = 0;
        int overridden = 0;
        int redirected = 0;
        int rescans = 0;
        long dependenciesAdded = 0;
        long violationsAdded = 0;
        long componentCyclicity = 0;
        long packageCyclicity = 0;
        String since = null;

        try (Stream<String> lines = Files.lines(m_file, StandardCharsets.UTF_8))
        {
            // Reads the whole file on every call; unlike replay, nothing here is cached.
            for (final String line : lines.toList())
            {
                final JsonNode event;
                try
                {
                    event = JSON.readTree(line);
                }
                catch (final IOException | RuntimeException ignored)
                {
                    continue; // an unparsable line drops its own event
                }
                // since is the first timestamp in file order, which is the oldest for an
                // append-only file.
                if (since == null && event.hasNonNull("at"))
                {
                    since = event.get("at").asText();
                }
                switch (event.path("kind").asText())
                {
                    case "check" ->
                    {
                        checks++;
                        // Only flagged checks feed byRules and byCycle. One check can count in
                        // both, so byRules + byCycle can exceed flagged.
                        if (event.path("flagged").asBoolean(false))
                        {
                            flagged++;
                            // A missing legal field defaults to legal, so it never counts as a
                            // rules denial.
                            if (!event.path("legal").asBoolean(true))
                            {
                                byRules++;
                            }
                            if (event.has("cycle"))
                            {
                                byCycle++;
                                if (event.path("cycle").path("grewExisting").asBoolean(false))
                                {
                                    grewExisting++;
                                }
                            }
                        }
                    }
                    case "resolution" ->
                    {
                        // Any outcome other than OVERRIDDEN counts as redirected.
                        if ("OVERRIDDEN".equals(event.path("outcome").asText()))
                        {
                            overridden++;
                        }
                        else
                        {
                            redirected++;
                        }
                    }
                    case "rescan" ->
                    {
                        rescans++;
                        // Missing fields read as 0, so a partial rescan line adds nothing for
                        // them.
                        dependenciesAdded += event.path("dependenciesAdded").asLong();
                        violationsAdded += event.path("violationsAdded").asLong();
                        componentCyclicity += event.path("componentCyclicityDelta").asLong();
                        packageCyclicity += event.path("packageCyclicityDelta").asLong();
                    }
                    default -> { /* other kinds are ignored */ }
                }
            }
        }
        catch (final IOException e)
        {
            System.err.println("[PreventionLedger] could not read " + m_file + ": " + e.getMessage());
            // A read failure yields an empty report, not a partial one.
            return PreventionReport.empty();
        }

        // Open equals flagged checks minus resolutions; for example, 5 flagged, 2 overridden and 1
        // redirected leave 2 open. Flagged counts checks while resolutions count pairs, so a pair
        // flagged twice and overridden once still leaves 1 open.
        return new PreventionReport(since, checks, flagged, byRules, byCycle, grewExisting,
                flagged - overridden - redirected, redirected, overridden,
                rescans, dependenciesAdded, violationsAdded, componentCyclicity, packageCyclicity);
    }
}
