package com.landavex.mcp.analyzer;

import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.arcengine.ArchitectureDslAnalyzer;
import com.landavex.mcp.arcengine.ProjectIndex;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.result.PerFileVerdict;
import com.landavex.mcp.arcengine.result.ResolvedEndpoint;
import com.landavex.mcp.arcengine.result.ResolvedEndpointWithAssignable;
import com.landavex.mcp.sourceparser.model.Model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks every dependency of a model against each loaded .arc file and collects the denied ones as
 * {@link Violation}s, one per .arc file and component pair, with the edges that witness it.
 * Runs after the analyzer has assigned the model's components.
 */
final class ViolationComputer
{
  private final ArchitectureDslAnalyzer m_analyzer;
  private final ProjectIndex m_index;

  ViolationComputer(final ArchitectureDslAnalyzer analyzer, final ProjectIndex index)
  {
    m_analyzer = analyzer;
    m_index = index;
  }

  /** The violations of the model, grouped by .arc file (sorted by name), pairs in edge order. */
  List<Violation> compute(final Model model)
  {
    // Parallel edges of one pair get one verdict per file; they all witness it.
    final Map<Pair, List<Model.Edge>> edgesByPair = new LinkedHashMap<>();
    for (final Model.Edge edge : model.edges())
      edgesByPair.computeIfAbsent(new Pair(edge.from(), edge.to()), k -> new ArrayList<>()).add(edge);

    final List<Violation> violations = new ArrayList<>();
    for (final Map.Entry<Pair, List<Model.Edge>> entry : edgesByPair.entrySet())
    {
      final Pair pair = entry.getKey();
      for (final PerFileVerdict verdict : m_analyzer.checkProposedDependency(resolve(pair.from()), resolve(pair.to())).checked())
      {
        if (verdict.legal())
          continue;
        violations.add(new Violation(verdict.archFile(), pair.from(), pair.to(), verdict.fromAssignment().artifact(),
            verdict.toAssignment().artifact(), verdict.status(), List.copyOf(entry.getValue())));
      }
    }
    // The analyzer visits the files in no fixed order; a stable sort keeps the pairs' edge order within a file.
    violations.sort(Comparator.comparing(Violation::arcFile));
    return violations;
  }

  private ResolvedEndpointWithAssignable resolve(final String componentId)
  {
    final IAssignableToArtifact assignable = m_index.getComponentByFilterName(componentId);
    return new ResolvedEndpointWithAssignable(new ResolvedEndpoint(assignable.getArchitectureFilterName()), assignable);
  }

  private record Pair(String from, String to)
  {
  }
}
