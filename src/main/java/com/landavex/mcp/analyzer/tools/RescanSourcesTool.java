/*
 * Exposes the rescan operation as a tool with a fixed name, a long caller-facing contract, an
 * input schema with no properties and a shared output schema. call hands the work to the injected
 * service and the JSON shaping to RescanSourcesJson, and adds nothing between the service's result
 * and the serializer. Every key the description names is therefore produced by the serializer. The
 * description and the serializer form one contract: they must agree on key names, on when a key is
 * absent or null, and on the listing cap. All other methods return constants, so call is the only
 * place where state is touched.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Every method except call returns a value that never changes between invocations.
 */
public class RescanSourcesTool implements Tool
{
    /**
     * The service that performs the rescan. It is set once in the constructor and read only by
     * call.
     */
    private final IToolService m_service;

    /**
     * Stores the service as given, without a null check, so a null service only shows up when call
     * is invoked.
     */
    public RescanSourcesTool(IToolService service)
    {
        m_service = service;
    }

    @Override
    public String name()
    {
        // The wire name callers use. The description below also refers to the tool by this exact
        // string, so renaming it here leaves the description out of date.
        return "rescan_sources";
    }

    @Override
    public boolean idempotent()
    {
        // Always reports true. The tool takes no arguments, so every invocation is the same
        // request.
        return true;
    }

    /**
     * The text is the contract for every key RescanSourcesJson emits, and changing the serializer
     * means changing this text to match. It states, for example, that problematicAddedDependencies
     * and removedViolationsByArcFile are capped at 50, which is MAX_LISTED. It says that
     * baselineDrift and arcFileErrors appear only when present, as toNode and putArcFileErrors do.
     * It describes syntaxErrors entries as {component, line, column, message}, the fields the
     * serializer writes. It also says that configWarnings is present even on failed scans, which
     * matches its unconditional write.
     */
    @Override
    public String description()
    {
        // A text block whose lines end in a backslash, so the whole description becomes a single
        // line with no newlines. The space before each backslash is kept, because it is not
        // trailing whitespace; dropping it would run adjacent words together. The text covers, in
        // order: when to call the tool and when not to, that .arc files are not reloaded, the
        // cost, arcRulesStale, arcFileErrors, configStale, parse failure, the ambiguity arrays,
        // configWarnings, architectureWarnings, baselineDrift, and finally the two diff views and
        // their null cases.
        return """
            Rebuilds the source index and the resolved dependency model from the configured source \
            roots, then recomputes violations and cycles. CALL THIS AFTER ANY CHANGE TO AN INDEXED \
            SOURCE FILE -- a file of the configured language under a configured source root. Editing \
            the body of an existing file counts, not just creating, renaming, moving or deleting one: \
            an edit changes what that file depends on, and therefore which violations and cycles \
            exist. Compiling and passing tests does NOT establish that a change is architecturally \
            clean; nothing but a rescan does. Do NOT call it after editing anything the model does \
            not index -- CSS, HTML, Markdown, build scripts, resources, files outside every source \
            root: none of those can change a dependency, and rescanning after them is noise. When \
            unsure whether a file is indexed, list_violations is cheap and its 'sourcesStale' is \
            true exactly when an indexed file changed since the last scan. Check the returned diff \
            for `addedViolationsByArcFile` (must be empty) and the cyclicity deltas (must not \
            rise) before you report the work as done -- and when you moved or added files, confirm \
            they are actually indexed with locate_fqn, because a file the scan missed reports no \
            violations either. Creating, renaming or deleting files additionally makes subsequent \
            tools see the new componentIds as indexed (and therefore subject to artifact assignment \
            patterns) rather than missing from the index. Without a rescan: locate_fqn returns \
            UNASSIGNED_UNKNOWN for any new file (its FQN is not yet known); \
            list_artifact_components and list_reachable_components omit components from new files \
            in their enumerations; describe_artifact is unaffected (it reports structural shape, \
            not component membership). Note that check_proposed_dependency does NOT require a \
            rescan to evaluate edges involving a hypothetical new component — the componentId \
            prefix alone tells the server the component is internal, and the rules are evaluated \
            against the prospective path. Does NOT reload .arc files — call reload_all to pick \
            up architecture rule changes. Because of that, any violation change in this result is \
            attributable to the SOURCE edits alone; the rules were held constant. This re-parses \
            the sources and can take a while on large projects \
            (potentially minutes on a very large codebase); it streams progress notifications \
            while it runs, so expect it to be the slowest tool and don't call it more often than \
            needed. Returns the number of modules scanned, total source \
            files indexed, and a 'diff' describing what THIS rescan changed. 'arcRulesStale' is \
            true when a loaded .arc file has been edited on disk since it was last compiled: the \
            in-memory rules (and therefore the violations reported here) do not reflect those \
            edits, so run reload_all to apply them. (reload_all itself always reports \
            arcRulesStale false, since it just reloaded the rules.) For an .arc file that does not \
            compile it is true when the file has been edited since it FAILED — i.e. when the fix \
            may be in and a reload_all is worth trying. \
            'arcFileErrors' appears ONLY when a configured .arc file does not compile, as \
            [{file, inForce, errors[]}]. 'inForce' PREVIOUS: an edit broke a file that had \
            compiled, and the version from before that edit is still enforced — this scan \
            reflects the rules as they WERE, not as they are on disk. 'inForce' NONE: the file \
            never compiled (broken since startup, or newly added to the configuration), so it is \
            INACTIVE and none of its violations are in this scan. Either way, show the user the errors — fixing \
            the file is theirs to do — and reload_all once they have. 'configStale' is the same signal for zugel.json: true when the \
            file on disk differs from the configuration the server loaded at startup or its last \
            reload_all — typically a branch switch or a hand edit. rescan_sources does NOT \
            re-read the config, so this scan used the OLD module set and source roots: \
            files under a module the file now declares were treated as external (their types \
            resolve to External/... and no rule applies to them), and a module the file dropped \
            is still indexed. Run reload_all, which applies the file and always reports \
            configStale false. IMPORTANT: if the sources do not compile, the rescan is rejected \
            as a whole — 'ok' is false, 'parseFailed' is true, and 'syntaxErrors' lists each \
            error ({component, line, column, message}). In that case nothing is advanced: the \
            model, source index, baselines, and prior tool answers still reflect the last \
            SUCCESSFUL scan, the module/file counts are from that scan, and 'diff' is null. Fix \
            the listed syntax errors and call rescan_sources again before trusting any diff. On a \
            successful parse the result also carries two non-fatal ambiguity signals \
            (empty when clean): 'ambiguousComponents' ([{componentId, sourceFiles[]}]) — two or \
            more files that collapse to the same componentId, e.g. the same relative path under \
            different source roots of one module; and 'duplicateFqns' ([{fqn, componentIds[]}]) — \
            the same type FQN declared by more than one component, e.g. two modules both shipping \
            com.example.Foo. Both make edge resolution to the affected component/type arbitrary \
            (last-wins), so the violations and cycles involving them are unreliable until you \
            disambiguate (rename or move a type, or deduplicate overlapping source roots). They do \
            NOT fail the parse — analysis still runs on the rest. 'configWarnings' (present on every \
            result, failed scans included) reports zugel.json contradicting ITSELF, which is a different thing from the code being wrong: a 'dependsOn' naming no configured module (inert, \
            so the model is fine, but the entry is stale or misspelled), a source root two modules \
            both claim (one of them will index zero components and its types get attributed to the \
            other — this is what makes correct code report as a pile of violations), and a configured \
            module that indexed no source files at all (any artifact scoped to it matches nothing). Each warning names its own remedy, usually re-running generate_config, which \
            owns the 'project' section and cannot produce any of them. Nothing here fails a scan and nothing rewrites the file — surface these to the user rather than acting on them yourself, \
            since only they know whether a module was left out on purpose. 'architectureWarnings' is the .arc-side counterpart, and covers four things. \
            (-1) A NESTED ARTIFACT THAT DEPENDS ON ITS PARENT. A nested artifact is a REGION and \
            declaring one PARTITIONS the parent, so components carved into it stop being part of \
            the parent and their own use of what remains becomes a boundary crossing. That is the \
            usual outcome of modelling a subsystem's API as a nested artifact when what was meant \
            is an 'interface' -- a VIEW over what the artifact already holds, which strands \
            nothing. The violations are real, so nothing else will tell you the construct was \
            wrong rather than the code. (0) RULESET CYCLES: an .arc file whose own artifact graph \
            is cyclic. Such a file compiles without complaint and check_proposed_dependency \
            answers ALLOWED for the very edge that closes the loop, so nothing else reports it — \
            and a set of rules that is itself tangled cannot make an honest statement about \
            tangles in the code. The cause is almost always a 'connect to' aimed at an artifact \
            declared ABOVE it. Such a connect is not illegal by itself; it becomes a cycle when \
            something grants access back DOWN, which public/relaxed/strict usually already do. \
            'unrestricted' artifacts are exempt, being a declared quarantine. The warning names \
            each artifact with the file and line it is DECLARED at, and for a cyclic slice \
            brought in by 'apply' it reports the slice once and lists the apply sites, because \
            that is one problem with one fix. Do NOT resolve it by marking something \
            'unrestricted' — that silences the check without untangling the rules. \
            (1) Artifacts that matched NO component and are not marked 'optional'. Such an \
            artifact enforces nothing while its rules still read as if they applied, so it is \
            usually the visible end of a configuration problem — but an artifact written ahead of \
            its code is legitimate, which is what the DSL's 'optional' keyword says. Only leaf \
            artifacts are reported; a grouping artifact is empty exactly when all its children \
            are. \
            (2) DEPRECATED artifacts that still hold components — the unfinished part of a \
            migration. Deprecation does NOT suppress the ordinary rules: a dependency into a \
            deprecated artifact is denied like any other unrouted dependency and appears in \
            list_violations as an ordinary DENIED_BY_RULES. What deprecation adds is \
            forward-looking (DENIED_BY_FROM_DEPRECATED / DENIED_BY_TO_DEPRECATED, both only when \
            an endpoint does not exist yet), so nothing new can be put in the artifact or written \
            against it. The case this warning is for is the one in between, and the normal one \
            DURING a migration: while a 'connect to' still names the artifact every remaining \
            usage is legal, no violation mentions it, and what is still assigned to it is the only \
            evidence of how much is left. An empty deprecated artifact is the finished state and \
            is reported by neither check. 'baselineDrift' is present ONLY when the \
            active session baseline has outlived the configuration it was captured under \
            — modules removed, or their source roots moved, so the componentIds it recorded no \
            longer exist. When you see it, 'sinceSessionBaseline' is measuring against a model \
            that is gone, so it is WITHHELD: 'diff.sinceSessionBaseline' is null whenever \
            'baselineDrift' is present, because numbers derived from a dead reference point \
            are worse than no numbers (they read as violations nobody fixed and cyclicity that \
            never moved). 'sinceLastRescan' is unaffected and stays correct, so a fix loop still \
            works — you have lost the net-since-baseline view only. Tell the user and offer to \
            re-anchor with create_baseline. Adding a module never drifts a baseline; instead the \
            diff reports it, as 'addedModules' in the detail view and 'addedModulesCount' in the \
            summary — see below. The 'diff' has two views, and they are \
            shaped differently ON PURPOSE. 'sinceLastRescan' (vs. the previous rescan) is the one \
            to watch in a fix loop — did YOUR edits add or resolve problems? — and it is reported \
            IN FULL: addedViolationsByArcFile / removedViolationsByArcFile (illegal \
            dependencies that appeared or were resolved, GROUPED by the .arc file whose rules \
            they break as [{arcFile, violations[]}] — files are evaluated independently, so which \
            one denied a dependency is part of what the violation is; each row carries from, to, \
            fromArtifact, toArtifact, verdict, the dependency kinds and the source \
            lines); componentCyclicity and packageCyclicity (the Σn² tangle metric as \
            {baseline, current, delta} — positive delta means worse); \
            componentCyclesJoined/Left and packageCyclesJoined/Left (which \
            components/packages entered or left a flagged cycle) plus componentToleratedCyclesJoined/Left \
            and packageToleratedCyclesJoined/Left (same, for cycles the tolerance policy excuses — the \
            metric ignores them, but a NEW cycle small enough to be tolerated is still new coupling you \
            should not have created); and problematicAddedDependencies \
            — new component-to-component couplings that are WORTH ACTING ON, namely those flagged \
            isViolation (an architecture violation you introduced: back it out or reroute it) or \
            inComponentCycle/inPackageCycle (it landed inside a flagged cycle, or inside a \
            tolerated one that did NOT exist before — a newly created cycle is reported even when the \
            tolerance policy excuses its size, because the metric cannot move and would hide it \
            entirely — the likely culprit to cut first). New couplings that are neither are NOT \
            listed: that is just the project growing, and on a first scan it is every dependency \
            in it. That list is violations first, then cycle members, and capped at 50, as is \
            removedViolationsByArcFile (where the cap counts violation ROWS, not .arc-file \
            groups); 'problematicAddedDependenciesTotal' and \
            'removedViolationsTotal' report the real counts, and neither cap can hide a regression \
            because an added dependency that is also a violation is listed in \
            addedViolationsByArcFile, which is never capped. 'addedModules' names the \
            modules in scope now that the comparison point never covered (empty when the module \
            set is unchanged). Everything inside such a module — its violations, its cycles, its \
            dependencies — appears in this view as ADDED, because the comparison point had no \
            record of it; that is the project growing, not a regression you caused, and it is \
            the one case where a non-empty addedViolationsByArcFile is not yours to \
            back out. Anything OUTSIDE the listed modules is still yours. \
            'sinceSessionBaseline' (net change since the session's fixed reference point) is \
            reported as COUNTS AND DELTAS only: the same two cyclicity objects in full, plus \
            addedViolationsCount, removedViolationsCount, problematicAddedDependenciesCount and the \
            four component/package[Tolerated]CyclesJoined/LeftCount numbers, plus 'addedModulesCount' \
            (modules added since the session baseline was captured; non-zero means \
            those counts include growth, and list_baseline_changes names the modules). That block only \
            ever grows, and it is re-sent on every scan of a session; what it is for is the \
            DIRECTION — am I net-better than where I started? — which is what a delta answers. \
            When one of those counts is worth reading, call list_baseline_changes for the \
            entries behind it (optionally against any other saved baseline, without activating \
            it). Do NOT reach for it on every scan: act on sinceLastRescan. Either diff view is null when there \
            is no baseline to compare against yet (the first rescan of a session establishes the \
            baselines rather than moving relative to them), and the whole 'diff' is null on that \
            first rescan.""";
    }

    /**
     * No properties are declared, so the tool takes no arguments. Whatever arguments arrive are
     * ignored by call.
     */
    @Override
    public JsonNode inputSchema(ObjectMapper json)
    {
        var s = json.createObjectNode();
        s.put("type", "object");
        // properties is written as an empty object rather than left out, so the schema still
        // states the argument shape explicitly.
        s.set("properties", json.createObjectNode());
        return s;
    }

    /**
     * The output shape is defined by ReplySchemas, not here. That schema and
     * RescanSourcesJson.toNode must list the same keys for replies to match what is declared.
     */
    @Override
    public JsonNode outputSchema(ObjectMapper json)
    {
        // The string is a one-line summary passed to the shared builder; build() produces the
        // finished schema node.
        return ReplySchemas.rescanResult(json, "What this rescan found and what it changed.").build();
    }

    /**
     * Delegates straight to the service and the serializer, holding no state between calls.
     */
    @Override
    public JsonNode call(JsonNode arguments, ObjectMapper json)
    {
        // Runs the rescan and serializes the result in one expression, ignoring arguments to match
        // the empty input schema. A parse failure comes back from the service as an ordinary
        // result, which toNode renders with ok false and parseFailed true, not as an exception
        // thrown here.
        return RescanSourcesJson.toNode(m_service.rescanSources(), json);
    }
}
