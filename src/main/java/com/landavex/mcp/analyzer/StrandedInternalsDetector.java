package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.model.Violation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Violations whose source artifact is nested INSIDE the artifact holding its target: a
 * nested artifact partitions its parent, so uses of the parent's remaining contents became
 * boundary crossings. The message names the two options the user has — declare an
 * interface instead, or fix the uses.
 */
final class StrandedInternalsDetector
{
  private static final int MAX_EXAMPLES = 3;

  private StrandedInternalsDetector()
  {
  }

  /**
   * @param violations the check's violations, each with its artifact names
   * @return one warning per (arc file, nested artifact, holding artifact), sorted
   */
  static List<String> warnings(List<Violation> violations)
  {
    Map<String, List<Violation>> byPair = new LinkedHashMap<>();
    for (Violation violation : violations)
    {
      String child = violation.fromArtifact();
      String ancestor = violation.toArtifact();
      // Violations missing either artifact name cannot be tested for nesting and are skipped.
      if (child == null || ancestor == null || !isNestedIn(child, ancestor))
      {
        continue;
      }
      // The NUL separator lets the split below recover the arc file, child and ancestor from the
      // key.
      byPair.computeIfAbsent(violation.arcFile() + "\0" + child + "\0" + ancestor, k -> new ArrayList<>())
          .add(violation);
    }
    List<String> warnings = new ArrayList<>();
    byPair.forEach((key, group) ->
    {
      String[] parts = key.split("\0");
      warnings.add(warning(parts[0], parts[1], parts[2], group));
    });
    // Sorted so the output does not depend on violation order.
    warnings.sort(String::compareTo);
    return warnings;
  }

  /**
   * Artifact names are dotted subtree paths, so nesting is a prefix test.
   */
  private static boolean isNestedIn(String child, String ancestor)
  {
    // The dot must follow the ancestor and be followed by at least one character: a.b is nested in
    // a, but ab and a. are not.
    return child.length() > ancestor.length() + 1 && child.startsWith(ancestor + ".");
  }

  private static String warning(String arcFile, String child, String ancestor, List<Violation> group)
  {
    // The first three violations in input order serve as examples. The list prints in brackets,
    // e.g. [X -> Y, Z -> W].
    List<String> examples = group.stream()
        .limit(MAX_EXAMPLES)
        .map(v -> v.getFrom() + " -> " + v.getTo())
        .toList();
    // Five violations yield three examples and ", and 2 more".
    String more = group.size() > examples.size() ? ", and " + (group.size() - examples.size()) + " more" : "";
    return "Nested artifact '" + child + "' (" + arcFile + ") depends on '" + ancestor
        + "', the artifact it is declared inside, in " + group.size()
        + " place(s): " + examples + more + ". A nested artifact is a REGION, and declaring one "
        + "PARTITIONS its parent — the components you carved into '" + child + "' are no longer part "
        + "of '" + ancestor + "', so their own use of what remains there has become a boundary crossing "
        + "and needs a route like any other dependency. If the intent was to EXPOSE part of '" + ancestor
        + "' rather than to remove it, declare an 'interface' instead: an interface is a VIEW over what "
        + "the artifact already holds, so the internals stay put and an API may keep using them. If the "
        + "partition is deliberate and these dependencies are not, they are ordinary violations to fix.";
  }
}
