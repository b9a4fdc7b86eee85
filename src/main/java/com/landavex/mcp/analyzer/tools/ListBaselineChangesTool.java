/*
 * Serves `list_baseline_changes`. `call` reads an optional `name` and asks the service for the
 * differences between the current model and that saved baseline, or the active one when no name is
 * given. It writes the compared baseline, whether it is active, an optional drift block, the
 * change detail and three staleness flags into one JSON object. `readOnly` reports that the call
 * alters nothing, and the two schema methods describe the single input and the reply. The injected
 * service is the only state.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.response.BaselineChangesResult;

/// The `list_baseline_changes` tool — the entries behind the 'sinceSessionBaseline' counts that
/// `rescan_sources` and `reload_all` report, read against a saved baseline.
public class ListBaselineChangesTool implements Tool {
  /**
   * The service queried for the diff and for the three staleness flags. It is set once by the
   * constructor.
   */
  private final IToolService m_service;

  public ListBaselineChangesTool(IToolService service) {
    m_service = service;
  }

  /**
   * Returns true because this call only compares. Naming a saved baseline does not activate it, so
   * no reference point moves, unlike with `switch_baseline`.
   */
  @Override
  public boolean readOnly() {
    return true;
  }

  @Override
  public String name() {
    return "list_baseline_changes";
  }

  @Override
  public String description() {
    return "Lists IN FULL what has changed between a saved baseline and the current model. This is "
        + "the detail behind the 'sinceSessionBaseline' counts that rescan_sources and reload_all "
        + "report: those two give you the direction (the cyclicity deltas and how many "
        + "violations/dependencies are on each list) and this gives you the entries. Call it when one "
        + "of those counts is worth reading -- typically to answer 'what exactly have I broken, or "
        + "fixed, since this session started?' -- not on every scan. In a fix loop use the rescan "
        + "diff's 'sinceLastRescan' instead: it is already complete, and it is the view that "
        + "attributes a change to YOUR last edit. "
        + "'name' is optional and defaults to the ACTIVE session baseline. Naming another saved "
        + "baseline (see list_baselines) compares against that one WITHOUT activating it -- useful for "
        + "'am I better than the baseline our CI gate uses?', which switch_baseline would answer only "
        + "by moving the ratchet's reference point as a side effect. Returns 'baseline' (the one "
        + "compared against), 'active' (whether it is the session baseline), and 'changes' with the same "
        + "fields the rescan diff uses: addedViolationsByArcFile / removedViolationsByArcFile "
        + "(violations GROUPED by the .arc file whose rules they break, as [{arcFile, violations[]}], "
        + "each row with from, to, fromArtifact, toArtifact, verdict, the dependency kinds and the "
        + "source lines), componentCyclicity and packageCyclicity as {baseline, current, delta}, "
        + "componentCyclesJoined/Left and packageCyclesJoined/Left plus their Tolerated counterparts, "
        + "and problematicAddedDependencies. 'removedViolationsByArcFile' and "
        + "'problematicAddedDependencies' are capped at 50 entries (rows, not groups) with 'removedViolationsTotal' / "
        + "'problematicAddedDependenciesTotal' reporting the real count; 'addedViolationsByArcFile' is never "
        + "capped, because that is the list the ratchet is read from. 'changes' is null and "
        + "'baselineDrift' is "
        + "present when the baseline has outlived the configuration it was captured under -- its "
        + "componentIds no longer exist, so its numbers would read as violations nobody fixed. "
        + "Re-anchor with create_baseline. 'arcRulesStale', 'sourcesStale' and 'configStale' say whether "
        + "the .arc files, the sources or zugel.json have been edited since the model was last built; "
        + "any one makes this answer describe an earlier state, so run reload_all or rescan_sources "
        + "first. "
        + "'changes.addedModules' names the modules configured now that the baseline never covered: their "
        + "violations and cycles all read as added, and are growth rather than regressions. "
        + "Errors if no successful scan has happened yet, or if no baseline of that name exists.";
  }

  /**
   * Built by hand as a plain object schema with one string property and no `required` list. So
   * `{}` and a call with `name` omitted are both valid and select the active baseline.
   */
  @Override
  public JsonNode inputSchema(ObjectMapper json) {
    ObjectNode schema = json.createObjectNode();
    schema.put("type", "object");
    ObjectNode props = json.createObjectNode();
    ObjectNode nameProp = json.createObjectNode();
    nameProp.put("type", "string");
    nameProp.put(
        "description",
        "Name of a saved baseline to compare against. Omit for the active session "
            + "baseline. Comparing does not activate it.");
    props.set("name", nameProp);
    schema.set("properties", props);
    return schema;
  }

  @Override
  public JsonNode outputSchema(ObjectMapper json) {
    return ReplySchemas.baselineChanges(json, "Everything that differs from a saved baseline.").build();
  }

  @Override
  public JsonNode call(JsonNode arguments, ObjectMapper json) {
    // An absent arguments object, a missing key and a JSON null all become Java null, which the
    // service treats as the active session baseline. Any other value goes through `asText`, so a
    // number such as 7 is looked up as the baseline named "7".
    JsonNode name = arguments == null ? null : arguments.get("name");
    BaselineChangesResult result =
        m_service.baselineChanges(name != null && !name.isNull() ? name.asText() : null);
    ObjectNode root = json.createObjectNode();
    root.put("baseline", result.baseline());
    root.put("active", result.active());
    // The drift block is written only when the service reports drift. Its `status` is the enum
    // constant's `name()`, so renaming a constant changes the text clients see.
    if (result.drift() != null) {
      BaselineDrift drift = result.drift();
      ObjectNode driftNode = json.createObjectNode();
      driftNode.put("status", drift.status().name());
      driftNode.put("reason", drift.reason());
      root.set("baselineDrift", driftNode);
    }
    // The change detail is written whether or not drift was found. Its shape comes from the same
    // `RescanSourcesJson` helper family the rescan replies use, which keeps the field names shared
    // with the rescan diff.
    root.set("changes", RescanSourcesJson.snapshotDetail(result.changes(), json));
    // The flags are read from the service after the diff, not taken from the result. They describe
    // the state at reply time, and any one being true means the entries describe an earlier model.
    root.put("arcRulesStale", m_service.areArcRulesStale());
    root.put("sourcesStale", m_service.areSourcesStale());
    root.put("configStale", m_service.isConfigStale());
    return root;
  }
}
