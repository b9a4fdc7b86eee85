/*
 * Serves the cycle report for the last scan. `call` validates two optional arguments, then fetches
 * the cycle assessment and the violation list from the service. It turns the violations into sets
 * of endpoint-pair keys at component and package level. `CyclesJson.toNode` builds the reply from
 * the assessment, those sets and the tolerated flag, after which `call` empties the list for an
 * unrequested granularity and adds the staleness flag. The input schema and the checks in `call`
 * accept the same argument names and values.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns the dependency cycles detected at the last successful scan, at component and package
 * granularity, serialized through the shared {@link CyclesJson}.
 */
public class ListCyclesTool implements Tool {

    /**
     * Source of cycles, violations and the staleness flag; each call makes three separate reads
     * from it.
     */
    private final IToolService m_service;

   public ListCyclesTool(IToolService service) { m_service = service; }

   @Override public boolean readOnly() { return true; }

   @Override public String name() { return "list_cycles"; }

   @Override public String description() {
    return "Returns the dependency cycles the server detected in the resolved source model at"
        + " the last successful scan, at two granularities: component (one node per source file,"
        + " componentId '<module>/<path>') and package (one node per package, the componentId"
        + " minus its trailing name segment). By default only FLAGGED cycles are returned — the"
        + " ones that count as architecture debt and that you should work to break. Cycles the"
        + " configured tolerance policy excuses (within the size threshold, or matched by a"
        + " tolerated include/exclude pattern) are hidden unless you pass includeTolerated:true,"
        + " in which case they appear marked 'tolerated':true with a 'reason' explaining the"
        + " excuse. Both figures are as of the last successful scan, so call rescan_sources"
        + " first if you have edited any source file since -- otherwise this reports the cycles"
        + " of the code as it was, not as you left it."
        + " 'componentCyclicity' and 'packageCyclicity' are the metric to drive down: the sum"
        + " of n-squared over the FLAGGED cycle groups at that granularity (a 10-node cycle"
        + " scores 100; splitting it into two 5-node cycles scores 50, so the number rewards"
        + " partial progress). Tolerated cycles always contribute 0, so the metric matches the"
        + " default flagged-only view regardless of includeTolerated. Each cycle entry has:"
        + " 'module'; 'size' (node count); 'tolerated'; 'reason' (only when tolerated); 'nodes'"
        + " (the componentIds or package ids in the strongly-connected group); and 'deps' — ALL"
        + " the directed dependencies that participate in the cycle (one entry per 'from'->'to'"
        + " node pair inside the group, so a two-node cycle lists both directions), each with"
        + " 'from', 'to', 'kinds', 'lines' (the source lines in 'from' realizing it), and"
        + " 'violation' (true when this same dependency is ALSO an architecture violation)."
        + " IMPORTANT: 'deps' are the edges that FORM the cycle, NOT a cut set — removing any"
        + " single one does not necessarily break the cycle. Do NOT work the cut out yourself:"
        + " this tool reports, and two others compute the repair. Take the cheap one first. For"
        + " a PACKAGE cycle call suggest_relocations BEFORE anything else: it sweeps EVERY"
        + " package cycle in one call and names the file whose placement welds the packages"
        + " together, and moving a file costs an import update rather than a refactoring. Reach"
        + " for analyze_cycle for a COMPONENT cycle, or for a package cycle suggest_relocations"
        + " reports as CUTS_REQUIRED. analyze_cycle proposes ONE step per call and you iterate:"
        + " apply it, rescan_sources, re-run on what is left. A group small enough is solved"
        + " EXACTLY, as a proven minimum-weight cut; a large tangle comes back as a split that"
        + " shrinks it instead, because an exact feedback set is intractable at that size. That is"
        + " the intended loop — divide and conquer, each round leaving smaller groups, until they"
    + " are small enough to break exactly. The goal is NOT zero cycles. Cyclicity is Σn² so"
        + " that partial progress counts, and the tolerance policy exists to excuse cycles small"
        + " enough to stop mattering: drive the metric down, do not chase the last cycle. A"
        + " 'violation':true dep is a prime candidate to remove first, since deleting it fixes"
        + " the rule breach and helps untangle the cycle at once (query_dependencies can show"
        + " more about a specific edge); analyze_cycle already removes violation edges before it"
        + " computes anything else. Use 'granularity' ('component', 'package', or 'both';"
        + " default 'both') to restrict which lists are computed."
        + " This reflects the last scan, and the reply says so: 'sourcesStale' is true when a"
        + " source file has been added, removed or edited since the model was parsed, which means"
        + " these cycles — and the cyclicity numbers you are about to compare against — predate"
        + " your own edits. Call rescan_sources before drawing any conclusion from them.";
  }

  /**
   * Neither property is listed as required; `call` falls back to `'both'` and `false` when an
   * argument is absent or JSON null.
   */
  @Override public JsonNode inputSchema(final ObjectMapper json) {
    final ObjectNode schema = json.createObjectNode();
    schema.put("type", "object");
    final ObjectNode props = json.createObjectNode();

    final ObjectNode granularity = json.createObjectNode();
    granularity.put("type", "string");
    // The three values here and the string comparisons in `call` must list the same names, or the
    // schema and the validation would disagree about what is legal.
    final ArrayNode granularityEnum = json.createArrayNode();
    granularityEnum.add("component");
    granularityEnum.add("package");
    granularityEnum.add("both");
    granularity.set("enum", granularityEnum);
    granularity.put("description", "Which granularities to return. Default 'both'.");
    props.set("granularity", granularity);

    // This flag is passed straight to `CyclesJson`, which decides which cycles appear; this class
    // does not filter cycles itself.
    final ObjectNode includeTolerated = json.createObjectNode();
    includeTolerated.put("type", "boolean");
    includeTolerated.put("description",
        "Include cycles the tolerance policy excuses (marked 'tolerated' with a 'reason')."
            + " Default false: only flagged cycles are returned. Does not affect the"
            + " cyclicity metrics.");
    props.set("includeTolerated", includeTolerated);

    schema.set("properties", props);
    return schema;
  }

  /**
   * The cycle lists are declared with `objectArray` rather than `requiredField`; when a
   * granularity is restricted, `call` replaces the other list with an empty array instead of
   * dropping its key.
   */
  @Override public JsonNode outputSchema(final ObjectMapper json) {
    return JsonSchema.object(json, "The dependency cycles detected at the last successful scan.")
        .requiredField("componentCyclicity", "integer",
                       "sum of n^2 over the FLAGGED component cycles — the ratchet to drive down")
        .requiredField("packageCyclicity", "integer", "the same at package granularity")
        .objectArray("componentCycles", ReplySchemas.cycle(json), "one node per source file")
        .objectArray("packageCycles", ReplySchemas.cycle(json), "one node per package")
        .requiredField("sourcesStale", "boolean",
                       "true means a source file has been added, removed or edited since the"
                           + " model was parsed, so this describes the code as it WAS: run"
                           + " rescan_sources first")
        .build();
  }

  /**
   * Defaults are set first, and each argument overrides its default only when present and not JSON
   * null. A wrong type or an unknown granularity throws `IllegalArgumentException` before any
   * service call.
   */
  @Override public JsonNode call(final JsonNode arguments, final ObjectMapper json) {
    String granularity = "both";
    boolean includeTolerated = false;
    // A null arguments object keeps both defaults, so an empty call returns both granularities and
    // flagged cycles only.
    if (arguments != null) {
      final JsonNode g = arguments.get("granularity");
      if (g != null && !g.isNull()) {
        // The type is checked before `asText`, because `asText` would render a number such as 3 as
        // `'3'` and the error would then quote it as if a string had been sent.
        if (!g.isTextual()) {
          throw new IllegalArgumentException("'granularity' must be a string: "
              + "'component', 'package', or 'both'");
        }
        granularity = g.asText();
        // The comparison is case-sensitive, so `'Both'` or `'PACKAGE'` is rejected with the
        // received value quoted in the message.
        if (!granularity.equals("component") && !granularity.equals("package")
        && !granularity.equals("both")) {
          throw new IllegalArgumentException("'granularity' must be one of 'component',"
              + " 'package', 'both' (was '" + granularity + "')");
        }
      }
      final JsonNode t = arguments.get("includeTolerated");
      if (t != null && !t.isNull()) {
        // Only a real JSON boolean passes; without this check `asBoolean` would convert a string
        // `"true"` or the number 1 to true.
        if (!t.isBoolean()) {
          throw new IllegalArgumentException("'includeTolerated' must be a boolean");
        }
        includeTolerated = t.asBoolean();
      }
    }
    // The full assessment is fetched whatever granularity was asked for; granularity only decides
    // which list is kept in the reply further down.
    final CyclesAssessment cycles = m_service.listCycles();
    // Violated dependency pairs mark cycle edges that are also violations: at component level
    // directly, at package level by collapsing both endpoints to their packages.
    final List<Violation> violations = m_service.listViolations();
    // Hash sets give constant-time lookup when cycle edges are checked against violations. Several
    // violations on the same pair collapse into a single key.
    final Set<String> componentPairs = new HashSet<>();
    final Set<String> packagePairs = new HashSet<>();
    for (final Violation v: violations) {
      componentPairs.add(CyclesJson.pair(v.getFrom(), v.getTo()));
      // A violation between two files in one package produces a pair whose two packages are equal.
      // Violations whose endpoints fall into the same two packages add the key only once.
      packagePairs.add(CyclesJson.pair(
          CycleAnalyzer.packageOf(v.getFrom()),
          CycleAnalyzer.packageOf(v.getTo())));
    }
    // The tolerated flag and both pair sets go in together, so tolerance filtering and violation
    // marking both happen inside `CyclesJson` in a single pass.
    final ObjectNode full =
        CyclesJson.toNode(cycles, includeTolerated, componentPairs, packagePairs, json);
    // The list is emptied rather than removed, so both keys stay present; with `'both'`, neither
    // branch runs and the serialized lists are left as built.
    if (granularity.equals("component")) {
      full.set("packageCycles", json.createArrayNode());
    } else if (granularity.equals("package")) {
      full.set("componentCycles", json.createArrayNode());
    }
    // This is read from the service on its own, after serialization, rather than taken from the
    // assessment, so it reports the service's current view of source staleness.
    full.put("sourcesStale", m_service.areSourcesStale());
    return full;
  }
}
