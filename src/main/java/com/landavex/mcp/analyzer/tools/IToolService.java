package com.landavex.mcp.analyzer.tools;

import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.DependencyDirection;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.AnalyzeCycleResult;
import com.landavex.mcp.analyzer.response.ArcFileError;
import com.landavex.mcp.analyzer.response.BaselineChangesResult;
import com.landavex.mcp.analyzer.response.BaselinesResult;
import com.landavex.mcp.analyzer.response.ComponentLocationResult;
import com.landavex.mcp.analyzer.response.DependencyEndpoint;
import com.landavex.mcp.analyzer.response.DescribeArtifactResult;
import com.landavex.mcp.analyzer.response.FqnLocationResult;
import com.landavex.mcp.analyzer.response.GenerateConfigResult;
import com.landavex.mcp.analyzer.response.ListArtifactsResult;
import com.landavex.mcp.analyzer.response.LicenseActivationResult;
import com.landavex.mcp.analyzer.response.ListReachableComponentsResult;
import com.landavex.mcp.analyzer.response.PreventionReport;
import com.landavex.mcp.analyzer.response.ProposalVerdict;
import com.landavex.mcp.analyzer.response.QueryDependenciesResult;
import com.landavex.mcp.analyzer.response.ReloadAllResult;
import com.landavex.mcp.analyzer.response.RelocationAdviceResult;
import com.landavex.mcp.analyzer.response.RemovedBaselinesResult;
import com.landavex.mcp.analyzer.response.RescanSourcesResult;
import com.landavex.mcp.analyzer.response.SwitchProjectResult;
import com.landavex.mcp.analyzer.response.TraceDependencyResult;
import com.landavex.mcp.arcengine.result.ArtifactAssignmentPerFile;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;

import java.util.List;
import java.util.Set;

/// Tool logic, consumed by the tool adapters.
///
/// The `areArcRulesStale` / `areSourcesStale` / `isConfigStale` accessors
/// let the adapters report whether an answer describes an earlier state.
public interface IToolService {

  /**
   * Generation and reload happen together here. GenerateConfigTool puts the returned rescan into
   * its reply and never calls reloadAll afterwards. That tool rethrows a ConfigException as
   * IllegalStateException carrying the same message, so the message has to make sense on its own.
   */
  GenerateConfigResult generateConfig(GenerateOptions options)
      throws ConfigException;

  ProposalVerdict evaluateProposal(String sourceId, String targetId);

  PreventionReport preventionReport();

  /// Re-parse the project's sources and update the in-memory
  /// dependency model.
  RescanSourcesResult rescanSources();

  DescribeArtifactResult describeArtifact(String artifactName);

  List<ArtifactAssignmentPerFile> listArtifactComponents(String artifactName);

  FqnLocationResult locateFqn(DependencyEndpoint endpoint);

  ListArtifactsResult listArtifacts();

  ComponentLocationResult locateComponent(String componentId);

  /**
   * Like generateConfig and switchProject, this can fail with ConfigException. The query methods
   * declare no checked exception.
   */
  ReloadAllResult reloadAll() throws ConfigException;

  /// Moves the server to another project.
  SwitchProjectResult switchProject(String project)
      throws ConfigException;

  ListReachableComponentsResult listReachableComponents(String componentId);

  List<Violation> listViolations();

  /// The cycles of the current model, with their assessment.
  CyclesAssessment listCycles();

  /**
   * The three staleness flags are separate from any result object. ListBaselineChangesTool reads
   * them after computing its answer, so they describe the state at reply time, not when the model
   * was built.
   */
  boolean areArcRulesStale();

  boolean areSourcesStale();

  boolean isConfigStale();

  List<ArcFileError> arcFileErrors();

  BaselinesResult listBaselines();

  BaselinesResult createBaseline(String name);

  BaselinesResult switchBaseline(String name);

  BaselinesResult removeBaseline(String name);

  RemovedBaselinesResult removeDriftedBaselines();

  /// Everything that differs between the current model and a saved baseline.
  ///
  /// `name` absent means the active session baseline. `name` present diffs against a saved
  /// baseline WITHOUT activating it, so one question does not move another's reference point.
  BaselineChangesResult baselineChanges(String name);

  QueryDependenciesResult queryDependencies(
      String componentId,
      DependencyDirection direction,
      boolean transitive,
      Set<String> kindFilter,
      boolean includeExternal,
      int maxResults);

  TraceDependencyResult traceDependency(
      String fromComponentId,
      String toComponentId,
      Set<String> kindFilter,
      int maxDepth);

  AnalyzeCycleResult analyzeCycle(String node, String granularity);

  RelocationAdviceResult suggestRelocations(int limit);

  /// Activates a license while the server runs: an activation code or a license file's path.
  LicenseActivationResult activateLicense(String license);
}
