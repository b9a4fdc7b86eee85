package com.landavex.mcp.sourceparser.python;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.language.python.PyModelExtractor;
import com.landavex.mcp.sourceparser.model.Model;
import com.landavex.mcp.sourceparser.spi.ILanguageModel;
import com.landavex.mcp.sourceparser.spi.IParser;
import com.landavex.mcp.sourceparser.spi.ParserSeed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SPI implementation for Python: the config-warning checks and the
 * freshness check stay here; reading the Python sources is done by
 * {@link PyModelExtractor} under the configured interpreter.
 * {@link PythonLanguageModel} is the detail model the parser rebuilds from the
 * extractor's payload — the retrievers compute from it.
 */
public final class PythonParser implements IParser
{
	/**
	 * Unknown fields in the extractor output are ignored rather than failing the parse.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final Path m_projectRoot;
	private final Path m_baseDir;
	private final PythonProjectSpec m_spec;

	private Model m_currentModel;
	private final PythonLanguageModel m_languageModel = new PythonLanguageModel();

	/** The interpreter the extractor ran under, from its measurements — surfaced
	 *  as a hint when files came back unparsed. */
	private String m_interpreterReport;

	/** The module scope the extractor resolved (name + roots per module), from
	 *  the payload. Used when no modules are configured. */
	private Map<String, List<String>> m_resolvedScope = Map.of();

	public PythonParser(final Path projectRoot, final JsonNode projectConfig, final ParserSeed seed)
	{
		// When no separate base directory is given, the extractor runs against the project root
		// itself.
		this(projectRoot, projectRoot, projectConfig, seed);
	}

	public PythonParser(final Path projectRoot, final Path baseDir, final JsonNode projectConfig, final ParserSeed seed)
	{
		m_projectRoot = projectRoot;
		m_baseDir = baseDir;
		m_spec = PythonProjectSpec.from(projectConfig);
		// Without a seed there is no current model, so isStale reports true until the first
		// refresh.
		m_currentModel = seed == null ? null : seed.model();
		if (seed != null) {
			// Adopting the seed's detail model lets the retrievers answer before the first
			// refresh. adopt ignores a null node.
			m_languageModel.adopt(seed.languageModel());
		}
	}

	@Override
	public ILanguageModel languageModel()
	{
		return m_languageModel;
	}

	/** One extractor run builds the model and the language layer together. */
	@Override
	public Model refresh(final IProgressListener listener)
	{
		listener.progress("Parsing Python sources", 0, 1);
		try {
			final List<String> arguments = new ArrayList<>(moduleArguments());
			// The refresh uses the same module and generated arguments as discover, so both runs
			// see the same file set.
			arguments.add("--quiet");
			final JsonNode payload = PyModelExtractor.run(m_spec.interpreter(), m_baseDir, arguments);
			// The interpreter is only reported back when files failed to parse.
			final JsonNode measurements = payload.get("measurements");
			// When the measurements carry no interpreter, the report from an earlier run is kept.
			if (measurements != null && measurements.hasNonNull("interpreter")) {
				m_interpreterReport = measurements.get("interpreter").asText();
			}
			final JsonNode modelNode = payload.get("model");
			if (modelNode == null || modelNode.isNull()) {
				throw new IOException("The Python extractor produced no 'model' section — "
					+ "its output is not a model document.");
			}
			// The model is read before any field is assigned. If conversion fails, the previous
			// model, detail model and scope all stay in place.
			final Model model = MAPPER.treeToValue(modelNode, Model.class);
			m_currentModel = model;
			// adopt reports and absorbs its own errors, so an unreadable pythonModel section does
			// not fail the refresh.
			m_languageModel.adopt(payload.get("pythonModel"));
			m_resolvedScope = readScope(payload.get("modules"));
			listener.progress("Parsing Python sources", 1, 1);
			return model;
		} catch (final IOException e) {
			// This also catches the JsonProcessingException from treeToValue, since it is an
			// IOException.
			throw new UncheckedIOException("Python source parse failed for " + m_projectRoot, e);
		}
	}

	@Override
	public Model currentModel()
	{
		return m_currentModel;
	}

	/** Stale when the discovered files and their hashes no longer match the
	 *  model. Errs toward a reparse, never toward an ignored change. */
	@Override
	public boolean isStale()
	{
		if (m_currentModel == null) {
			return true;
		}
		// A model carrying ambiguous components is never treated as current.
		if (!m_currentModel.ambiguousComponents().isEmpty()) {
			return true;
		}
		try {
			final Map<String, String> onDisk = new HashMap<>();
			for (final JsonNode file : discover().withArray("files")) {
				// A file entry without path or contentHash throws here, and the catch below treats
				// that as stale.
				onDisk.put(file.get("path").asText(), file.get("contentHash").asText());
			}
			final Map<String, String> known = new HashMap<>();
			for (final Model.Component component : m_currentModel.components()) {
				// If two components share a source file, the last hash read wins in this map.
				known.put(component.sourceFile(), component.contentHash());
			}
			// Full map equality means an added, removed, renamed or edited file each makes the
			// model stale.
			return !onDisk.equals(known);
		} catch (final IOException | RuntimeException e) {
			// Cannot tell what changed: reparse rather than serve a model we
			// cannot vouch for.
			return true;
		}
	}

	@Override
	public List<String> configWarnings()
	{
		// validate accepts a null model and then skips its check for modules that indexed no
		// files.
		final List<String> warnings = new ArrayList<>(m_spec.validate(m_baseDir, m_currentModel));
		// No configured scope: the modules were detected from the layout.
		if (m_spec.modules().isEmpty()) {
			warnings.add(m_resolvedScope.isEmpty()
				? "No modules are configured and none could be detected from the layout, "
					+ "so the model is empty. Run generate_config, or add a module with its "
					+ "source roots by hand."
				: "No modules are configured, so they were detected from the layout: "
					+ m_resolvedScope + ". That works, but nothing pins it — run generate_config "
					+ "to write the scope down, so a later layout change cannot silently "
					+ "redefine which components exist.");
		}
		// Unparsed files: point at the interpreter the extractor ran under.
		if (m_currentModel != null && m_currentModel.parseFailed() && m_interpreterReport != null) {
			// This hint needs both a failed parse and an interpreter reported by an earlier
			// refresh.
			warnings.add("Some files could not be parsed. The extractor ran under "
				+ m_interpreterReport + "; if the project uses newer syntax, set "
				+ "\"interpreter\" in the project section to a newer one.");
		}
		return warnings;
	}

	/** The module scope: the configured modules, or the scope the extractor
	 *  resolved when none are configured. */
	@Override
	public Map<String, List<String>> moduleScope()
	{
		if (m_spec.modules().isEmpty()) {
			// This scope is filled only by refresh, so it is empty before the first extractor run,
			// even when a seed was adopted.
			return m_resolvedScope;
		}
		// The TreeMap orders modules by name. If a name is configured twice, the later module's
		// roots replace the earlier ones.
		final Map<String, List<String>> scope = new TreeMap<>();
		for (final PythonProjectSpec.Module m : m_spec.modules()) {
			scope.put(m.name(), List.copyOf(m.sourceRoots()));
		}
		return scope;
	}

	/** The resolved scope from a payload: per module, its name and roots in order. */
	private static Map<String, List<String>> readScope(final JsonNode modules)
	{
		if (modules == null || !modules.isArray()) {
			return Map.of();
		}
		// Modules are ordered by name, and a repeated name keeps the last module's roots.
		final Map<String, List<String>> scope = new TreeMap<>();
		for (final JsonNode module : modules) {
			final List<String> roots = new ArrayList<>();
			module.withArray("roots").forEach(root -> roots.add(root.asText()));
			scope.put(module.get("name").asText(), List.copyOf(roots));
		}
		return scope;
	}

	/** Discovery through the extractor — used for the freshness check. */
	private JsonNode discover() throws IOException
	{
		final List<String> arguments = new ArrayList<>(moduleArguments());
		// Discovery reports files and hashes without building a model. It is run on every isStale
		// call that gets this far.
		arguments.add("--discover-only");
		return PyModelExtractor.run(m_spec.interpreter(), m_baseDir, arguments);
	}

	private List<String> moduleArguments()
	{
		final List<String> arguments = new ArrayList<>();
		for (final String module : m_spec.moduleArguments()) {
			// Each module becomes a pair of arguments, e.g. "--module" followed by "app=src,lib".
			arguments.add("--module");
			arguments.add(module);
		}
		arguments.addAll(m_spec.generatedArguments());
		return arguments;
	}
}
