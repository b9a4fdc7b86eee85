package com.landavex.mcp.analyzer;

import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.landavex.foundation.IProgressListener;
import com.landavex.foundation.ServerVersion;
import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.model.CachedModel;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.DuplicateFqn;
import com.landavex.mcp.analyzer.model.ProjectSnapshot;
import com.landavex.mcp.analyzer.model.RescanDiff;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.CycleImpact;
import com.landavex.mcp.arcengine.ArchitectureDslAnalyzer;
import com.landavex.mcp.arcengine.ProjectIndex;
import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.ExternalSourceFile;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.InternalSourceFile;
import com.landavex.mcp.sourceanalysis.CycleAnalyzer;
import com.landavex.mcp.sourceparser.ParserFactory;
import com.landavex.mcp.sourceparser.model.Model;
import com.landavex.mcp.sourceparser.spi.IParser;
import com.landavex.mcp.sourceparser.spi.ParserSeed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Owns the persistent language parser and the model state the tools read: the last refreshed snapshot, the session baseline and the diff
 * of the latest refresh.
 *
 * <p>{@link #refresh(List, IProgressListener)} reuses the parser's current model when it is not stale and otherwise lets the parser
 * re-analyse the workspace, reporting progress through the {@link IProgressListener}.
 *
 * <h3>Baselines</h3>
 *
 * A baseline is a persisted {@link ProjectSnapshot} — model, violations, cycles, duplicate FQNs and module scope. All of them live under
 * {@code <configDir>/.baselines/}.
 *
 * <ul>
 *   <li><em>The last-refresh snapshot</em> — the snapshot of the previous refresh, which each refresh's diff is measured against.
 *   <li><em>The session baseline</em> (named) — a durable snapshot, created from the first clean scan when none exists, persisted, and
 *       reloaded across restarts. It moves via {@link #createNamedBaseline} or {@link #switchSessionBaseline}.
 *   <li><em>Named baselines</em> — further saved snapshots alongside the session baseline.
 * </ul>
 */
public final class ModelManager
{
  /** The session baseline created from the first clean scan when no session baseline exists yet. */
  public static final String DEFAULT_BASELINE = "default";

  /**
   * This is resolved against the config directory, not the project root.
   */
  private static final String BASELINES_DIR = ".baselines";

  /** The persisted model plus the fingerprint of the setup that built it — see {@link #loadSeed}. */
  private static final String MODEL_CACHE = ".model-cache.json";

  /**
   * The pointer file naming the active session baseline. It does not end in .json, so
   * listBaselineNames never reports it.
   */
  private static final String SESSION_PROPS = "SessionBaseline.properties";

  private static final String SESSION_KEY = "sessionBaseline";

  /** Tolerant of unknown fields so a baseline written by a newer server version still loads. */
  private static final ObjectMapper JSON = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /** Baseline names become filenames, so anything but this alphabet could escape {@link #m_baselinesDir}. */
  private static final String NAME_PATTERN = "[A-Za-z0-9_-]+";

  /**
   * Edge targets with this prefix are treated as external components.
   */
  private static final String EXTERNAL_PREFIX = "External/";

  private IParser m_parser;

  // The parser language, kept so that reconfigure(JsonNode) can rebuild
  // the parser for the same language.
  private String m_language;

  private final Path m_projectRoot;
  private final Path m_configDir;
  private final ArchitectureDslAnalyzer m_analyzer;
  private final Path m_baselinesDir;
  /**
   * This is written into the model cache and compared on reconfigure, so it must always describe
   * the running parser.
   */
  private String m_fingerprint;

  // Replaceable on a config reload via setTolerancePolicy.
  private CycleTolerancePolicy m_tolerancePolicy;
  /**
   * This is overwritten by every refresh, including one that ends in a parse failure.
   */
  private boolean m_reusedModel;
  private boolean m_lastBootstrapWarm;
  private String m_sessionBaselineName;
  private ProjectSnapshot m_sessionBaseline; // durable, named, persisted
  private ProjectSnapshot m_lastRefreshBaseline; // snapshot of the last successful refresh
  private RescanDiff m_lastRescanDiff;

  /**
   * Convenience for a project whose config lives in the project root.
   */
  public ModelManager(final String language,
                      final Path projectRoot,
                      final JsonNode projectConfig,
                      final ArchitectureDslAnalyzer analyzer,
                      final CycleTolerancePolicy tolerancePolicy)
  {
    // The project root doubles as the config directory, so .baselines lands under the project
    // root.
    this(language, projectRoot, projectRoot, projectConfig, analyzer, tolerancePolicy);
  }

  /**
   * @param language the parser language
   * @param projectRoot the workspace root handed to the parser
   * @param configDir directory the config file was loaded from; where {@code .baselines/} lives
   */
  public ModelManager(final String language,
                      final Path projectRoot,
                      final Path configDir,
                      final JsonNode projectConfig,
                      final ArchitectureDslAnalyzer analyzer,
                      final CycleTolerancePolicy tolerancePolicy)
  {
    m_analyzer = analyzer;
    m_tolerancePolicy = tolerancePolicy;
    m_baselinesDir = configDir.resolve(BASELINES_DIR);
    m_language = language;
    m_projectRoot = projectRoot;
    m_configDir = configDir;
    m_fingerprint = fingerprint(language, projectConfig);
    // A warm start: the parser is seeded with the cached model when it was built under the same fingerprint.
    m_parser = ParserFactory.create(language, projectRoot, configDir, projectConfig, loadSeed(m_fingerprint));
    // The parser's attribute retrievers flow into the
    // Architecture DSL. Registering before any refresh()
    // makes them available to the very first check.
    m_analyzer.registerAttributeRetrievers(m_parser.languageModel().retrievers().stream()
        .map(AttributeRetrieverAdapter::new)
        .toList());
    // This runs last and only reads disk. A missing or unreadable pointer leaves both session
    // fields null, so the first clean refresh creates DEFAULT_BASELINE.
    loadSessionBaseline();
  }

  private static boolean isValidName(final String name)
  {
    // A null name fails here rather than throwing NullPointerException. Names like "../x" fail
    // because '.' and '/' are outside the pattern.
    return name != null && name.matches(NAME_PATTERN);
  }

  private static void validateName(final String name)
  {
    if (!isValidName(name))
      throw new IllegalArgumentException("Baseline name must match " + NAME_PATTERN + " (a simple filename), got: " + name);
  }

  /**
   * True when {@code fqn} sits strictly inside another FQN of the same component. Only a sibling at a {@code .} boundary counts, so a
   * plain prefix such as {@code a.b} does not swallow {@code a.bc}.
   */
  private static boolean isNested(final String fqn, final List<String> siblings)
  {
    // A sibling equal to fqn fails the length test, so an FQN never counts as nested in itself.
    // "a.b.C" is nested in "a.b" because the character at index 3 is '.'. "a.bc" is not, because
    // that character is 'c'.
    for (final String other : siblings)
      if (fqn.length() > other.length() && fqn.startsWith(other) && fqn.charAt(other.length()) == '.')
        return true;
    return false;
  }

  /** The FQNs claimed by more than one component, unless the parser permits the sharing. */
  private static List<DuplicateFqn> duplicateFqns(final Model model, final IParser parser)
  {
    // The sorted map and sets make the duplicate list and each component-ID list come out in a
    // stable order across runs.
    final var componentsByFqn = new TreeMap<String, TreeSet<String>>();
    for (final var component : model.components())
      for (final var fqn : component.contains())
        // Nested FQNs belong to the enclosing type of the same component, so only the outermost ones count as claims.
        if (isNested(fqn, component.contains()))
          continue;
        else
          componentsByFqn.computeIfAbsent(fqn, k -> new TreeSet<>()).add(component.componentId());
    final var duplicates = new ArrayList<DuplicateFqn>();
    for (final var entry : componentsByFqn.entrySet())
    {
      final var componentIds = List.copyOf(entry.getValue());
      // The parser decides whether several components may legitimately share an FQN.
      if (componentIds.size() > 1 && !parser.permitsSharedFqn(entry.getKey(), componentIds))
        duplicates.add(new DuplicateFqn(entry.getKey(), componentIds));
    }
    return duplicates;
  }

  private static String fingerprint(final String language, final JsonNode projectConfig)
  {
    return fingerprint(ServerVersion.version(), language, projectConfig);
  }

  /**
   * The setup fingerprint over the server version, the resolved language (absent defaults to java, so omitting it is the same setup as
   * naming it) and the canonical project config. A warm start compares this against the cached one before trusting the persisted model,
   * and since the build version is mixed in, upgrading the server retires every prior cache.
   */
  static String fingerprint(final String buildVersion, final String language, final JsonNode projectConfig)
  {
    // This matches the null handling in reconfigure, so a null language and an explicit "java"
    // share a fingerprint and a cache.
    final var lang = language == null ? "java" : language;
    final var payload = buildVersion
        + "\n"
        + lang
        + "\n"
        + (projectConfig == null ? "" : canonical(projectConfig));
    try
    {
      // The 16-byte digest is rendered as 32 lowercase hex digits. Only equality of these strings
      // is ever compared.
      final var digest = MessageDigest.getInstance("MD5").digest(payload.getBytes(StandardCharsets.UTF_8));
      final var sb = new StringBuilder(digest.length * 2);
      for (final var b : digest)
      {
        // The shift binds tighter than the mask, so this reads as (b >> 4) & 0xf. The mask clears
        // the sign extension of a negative byte: byte 0xFF is -1, -1 >> 4 is still -1, and -1 &
        // 0xf is 15, giving 'f'.
        sb.append(Character.forDigit(b >> 4 & 0xf, 16));
        sb.append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    }
    catch (final NoSuchAlgorithmException e)
    {
      // MD5 is mandated by every JDK — unreachable, but checked exceptions are checked exceptions.
      throw new IllegalStateException("MD5 not available", e);
    }
  }

  /** Object fields sorted by key, so semantically identical configs fingerprint the same regardless of key order. */
  static String canonical(final JsonNode node)
  {
    final var out = new StringBuilder();
    canonical(node, out);
    return out.toString();
  }

  private static void canonical(final JsonNode node, final StringBuilder out)
  {
    if (node.isObject())
    {
      final var sorted = new TreeMap<String, JsonNode>();
      node.fields().forEachRemaining(e -> sorted.put(e.getKey(), e.getValue()));
      // Key via TextNode for JSON-correct escaping and to keep a key
      // from faking the `,"k":v` boundaries the encoding relies on.
      out.append('{');
      var first = true;
      for (final var e : sorted.entrySet())
      {
        out.append(first ? "" : ",").append(TextNode.valueOf(e.getKey())).append(':');
        canonical(e.getValue(), out);
        first = false;
      }
      out.append('}');
    }
    else if (node.isArray())
    {
      out.append('[');
      var first = true;
      // Array order is kept; only object keys are sorted. For example, {"b":1,"a":[2,1]} becomes
      // {"a":[2,1],"b":1}.
      for (final var e : node)
      {
        out.append(first ? "" : ",");
        canonical(e, out);
        first = false;
      }
      out.append(']');
    }
    else
      out.append(node.toString());
  }

  /**
   * Swaps the tolerance policy; it takes effect with the next assessment.
   */
  public void setTolerancePolicy(final CycleTolerancePolicy tolerancePolicy)
  {
    m_tolerancePolicy = tolerancePolicy;
  }

  /**
   * Replaces the project config (and language) and rebuilds the parser + the attribute-retriever registry so a config edit takes effect on
   * the next refresh. The stored fingerprint is updated so subsequent compares against incoming configs detect real changes.
   *
   * @return true when the parser was rebuilt; false when the setup was equivalent to the active one
   */
  public boolean reconfigure(final JsonNode projectConfig)
  {
    return reconfigure(m_language, projectConfig);
  }

  public boolean reconfigure(final String language, final JsonNode projectConfig)
  {
    final var fingerprint = fingerprint(language, projectConfig);
    if (fingerprint.equals(m_fingerprint))
      // Same setup — keep the running parser.
      return false;
    // Build the replacement first — if construction throws, the running parser and config stay untouched.
    final var parser = ParserFactory.create(language, m_projectRoot, m_configDir, projectConfig, loadSeed(fingerprint));
    // The fingerprint and language change only after construction has succeeded.
    m_fingerprint = fingerprint;
    m_language = language;
    if (m_parser != null)
      m_parser.close();
    m_parser = parser;
    // Re-publish the attribute vocabulary against the new parser so the next refresh runs architecture rules with the right retrievers.
    m_analyzer.registerAttributeRetrievers(m_parser.languageModel().retrievers().stream()
        .map(AttributeRetrieverAdapter::new)
        .toList());
    return true;
  }

  public ProjectIndex bootstrap(final List<ArchitectureFile> arcFiles)
  {
    return bootstrap(arcFiles, IProgressListener.NOOP);
  }

  public ProjectIndex bootstrap(final List<ArchitectureFile> arcFiles, final IProgressListener listener)
  {
    final var index = refresh(arcFiles, listener);
    // Remembered separately so later refreshes do not change what the bootstrap reported.
    m_lastBootstrapWarm = m_reusedModel;
    return index;
  }

  /**
   * Whether the bootstrap scan reused the parser's current model rather than running a full {@link IParser#refresh refresh}.
   */
  public boolean lastBootstrapWarmStart()
  {
    return m_lastBootstrapWarm;
  }

  /**
   * Whether the most recent {@link #refresh(List, IProgressListener)} re-derived the snapshot from the parser's current (already up-to-date)
   * model rather than running a full {@link IParser#refresh refresh}.
   */
  public boolean lastRefreshReusedModel()
  {
    return m_reusedModel;
  }

  /**
   * Reuses the parser's current {@link Model} when it is fresh, otherwise lets the parser re-analyse. On {@link Model#parseFailed() parse
   * failure} this returns {@code null} and leaves the previous snapshots and diff unchanged.
   *
   * @return the freshly built {@link ProjectIndex}, or {@code null} if the tree refused to parse
   */
  public ProjectIndex refresh(final List<ArchitectureFile> arcFiles)
  {
    return refresh(arcFiles, IProgressListener.NOOP);
  }

  public ProjectIndex refresh(final List<ArchitectureFile> arcFiles, final IProgressListener listener)
  {
    // Skip the parser re-run when the parser holds a clean model that is not stale: the index, architecture rules
    // (the architecture files may have changed) and the snapshot are re-derived from that model.
    final var current = m_parser.currentModel();
    // All three conditions must hold for reuse. A null, failed or stale model sends the parser
    // through a full refresh.
    if (current != null && !current.parseFailed() && !m_parser.isStale())
    {
      m_reusedModel = true;
      return adopt(current, arcFiles, false);
    }
    m_reusedModel = false;
    // The parser re-runs and reports progress through the listener.
    final var model = m_parser.refresh(listener);
    // m_reusedModel stays false on failure, and the index, snapshots, diff and model cache all
    // keep their prior values.
    if (model.parseFailed())
      // Keep the previous model and baselines untouched.
      return null;
    return adopt(model, arcFiles, true);
  }

  /**
   * The one path from a clean {@link Model} to the manager's state: the index, the violations against it, the assessed cycles, a fresh
   * snapshot and the diff against the previous snapshot and the session baseline. The model cache is written only when {@code persist} is
   * set.
   */
  private ProjectIndex adopt(final Model model, final List<ArchitectureFile> arcFiles, final boolean persist)
  {
    final var index = new ProjectIndex();
    for (final var component : model.components())
    {
      final var sf = new InternalSourceFile(component.componentId(), component.sourceFile());
      index.addComponent(sf);
      for (final var fqn : component.contains())
        index.mapFqnToComponent(fqn, sf);
    }
    var violations = List.<Violation>of();
    // Without architecture files the analyzer is not reassigned and the violation list stays
    // empty.
    if (!arcFiles.isEmpty())
    {
      m_analyzer.reassignComponents(arcFiles, assignables(model, index));
      violations = new ViolationComputer(m_analyzer, index).compute(model);
    }
    final var cycleReport = new CycleAnalyzer().analyze(model);
    // Cycles running entirely between generated components are handed to the policy alongside the report.
    final var cycles = m_tolerancePolicy.assess(cycleReport, generatedOnlyCycles(cycleReport, model));
    final var snapshot = new ProjectSnapshot(model, violations, cycles,
                                             duplicateFqns(model, m_parser),
                                             m_parser.moduleScope());
    // The session diff is only computed while the session baseline's module scope still matches the project.
    m_lastRescanDiff = new RescanDiff(m_lastRefreshBaseline == null ? null : SnapshotDiffer.diff(m_lastRefreshBaseline, snapshot),
        m_sessionBaseline != null && baselineDrift() == null ? SnapshotDiffer.diff(m_sessionBaseline, snapshot) : null);
    // This must follow the diff above, which measures against the previous snapshot, and precede
    // createNamedBaseline, which reads this field.
    m_lastRefreshBaseline = snapshot;
    // No session baseline yet — create the default from this snapshot.
    if (m_sessionBaseline == null)
      createNamedBaseline(DEFAULT_BASELINE);
    // Only a real parser run rewrites the cache. A reused model leaves the file as it is.
    if (persist)
      persistModelCache(model);
    return index;
  }

  /** The parser's current model. */
  public Model currentModel()
  {
    return m_parser.currentModel();
  }

  /**
   * The components the DSL can assign: internal sources plus one external node per distinct external target the edges reach, so rules can
   * also apply to dependencies on external components.
   */
  private static Collection<IAssignableToArtifact> assignables(final Model model, final ProjectIndex index)
  {
    // The TreeSet collapses many edges to the same external target into one node and keeps the
    // nodes in sorted order.
    final var externalIds = new TreeSet<String>();
    for (final var edge : model.edges())
      if (edge.to().startsWith(EXTERNAL_PREFIX))
        externalIds.add(edge.to());
    // This copies the index's source files, so appending external nodes leaves the index
    // untouched.
    final List<IAssignableToArtifact> assignables = new ArrayList<>(index.getSourceFiles());
    externalIds.forEach(id -> assignables.add(new ExternalSourceFile(id)));
    return assignables;
  }

  public void close()
  {
    if (m_parser != null)
      m_parser.close();
  }

  /**
   * The setup problems the active config produced, as reported by the parser.
   */
  public List<String> configWarnings()
  {
    return m_parser.configWarnings();
  }

  /**
   * Describes how the active session baseline's module scope differs from the modules configured now, or {@code null} when it does not
   * (or there is no session baseline). Evaluated on demand, not cached.
   */
  public String baselineDrift()
  {
    final var baseline = m_sessionBaseline;
    // This is computed fresh each call, so a config change shows up without a refresh.
    return baseline == null ? null : baseline.scopeDrift(m_parser.moduleScope());
  }

  /**
   * Every saved baseline whose module scope no longer matches the configured modules, or which records no scope at all, in listing order.
   *
   * <p>The active baseline is judged by its in-memory copy, every other one by the scope stored in its file.
   */
  public List<BaselineDrift> driftedBaselines()
  {
    final var current = m_parser.moduleScope();
    final var drifted = new ArrayList<BaselineDrift>();
    for (final var name : listBaselineNames())
    {
      final var active = name.equals(m_sessionBaselineName);
      // The active baseline is judged from memory, so it is checked even if its file was edited or
      // removed since.
      final var scope = active && m_sessionBaseline != null
          ? m_sessionBaseline.scope()
          : readScope(baselineFile(name));
      // A missing scope is reported as its own finding rather than as drift: it means nothing can be checked.
      if (scope.isEmpty())
        drifted.add(new BaselineDrift(name, active, BaselineDrift.Status.UNVERIFIABLE,
            "it was captured before this server recorded which modules a baseline covers, so it cannot be checked against the current configuration. Its diff is still reported, but nothing guarantees it is measured against the same project — capture a fresh one with create_baseline to make the ratchet dependable again."));
      else
      {
        final var reason = ProjectSnapshot.scopeDrift(scope, current);
        if (reason != null)
          drifted.add(new BaselineDrift(name, active, BaselineDrift.Status.DRIFTED, reason));
      }
    }
    return drifted;
  }

  /**
   * The module scope stored in a baseline file, read by streaming only up to its {@code scope} field. Empty when the file has no scope or
   * cannot be read.
   */
  private static Map<String, List<String>> readScope(final Path file)
  {
    // A missing, unreadable or malformed file ends up in the catch below, so it counts as an empty
    // scope and is reported UNVERIFIABLE.
    try (final var parser = JSON.getFactory().createParser(file.toFile());)
    {
      JsonToken token = parser.nextToken();
      if (token != JsonToken.START_OBJECT)
        return Map.of();
      // Only top-level fields are examined. The loop stops at the closing brace, or at any token
      // that is not a field name.
      while ((token = parser.nextToken()) == JsonToken.FIELD_NAME)
      {
        final var field = parser.currentName();
        // This moves onto the field's value, so it can be read as the scope or skipped.
        parser.nextToken();
        if ("scope".equals(field))
          return JSON.readValue(parser, new TypeReference<Map<String, List<String>>>()
          {
          });
        // For an object or array value this skips to its end token. For a scalar it does nothing.
        parser.skipChildren();
      }
      return Map.of();
    }
    catch (final IOException e)
    {
      return Map.of();
    }
  }

  /**
   * Deletes every saved, non-active baseline whose module scope has drifted, returning the names removed.
   *
   * <p>The active baseline is left in place; it can only be removed after switching to another one.
   */
  public List<String> removeDriftedBaselines()
  {
    final var removed = new ArrayList<String>();
    // The drift list is built in full before any deletion, so removals cannot disturb the
    // iteration.
    for (final var drift : driftedBaselines())
      // UNVERIFIABLE baselines are kept: nothing shows that they cover the wrong modules.
      if (drift.status() == BaselineDrift.Status.DRIFTED && !drift.active())
      {
        removeNamedBaseline(drift.name());
        removed.add(drift.name());
      }
    return removed;
  }

  public ProjectSnapshot sessionBaseline()
  {
    return m_sessionBaseline;
  }

  public ProjectSnapshot lastRefreshBaseline()
  {
    return m_lastRefreshBaseline;
  }

  /**
   * A saved snapshot by name — the session baseline or a named one.
   *
   * @throws IllegalArgumentException when the name fails validation or nothing by that name exists
   * @throws UncheckedIOException when the disk read fails
   */
  public ProjectSnapshot namedBaseline(final String name)
  {
    validateName(name);
    // The active baseline is served from memory without touching disk.
    if (name.equals(m_sessionBaselineName) && m_sessionBaseline != null)
      return m_sessionBaseline;
    final var file = baselineFile(name);
    if (!Files.isRegularFile(file))
      throw new IllegalArgumentException("No baseline named '" + name + "' exists at " + file);
    try
    {
      return JSON.readValue(file.toFile(), ProjectSnapshot.class);
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException("Failed to read baseline '" + name + "'", e);
    }
  }

  public RescanDiff lastRescanDiff()
  {
    return m_lastRescanDiff;
  }

  public boolean isStale()
  {
    return m_parser.isStale();
  }

  public String sessionBaselineName()
  {
    return m_sessionBaselineName;
  }

  /**
   * Persists the last successful snapshot as a named baseline and promotes it to the session slot. The exception type tells which step
   * failed (validate / precondition / persist).
   *
   * @throws IllegalArgumentException when name fails validation (does not match NAME_PATTERN)
   * @throws IllegalStateException when no last-refresh snapshot exists yet
   * @throws UncheckedIOException when the disk write fails
   */
  public void createNamedBaseline(final String name)
  {
    validateName(name);
    // The field is read once, so the null check and the write see the same snapshot.
    final var baseline = m_lastRefreshBaseline;
    if (baseline == null)
      throw new IllegalStateException("createNamedBaseline('"
                                      + name
                                      + "') requires a successful refresh first (no parse-clean model has been produced yet)");
    try
    {
      // The directory is created before both writes. The pointer is written only after the
      // baseline file exists.
      ensureBaselinesDirectory();
      JSON.writerWithDefaultPrettyPrinter().writeValue(baselineFile(name).toFile(), baseline);
      writeSessionPointer(name);
    }
    catch (final IOException e)
    {
      // If the pointer write fails, the baseline file stays on disk but the active session
      // baseline does not change.
      throw new UncheckedIOException("Failed to persist baseline '" + name + "'", e);
    }
    // Promotion happens only after both writes succeeded.
    m_sessionBaseline = baseline;
    m_sessionBaselineName = name;
  }

  /**
   * Replaces the active session baseline by reloading {@code name} from disk. Does not re-scan the tree.
   *
   * @throws IllegalArgumentException when name fails validation (does not match NAME_PATTERN) or when the baseline file does not exist
   * @throws UncheckedIOException when the disk read or the pointer write fails
   */
  public void switchSessionBaseline(final String name)
  {
    validateName(name);
    final var file = baselineFile(name);
    if (!Files.isRegularFile(file))
      throw new IllegalArgumentException("No baseline named '" + name + "' exists at " + file);
    final ProjectSnapshot baseline;
    try
    {
      // Reading the file before the pointer write means an unparsable file never becomes the
      // active baseline.
      baseline = JSON.readValue(file.toFile(), ProjectSnapshot.class);
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException("Failed to read baseline '" + name + "'", e);
    }
    // Write the pointer before promoting, so a failed write leaves the active baseline unchanged.
    try
    {
      writeSessionPointer(name);
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException("Failed to record active baseline '" + name + "'", e);
    }
    // The diff stored by the last refresh is not recomputed. The next refresh measures against
    // this baseline.
    m_sessionBaseline = baseline;
    m_sessionBaselineName = name;
  }

  /** Names of all persisted baselines, lexicographic. */
  public List<String> listBaselineNames()
  {
    // A missing directory means no baselines yet, not an error.
    if (!Files.isDirectory(m_baselinesDir))
      return List.of();
    try (final var paths = Files.list(m_baselinesDir))
    {
      // Only regular .json files with a valid name count; the session pointer file is not .json, and the model
      // cache name fails isValidName.
      return paths.filter(Files::isRegularFile)
          .map(p -> p.getFileName().toString())
          .filter(n -> n.endsWith(".json"))
          .map(n -> n.substring(0, n.length() - ".json".length()))
          .filter(ModelManager::isValidName)
          .sorted()
          .toList();
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException("Failed to list baselines in " + m_baselinesDir, e);
    }
  }

  /**
   * Deletes a persisted baseline file. The active session baseline cannot be removed; the agent must switch to another one first.
   *
   * @throws IllegalArgumentException when name fails validation, when no baseline by that name exists, or when attempting to remove the active
   *         session baseline
   * @throws UncheckedIOException when the deletion fails
   */
  public void removeNamedBaseline(final String name)
  {
    validateName(name);
    // This check comes before the existence check, so the active name is refused even when its
    // file is gone.
    if (name.equals(m_sessionBaselineName))
      throw new IllegalArgumentException("Cannot remove the active session baseline '"
                                         + name
                                         + "'; switch to another baseline first.");
    final var file = baselineFile(name);
    if (!Files.isRegularFile(file))
      throw new IllegalArgumentException("No baseline named '" + name + "' exists at " + file);
    try
    {
      Files.delete(file);
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException("Failed to remove baseline '" + name + "'", e);
    }
  }

  /**
   * Callers validate the name first. NAME_PATTERN keeps the resolved path directly inside
   * m_baselinesDir.
   */
  private Path baselineFile(final String name)
  {
    return m_baselinesDir.resolve(name + ".json");
  }

  private void writeSessionPointer(final String name) throws IOException
  {
    final var props = new Properties();
    props.setProperty(SESSION_KEY, name);
    // This overwrites any previous pointer. It relies on the directory existing, which both
    // callers establish before calling.
    try (final var w = Files.newBufferedWriter(m_baselinesDir.resolve(SESSION_PROPS)))
    {
      props.store(w, "Active session baseline, reloaded on startup. Managed by ModelManager.");
    }
  }

  private void loadSessionBaseline()
  {
    final var propsFile = m_baselinesDir.resolve(SESSION_PROPS);
    if (!Files.isRegularFile(propsFile))
      return;
    try
    {
      final var props = new Properties();
      try (final var r = Files.newBufferedReader(propsFile))
      {
        props.load(r);
      }
      // A missing or blank key means there is no session baseline, and the first clean refresh
      // creates the default one.
      var name = props.getProperty(SESSION_KEY);
      if (name == null || name.isBlank())
        return;
      name = name.trim();
      final var file = baselineFile(name);
      if (!Files.isRegularFile(file))
      {
        // Pointer references a file that no longer exists — start with no session baseline rather than failing the boot. Stderr is
        // used because a stdout println would corrupt a stdio JSON-RPC pipe.
        System.err.println("[ModelManager] session baseline '"
                           + name
                           + "' is named in "
                           + propsFile
                           + " but "
                           + file
                           + " is missing; starting without it.");
        // Starting without a session baseline means the next clean refresh writes DEFAULT_BASELINE
        // and repoints the pointer file to it.
        return;
      }
      m_sessionBaseline = JSON.readValue(file.toFile(), ProjectSnapshot.class);
      m_sessionBaselineName = name;
    }
    catch (final IOException e)
    {
      // Read and parse failures are logged, not thrown, so startup continues with no session
      // baseline.
      System.err.println("[ModelManager] could not reload session baseline: " + e.getMessage());
    }
  }

  /**
   * Returns a parser seed carrying the persisted model when the cache was written under the given fingerprint; any rejection (missing,
   * fingerprint mismatch, unreadable) returns {@link ParserSeed#NONE} so the parser scans from scratch.
   */
  private ParserSeed loadSeed(final String expectedFingerprint)
  {
    final var file = m_baselinesDir.resolve(MODEL_CACHE);
    if (!Files.isRegularFile(file))
      return ParserSeed.NONE;
    try
    {
      final var cached = JSON.readValue(file.toFile(), CachedModel.class);
      // A cache written under another setup is never seeded, even if it parses.
      if (!expectedFingerprint.equals(cached.fingerprint()))
      {
        System.err.println("[ModelManager] project setup changed since the model cache was written; discarding it and re-scanning.");
        return ParserSeed.NONE;
      }
      return new ParserSeed(cached.model(), cached.languageModel());
    }
    catch (final IOException e)
    {
      System.err.println("[ModelManager] could not read model cache " + file + ": " + e.getMessage() + "; re-scanning.");
      return ParserSeed.NONE;
    }
  }

  /**
   * Creates the baselines directory and, when it was new, asks version control to ignore its contents.
   */
  private void ensureBaselinesDirectory() throws IOException
  {
    // This is checked before creation, so the ignore hint is written only for a directory made by
    // this call.
    final var created = !Files.isDirectory(m_baselinesDir);
    Files.createDirectories(m_baselinesDir);
    if (created)
      VersionControlHints.ignoreContents(m_baselinesDir, "Zuegel's analysis state");
  }

  /**
   * Persists the accepted model under the fingerprint that built it. Best effort: a failed write costs the next start a re-scan, never the
   * current one.
   */
  private void persistModelCache(final Model model)
  {
    try
    {
      ensureBaselinesDirectory();
      // The cache is tagged with the current fingerprint, which reconfigure has already updated to
      // match the running parser.
      JSON.writeValue(m_baselinesDir.resolve(MODEL_CACHE).toFile(),
                      new CachedModel(m_fingerprint, model, m_parser.languageModel().toJson()));
    }
    catch (final IOException e)
    {
      // The failure is only logged. The current refresh has already produced its index.
      System.err.println("[ModelManager] could not persist model cache: " + e.getMessage());
    }
  }

  /**
   * Evaluates the cycle consequence of introducing {@code from → to} into the last refreshed model, at component and package level.
   *
   * <p>The hypothetical edge is added to a copy of the model built per call; the stored model is left alone.
   */
  public CycleImpact cycleImpactOf(final String from, final String to)
  {
    // This reasons about the last successful snapshot, not the parser's current model, which may
    // have been refreshed or failed since.
    final var snapshot = m_lastRefreshBaseline;
    if (snapshot == null)
      return CycleImpact.notAssessed("No successful scan yet, so there is no dependency graph to reason about; run rescan_sources first.");
    final var model = snapshot.model();
    final var hypothetical = withEdge(model, from, to);
    final var report = new CycleAnalyzer().analyze(hypothetical);
    final var after = m_tolerancePolicy.assess(report, generatedOnlyCycles(report, hypothetical));
    final var before = snapshot.cycles();
    // The delta is after minus before. For example, a cyclicity of 4 rising to 12 reports 8.
    final var component = resultingCycle(before.componentCycles(), after.componentCycles(), from, to,
                                         after.componentCyclicity() - before.componentCyclicity());
    final var pkg = resultingCycle(before.packageCycles(), after.packageCycles(), CycleAnalyzer.packageOf(from),
                                   CycleAnalyzer.packageOf(to), after.packageCyclicity() - before.packageCyclicity());
    // Reporting requires a new cycle at component level, at package level, or both.
    return component == null && pkg == null ? CycleImpact.none() : new CycleImpact(true, null, component, pkg);
  }

  /** The model plus one direct edge, leaving every existing edge untouched. */
  private static Model withEdge(final Model model, final String from, final String to)
  {
    final List<Model.Edge> edges = new ArrayList<>(model.edges().size() + 1);
    edges.addAll(model.edges());
    edges.add(new Model.Edge(from, to, "USES", List.of()));
    // An endpoint the last scan never saw is added as a new internal component, so the hypothetical edge has
    // a node at both ends; external endpoints are not added.
    final List<Model.Component> components = new ArrayList<>(model.components());
    final Set<String> known = new HashSet<>();
    for (final var component : model.components())
      known.add(component.componentId());
    // When from equals to, known.add rejects the second pass, so the endpoint is added only once.
    for (final var endpoint : List.of(from, to))
      if (!known.contains(endpoint) && !endpoint.startsWith(EXTERNAL_PREFIX) && known.add(endpoint))
        components.add(new Model.Component(endpoint, moduleOf(endpoint), null, List.of(), null, false));
    return new Model(components,
                     edges,
                     model.unresolved(),
                     model.syntaxErrors(),
                     model.ambiguousComponents());
  }

  /**
   * The part of a component ID before the first {@code /}, or the whole ID when it has none.
   */
  private static String moduleOf(final String componentId)
  {
    final var slash = componentId.indexOf('/');
    // For example, "core/a/B" gives "core" and "Foo" gives "Foo".
    return slash < 0 ? componentId : componentId.substring(0, slash);
  }

  /**
   * The cycle the hypothetical line comes back with, or {@code null} when none holds both endpoints or a cycle already held both before.
   * At most 50 members are listed.
   */
  private static CycleImpact.ResultingCycle resultingCycle(
      final List<AssessedCycle> before, final List<AssessedCycle> after, final String from, final String to, final long cyclicityDelta)
  {
    // A line inside a cycle that already exists introduces no new one.
    if (holdsBoth(before, from, to))
      return null;
    // The first cycle in the after list that holds both endpoints wins.
    for (final var assessed : after)
    {
      final List<String> nodes = assessed.cycle().nodes();
      if (nodes.contains(from) && nodes.contains(to))
      {
        // A cycle of 73 members reports size 73 but lists only its first 50 nodes.
        final List<String> listed = nodes.size() <= CycleImpact.MAX_LISTED_NODES ? List.copyOf(nodes)
            : List.copyOf(nodes.subList(0, CycleImpact.MAX_LISTED_NODES));
        return new CycleImpact.ResultingCycle(nodes.size(), cyclicityDelta, assessed.tolerated(), listed, absorbed(before, nodes));
      }
    }
    return null;
  }

  /**
   * The smaller cycles the line folds into the one it creates: every prior cycle wholly inside the resulting set, largest first.
   * Containment is used (rather than requiring both endpoints, as {@link #holdsBoth} does) so that prior cycles holding only one endpoint
   * or neither are counted too.
   */
  private static List<CycleImpact.AbsorbedCycle> absorbed(final List<AssessedCycle> before, final List<String> members)
  {
    final Set<String> inResultingCycle = new HashSet<>(members);
    final List<CycleImpact.AbsorbedCycle> absorbed = new ArrayList<>();
    // holdsBoth has already ruled out any prior cycle holding both endpoints, so each absorbed
    // cycle holds at most one of them.
    for (final var prior : before)
      if (inResultingCycle.containsAll(prior.cycle().nodes()))
        absorbed.add(new CycleImpact.AbsorbedCycle(prior.cycle().nodes().size(), prior.tolerated()));
    // The sort is largest first. List.sort is stable, so cycles of equal size keep their prior
    // order.
    absorbed.sort(Comparator.comparingInt(CycleImpact.AbsorbedCycle::size).reversed());
    return absorbed;
  }

  /**
   * True when {@code from} and {@code to} both appear in one of the given cycles.
   */
  private static boolean holdsBoth(final List<AssessedCycle> cycles, final String from, final String to)
  {
    for (final var assessed : cycles)
      if (assessed.cycle().nodes().contains(from) && assessed.cycle().nodes().contains(to))
        return true;
    return false;
  }

  /** IDs of the generated components in a model — the marker {@link #generatedOnlyCycles} keys on. */
  private static Set<String> generatedComponents(final Model model)
  {
    final Set<String> generated = new HashSet<>();
    for (final var component : model.components())
      if (component.generated())
        generated.add(component.componentId());
    return generated;
  }

  /**
   * The component and package cycles whose every witness edge runs between generated components. Empty when the model has no generated
   * components.
   */
  private static Set<CycleAnalyzer.Cycle> generatedOnlyCycles(final CycleAnalyzer.CycleReport report, final Model model)
  {
    final Set<String> generated = generatedComponents(model);
    // Without generated components no cycle can qualify, so the report is not scanned.
    if (generated.isEmpty())
      return Set.of();
    final Set<CycleAnalyzer.Cycle> result = new HashSet<>();
    for (final var cycle : report.componentCycles())
      if (isGeneratedOnly(cycle, generated))
        result.add(cycle);
    for (final var cycle : report.packageCycles())
      if (isGeneratedOnly(cycle, generated))
        result.add(cycle);
    return result;
  }

  /**
   * True when every witness edge of every dep in {@code cycle} connects two generated components. Requiring at least one witness keeps a
   * witnessless cycle from collapsing to a vacuous all-of-nothing exemption.
   */
  private static boolean isGeneratedOnly(final CycleAnalyzer.Cycle cycle, final Set<String> generated)
  {
    var sawEdge = false;
    for (final var dep : cycle.deps())
      for (final var witness : dep.witnesses())
      {
        sawEdge = true;
        // The first witness touching a non-generated component rejects the whole cycle.
        if (!generated.contains(witness.from()) || !generated.contains(witness.to()))
          return false;
      }
    // A cycle with no witnesses at all returns false.
    return sawEdge;
  }
}
