/*
 * Produces the full violation report. `call` takes no arguments, has `RescanSourcesJson` group the
 * service's violation list by `.arc` file, and adds three staleness booleans read from the
 * service. It then lets `RescanSourcesJson` attach compile errors to the same root node. The
 * output schema declares the groups and errors as arrays and the three flags as required booleans,
 * so it must track the keys `call` writes. Nothing is cached here; every call queries the service
 * again.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Returns every architecture violation computed from the loaded model and .arc rules, grouped by
 * .arc file via {@link RescanSourcesJson#violationsByArcFile}, together with the staleness flags
 * and any .arc compile errors.
 */
public class ListViolationsTool implements Tool {

    /**
     * Injected service that holds the violations, staleness flags and compile errors; this class
     * only arranges what it returns.
     */
    private final IToolService m_service;

   public ListViolationsTool(IToolService service) { m_service = service; }

   @Override public boolean readOnly() { return true; }

   @Override public String name() { return "list_violations"; }

   @Override public String description() {
    return "Returns the architecture violations the server computed from the resolved source model"
        + " against the loaded .arc rules, as of the last successful scan. Each violation is one"
        + " illegal dependency (from-component -> to-component) under one .arc file. The count is"
        + " a RATCHET: whatever it is when you begin a task it must not be higher when you finish,"
        + " and on a healthy project the standing figure is zero. AS OF THE LAST SCAN is literal"
        + " -- if you have edited any source file since, call rescan_sources first or this"
        + " describes the code as it was, not as you left it. Primary use case is the"
        + " violation-fixing workflow: call list_violations ONCE at the start of a fix session to"
        + " see the full current queue, then work through it. For each violation, call"
        + " list_reachable_components from the 'from' component to find a legal"
        + " substitute target. The result is 'violationsByArcFile' — the violations GROUPED by"
        + " the .arc file whose rules they break, as [{arcFile, violations[]}], sorted by file."
        + " The grouping is not cosmetic: files are evaluated independently, so the same"
        + " dependency can be legal under one and illegal under another, and which file denied it"
        + " is part of what the violation IS. Each entry under 'violations' has: 'from' and 'to'"
        + " (componentId filter names, '<module>/<path>' internal or 'External/<path>' external;"
        + " the module is the first path segment, so there"
        + " is no separate module field); 'fromArtifact' and (when"
        + " the target is assigned) 'toArtifact'; 'verdict' (which kind of denial — a DENIED_*"
        + " status, including deprecated-artifact denials; it varies WITHIN a file, which is why"
        + " it stays on the row); 'kinds'"
        + " (the dependency kinds realizing it, e.g. EXTENDS, CALLS);"
        + " and 'lines' (the source lines in the 'from'"
        + " component where it occurs). This reflects the last scan:"
        + " after you edit sources call rescan_sources, and after you edit .arc files call"
        + " reload_all, to refresh it. Both of those tools also return a 'diff' with the"
        + " violations that appeared or were resolved since the previous scan, which is usually"
        + " what you want mid-session rather than re-listing everything. The result carries the"
        + " three staleness signals, one per input. 'arcRulesStale': a loaded .arc file has been"
        + " edited on disk since it was compiled, so these violations were computed against"
        + " outdated rules — call reload_all before trusting the list. 'sourcesStale': a source"
        + " file has been added, removed or edited since the model was parsed, so this list"
        + " describes the code as it WAS, not as you left it — call rescan_sources first."
        + " 'configStale': zugel.json has changed on disk since the server loaded it (a branch"
        + " switch, a hand edit), so this list was computed over a possibly outdated module set"
        + " — files under a newly configured module were treated as external — call reload_all"
        + " first. Any flag means DO NOT report the work as clean on the"
        + " strength of this reply. 'arcFileErrors' appears ONLY when a configured .arc file does"
        + " not compile, as [{file, inForce, errors[]}]: with 'inForce' PREVIOUS its violations"
        + " here are computed against the version before the broken edit; with NONE the file is"
        + " INACTIVE and none of its violations are in this list — a reason not to call the work"
     + " clean. Show the errors to the user; reload_all once they have fixed it.";
  }

  /**
   * No properties are declared and `call` never reads `arguments`, so the reply depends only on
   * service state.
   */
  @Override public JsonNode inputSchema(final ObjectMapper json) {
    final ObjectNode schema = json.createObjectNode();
    schema.put("type", "object");
    schema.set("properties", json.createObjectNode());
    return schema;
  }

  /**
   * `arcFileErrors` is declared through `objectArray` rather than `requiredField`, matching a
   * reply in which that key may be absent.
   */
  @Override public JsonNode outputSchema(final ObjectMapper json) {
    return JsonSchema
        .object(json, "Every illegal dependency computed from the model against the loaded rules.")
        .objectArray("violationsByArcFile", ReplySchemas.violationGroup(json),
                     "the illegal dependencies, grouped by the .arc file whose rules they break")
        .requiredField("arcRulesStale", "boolean",
                       "true means these were computed against outdated rules; run reload_all first")
        .requiredField("sourcesStale", "boolean",
                       "true means a source file has been added, removed or edited since the"
                           + " model was parsed, so this describes the code as it WAS: run"
                           + " rescan_sources first")
        .requiredField("configStale", "boolean",
                       "true means zugel.json changed on disk since it was loaded, so the module"
                           + " set this was computed over may be outdated: run reload_all first")
        .objectArray("arcFileErrors", ReplySchemas.arcFileError(json),
                     "present ONLY when a configured .arc file does not compile: PREVIOUS means"
                         + " its violations here follow the pre-edit version, NONE means they are"
                         + " missing. Show the errors to the user; reload_all once they have fixed"
                         + " it")
        .build();
  }

  /**
   * Grouping and error output are delegated to the `RescanSourcesJson` helpers, so this reply
   * shares their formatting for violation groups and compile errors.
   */
  @Override public JsonNode call(final JsonNode arguments, final ObjectMapper json) {
    final ObjectNode root = json.createObjectNode();
    // The whole violation list is passed in one go; ordering and grouping of files and rows are
    // decided inside `violationsByArcFile`.
    root.set("violationsByArcFile",
             RescanSourcesJson.violationsByArcFile(m_service.listViolations(), json));
    // Each flag covers one input (rules, sources or configuration). All three are written whatever
    // their values, so false is stated explicitly rather than implied by a missing key.
    root.put("arcRulesStale", m_service.areArcRulesStale());
    root.put("sourcesStale", m_service.areSourcesStale());
    root.put("configStale", m_service.isConfigStale());
    // This runs last and modifies `root` in place; whether an `arcFileErrors` key ends up in the
    // reply is decided inside the helper from the service's error list.
    RescanSourcesJson.putArcFileErrors(root, m_service.arcFileErrors(), json);
    return root;
  }
}
