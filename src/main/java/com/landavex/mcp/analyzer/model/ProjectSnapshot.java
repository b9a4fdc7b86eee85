package com.landavex.mcp.analyzer.model;

import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Saved project state: the model, its violations and cycles, and the configured scope at save time.
 *
 * @param model         the parsed model
 * @param duplicateFqns duplicate-FQN clusters of the parse; never null
 * @param scope         module name to its configured source roots at save time; never null, empty when not recorded
 */
public record ProjectSnapshot(Model model, List<Violation> violations, CyclesAssessment cycles, List<DuplicateFqn> duplicateFqns,
        Map<String, List<String>> scope) {

    /**
     * Only null is replaced. A supplied list or map is kept as given, not copied.
     */
    public ProjectSnapshot {
        duplicateFqns = duplicateFqns == null ? List.of() : duplicateFqns;
        scope = scope == null ? Map.of() : scope;
    }

    /** A snapshot without duplicate FQNs and without scope. */
    public ProjectSnapshot(Model model, List<Violation> violations, CyclesAssessment cycles) {
        this(model, violations, cycles, List.of(), Map.of());
    }

    /** A snapshot without scope. */
    public ProjectSnapshot(Model model, List<Violation> violations, CyclesAssessment cycles, List<DuplicateFqn> duplicateFqns) {
        this(model, violations, cycles, duplicateFqns, Map.of());
    }

    /**
     * Config drift between this snapshot's recorded scope and the current module-to-roots map: modules removed from configuration and modules whose roots moved.
     * Returns null when there is no drift or when either side lacks scope data. Added modules do not count as drift.
     */
    public String scopeDrift(Map<String, List<String>> current) {
        return scopeDrift(scope, current);
    }

    /**
     * Drift between two scope maps, as in {@link #scopeDrift(Map)}. Null when either side is null or empty, or when no module was removed or moved.
     */
    public static String scopeDrift(Map<String, List<String>> recorded, Map<String, List<String>> current) {
        // A null recorded scope is handled like an empty one, which yields no drift.
        var scope = recorded == null ? Map.<String, List<String>>of() : recorded;
        // An empty map means no scope data on that side, so nothing is compared.
        if (scope.isEmpty() || current == null || current.isEmpty()) {
            return null;
        }
        var removed = new ArrayList<String>();
        var moved = new ArrayList<String>();
        scope.forEach((module, roots) -> {
            var now = current.get(module);
            if (now == null) {
                removed.add(module);
            } else if (!now.equals(roots)) {
                moved.add(module + " (was " + roots + ", now " + now + ")");
            }
        });
        if (removed.isEmpty() && moved.isEmpty()) {
            return null;
        }
        var drift = new StringBuilder();
        if (!removed.isEmpty()) {
            drift.append("modules no longer configured: ").append(removed);
        }
        if (!moved.isEmpty()) {
            // The "; " separator appears only after a removed part. For example: "modules no
            // longer configured: [x]; modules whose source roots moved: [y (was [a], now [b])]".
            drift.append(drift.isEmpty() ? "" : "; ").append("modules whose source roots moved: ").append(moved);
        }
        return drift.toString();
    }

    /** Modules configured now but absent from the recorded scope, sorted. Empty when either side lacks scope data. */
    public List<String> scopeAdditions(Map<String, List<String>> current) {
        return scopeAdditions(scope, current);
    }

    /** @see #scopeAdditions(Map) */
    public static List<String> scopeAdditions(Map<String, List<String>> recorded, Map<String, List<String>> current) {
        if (recorded == null || recorded.isEmpty() || current == null || current.isEmpty()) {
            return List.of();
        }
        // Only modules in current and not in recorded are returned, sorted so the output order is
        // stable.
        return current.keySet().stream().filter(module -> !recorded.containsKey(module)).sorted().toList();
    }
}
