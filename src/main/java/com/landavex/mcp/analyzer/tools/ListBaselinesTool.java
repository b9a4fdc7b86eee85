/*
 * Exposes the saved baselines as a read-only tool. `call` takes no arguments, asks the injected
 * service for its baseline listing and hands it to `BaselinesJson` for serialization, so the reply
 * shape is decided there. The output schema comes from the shared `ReplySchemas` baselines
 * definition, and the input schema declares an object with no properties. The class keeps no state
 * beyond the service reference.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Lists the persisted named baselines and reports which one is active.
 */
public class ListBaselinesTool implements Tool {

    /**
     * Service that supplies the baseline listing; it is set once in the constructor and read on
     * every call.
     */
    private final IToolService m_service;

  public ListBaselinesTool(IToolService service) { m_service = service; }

  /**
   * Marked read-only because `call` only requests a listing and builds JSON from it; creating,
   * switching and removing baselines are separate tools.
   */
  @Override public boolean readOnly() { return true; }

  @Override public String name() { return "list_baselines"; }

  @Override public String description() {
    return "Lists the persisted named baselines. A baseline is a saved snapshot of the architecture"
        + " state (violations + cycles) that serves as the ratchet's fixed comparison point:"
        + " rescan_sources and reload_all report a 'sinceSessionBaseline' diff against the ACTIVE"
        + " one. Returns 'activeBaseline' (the name of the active session baseline, or null if none"
        + " is pinned yet) and 'baselines' (every saved baseline as {name, active}, sorted by name)."
        + " Use create_baseline to pin the current state, switch_baseline to make a different saved"
        + " baseline active, and remove_baseline to delete one. A 'default' baseline is created"
        + " automatically on the first successful scan. list_baseline_changes diffs the current"
        + " model against any of these WITHOUT activating it — that, not switch_baseline, is how"
        + " you compare against a reference point you only want to read."
        + " 'baselineDrift' ([{name, active, reason}]) is present when any saved baseline has"
        + " outlived the configuration it was captured under — modules removed, or their source"
        + " roots moved, so the componentIds it recorded no longer exist. Such a baseline can never"
        + " be a usable reference point again; while the ACTIVE one is listed there, rescan_sources"
        + " withholds 'sinceSessionBaseline' entirely. Re-anchor with create_baseline (or"
        + " switch_baseline to one that still matches), and clear the dead ones out with"
        + " remove_baseline {\"drifted\": true}. Adding a module never drifts a baseline — only"
        + " removing one, or moving its roots, does.";
  }

  /**
   * An empty properties object tells clients there are no arguments; `call` never reads its
   * arguments, so anything sent is ignored.
   */
  @Override public JsonNode inputSchema(final ObjectMapper json) {
    final ObjectNode schema = json.createObjectNode();
    schema.put("type", "object");
    schema.set("properties", json.createObjectNode());
    return schema;
  }

  /**
   * The reply schema is shared, so it has to stay in step with what `BaselinesJson.toNode` emits
   * for the listing.
   */
  @Override public JsonNode outputSchema(final ObjectMapper json) {
    return ReplySchemas
        .baselines(json, "The saved reference points and which one is active.")
        .build();
  }

  /**
   * The `arguments` object is never read, so a null or unexpected argument object gives the same
   * reply as an empty one.
   */
  @Override public JsonNode call(final JsonNode arguments, final ObjectMapper json) {
    return BaselinesJson.toNode(m_service.listBaselines(), json);
  }
}
