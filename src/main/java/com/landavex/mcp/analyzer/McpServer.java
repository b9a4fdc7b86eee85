package com.landavex.mcp.analyzer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.FileUtility;
import com.landavex.foundation.HashSupport;
import com.landavex.foundation.IProgressListener;
import com.landavex.foundation.LauncherCache;
import com.landavex.foundation.ServerVersion;
import com.landavex.license.httpclient.controller.JdkHttpClient;
import com.landavex.license.license.controller.LicenseProvider;
import com.landavex.license.utilities.OperationResult;
import com.landavex.license.utilities.Platform;
import com.landavex.mcp.analyzer.model.AssessedCycle;
import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.DependencyDirection;
import com.landavex.mcp.analyzer.model.ProjectSnapshot;
import com.landavex.mcp.analyzer.model.RescanDiff;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.AnalyzeCycleResult;
import com.landavex.mcp.analyzer.response.ArcFileError;
import com.landavex.mcp.analyzer.response.BaselineChangesResult;
import com.landavex.mcp.analyzer.response.BaselinesResult;
import com.landavex.mcp.analyzer.response.ComponentLocationResult;
import com.landavex.mcp.analyzer.response.ComponentLocationStatus;
import com.landavex.mcp.analyzer.response.ConnectorDescription;
import com.landavex.mcp.analyzer.response.CycleImpact;
import com.landavex.mcp.analyzer.response.DependencyEndpoint;
import com.landavex.mcp.analyzer.response.DescribeArtifactResult;
import com.landavex.mcp.analyzer.response.FqnLocationResult;
import com.landavex.mcp.analyzer.response.GenerateConfigResult;
import com.landavex.mcp.analyzer.response.InterfaceDescription;
import com.landavex.mcp.analyzer.response.LicenseActivationResult;
import com.landavex.mcp.analyzer.response.ListArtifactsResult;
import com.landavex.mcp.analyzer.response.ListReachableComponentsResult;
import com.landavex.mcp.analyzer.response.PerFileArtifactDescription;
import com.landavex.mcp.analyzer.response.PerFileArtifactList;
import com.landavex.mcp.analyzer.response.PerFileComponentLocation;
import com.landavex.mcp.analyzer.response.PerFileReachable;
import com.landavex.mcp.analyzer.response.PreventionReport;
import com.landavex.mcp.analyzer.response.ProposalVerdict;
import com.landavex.mcp.analyzer.response.QueryDependenciesResult;
import com.landavex.mcp.analyzer.response.ReachableStatus;
import com.landavex.mcp.analyzer.response.ReloadAllResult;
import com.landavex.mcp.analyzer.response.RelocationAdviceResult;
import com.landavex.mcp.analyzer.response.RemovedBaselinesResult;
import com.landavex.mcp.analyzer.response.RescanSourcesResult;
import com.landavex.mcp.analyzer.response.SwitchProjectResult;
import com.landavex.mcp.analyzer.response.TraceDependencyResult;
import com.landavex.mcp.analyzer.tools.ActivateLicenseTool;
import com.landavex.mcp.analyzer.tools.AnalyzeCycleTool;
import com.landavex.mcp.analyzer.tools.CheckProposedDependencyTool;
import com.landavex.mcp.analyzer.tools.CreateBaselineTool;
import com.landavex.mcp.analyzer.tools.DescribeArtifactTool;
import com.landavex.mcp.analyzer.tools.ExplainArchitectureDslTool;
import com.landavex.mcp.analyzer.tools.GenerateConfigTool;
import com.landavex.mcp.analyzer.tools.IToolService;
import com.landavex.mcp.analyzer.tools.ListArtifactComponentsTool;
import com.landavex.mcp.analyzer.tools.ListArtifactsTool;
import com.landavex.mcp.analyzer.tools.ListBaselineChangesTool;
import com.landavex.mcp.analyzer.tools.ListBaselinesTool;
import com.landavex.mcp.analyzer.tools.ListCyclesTool;
import com.landavex.mcp.analyzer.tools.ListReachableComponentsTool;
import com.landavex.mcp.analyzer.tools.ListViolationsTool;
import com.landavex.mcp.analyzer.tools.LocateComponentTool;
import com.landavex.mcp.analyzer.tools.LocateFqnTool;
import com.landavex.mcp.analyzer.tools.PreventionReportTool;
import com.landavex.mcp.analyzer.tools.QueryDependenciesTool;
import com.landavex.mcp.analyzer.tools.ReleaseNotesTool;
import com.landavex.mcp.analyzer.tools.ReloadArchitectureTool;
import com.landavex.mcp.analyzer.tools.RemoveBaselineTool;
import com.landavex.mcp.analyzer.tools.RescanSourcesTool;
import com.landavex.mcp.analyzer.tools.ServerVersionTool;
import com.landavex.mcp.analyzer.tools.SuggestRelocationsTool;
import com.landavex.mcp.analyzer.tools.SwitchBaselineTool;
import com.landavex.mcp.analyzer.tools.SwitchProjectTool;
import com.landavex.mcp.analyzer.tools.Tool;
import com.landavex.mcp.analyzer.tools.ToolRegistry;
import com.landavex.mcp.analyzer.tools.TraceDependencyTool;
import com.landavex.mcp.arcengine.ArchitectureDslAnalyzer;
import com.landavex.mcp.arcengine.ProjectIndex;
import com.landavex.mcp.arcengine.model.ArchitectureElement;
import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.Artifact;
import com.landavex.mcp.arcengine.model.ExternalSourceFile;
import com.landavex.mcp.arcengine.model.IAssignableFilter;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.InternalSourceFile;
import com.landavex.mcp.arcengine.model.NamedElement;
import com.landavex.mcp.arcengine.model.ProjectRoot;
import com.landavex.mcp.arcengine.parser.IErrorSink;
import com.landavex.mcp.arcengine.result.ArtifactAssignmentPerFile;
import com.landavex.mcp.arcengine.result.Assignment;
import com.landavex.mcp.arcengine.result.DependencyCheckResult;
import com.landavex.mcp.arcengine.result.ResolvedEndpoint;
import com.landavex.mcp.arcengine.result.ResolvedEndpointWithAssignable;
import com.landavex.mcp.config.ConfigGenerator;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.McpConfigReader;
import com.landavex.mcp.config.shared.ValidatedConfig;
import com.landavex.mcp.sourceparser.model.Model;

import de.schlichtherle.truezip.file.TFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The server orchestrator: stdio JSON-RPC loop, tool registry, project binding and the
 * source/architecture model behind the tools.
 *
 * <p>Diagnostics go to stderr; nothing is written to stdout outside the JSON-RPC stream.
 */
public class McpServer implements IToolService
{
	/** The product identity: licensing is checked against this. */
	public static final String PRODUCT_NAME = "SonargraphMcp";

	/**
	 * The server's standing brief, sent to the agent on {@code initialize} once a project is configured.
	 */
	private static final String INSTRUCTIONS = """
			This server owns a resolved model of your project's source dependencies together with the \
			architecture rules defined in its .arc files. It parses the sources itself and COMPUTES the \
			architecture violations and dependency cycles from that model. A companion to Sonargraph \
			(still the CI gate and the DSL editor), which need not be running.

			ALWAYS, ON EVERY TASK IN THIS PROJECT: after you add, change, move or delete an INDEXED source \
			file (the configured language, under a configured source root), call rescan_sources and confirm \
			the diff shows no added violations and no rise in cyclicity. A passing build and green tests do \
			NOT establish this -- they cannot see the architecture. CSS, HTML, docs and build files are not \
			indexed: do not rescan for them.

			THREE OPERATING RULES. They override your default habits on every task here, not only when \
			someone mentions architecture.

			RULE 1 -- A defined architecture is BINDING. An .arc file declares artifacts (named regions of \
			code), each with interfaces (what it exposes) and connectors (what it may reach); a dependency \
			is legal only where a connector of the source artifact reaches an interface of the target that \
			contains the target component. Treat a violation the way you treat a failing test: fix the code, \
			never route around it, and NEVER edit the .arc rules to permit it -- that deletes the alarm \
			instead of the fault, and only the user may relax their own architecture. BEFORE you write a \
			new dependency call check_proposed_dependency; on any DENIED_* verdict use describe_artifact or \
			list_reachable_components to find a legal target, or tell the user the design has to change and \
			let THEM decide. Drive list_violations toward zero, never upward. With no .arc file loaded the \
			server runs in cycles-only mode and RULE 2 alone governs.

			RULE 2 -- Violations and cyclicity are RATCHETS: both may only ever go DOWN or stay flat. After \
			any change you make, the rescan_sources (or reload_all, after .arc or config edits) diff must \
			show `addedViolationsByArcFile` empty and the componentCyclicity / packageCyclicity deltas not \
			positive. A rise is a regression to back out: cycles fuse separable units into one rigid blob \
			and grow silently. check_proposed_dependency ALSO reports what a new dependency would do to the \
			cycles, from the graph alone -- so it guards this rule with no .arc file loaded. If its cycleImpact \
			says createsOrGrowsCycle, do not write it. To untangle an existing one take the cheap repair \
			first -- for a PACKAGE cycle call suggest_relocations BEFORE analyze_cycle, because many \
			package cycles are just a file in the wrong package, and a move costs an import update, not a \
			refactoring. Use analyze_cycle for a COMPONENT cycle, or once suggest_relocations reports \
			CUTS_REQUIRED. A relocation lowers package cyclicity only (it re-labels a file and touches no \
			edge), a cut lowers both -- so never accept a "fix" that hides a component cycle inside one package.

			RULE 3 -- Never grep for a dependency; ask this server. "Who uses / calls / constructs / \
			subclasses X" and "what breaks if I change X" -> query_dependencies incoming (transitive, or \
			filtered by kind). "What does X depend on" -> outgoing. "Why does A depend on B" -> \
			trace_dependency. This is a correctness rule, not a style preference: grep CANNOT do reverse \
			or transitive lookups, misses usages via star imports, and reports false hits in comments and \
			strings -- a WRONG answer with no signal that it is wrong. Use grep only for text that is not a \
			dependency.

			IDENTIFIERS. Every component is named `<module>/<slash-path>` (`External/<slash-path>` for \
			library types); the module is the first segment, so there is no separate module field. Tools \
			that take a component also accept a fully-qualified type name and resolve it for you.

			WHAT YOU CAN ASK IT. Each tool's description carries its full contract and reply shape.
			- Rules: check_proposed_dependency (is this edge legal, before you write it) | list_violations | \
			describe_artifact | list_reachable_components (the concrete legal targets) | list_artifacts | \
			list_artifact_components
			- Facts: query_dependencies (who uses X, what X uses; direct or transitive, by edge kind) | \
			trace_dependency (the shortest path A->B) | locate_fqn | locate_component
			- Cycles: list_cycles (with the cyclicity metric) | suggest_relocations (package cycles a file \
			move dissolves) | analyze_cycle (the concrete cut)
			- Freshness: rescan_sources (after source edits) | reload_all (after .arc or config edits) | \
			generate_config (bootstrap, and where this language's prerequisites are stated)
			- Trend: create_baseline (before a refactor) | list_baselines | switch_baseline | remove_baseline
			- Authoring: explain_architecture_dsl -- call it BEFORE writing or editing any .arc file. It \
			carries the DSL semantics and this language's attribute retrievers, neither of which is guessable \
			from syntax. Then add the file to `arcFiles` in zugel.json and call reload_all.
			- Server: switch_project (another repo) | server_version | release_notes
			""";
	private static final String USAGE = "Usage: java -jar mcp-server.jar <activationCode|licenseFile> "
			+ "[--license_server_url <url>] [--project_root <dir>] [--config_dir <relative subdirectory>]";

	/**
	 * The versions this server accepts in the initialize handshake. Any other requested version is
	 * answered with LATEST_PROTOCOL_VERSION.
	 */
	private static final Set<String> SUPPORTED_PROTOCOL_VERSIONS = Set.of("2024-11-05", "2025-03-26", "2025-06-18");
	private static final String LATEST_PROTOCOL_VERSION = "2025-06-18";
	private final ObjectMapper m_json = new ObjectMapper();
	private ArchitectureDslAnalyzer m_analyzer = new ArchitectureDslAnalyzer();

	/** The tool implementations, by name - the dispatch table behind {@code tools/call}. */
	private final ToolRegistry m_toolRegistry = new ToolRegistry();

	/** The artifact-side source index; replaced by every successful scan. Empty until the first parse. */
	private ProjectIndex m_projectIndex = new ProjectIndex();

	/**
	 * Null while unbound or in bootstrap mode. Set by initialize() and cleared by unbind().
	 */
	private ProjectRoot m_projectRoot;

	private boolean m_collectDuplicates = false;

	/**
	 * Null until a zugel.json is loaded. isConfigStale reports false while it is null.
	 */
	private ValidatedConfig m_config;

	/** Source model + refresh machinery, built once the config is read and reconfigured by reload_all. */
	private ModelManager m_modelManager;

	/**
	 * Null only while unbound. handleToolCall uses it to tell unbound from bootstrap.
	 */
	private Path m_rootDirectory;

	/**
	 * The {@code --config_dir} convention: a directory relative to each bound project root that holds {@code zugel.json}; {@code null} means the project root itself. It is resolved anew per {@code switch_project}.
	 */
	private String m_configDirConvention;
	/**
	 * The directory holding zugel.json for the bound root. It equals the root when no --config_dir
	 * was given.
	 */
	private Path m_configDirectory;
	/** The prevention ledger of the bound project. */
	private PreventionLedger m_preventionLedger = new PreventionLedger(null);

	/**
	 * Whether a {@code zugel.json} configuration is loaded and the project indexed; false when unbound or in bootstrap mode.
	 */
	private boolean m_configured;
	/**
	 * The .arc files of this configuration that did not compile. Replaced wholesale by every reload_all.
	 */
	private List<BrokenArc> m_brokenArcs = List.of();
	private LicenseProvider m_licenseProvider;
	/** What tools/call hears from the license; unlicensed for the package constructor. */
	private ServerLicense m_license = ServerLicense.unlicensed();

	/** The live stream requests are answered on; null outside the run loop. Progress notifications are written to it too. */
	private PrintWriter m_out;
	/** The {@code _meta.progressToken} of the {@code tools/call} in flight; null when the caller did not ask for progress. */
	private JsonNode m_activeProgressToken;
	/** The progress last sent under that token in this call; every tools/call starts its own count. */
	private AtomicLong m_activeProgress;

	/**
	 * Package-level constructor without a license provider. launcherCache() copes with the missing
	 * provider.
	 */
	McpServer()
	{

	}

	private McpServer(String activationCodeOrFile, String licenseServerUrl, OperationResult result)
	{
		m_licenseProvider = new LicenseProvider(licenseServerUrl, new JdkHttpClient(null), PRODUCT_NAME, result);
		m_license = new ServerLicense(ServerLicense.LicenseView.of(m_licenseProvider), activationCodeOrFile, null);
		// Licensing proceeds only if the provider was created without errors. Failures collect in
		// result, and main checks that after construction.
		if (result.isSuccess())
		{
			if (m_licenseProvider.validateActivationCodeFormat(activationCodeOrFile)) // We specified an activation code -> fetch the license for this code
			{
				File licenseFile = m_licenseProvider.getLicenseFile();
				if (licenseFile.canRead())
				{
					// but first, check whether the local license was activated with the same code
					OperationResult localActivationResult = new OperationResult("Initialize local license");
					// Activates the locally stored license into a separate result, so its messages
					// reach the caller only when that local license is the one kept.
					m_licenseProvider.activateLicenseOnStartup(false, localActivationResult);
					String localActivationCode = m_licenseProvider.getLicenseProperty("ActivationCode");
					// A different activation code, or a local license without one, triggers a
					// remote fetch. The same code reuses the local license.
					if (!activationCodeOrFile.equals(localActivationCode)) // The activation code is new -> fetch remotely
					{
						m_licenseProvider.fetchLicense(activationCodeOrFile, result);
					}
					else
					{
						result.addMessagesFrom(localActivationResult);
					}
				}
				else // Fetch remote license
				{
					m_licenseProvider.fetchLicense(activationCodeOrFile, result);
				}
			}
			else // Install file based license
			{
				File licenseFile = new File(activationCodeOrFile);
				if (licenseFile.canRead())
				{
					m_licenseProvider.installFileBasedLicense(licenseFile, result);
				}
				else
				{
					result.addError("License file '" + activationCodeOrFile + "' cannot be read");
				}
			}
		}
	}

	public static void main(String[] args)
	{
		LaunchArgs parsed;
		try
		{
			parsed = parseArgs(args);
		}
		catch (IllegalArgumentException e)
		{
			// Usage errors abort before any MCP stream exists, so stderr writes cannot interleave
			fail(e.getMessage());
			return;
		}

		OperationResult result = new OperationResult("License Initialization");
		McpServer server = new McpServer(parsed.credential(), parsed.licenseServerUrl(), result);
		if (result.isFailure())
		{
			// Only the first error is printed. getFirst needs Java 21.
			fail("Failed to initialize license provider: " + result.getErrors().getFirst());
			return;
		}

		// No project root means: unbound until the agent calls switch_project
		server.start(parsed.root(), parsed.configDir());
	}

	/** Writes the message to stderr and stops the process — pre-stream usage errors only. */
	private static void fail(String message)
	{
		System.err.println(message);
		System.exit(1);
	}

	/** The server's launch arguments: the activation code or license file path first, the rest as named options. */
	record LaunchArgs(String credential, String licenseServerUrl, Path root, String configDir)
	{
	}

	/**
	 * Parses the launch arguments. {@code --project_root} is optional: without it the server starts unbound and the agent binds one with switch_project.
	 */
	static LaunchArgs parseArgs(String[] args)
	{
		String credential = null;
		String licenseServerUrl = "https://licensing.example";
		String projectRootArg = null;
		String configDirArg = null;

		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			if (arg.startsWith("--"))
			{
				// Both forms are accepted. Example: "--config_dir=cfg" and "--config_dir cfg" give
				// the same value. In the second form the next argument is consumed whatever it
				// looks like, even if it starts with "--".
				int eq = arg.indexOf('=');
				String name;
				String value;
				if (eq >= 0)
				{
					name = arg.substring(2, eq);
					value = arg.substring(eq + 1);
				}
				else
				{
					name = arg.substring(2);
					if (i + 1 >= args.length)
					{
						throw new IllegalArgumentException("--" + name + " requires a value.");
					}
					// The pre-increment skips the consumed value, so it is not treated as the
					// positional argument on the next pass.
					value = args[++i];
				}
				switch (name)
				{
					case "license_server_url" -> licenseServerUrl = value;
					case "project_root" -> projectRootArg = value;
					case "config_dir" -> configDirArg = value;
					default -> throw new IllegalArgumentException("Unknown option --" + name + ".\n" + USAGE);
				}
			}
			else if (credential == null)
			{
				// The only positional argument: the activation code or the license file path
				credential = arg;
			}
			else
			{
				throw new IllegalArgumentException("Unexpected argument '" + arg
						+ "'. The license server URL and project root are now named options.\n" + USAGE);
			}
		}
		if (credential == null)
		{
			throw new IllegalArgumentException("The activation code or license file is required.\n" + USAGE);
		}

		// The root is made absolute and normalized once here, so later comparisons against it are
		// path-to-path.
		Path root = projectRootArg == null ? null : Path.of(projectRootArg).toAbsolutePath().normalize();
		String configDir = configDirConvention(configDirArg);
		if (root != null)
		{
			// Validates the convention against the launch-time root right away, as a usage error
			resolveConfigDir(root, configDir);
		}
		return new LaunchArgs(credential, licenseServerUrl, root, configDir);
	}

	/**
	 * Validates the {@code --config_dir} convention. It names a directory <em>relative to each project root</em> that the session binds, so an absolute value or one leaving the root is rejected.
	 */
	static String configDirConvention(String configDirArg)
	{
		// Null or blank means no convention, and the config directory is the project root itself.
		if (configDirArg == null || configDirArg.isBlank())
		{
			return null;
		}
		Path relative = Path.of(configDirArg);
		// Path.startsWith compares whole name elements. "../x" and "a/../../b" (which normalizes
		// to "../b") are rejected, while a directory named "..foo" is accepted.
		if (relative.isAbsolute() || relative.normalize().startsWith(".."))
		{
			throw new IllegalArgumentException("--config_dir must be a relative path naming a subdirectory of the "
					+ "project root, applied to every project the session binds: " + configDirArg);
		}
		return configDirArg;
	}

	/**
	 * Resolves the config dir convention against one project root: the root itself when none was named (the default), the named subdirectory otherwise — it must stay inside the root.
	 */
	static Path resolveConfigDir(Path root, String configDirArg)
	{
		Path absRoot = root.toAbsolutePath().normalize();
		if (configDirArg == null || configDirArg.isBlank())
		{
			return absRoot;
		}
		Path configDir = absRoot.resolve(configDirArg).normalize();
		// The final guard against any value that lands outside. Example: root /p with "../q"
		// resolves to /q, which does not start with /p.
		if (!configDir.startsWith(absRoot))
		{
			throw new IllegalArgumentException("--config_dir must be a subdirectory of the project root: "
					+ configDirArg + " resolves to " + configDir + ", which is outside " + absRoot);
		}
		return configDir;
	}

	private static void collectArtifactNames(Artifact artifact, List<String> out)
	{
		out.add(artifact.getName());
		for (Artifact child : artifact.getChildren(Artifact.class))
		{
			collectArtifactNames(child, out);
		}
	}

	/** Walks an artifact path like {@code ["core","Persistence"]} through one .arc file's artifact tree, or {@code null} if absent there. */
	private static Artifact findArtifact(ArchitectureFile arcFile, String[] parts)
	{
		Artifact current = arcFile.getChildren(Artifact.class).stream().filter(a -> a.getShortName().equals(parts[0]))
				.findFirst().orElse(null);
		// Walks one path segment per level and stops early at the first missing segment, returning
		// null.
		for (int i = 1; i < parts.length && current != null; i++)
		{
			current = current.getChildArtifact(parts[i]);
		}
		return current;
	}

	/**
	 * One artifact's own definition, expressible in an .arc file.
	 */
	private static PerFileArtifactDescription buildArtifactDescription(ArchitectureFile arcFile, Artifact artifact,
			String artifactName)
	{
		// The parent is everything before the last dot. Example: "core.Persistence" gives "core",
		// and a top-level "core" gives null.
		String parent = artifactName.contains(".") ? artifactName.substring(0, artifactName.lastIndexOf('.')) : null;
		// Modifiers are lowercased and sorted, so the order does not depend on how the set
		// iterates.
		List<String> modifiers = artifact.getStereotypesAsSet().stream().map(st -> st.name().toLowerCase()).sorted()
				.collect(Collectors.toList());
		List<String> includes = artifact.getIncludeFilters().stream().map(IAssignableFilter::getOriginalPattern)
				.collect(Collectors.toList());
		List<String> excludes = artifact.getExcludeFilters().stream().map(IAssignableFilter::getOriginalPattern)
				.collect(Collectors.toList());
		List<InterfaceDescription> interfaces = artifact.getInterfaces().stream()
				.map(iface -> new InterfaceDescription(iface.getShortName(),
						iface.getIncludeFilters().stream().map(IAssignableFilter::getOriginalPattern)
								.collect(Collectors.toList()),
						iface.getExcludeFilters().stream().map(IAssignableFilter::getOriginalPattern)
								.collect(Collectors.toList())))
				.collect(Collectors.toList());
		List<ConnectorDescription> connectors = artifact.getConnectors().stream().map(conn -> new ConnectorDescription(
				conn.getShortName(),
				conn.getIncludeFilters().stream().map(IAssignableFilter::getOriginalPattern)
						.collect(Collectors.toList()),
				conn.getExcludeFilters().stream().map(IAssignableFilter::getOriginalPattern)
						.collect(Collectors.toList()),
				conn.getConnectedInterfaces().stream()
						.map(iface -> iface.getParent(Artifact.class).getName() + "." + iface.getShortName())
						.collect(Collectors.toList())))
				.collect(Collectors.toList());
		List<String> nested = artifact.getChildren(Artifact.class).stream()
				.map(child -> artifactName + "." + child.getShortName()).collect(Collectors.toList());
		return new PerFileArtifactDescription(arcFile.getIdentifyingPath(), parent, modifiers, includes, excludes,
				interfaces, connectors, nested);
	}

	/**
	 * The MD5 hash of a file's content, {@code ""} for an empty file, or {@code null} if it cannot be read.
	 */
	private static String fingerprintOf(Path arcFile)
	{
		try
		{
			String content = Files.readString(arcFile);
			// An empty file gets "" and an unreadable one null. A null fingerprint always compares
			// as stale.
			return content.isEmpty() ? "" : HashSupport.MD5.getHexString(content);
		}
		catch (IOException e)
		{
			System.err.println("[WARN] Could not fingerprint '" + arcFile + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * Removes a stale {@code .violations/} export tree. Violations are computed by the server;
	 * nothing reads that directory anymore.
	 */
	private static void deleteViolationsDirectory(Path projectRoot)
	{
		Path violations = projectRoot.resolve(".violations");
		if (!Files.isDirectory(violations))
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(violations))
		{
			// Children before parents, so the reverse order deletes leaves first
			paths.sorted(Comparator.reverseOrder()).forEach(p -> {
				try
				{
					Files.delete(p);
				}
				catch (IOException deleteError)
				{
					// A file that cannot be deleted is logged and skipped. The rest of the tree is
					// still attempted.
					System.err.println("[WARN] Could not delete '" + p + "': " + deleteError.getMessage());
				}
			});
			System.err.println("[INFO] Removed stale '.violations/' export directory at " + violations
					+ " (violations are now computed by the server).");
		}
		catch (IOException e)
		{
			System.err.println("[WARN] Could not remove stale '.violations/' directory at " + violations + ": "
					+ e.getMessage());
		}
	}

	/** The {@code params._meta.progressToken} of a {@code tools/call}, or {@code null} when the caller asked for no progress. */
	private static JsonNode progressToken(JsonNode params)
	{
		JsonNode meta = params.get("_meta");
		return meta != null && meta.hasNonNull("progressToken") ? meta.get("progressToken") : null;
	}

	/** Whether two native path strings denote the same file on this filesystem - separators are normalized, and case is ignored where the OS is case-insensitive. */
	private static boolean isSamePath(String left, String right)
	{
		if (left == null || right == null)
		{
			return false;
		}
		String a = FileUtility.convertPathToUniversalForm(left);
		String b = FileUtility.convertPathToUniversalForm(right);
		// Paths are brought to universal form first, so mixed separators compare equal. Case is
		// ignored only where the OS is case-insensitive.
		return Platform.isOperatingSystemCaseSensitive() ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	/**
	 * The message a tool carries back when its handler crashed unexpectedly - not a bug in the input, so it says so. Carries the causal chain and a capped head of the root cause's stack, anchored on the server's own frames.
	 */
	static String toolFailureMessage(String toolName, Throwable e)
	{
		StringBuilder text = new StringBuilder();
		text.append("Internal error in tool '").append(toolName).append("': ");
		// Every exception in the cause chain is named on its own line, so a wrapped failure still
		// shows its root type and message.
		for (Throwable t = e; t != null; t = t.getCause())
		{
			if (t != e)
			{
				text.append("\ncaused by ");
			}
			text.append(t.getClass().getSimpleName());
			if (t.getMessage() != null)
			{
				text.append(": ").append(t.getMessage());
			}
		}
		Throwable root = e;
		// The frames come from the innermost cause, where the failure was actually thrown.
		while (root.getCause() != null)
		{
			root = root.getCause();
		}
		// The failure's own frames first, then the server's frames below the JDK/library frames so a buried bug can anchor
		StackTraceElement[] frames = root.getStackTrace();
		int ownFrames = 0;
		int i = 0;
		// First pass prints at most 40 frames and stops early once 5 frames of the server's own
		// package have been printed. Example: 60 frames, own frames at 45..49. This pass prints
		// 0..39 and finds no own frame.
		for (; i < frames.length && ownFrames < 5 && i < 40; i++)
		{
			text.append("\n  at ").append(frames[i]);
			if (frames[i].getClassName().startsWith("com.landavex."))
			{
				ownFrames++;
			}
		}
		// Fewer than 5 own frames so far: skip ahead to the next own frame and print up to 10 more
		// frames from there. In the example, 40..44 become "(5 frames omitted)", 45..49 are
		// printed, the loop stops at i = 50, and the tail reads "... 10 more frames".
		if (ownFrames < 5)
		{
			int firstOwn = i;
			while (firstOwn < frames.length && !frames[firstOwn].getClassName().startsWith("com.landavex."))
			{
				firstOwn++;
			}
			// Nothing is skipped when no own frame follows, or when the next frame is already an
			// own one.
			if (firstOwn < frames.length && firstOwn > i)
			{
				text.append("\n  ... (").append(firstOwn - i).append(" frames omitted)");
				i = firstOwn;
			}
			for (int printed = 0; i < frames.length && ownFrames < 5 && printed < 10; i++, printed++)
			{
				text.append("\n  at ").append(frames[i]);
				if (frames[i].getClassName().startsWith("com.landavex."))
				{
					ownFrames++;
				}
			}
		}
		if (i < frames.length)
		{
			text.append("\n  ... ").append(frames.length - i).append(" more frames");
		}
		text.append("\nThis is a bug in the server, not in your input — please report the text above. "
				+ "The full stack trace is in the server's stderr log.");
		return text.toString();
	}

	/** The LauncherCache beside the license file, for server_version/release_notes; null when there is none. */
	private LauncherCache launcherCache()
	{
		try
		{
			File license = m_licenseProvider == null ? null : m_licenseProvider.getLicenseFile();
			// No license provider (package-level constructor) or no license file gives null. Any
			// runtime failure while locating the cache also gives null rather than failing tool
			// registration.
			return license == null ? null : new LauncherCache(license.getParentFile().toPath());
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private void start(Path root, String configDirConvention)
	{
		// Remembered first: switch_project must resolve the config location per project root even on paths that never reach initialize()
		m_configDirConvention = configDirConvention;
		// Missing config is a recoverable state: an agent can bootstrap it via generate_config
		if (root == null)
		{
			initializeUnbound();
			runLoop();
			return;
		}
		Path configDir = resolveConfigDir(root, configDirConvention);
		// A missing zugel.json is not an error: bootstrap mode lets the agent create it with
		// generate_config.
		if (McpConfigReader.locate(configDir).isEmpty())
		{
			initializeBootstrap(root, configDir);
			runLoop();
			return;
		}

		try
		{
			initialize(root, configDir);
		}
		catch (ConfigException e)
		{
			System.err.println("Failed to start: " + e.getMessage());
			System.exit(1);
			return;
		}
		runLoop();
	}

	/** Starts without a bound project: registers the tools; the agent binds one with switch_project. */
	void initializeUnbound()
	{
		registerTools();
		System.err.println("[INFO] Started without --project_root — not bound to a project. The agent binds one "
				+ "with switch_project.");
	}

	/**
	 * Sets the {@code --config_dir} convention, as {@link #parseArgs(String[])} does at launch. switch_project resolves each bound root against it.
	 */
	void setConfigDirConvention(String configDirConvention)
	{
		m_configDirConvention = configDirConvention(configDirConvention);
	}

	/**
	 * Bootstrap mode without the MCP loop, with the config directory at the project root.
	 */
	void initializeBootstrap(Path root)
	{
		initializeBootstrap(root, root);
	}

	/**
	 * Bootstrap mode without the MCP loop. See {@link #initializeBootstrap(Path)}.
	 */
	void initializeBootstrap(Path root, Path configDir)
	{
		m_rootDirectory = root.toAbsolutePath().normalize();
		m_configDirectory = configDir.toAbsolutePath().normalize();
		m_preventionLedger = new PreventionLedger(m_configDirectory);
		registerTools();
		System.err.println("[INFO] No zugel.json found at " + m_configDirectory
				+ " — starting in bootstrap mode. Call generate_config to create the configuration.");
		configDirTypoWarning().ifPresent(warning -> System.err.println("[WARN] " + warning));
	}

	/**
	 * The most common config-location typo: --config_dir names a directory other than the project root while a zugel.json sits at the root, so generate_config would create a second, independent configuration.
	 */
	private Optional<String> configDirTypoWarning()
	{
		// No warning when the config directory is the root itself, or when there is no zugel.json
		// at the root to be confused with.
		if (m_configDirectory.equals(m_rootDirectory) || McpConfigReader.locate(m_rootDirectory).isEmpty())
		{
			return Optional.empty();
		}
		return Optional.of("--config_dir points at " + m_configDirectory
				+ (Files.isDirectory(m_configDirectory) ? "" : ", which does not exist")
				+ ", but a zugel.json DOES exist at the project root " + m_rootDirectory
				+ ". If you meant to use that one, drop --config_dir (or point it at the directory holding it) and restart — otherwise generate_config will create a second, independent configuration and the one at the root will be ignored.");
	}

	private ArchitectureFile compileArcFile(Path arcFile, IErrorSink errorSink)
	{
		// Identifying paths surfaced to tool callers are relative to the project root.
		// Config validation already ensures arcFile lies inside the configured projectRoot,
		// so relativize() cannot throw here.
		Path relPath = m_config.projectRoot().relativize(arcFile);
		// The fingerprint is taken before compiling. The staleness check then compares against
		// exactly the text that was compiled, even if the file changes during the compile.
		ArchitectureFile architectureFile = new ArchitectureFile(m_projectRoot, new TFile(arcFile.toFile()),
				relPath.toString());
		architectureFile.setContentFingerprint(fingerprintOf(arcFile));
		m_analyzer.compile(architectureFile, errorSink);
		// A file with any compile error is detached from the project root and never partly
		// enforced. The caller gets null and records it as broken.
		if (errorSink.hasErrors())
		{
			architectureFile.remove();
			architectureFile = null;
		}
		else
		{
			architectureFile.checked(true);
		}
		return architectureFile;
	}

	@Override
	public boolean areArcRulesStale()
	{
		// Each compiled file's fingerprint, taken at compile time, is compared with the file on
		// disk. A missing fingerprint on either side, for example an unreadable file, counts as
		// stale.
		for (ArchitectureFile arc : m_projectRoot.getChildren(ArchitectureFile.class))
		{
			if (brokenArcAt(arc.getAbsolutePath()) != null)
			{
				// A broken file also sits in m_brokenArcs when it kept a previous version in
				// force. The compiled fingerprint belongs to that older text, so checking it here
				// would always report stale.
				continue; // broken files are checked against their own fingerprint below
			}
			String compiled = arc.getContentFingerprint();
			String onDisk = fingerprintOf(Path.of(arc.getAbsolutePath()));
			if (compiled == null || onDisk == null || !compiled.equals(onDisk))
			{
				return true;
			}
		}
		// Broken files are stale once their content differs from the text that failed. That tells
		// the agent a reload_all may now succeed.
		for (BrokenArc arc : m_brokenArcs)
		{
			String onDisk = fingerprintOf(arc.path());
			if (arc.fingerprint() == null || onDisk == null || !arc.fingerprint().equals(onDisk))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public List<ArcFileError> arcFileErrors()
	{
		return m_brokenArcs.stream().map(BrokenArc::report).toList();
	}

	private BrokenArc brokenArcAt(String path)
	{
		return m_brokenArcs.stream().filter(a -> isSamePath(a.path().toString(), path)).findFirst().orElse(null);
	}

	@Override
	public boolean isConfigStale()
	{
		if (m_config == null)
		{
			return false; // unconfigured: there is no loaded config to be stale
		}
		String onDisk = McpConfigReader.fingerprintOf(m_config.configFile());
		// An unreadable config file (null fingerprint) counts as stale.
		return onDisk == null || !onDisk.equals(m_config.contentFingerprint());
	}

	@Override
	public boolean areSourcesStale()
	{
		// No model manager means nothing has been scanned, so the sources count as stale.
		return m_modelManager == null || m_modelManager.isStale();
	}

	/** Loads config, compiles the .arc rules and parses the source index, with the config directory at the project root. */
	void initialize(Path root) throws ConfigException
	{
		initialize(root, root);
	}

	/** Loads config, compiles the .arc rules and parses the source index, with the config directory separate from the project root. */
	void initialize(Path root, Path configDir) throws ConfigException
	{
		// Order matters: the ledger and directories are set before the config is read. A
		// ConfigException from read() leaves the previous fields partly replaced, which is why
		// switchProject unbinds on failure.
		m_rootDirectory = root.toAbsolutePath().normalize();
		m_configDirectory = configDir.toAbsolutePath().normalize();
		m_preventionLedger = new PreventionLedger(m_configDirectory);
		m_config = new McpConfigReader().read(root, configDir);
		m_projectRoot = new ProjectRoot(m_config.projectRoot());
		deleteViolationsDirectory(m_config.projectRoot());
		// The model manager is built before the rules compile because it shares m_analyzer. The
		// rules must be attached to m_projectRoot before bootstrap() scans.
		m_modelManager = new ModelManager(m_config.language(), m_config.projectRoot(), m_config.configDir(),
				m_config.projectConfig(), m_analyzer, CycleTolerancePolicy.from(m_config.cycles()));

		// Tolerant compile: a broken .arc never takes the server down - it stays inactive and its failure is reported
		List<BrokenArc> broken = new ArrayList<>();
		for (Path arcPath : m_config.arcFiles())
		{
			CollectingErrorSink errorSink = new CollectingErrorSink();
			ArchitectureFile arcFile = compileArcFile(arcPath, errorSink);
			if (arcFile == null)
			{
				broken.add(new BrokenArc(arcPath, fingerprintOf(arcPath),
						new ArcFileError(arcPath.toString(), errorSink.errors(), ArcFileError.InForce.NONE)));
				System.err.println("[WARN] " + arcPath
						+ " does not compile and is INACTIVE — none of its rules are enforced until it is fixed and "
						+ "reload_all is called:");
				errorSink.errors().forEach(error -> System.err.println("[WARN]   " + error));

				continue;
			}

			m_projectRoot.addChild(arcFile);
		}
		// An immutable copy, so later reads of the broken list cannot be changed by anyone holding
		// the old reference.
		m_brokenArcs = List.copyOf(broken);

		// Warm start from a persisted model where possible, otherwise a full parse. A failed parse leaves the index empty with a startup warning.
		ProjectIndex parsed = m_modelManager.bootstrap(m_projectRoot.getChildren(ArchitectureFile.class),
				progressListener());
		// A null result means the parse failed. m_projectIndex then keeps its empty initial index
		// rather than a half-parsed one.
		if (parsed != null)
		{
			m_projectIndex = parsed;
			System.err.println(m_modelManager.lastBootstrapWarmStart()
					? "[INFO] Warm start: reused the persisted model (sources unchanged), skipped the full scan."
					: "[INFO] Cold start: parsed sources from scratch and cached the model for next time.");
		}
		else
		{
			System.err.println("[WARN] Initial source parse failed (syntax errors); source index is empty. Fix the "
					+ "reported errors and call rescan_sources.");
		}
		// Tools are registered only after the project is loaded. m_configured is set last, so no
		// tool call sees the configured state before the index is in place.
		registerTools();
		m_configured = true;
		System.err.println("[INFO] Architecture MCP server " + ServerVersion.describe() + " ready. Loaded "
				+ architectureFiles().size() + " .arc file(s)"
				+ (m_brokenArcs.isEmpty() ? "" : " (" + m_brokenArcs.size() + " more INACTIVE, see above)") + ", "
				+ m_projectIndex.getSourceFiles().size() + " source file(s).");
		reportBaselineDrift();
	}

	/**
	 * Startup notice for named baselines that no longer match this configuration. An active one matters beyond the listing: its rescan diffs withhold the sinceSessionBaseline half.
	 */
	private void reportBaselineDrift()
	{
		// Drift of an active baseline is reported one by one, because its rescan diffs lose the
		// sinceSessionBaseline half. Inactive ones are only counted if DRIFTED.
		List<BaselineDrift> drifted = m_modelManager.driftedBaselines();
		if (drifted.isEmpty())
		{
			return;
		}
		for (BaselineDrift drift : drifted)
		{
			if (!drift.active())
			{
				continue;
			}
			System.err.println(drift.status() == BaselineDrift.Status.DRIFTED
					? "[WARN] The active baseline '" + drift.name()
							+ "' no longer matches this configuration (" + drift.reason()
							+ "). It is not a usable reference point: the 'sinceSessionBaseline' half of every "
							+ "rescan diff will be withheld until you re-anchor with create_baseline (or "
							+ "switch_baseline to one that still matches)."
					: "[WARN] The active baseline '" + drift.name()
							+ "' cannot be verified: " + drift.reason());
		}
		List<String> stale = drifted.stream().filter(d -> !d.active() && d.status() == BaselineDrift.Status.DRIFTED)
				.map(BaselineDrift::name).toList();
		if (!stale.isEmpty())
		{
			System.err.println("[WARN] " + stale.size()
					+ " saved baseline(s) no longer match this configuration and can never be used again: " + stale
					+ ". Remove them with remove_baseline {\"drifted\": true}.");
		}
	}

	private void registerTools()
	{
		m_toolRegistry.register(new GenerateConfigTool(this));
		m_toolRegistry.register(new SwitchProjectTool(this));
		m_toolRegistry.register(new CheckProposedDependencyTool(this));
		m_toolRegistry.register(new RescanSourcesTool(this));
		m_toolRegistry.register(new DescribeArtifactTool(this));
		m_toolRegistry.register(new ListArtifactComponentsTool(this));
		m_toolRegistry.register(new LocateFqnTool(this));
		m_toolRegistry.register(new ListArtifactsTool(this));
		m_toolRegistry.register(new LocateComponentTool(this));
		m_toolRegistry.register(new ReloadArchitectureTool(this));
		m_toolRegistry.register(new ListReachableComponentsTool(this));
		m_toolRegistry.register(new ListViolationsTool(this));
		m_toolRegistry.register(new ListCyclesTool(this));
		m_toolRegistry.register(new ListBaselinesTool(this));
		m_toolRegistry.register(new CreateBaselineTool(this));
		m_toolRegistry.register(new SwitchBaselineTool(this));
		m_toolRegistry.register(new RemoveBaselineTool(this));
		m_toolRegistry.register(new ListBaselineChangesTool(this));
		m_toolRegistry.register(new QueryDependenciesTool(this));
		m_toolRegistry.register(new TraceDependencyTool(this));
		m_toolRegistry.register(new AnalyzeCycleTool(this));
		m_toolRegistry.register(new SuggestRelocationsTool(this));
		m_toolRegistry.register(new PreventionReportTool(this));
		m_toolRegistry.register(new ExplainArchitectureDslTool());
		LauncherCache launcherCache = launcherCache();
		m_toolRegistry.register(new ServerVersionTool(launcherCache));
		m_toolRegistry.register(new ReleaseNotesTool(launcherCache));
		m_toolRegistry.register(new ActivateLicenseTool(this));
	}

	@Override
	public LicenseActivationResult activateLicense(String license)
	{
		return m_license.activateNow(license);
	}

	@Override
	public GenerateConfigResult generateConfig(GenerateOptions options) throws ConfigException
	{
		// Generation writes the config, then binds it through the same path as startup
		GeneratedConfig generated = new ConfigGenerator().generate(m_rootDirectory, m_configDirectory,
				progressListener(), options);
		// Generation only writes the files. Binding goes through initialize(), so a generated
		// config is loaded exactly as one found at startup would be.
		initialize(m_rootDirectory, m_configDirectory);

		// The first scan confirms what this configuration sees
		RescanSourcesResult rescan = rescanSources(false, false);
		return new GenerateConfigResult(generated.configFile().toString(), generated.moduleNames(),
				generated.addedModules(), generated.removedModules(), generated.moduleIncludes(),
				generated.moduleExcludes(), m_projectIndex.getSourceFiles().size(), generated.warnings(),
				architectureFiles().size(), rescan);
	}

	private ResolvedEndpointWithAssignable resolve(String componentId)
	{
		IAssignableToArtifact endpoint = m_projectIndex.getComponentByFilterName(componentId);
		// The component must exist in the index. Callers pass identifiers that the index resolves.
		assert endpoint != null;
		return new ResolvedEndpointWithAssignable(new ResolvedEndpoint(endpoint.getArchitectureFilterName()), endpoint);
	}

	DependencyCheckResult checkProposedDependency(String from, String to)
	{
		assert from != null;
		assert to != null;
		ResolvedEndpointWithAssignable resolvedFrom = resolve(from);
		// Only internal sources have outgoing dependencies that can be checked. The target may be
		// external.
		if (!resolvedFrom.endpoint().isInternal())
		{
			throw new IllegalArgumentException("'from' must be internal: " + from
					+ ". Outgoing dependencies are never checked for external elements");
		}
		return m_analyzer.checkProposedDependency(resolvedFrom, resolve(to));
	}

	CycleImpact cycleImpactOf(String from, String to)
	{
		assert from != null;
		assert to != null;
		return m_modelManager.cycleImpactOf(from, to);
	}

	@Override
	public ProposalVerdict evaluateProposal(String from, String to)
	{
		assert from != null;
		assert to != null;
		// Both consequences in one call - the rule verdict and the cycle impact - and the ledger records the check
		DependencyCheckResult rules = checkProposedDependency(from, to);
		CycleImpact cycles = cycleImpactOf(from, to);
		// Every check is recorded in the ledger, whatever the verdict, and the prevention report
		// is built from those records.
		m_preventionLedger.recordCheck(from, to, rules, cycles);
		return new ProposalVerdict(rules, cycles);
	}

	@Override
	public PreventionReport preventionReport()
	{
		return m_preventionLedger.report();
	}

	@Override
	public RescanSourcesResult rescanSources()
	{
		// Both staleness flags are taken before the scan, so they describe the state this scan saw
		return rescanSources(areArcRulesStale(), isConfigStale());
	}

	private RescanSourcesResult rescanSources(boolean arcRulesStale, boolean configStale)
	{
		ProjectIndex parsed = m_modelManager.refresh(m_projectRoot.getChildren(ArchitectureFile.class), progressListener());
		// A failed parse keeps the previous m_projectIndex, and the reply carries its file counts
		// with the failure flag set. This way the violations never come from a partial model.
		if (parsed == null)
		{
			// Partial model is suppressed: returning a half-parsed index would produce wrong violations.
			// The counts reported are those of the previous index, which stays untouched.
			Model live = m_modelManager.currentModel();
			List<Model.SyntaxError> syntaxErrors = live == null ? List.of() : live.syntaxErrors();
			return new RescanSourcesResult(modulesIndexed(), m_projectIndex.getSourceFiles().size(), true, syntaxErrors, List.of(),
					List.of(), configWarnings(), architectureWarnings(), m_modelManager.driftedBaselines(), null,
					arcRulesStale, configStale, arcFileErrors());
		}
		m_projectIndex = parsed;

		// Read only after a successful refresh, so the snapshot is non-null on this path.
		ProjectSnapshot snapshot = m_modelManager.lastRefreshBaseline();
		RescanDiff diff = m_modelManager.lastRescanDiff();
		// A missing diff is passed through as null, and the ledger records a rescan without a
		// delta.
		m_preventionLedger.recordRescan(diff == null ? null : diff.sinceLastRescan());
		return new RescanSourcesResult(modulesIndexed(), m_projectIndex.getSourceFiles().size(), false, List.of(),
				snapshot.model().ambiguousComponents(), snapshot.duplicateFqns(), configWarnings(),
				architectureWarnings(),
				// The baselines that no longer match this configuration
				m_modelManager.driftedBaselines(), m_modelManager.lastRescanDiff(), arcRulesStale, configStale,
				// Surfaced on every rescan, not only after reload_all, so the agent cannot miss an .arc compile failure
				arcFileErrors());
	}

	/** Config warnings and the warnings computed during the scan, in one list. */
	private List<String> configWarnings()
	{
		List<String> warnings = new ArrayList<>(m_config.warnings());
		warnings.addAll(m_modelManager.configWarnings());
		return warnings;
	}

	/**
	 * Architecture-definition warnings: the analyzer's own, cycles in the rule set, and stranded internals derived from the current violations.
	 */
	private List<String> architectureWarnings()
	{
		List<String> warnings = new ArrayList<>(m_analyzer.architectureWarnings());
		warnings.addAll(RulesetCycleDetector.warnings(architectureFiles()));
		warnings.addAll(StrandedInternalsDetector.warnings(currentViolations()));
		return warnings;
	}

	/**
	 * The rule constraint for the cycle break planner, or {@code null} with no architecture loaded. An edge counts as constrained only between two components that each sit in a single, different artifact.
	 */
	private BiPredicate<String, String> constrainedByRules()
	{
		if (m_projectRoot == null || architectureFiles().isEmpty())
		{
			return null;
		}
		// The predicate calls locateComponent on every edge it tests, so it always reflects the
		// rules currently loaded.
		return (from, to) -> {
			String fromArtifact = soleArtifactOf(from);
			String toArtifact = soleArtifactOf(to);
			// An edge is constrained only when both ends have a single agreed artifact and those
			// artifacts differ. An unassigned or split component never counts as constrained.
			return fromArtifact != null && toArtifact != null && !fromArtifact.equals(toArtifact);
		};
	}

	/**
	 * The single artifact every per-file assignment of the component agrees on, or {@code null} when per-file assignments disagree or there is none.
	 */
	private String soleArtifactOf(String componentId)
	{
		String artifact = null;
		for (PerFileComponentLocation perFile : locateComponent(componentId).perFile())
		{
			// A .arc file that leaves the component unassigned does not vote, so one assigning
			// file is enough to decide.
			if (perFile.artifactName() == null)
			{
				continue;
			}
			// Two files that assign the component to different artifacts make it ambiguous, so
			// null is returned.
			if (artifact != null && !artifact.equals(perFile.artifactName()))
			{
				return null;
			}
			artifact = perFile.artifactName();
		}
		return artifact;
	}

	/**
	 * The number of distinct modules among the indexed source files.
	 */
	private int modulesIndexed()
	{
		// Counts distinct modules, not files. Example: three files in "core" and one in "web" give
		// 2.
		return (int) m_projectIndex.getSourceFiles().stream().map(InternalSourceFile::getModule).distinct().count();
	}

	/** The violations of the current model; empty until the first refresh. */
	List<Violation> currentViolations()
	{
		ProjectSnapshot snapshot = m_modelManager.lastRefreshBaseline();
		return snapshot == null ? List.of() : snapshot.violations();
	}

	/**
	 * The cycles of the current model; empty until the first scan.
	 */
	CyclesAssessment currentCycles()
	{
		ProjectSnapshot snapshot = m_modelManager.lastRefreshBaseline();
		// An empty assessment instead of null, so callers can iterate without checking.
		return snapshot == null ? new CyclesAssessment(List.of(), List.of()) : snapshot.cycles();
	}

	/** The resolved model of the current scan; null until the first one. */
	Model currentSourceModel()
	{
		// Null before the first successful scan. relocationAdvice relies on that to return its
		// empty result.
		ProjectSnapshot snapshot = m_modelManager.lastRefreshBaseline();
		return snapshot == null ? null : snapshot.model();
	}

	@Override
	public DescribeArtifactResult describeArtifact(String artifactName)
	{
		// One description per .arc file that defines the artifact; files that do not define it are skipped
		String[] parts = artifactName.split("\\.");
		List<PerFileArtifactDescription> perFile = new ArrayList<>();
		for (ArchitectureFile arcFile : m_projectRoot.getChildren(ArchitectureFile.class))
		{
			Artifact found = findArtifact(arcFile, parts);
			if (found != null)
			{
				perFile.add(buildArtifactDescription(arcFile, found, artifactName));
			}
		}
		// Mirrors list_artifact_components: an unknown artifact fails loudly rather than returning an empty perFile list.
		if (perFile.isEmpty())
		{
			// Fails on an unknown name instead of returning an empty list. The agent then cannot
			// mistake a typo for an artifact that has no definition.
			throw new IllegalArgumentException("Artifact not found: " + artifactName);
		}
		return new DescribeArtifactResult(artifactName, perFile);
	}

	@Override
	public FqnLocationResult locateFqn(DependencyEndpoint endpoint)
	{
		// A new endpoint is not looked up in the index: it is located by the filter name it would get
		List<IAssignableToArtifact> assignables;
		boolean isKnownInternal;
		if (endpoint.isNew())
		{
			// Example: module "core" and fqn "a.b.C" give the filter name "core/a/b/C", the same
			// form indexed components carry.
			String filterName = endpoint.module() + "/" + endpoint.fqn().replace('.', '/');
			assignables = List.of(new InternalSourceFile(filterName));
			isKnownInternal = false;
		}
		else
		{
			List<IAssignableToArtifact> declaring = m_projectIndex.getComponentsByFqn(endpoint.fqn());
			// We don't know the FQN -> assume it is an external type. If that guess is wrong, the fqn does not match
			// any artifact filter anyway (worst case we search for external filters including the fqn).
			isKnownInternal = !declaring.isEmpty();
			// An unknown FQN is tried as an external type. If it is not one, it simply matches no
			// artifact filter, and every file reports UNASSIGNED_UNKNOWN.
			assignables = isKnownInternal ? declaring : List.of(new ExternalSourceFile(endpoint.fqn()));
		}
		// One ComponentLocation per declaring component - a type declared in two modules is not
		// collapsed to one. Each is matched through the same getPerFileFqnLocations primitive
		// that powers locate_component.
		List<FqnLocationResult.ComponentLocation> components = new ArrayList<>();
		for (IAssignableToArtifact assignable : assignables)
		{
			components.add(new FqnLocationResult.ComponentLocation(assignable.getArchitectureFilterName(),
					getPerFileFqnLocations(assignable, isKnownInternal)));
		}
		return new FqnLocationResult(endpoint.fqn(), components);
	}

	/** Assigned / unassigned-known / unassigned-unknown per .arc file. */
	private List<PerFileComponentLocation> getPerFileFqnLocations(IAssignableToArtifact assignable, boolean isKnownInternal)
	{
		List<PerFileComponentLocation> locations = new ArrayList<>();
		for (ArchitectureFile arcFile : m_projectRoot.getChildren(ArchitectureFile.class))
		{
			// The analyzer computes the assignment; the server only picks the ComponentLocationStatus
			Artifact artifact = m_analyzer.locateFqn(arcFile, assignable);
			// One entry per .arc file, assigned or not, so the reply always lists every loaded
			// architecture.
			if (artifact != null)
			{
				PerFileArtifactDescription desc = buildArtifactDescription(arcFile, artifact,
						artifact.getName());
				locations.add(new PerFileComponentLocation(arcFile.getIdentifyingPath(),
						ComponentLocationStatus.ASSIGNED, artifact.getName(), desc));
				continue;
			}
			// If isKnownInternal is true -> There is at least one source file in the project with that fqn -> internal
			// Otherwise it is unknown and may just be external
			ComponentLocationStatus status = isKnownInternal ? ComponentLocationStatus.UNASSIGNED_KNOWN
					: ComponentLocationStatus.UNASSIGNED_UNKNOWN;
			locations.add(new PerFileComponentLocation(arcFile.getIdentifyingPath(), status, null, null));
		}
		return locations;
	}

	@Override
	public ComponentLocationResult locateComponent(String componentId)
	{
		IAssignableToArtifact assignable = m_projectIndex.getComponentByFilterName(componentId);
		assert assignable != null;
		// Everything the index already knows counts as known; only new components are unknown
		boolean isKnownInternal = !assignable.isNew();
		List<PerFileComponentLocation> locations = getPerFileFqnLocations(assignable, isKnownInternal);
		return new ComponentLocationResult(componentId, locations);
	}

	@Override
	public SwitchProjectResult switchProject(String rootArg) throws ConfigException
	{
		Path root = Path.of(rootArg);
		if (!root.isAbsolute())
		{
			throw new IllegalArgumentException("switch_project needs an absolute path; got '" + rootArg + "'.");
		}
		root = root.normalize();
		if (!Files.isDirectory(root))
		{
			throw new IllegalArgumentException("No such directory: " + root);
		}
		// The config dir is the project root, or the subdirectory named by the --config_dir convention
		Path configDir = resolveConfigDir(root, m_configDirConvention);
		// A switch to the project that is already bound reloads it instead of releasing and
		// re-reading it, so any state the rebind would drop is kept. The comparison is
		// case-insensitive where the OS is.
		if (m_configured && isSamePath(root.toString(), m_rootDirectory.toString()))
		{
			// Same project: reload instead of rebinding, so the reply still describes the current state
			return new SwitchProjectResult(m_rootDirectory.toString(), SwitchProjectResult.State.CONFIGURED, null, null,
					reloadAll());
		}
		// Validate before unbinding: a bad config must leave the current project bound
		boolean configured = McpConfigReader.locate(configDir).isPresent();
		if (configured)
		{
			new McpConfigReader().read(root, configDir);
		}
		unbind();
		if (!configured)
		{
			initializeBootstrap(root, configDir);
			return new SwitchProjectResult(m_rootDirectory.toString(), SwitchProjectResult.State.BOOTSTRAP,
					bootstrapInstructions(), configDirTypoWarning().orElse(null), null);
		}
		try
		{
			initialize(root, configDir);
		}
		catch (ConfigException | RuntimeException e)
		{
			// initialize() may have set fields before failing. A second unbind() resets all of
			// them, so the server is either fully bound or fully unbound, never half of each.
			unbind(); // never a half-initialized project bound
			throw new ConfigException(e.getMessage() + " — the previous project was already released, so the server "
					+ "is now not bound to any project. Fix the problem and call switch_project again.", e);
		}
		// Flags are false because the config and rules were loaded just now and cannot be stale
		// yet.
		RescanSourcesResult rescan = rescanSources(false, false);
		// The compiled rules double as the report: assembled directly from the configured files that compiled
		List<ReloadAllResult.ReloadedArcFile> reloaded = m_config.arcFiles().stream()
				.filter(arc -> brokenArcAt(arc.toString()) == null)
				.map(arc -> new ReloadAllResult.ReloadedArcFile(arc.toString(), false)).toList();
		return new SwitchProjectResult(m_rootDirectory.toString(), SwitchProjectResult.State.CONFIGURED, null,
				configDirTypoWarning().orElse(null),
				new ReloadAllResult(reloaded, arcFileErrors(), rescan));
	}

	/**
	 * Releases the current project's resources and returns to the unbound state - the teardown for switch_project.
	 */
	private void unbind()
	{
		if (m_modelManager != null)
		{
			// The model manager is closed before its reference is dropped, so its resources are
			// released while still reachable.
			m_modelManager.close();
		}
		m_modelManager = null;
		m_config = null;
		m_projectRoot = null;
		m_projectIndex = new ProjectIndex();
		// A fresh analyzer drops the compiled rules and cached assignments of the released
		// project, so nothing of it reaches the next bind.
		m_analyzer = new ArchitectureDslAnalyzer();
		m_brokenArcs = List.of();
		m_configured = false;
		m_rootDirectory = null;
		m_configDirectory = null;
		// The ledger gets no directory while unbound, as at construction.
		m_preventionLedger = new PreventionLedger(null);
	}

	@Override
	public ReloadAllResult reloadAll() throws ConfigException
	{
		// Re-read the file instead of trusting the cached paths, so arcFiles edits take effect here
		ValidatedConfig config = new McpConfigReader().read(m_projectRoot.getRootPath(), m_configDirectory);
		// Adopt the new project setup before the rules compile and the index below is scanned
		boolean setupChanged;
		try
		{
			// An IllegalArgumentException from reconfigure is turned into a ConfigException, so a
			// bad 'project' section surfaces as a config problem and not as bad tool input.
			setupChanged = m_modelManager.reconfigure(config.language(), config.projectConfig());
		}
		catch (IllegalArgumentException e)
		{
			throw new ConfigException("invalid 'project' configuration: " + e.getMessage(), e);
		}
		if (setupChanged)
		{
			System.err.println("[INFO] Project setup changed; rebuilt the parser and re-scanning from scratch.");
		}
		// The new config is adopted only after reconfigure accepted it. Everything below reads the
		// new arcFiles list.
		m_config = config;
		m_modelManager.setTolerancePolicy(CycleTolerancePolicy.from(m_config.cycles()));
		// Remove the old rules only after the new configuration validated: until this point they are authoritative
		List<ArchitectureFile> toBeRemoved = m_projectRoot.getChildren(ArchitectureFile.class);
		List<ReloadAllResult.ReloadedArcFile> reloaded = new ArrayList<>();
		List<BrokenArc> broken = new ArrayList<>();
		// Tolerant compile again: a broken .arc is skipped, never thrown. A broken file that already had rules in force KEEPS them; only a file that was never active before goes inactive.
		for (Path arcPath : m_config.arcFiles())
		{
			CollectingErrorSink errorSink = new CollectingErrorSink();
			ArchitectureFile arcFile = compileArcFile(arcPath, errorSink);
			if (arcFile != null)
			{
				BrokenArc before = brokenArcAt(arcPath.toString());
				// A file counts as reactivated only if it was broken last time with nothing in
				// force (InForce.NONE). A broken file that kept its previous rules was never off,
				// so it is not reported as reactivated.
				boolean reactivated = before != null && before.report().inForce() == ArcFileError.InForce.NONE;
				reloaded.add(new ReloadAllResult.ReloadedArcFile(arcPath.toString(), reactivated));
				m_projectRoot.addChild(arcFile);
				continue;
			}
			// Broken .arc file -> keep its previous version in force, if there is one
			ArchitectureFile survivor = toBeRemoved.stream()
					.filter(a -> isSamePath(a.getAbsolutePath(), arcPath.toString())).findFirst().orElse(null);
			if (survivor != null)
			{
				// Taken out of the removal list so it stays a child of the project root. Every
				// other old file is removed after the loop.
				toBeRemoved.remove(survivor);
			}
			// PREVIOUS means the old version still enforces. NONE means this file has never
			// compiled in this session, so none of its rules apply.
			ArcFileError.InForce inForce = survivor != null ? ArcFileError.InForce.PREVIOUS : ArcFileError.InForce.NONE;
			broken.add(new BrokenArc(arcPath, fingerprintOf(arcPath),
					new ArcFileError(arcPath.toString(), errorSink.errors(), inForce)));
		}
		// Runs only after all new files are added. No point of the reload sees an empty rule set,
		// and only old files that were neither recompiled nor kept as survivors go.
		toBeRemoved.forEach(NamedElement::remove);
		m_brokenArcs = List.copyOf(broken);

		// Drop the assignments of architecture files no longer in the model
		m_analyzer.retainAssignments(architectureFiles());

		RescanSourcesResult rescan = rescanSources(false, false);
		return new ReloadAllResult(reloaded, arcFileErrors(), rescan);
	}

	@Override
	public List<ArtifactAssignmentPerFile> listArtifactComponents(String artifactFqn)
	{
		List<ArtifactAssignmentPerFile> result = m_analyzer.listArtifactComponents(artifactFqn);
		// An empty result is treated as an unknown artifact, as describe_artifact does.
		if (result.isEmpty())
		{
			throw new IllegalArgumentException("Artifact not found: " + artifactFqn);
		}
		return result;
	}

	@Override
	public ListArtifactsResult listArtifacts()
	{
		List<PerFileArtifactList> perFile = new ArrayList<>();
		for (ArchitectureFile arcFile : m_projectRoot.getChildren(ArchitectureFile.class))
		{
			List<String> names = new ArrayList<>();
			for (Artifact root : arcFile.getChildren(Artifact.class))
			{
				collectArtifactNames(root, names);
			}
			perFile.add(new PerFileArtifactList(arcFile.getIdentifyingPath(), names));
		}
		return new ListArtifactsResult(perFile);
	}

	@Override
	public ListReachableComponentsResult listReachableComponents(String componentId)
	{
		// An external component is a hard error here
		IAssignableToArtifact assignable = m_projectIndex.getComponentByFilterName(componentId);
		// The component must be known to the index. An external one is rejected, because it has no
		// connectors of its own.
		if (assignable.isExternal())
		{
			throw new IllegalArgumentException("list_reachable_components does not work for external elements");
		}

		List<PerFileReachable> perFileReachables = new ArrayList<>();
		Map<ArchitectureFile, Assignment> assignments = new HashMap<>();
		for (ArchitectureFile arcFile : m_projectRoot.getChildren(ArchitectureFile.class))
		{
			Assignment assignment = m_analyzer.getAssignment(arcFile, assignable);
			PerFileReachable pfr;
			if (assignment == null)
			{
				pfr = new PerFileReachable(arcFile.getIdentifyingPath(), ReachableStatus.UNASSIGNED, null, null);
			}
			else
			{
				pfr = new PerFileReachable(arcFile.getIdentifyingPath(), ReachableStatus.ASSIGNED,
						assignment.artifact().getName(), assignment.connectors().stream().map(ArchitectureElement::getShortName)
								.collect(Collectors.toList()));
				assignments.put(arcFile, assignment);
			}

			perFileReachables.add(pfr);
		}

		List<String> reachableComponents = new ArrayList<>();
		// The first file that assigns the source seeds the set, and each further one narrows it.
		// Example: file A allows {x, y, z} and file B allows {y, z, w}, so the result is {y, z}.
		// Files that do not assign the source add no constraint. With no assigning file at all the
		// result is empty.
		for (Map.Entry<ArchitectureFile, Assignment> entry : assignments.entrySet())
		{
			Assignment assignment = entry.getValue();
			ArchitectureFile arcFile = entry.getKey();
			// Each .arc file is an independent architecture: a component is reachable only if every file that
			// assigns the source allows it, so the per-file sets are intersected
			Collection<String> reachable = m_analyzer.getReachableElements(arcFile, assignment);
			assert reachable != null && !reachable.isEmpty();

			if (reachableComponents.isEmpty())
			{
				reachableComponents.addAll(reachable);
			}
			else
			{
				// Intersection
				reachableComponents.retainAll(reachable);
			}
		}

		return new ListReachableComponentsResult(componentId, perFileReachables, reachableComponents);
	}

	@Override
	public List<Violation> listViolations()
	{
		return currentViolations();
	}

	@Override
	public CyclesAssessment listCycles()
	{
		return currentCycles();
	}

	List<ArchitectureFile> architectureFiles()
	{
		return m_projectRoot == null ? List.of() : m_projectRoot.getChildren(ArchitectureFile.class);
	}

	@Override
	public BaselinesResult listBaselines()
	{
		return baselinesResult();
	}

	@Override
	public BaselinesResult createBaseline(String name)
	{
		m_modelManager.createNamedBaseline(name);
		return baselinesResult();
	}

	@Override
	public BaselinesResult switchBaseline(String name)
	{
		m_modelManager.switchSessionBaseline(name);
		return baselinesResult();
	}

	@Override
	public BaselinesResult removeBaseline(String name)
	{
		m_modelManager.removeNamedBaseline(name);
		return baselinesResult();
	}

	@Override
	public RemovedBaselinesResult removeDriftedBaselines()
	{
		// Read before the removal so the active drifted entries can still be named afterwards.
		List<BaselineDrift> before = m_modelManager.driftedBaselines();
		List<String> removed = m_modelManager.removeDriftedBaselines();
		// Active entries among the drifted baselines are listed as skipped with a reason, so the
		// caller learns why they are still present.
		List<RemovedBaselinesResult.Skipped> skipped = before.stream().filter(BaselineDrift::active)
				.map(d -> new RemovedBaselinesResult.Skipped(d.name(),
						"it is the active session baseline and cannot be removed while it is. Switch to a valid "
								+ "baseline (switch_baseline) or capture a fresh one (create_baseline), then remove it."))
				.toList();
		return new RemovedBaselinesResult(removed, skipped, baselinesResult());
	}

	@Override
	public BaselineChangesResult baselineChanges(String name)
	{
		ProjectSnapshot current = m_modelManager.lastRefreshBaseline();
		if (current == null)
		{
			// A baseline can only be diffed against a successful scan, so the diff needs one
			// first.
			throw new IllegalStateException("No successful scan yet; run rescan_sources first.");
		}
		String active = m_modelManager.sessionBaselineName();
		// With no name given, the active session baseline is used. If none is active either, the
		// call fails with a hint rather than diffing against nothing.
		String wanted = name == null ? active : name;
		if (wanted == null)
		{
			throw new IllegalStateException("No baseline is pinned yet; name one, or run create_baseline.");
		}
		ProjectSnapshot baseline = m_modelManager.namedBaseline(wanted);
		BaselineDrift drift = m_modelManager.driftedBaselines().stream().filter(d -> d.name().equals(wanted))
				.findFirst().orElse(null);
		// Only a DRIFTED baseline withholds the diff. A drift entry with another status still gets
		// it, since the entry is returned alongside.
		boolean withheld = drift != null && drift.status() == BaselineDrift.Status.DRIFTED;
		return new BaselineChangesResult(wanted, wanted.equals(active), drift,
				withheld ? null : SnapshotDiffer.diff(baseline, current));
	}

	@Override
	public QueryDependenciesResult queryDependencies(String component, DependencyDirection direction, boolean transitive,
			Set<String> kinds, boolean includeExternal, int maxResults)
	{
		ProjectSnapshot snapshot = m_modelManager.lastRefreshBaseline();
		if (snapshot == null)
		{
			throw new IllegalStateException("No successful scan yet; run rescan_sources first.");
		}
		// Both queries run on the last successful snapshot, not on a refresh in progress.
		return new DependencyQuery(snapshot.model(), snapshot.duplicateFqns()).query(component, direction,
				transitive, kinds, includeExternal, maxResults);
	}

	@Override
	public TraceDependencyResult traceDependency(String from, String to, Set<String> kinds, int maxDepth)
	{
		ProjectSnapshot snapshot = m_modelManager.lastRefreshBaseline();
		if (snapshot == null)
		{
			throw new IllegalStateException("No successful scan yet; run rescan_sources first.");
		}
		return new DependencyQuery(snapshot.model(), snapshot.duplicateFqns()).trace(from, to, kinds, maxDepth);
	}

	@Override
	public AnalyzeCycleResult analyzeCycle(String node, String granularity)
	{
		return new CycleBreakPlanner(currentCycles(), currentViolations(), constrainedByRules()).plan(node, granularity);
	}

	/** The advisor with one weld set aside. */
	RelocationAdviceResult suggestRelocationsIgnoringWeld(int maxRelocations, String weldNode)
	{
		return relocationAdvice(maxRelocations, List.of(weldNode));
	}

	/**
	 * The advisor with several welds set aside at once.
	 */
	RelocationAdviceResult suggestRelocationsIgnoringAllWelds(int maxRelocations, List<String> weldNodes)
	{
		return relocationAdvice(maxRelocations, weldNodes);
	}

	@Override
	public RelocationAdviceResult suggestRelocations(int maxRelocations)
	{
		return relocationAdvice(maxRelocations, List.of());
	}

	/**
	 * Runs the relocation planner on the current model, with the tolerated package and component cycles and the given welds set aside.
	 */
	private RelocationAdviceResult relocationAdvice(int maxRelocations, List<String> ignoredWelds)
	{
		Model model = currentSourceModel();
		if (model == null)
		{
			// Before the first scan there is no model to advise on
			return new RelocationAdviceResult(0L, 0L, true, true, 0, List.of(), List.of());
		}
		List<List<String>> excused = new ArrayList<>();
		for (AssessedCycle assessed : currentCycles().packageCycles())
		{
			if (assessed.tolerated())
			{
				excused.add(assessed.cycle().nodes());
			}
		}
		// The tolerated component cycles, handed to the planner alongside
		List<List<String>> toleratedComponents = new ArrayList<>();
		for (AssessedCycle assessed : currentCycles().componentCycles())
		{
			if (assessed.tolerated())
			{
				toleratedComponents.add(assessed.cycle().nodes());
			}
		}
		// Each candidate move is tested against the loaded .arc rules through
		// checkProposedDependency, so a relocation never introduces a rule violation.
		return new RelocationPlanner(model, (from, to) -> checkProposedDependency(from, to).legal(), excused,
				toleratedComponents).advise(maxRelocations, ignoredWelds);
	}

	private BaselinesResult baselinesResult()
	{
		String active = m_modelManager.sessionBaselineName();
		List<BaselinesResult.Entry> entries = m_modelManager.listBaselineNames().stream()
				.map(name -> new BaselinesResult.Entry(name, name.equals(active))).toList();
		return new BaselinesResult(active, entries, m_modelManager.driftedBaselines());
	}

	void runLoop()
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Responses and progress notifications share this stream
		m_out = new PrintWriter(System.out, false, StandardCharsets.UTF_8);
		String line;
		try
		{
			while ((line = in.readLine()) != null)
			{
				// Surrounding whitespace is stripped, and a blank line is skipped rather than
				// parsed into an error reply.
				line = line.strip();
				if (line.isEmpty())
				{
					continue; // blank lines carry no message
				}
				String response = dispatch(line);
				// Notifications yield null and get no reply line at all.
				if (response != null)
				{
					m_out.println(response);
					m_out.flush();
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("[ERROR] Fatal read error: " + e.getMessage());
		}
	}

	/**
	 * Handles one JSON-RPC message; returns the response line, or null for notifications.
	 */
	String dispatch(String requestLine)
	{
		JsonNode id = null;
		try
		{
			JsonNode request = m_json.readTree(requestLine);
			id = request.get("id");
			String method = request.has("method") ? request.get("method").asText() : "";
			JsonNode params = request.has("params") ? request.get("params") : m_json.createObjectNode();
			// A missing id and an explicit JSON null id both mark a notification. Only ping and
			// unknown methods honour that here; initialize, tools/list and tools/call always
			// answer.
			boolean isNotification = (id == null || id.isNull());

			return switch (method)
			{
				case "initialize" -> respond(id, handleInitialize(params));
				case "notifications/initialized" -> null;
				case "ping" -> isNotification ? null : respond(id, m_json.createObjectNode());
				case "tools/list" -> respond(id, handleToolsList());
				case "tools/call" -> respond(id, handleToolCall(params));
				default -> isNotification ? null : respondError(id, -32601, "Method not found: " + method);
			};
		}
		catch (Exception e)
		{
			// If the line is not valid JSON, id is still null, so the error reply carries a null
			// id, as JSON-RPC requires for unparseable requests.
			return respondError(id, -32603, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
		}
	}

	private ObjectNode handleInitialize(JsonNode params)
	{
		String requested = params != null && params.hasNonNull("protocolVersion")
				? params.get("protocolVersion").asText()
				: LATEST_PROTOCOL_VERSION;
		// An unsupported or missing protocolVersion falls back to the latest supported one instead
		// of failing the handshake.
		String negotiated = SUPPORTED_PROTOCOL_VERSIONS.contains(requested) ? requested : LATEST_PROTOCOL_VERSION;

		ObjectNode result = m_json.createObjectNode();
		result.put("protocolVersion", negotiated);
		ObjectNode capabilities = m_json.createObjectNode();
		capabilities.set("tools", m_json.createObjectNode());
		result.set("capabilities", capabilities);
		ObjectNode serverInfo = m_json.createObjectNode();
		serverInfo.put("name", "zugel");
		serverInfo.put("version", ServerVersion.version());
		result.set("serverInfo", serverInfo);
		// Three states: configured gives any inactive-file notice followed by the brief. Bootstrap
		// (root set, no config) gives the setup instructions. Unbound gives the switch_project
		// prompt.
		result.put("instructions", m_configured
				// The notice on inactive .arc files leads, ahead of the standing brief
				? inactiveArcNotice()
						+ INSTRUCTIONS
				: m_rootDirectory != null ? bootstrapInstructions() : unboundInstructions());
		return result;
	}

	/** The startup notice naming inactive files; empty when every configured file compiled. */
	private String inactiveArcNotice()
	{
		if (m_brokenArcs.isEmpty())
		{
			return "";
		}
		// Files are named by their report path, comma-separated. The trailing blank line separates
		// this notice from the brief that follows.
		String files = m_brokenArcs.stream().map(a -> a.report().file())
				.collect(Collectors.joining(", "));
		return "STARTUP WARNING: " + m_brokenArcs.size()
				+ " .arc file(s) did not compile and are INACTIVE, so none of their rules are enforced: "
				+ files + ". Tell the user before anything else and show them the errors "
				+ "(listed under 'arcFileErrors' in the reply of rescan_sources, list_violations or "
				+ "check_proposed_dependency). Only the user fixes them; call reload_all once they have.\n\n";
	}

	/**
	 * Nothing is bound: the agent is told to call switch_project first, followed by the standing brief.
	 */
	private static String unboundInstructions()
	{
		return """
				NOT BOUND TO A PROJECT YET: before anything else, call switch_project with the absolute root \
				directory of the repository you are working in (usually your working directory). Only \
				switch_project, server_version, release_notes and explain_architecture_dsl work until then. \
				Call switch_project again whenever you move to another repository in this session.

				""" + INSTRUCTIONS;
	}

	/**
	 * Bootstrap mode: instead of the standing brief, the agent is told how to create the missing configuration.
	 */
	private String bootstrapInstructions()
	{
		StringBuilder text = new StringBuilder();
		text.append("This Architecture MCP server is NOT CONFIGURED yet: no ").append(McpConfigReader.CONFIG_FILE_NAME)
				.append(" was found at ").append(m_configDirectory).append(". ");
		text.append(ConfigGenerator.bootstrapInstructions(m_rootDirectory));
		text.append("The generated configuration contains no .arc architecture rules yet (cycles-only mode); ")
				.append("call explain_architecture_dsl before discussing and authoring the architecture with ")
				.append("the user.");
		return text.toString();
	}

	// ---- tools/list ----------------------------------------------------------

	private ObjectNode handleToolsList()
	{
		ObjectNode result = m_json.createObjectNode();
		ArrayNode tools = m_json.createArrayNode();
		for (Tool tool : m_toolRegistry.all())
		{
			ObjectNode node = m_json.createObjectNode();
			node.put("name", tool.name());
			node.put("description", tool.description());
			node.set("inputSchema", tool.inputSchema(m_json));

			JsonNode outputSchema = tool.outputSchema(m_json);
			if (outputSchema != null)
			{
				// Every reply is tagged with projectRoot in handleToolCall, so the schema declares it for every tool
				if (outputSchema.path("properties") instanceof ObjectNode properties && !properties.has("projectRoot"))
				{
					ObjectNode projectRoot = m_json.createObjectNode();
					projectRoot.put("type", "string");
					projectRoot.put("description", "the root of the project this reply answers for — after "
							+ "switch_project, check it before relying on an answer");
					properties.set("projectRoot", projectRoot);
				}
				node.set("outputSchema", outputSchema);
			}

			ObjectNode annotations = m_json.createObjectNode();
			annotations.put("readOnlyHint", tool.readOnly());
			annotations.put("destructiveHint", tool.destructive());
			annotations.put("idempotentHint", tool.idempotent());
			annotations.put("openWorldHint", false);
			node.set("annotations", annotations);
			tools.add(node);
		}
		result.set("tools", tools);
		return result;
	}

	// ---- tools/call ----------------------------------------------------------

	private ObjectNode handleToolCall(JsonNode params)
	{
		String toolName = params.has("name") ? params.get("name").asText() : "";
		JsonNode arguments = params.has("arguments") ? params.get("arguments") : m_json.createObjectNode();

		Tool tool = m_toolRegistry.get(toolName);
		if (tool == null)
		{
			return toolError("Unknown tool: " + toolName);
		}
		String refusal = tool.worksUnlicensed() ? null : m_license.refusal();
		if (refusal != null)
		{
			return toolError(refusal);
		}
		// Unbound: only the tools that work without a project run; the reply tells the agent what to do
		if (m_rootDirectory == null && !tool.worksUnbound())
		{
			return toolError("Not bound to a project: call switch_project with the absolute root directory of "
					+ "the repository you are working in — then this tool will work.");
		}
		if (!m_configured && !tool.worksUnconfigured())
		{
			return toolError("Server not configured: no " + McpConfigReader.CONFIG_FILE_NAME + " found at "
					+ m_configDirectory + ". Call generate_config to create it from the project's build "
					+ "files, or author it by hand — then this tool will work.");
		}
		// Set only for the duration of this call. The finally block clears it, so a later call
		// cannot send progress under this call's token.
		m_activeProgressToken = progressToken(params);
		m_activeProgress = new AtomicLong(-1);
		try
		{
			try
			{
				JsonNode toolResult = tool.call(arguments, m_json);
				// The project the reply answers for, so the agent can see whose findings it quotes
				if (toolResult instanceof ObjectNode reply && m_rootDirectory != null && !reply.has("projectRoot"))
				{
					reply.put("projectRoot", m_rootDirectory.toString());
				}
				ObjectNode result = toolContent(m_json.writeValueAsString(toolResult));
				// Dual output: the machine-readable mirror of the text content, for clients that consume structuredContent
				if (toolResult != null && toolResult.isObject())
				{
					result.set("structuredContent", toolResult);
				}
				return result;
			}
			catch (IllegalArgumentException | IllegalStateException e)
			{
				// IllegalArgumentException: bad input (unknown FQN, malformed pattern, missing config).
				// IllegalStateException: precondition unmet, e.g. no successful scan yet.
				// They do not indicate a malfunction of the server, so they are logged as WARN and returned as a tool error.
				String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
				System.err.println("[WARN] Tool '" + toolName + "' rejected: " + msg);
				return toolError(msg);
			}

			catch (Exception e)
			{
				// Every other exception is unexpected and reflects a bug in the server - the full stack trace goes to the error log
				System.err.println("[ERROR] Tool '" + toolName + "' crashed:");
				e.printStackTrace();
				return toolError(toolFailureMessage(toolName, e));
			}
		}
		finally
		{
			m_activeProgressToken = null;
		}
	}

	/** Listener tools pass to the engine: forwards onto the live stream once a client asked for progress, no-op otherwise. */
	private IProgressListener progressListener()
	{
		// m_out is null before runLoop starts, for example during initialize() at launch. Progress
		// is then dropped rather than written to a stream that does not exist yet.
		if (m_activeProgressToken == null || m_out == null)
		{
			return IProgressListener.NOOP;
		}
		// Progress lines go to the same writer as responses and are flushed at once, so they reach
		// the client before the final reply.
		return new ProgressEmitter(m_json, m_activeProgressToken, m_activeProgress, line -> {
			m_out.println(line);
			m_out.flush();
		});
	}

	// ---- JSON-RPC envelope + tool-result helpers -----------------------------

	private String respond(JsonNode id, JsonNode result)
	{
		try
		{
			ObjectNode response = m_json.createObjectNode();
			response.put("jsonrpc", "2.0");
			response.set("id", id != null ? id : m_json.nullNode());
			response.set("result", result);
			return m_json.writeValueAsString(response);
		}
		catch (Exception e)
		{
			// Fallback if serialization itself fails: a fixed, valid JSON-RPC error with a null
			// id, so the client still gets one parseable line.
			return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32603,\"message\":\"Serialization failed\"}}";
		}
	}

	private String respondError(JsonNode id, int code, String message)
	{
		try
		{
			ObjectNode response = m_json.createObjectNode();
			response.put("jsonrpc", "2.0");
			response.set("id", id != null ? id : m_json.nullNode());
			ObjectNode error = m_json.createObjectNode();
			error.put("code", code);
			error.put("message", message);
			response.set("error", error);
			return m_json.writeValueAsString(response);
		}
		catch (Exception e)
		{
			return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32603,\"message\":\"Serialization failed\"}}";
		}
	}

	private ObjectNode toolContent(String text)
	{
		ObjectNode result = m_json.createObjectNode();
		ArrayNode content = m_json.createArrayNode();
		ObjectNode item = m_json.createObjectNode();
		item.put("type", "text");
		item.put("text", text);
		content.add(item);
		result.set("content", content);
		return result;
	}

	private ObjectNode toolError(String message)
	{
		ObjectNode result = toolContent(message);
		result.put("isError", true);
		return result;
	}

	/** An .arc file of the current configuration that did not compile, with its content fingerprint at the time of the failure. */
	private record BrokenArc(Path path, String fingerprint, ArcFileError report)
	{
	}

	/** Collects compile errors as {@code "<file>: <line>: <message>"} strings for the .arc file error reports. */
	private static class CollectingErrorSink implements IErrorSink
	{
		private final List<String> m_errors = new ArrayList<>();

		List<String> errors()
		{
			return m_errors;
		}

		@Override
		public void reportError(ArchitectureFile file, int line, String message)
		{
			m_errors.add(String.format("%s: %d: %s", file.getIdentifyingPath(), line, message));
		}

		@Override
		public boolean hasErrors()
		{
			return !m_errors.isEmpty();
		}
	}
}
