/*
 * Builds the analysis model for a C# solution by having a long-lived extractor parse each
 * configured module's project and projecting the returned JSON into a Model, a type table and a
 * count of unattributed dependencies. refresh reuses the extractor while it is alive and otherwise
 * reopens the solution. Before it stores anything, it checks that every target is a project of the
 * solution and that every module produced source files. isStale compares the .cs files under the
 * module roots with the model's file paths and content hashes, skipping files recorded as not
 * compiled at the last refresh. A failed parse closes the extractor, so the next refresh opens the
 * solution again.
 */
package com.landavex.mcp.sourceparser.csharp;

import com.fasterxml.jackson.databind.JsonNode;
import com.landavex.foundation.HashSupport;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.language.csharp.CsModelExtractor;
import com.landavex.mcp.sourceparser.model.Model;
import com.landavex.mcp.sourceparser.spi.ILanguageModel;
import com.landavex.mcp.sourceparser.spi.IParser;
import com.landavex.mcp.sourceparser.spi.ParserSeed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Source parser for C#. It keeps one {@link CsModelExtractor} daemon open
 * across refreshes and reopens it only when it is no longer alive.
 *
 * <p>Everything it returns is plain data: a {@link Model}, a type table, module
 * scopes.
 */
public final class CSharpParser implements IParser
{
    /**
     * Used to resolve each component's sourceFile; kept absolute and normalized so the path
     * strings built in isStale and notCompiled match those from sourceFiles.
     */
    private final Path m_projectRoot;
    /**
     * Base for the solution path and the module roots, which can differ from the project root.
     */
    private final Path m_baseDir;
    private final CSharpProjectSpec m_spec;
    private final CSharpLanguageModel m_languageModel = new CSharpLanguageModel();

    /**
     * Stays null until a seed supplies a model or a refresh succeeds; while null, isStale reports
     * stale.
     */
    private Model m_currentModel;
    private CsModelExtractor m_daemon;
    /**
     * Set by each successful refresh and reported by configWarnings only when positive.
     */
    private int m_unresolvedDependencies;
    /**
     * Absolute, normalized paths of the .cs files under the module roots that the last refreshed
     * model did not contain; empty before the first refresh.
     */
    private Set<String> m_notCompiled = Set.of();

    public CSharpParser(Path projectRoot, JsonNode projectConfig, ParserSeed seed)
    {
        this(projectRoot, projectRoot, projectConfig, seed);
    }

    public CSharpParser(Path projectRoot, Path baseDir, JsonNode projectConfig, ParserSeed seed)
    {
        m_projectRoot = projectRoot.toAbsolutePath().normalize();
        m_baseDir = baseDir.toAbsolutePath().normalize();
        // Throws IllegalArgumentException when the config is missing or names no solution, so a
        // parser never exists without a solution.
        m_spec = CSharpProjectSpec.from(projectConfig);
        m_currentModel = seed == null ? null : seed.model();
        // Adopting the seed's type table lets languageModel and permitsSharedFqn answer before the
        // first refresh.
        if (seed != null) m_languageModel.adopt(seed.languageModel());
    }

    @Override
    public ILanguageModel languageModel()
    {
        return m_languageModel;
    }

    @Override
    public Model refresh(IProgressListener listener)
    {
        try
        {
            CsModelExtractor daemon = daemon(listener);
            List<String> targets = new ArrayList<>();
            // One target per module: its project, or its name when project is blank.
            for (CSharpProjectSpec.Module module : m_spec.modules())
            {
                targets.add(module.parseTarget());
            }

            // Check the targets against the projects the solution offers before parsing.
            verifyLoadable(daemon, targets);

            JsonNode document = daemon.parse(targets, listener);
            CSharpModelProjection.Result result = CSharpModelProjection.project(document, m_spec, m_baseDir, m_projectRoot);

            // The checks run before any field is assigned, so a rejected parse leaves the previous
            // model, count, type table and not-compiled set in place.
            verifyNotEmpty(daemon, result.model());

            m_currentModel = result.model();
            m_unresolvedDependencies = result.unresolvedDependencies();
            m_languageModel.replace(result.types(), result.primaryByComponent());
            // Derived from the new model, so files it left out stop counting toward staleness.
            m_notCompiled = notCompiled(m_currentModel);

            listener.progress("Parsing C# sources", 100, 100);
            return m_currentModel;
        }
        catch (IOException e)
        {
            // Only IOException closes the extractor; a RuntimeException propagates and the
            // extractor is kept for reuse.
            closeDaemon();
            throw new UncheckedIOException("C# source parse failed for " + m_projectRoot, e);
        }
    }

    /**
     * Refuses targets that are not projects of the solution, naming the projects
     * the solution does offer.
     */
    private static void verifyLoadable(final CsModelExtractor daemon, final List<String> targets)
            throws IOException
    {
        List<String> problems = new ArrayList<>();
        for (String target : targets)
        {
            // Exact, case-sensitive name match. For example, target "Api" against projects
            // [Domain, Web] adds a problem that lists both offered names.
            if (daemon.projects().stream().noneMatch(project -> project.name().equals(target)))
            {
                problems.add("'" + target + "' is not a project of the solution, which offers "
                        + daemon.projects().stream().map(CsModelExtractor.ProjectInfo::name).toList()
                        + ". Correct 'project' on that module, or re-run generate_config.");
            }
        }
        // All mismatched targets go into one exception instead of failing on the first.
        if (!problems.isEmpty())
        {
            throw new IOException("The configured C# projects cannot all be analysed. "
                    + String.join(" ", problems));
        }
    }

    /**
     * Refuses a model in which a configured module produced no source files,
     * reporting what was logged while loading the affected projects.
     */
    private void verifyNotEmpty(final CsModelExtractor daemon, final Model model) throws IOException
    {
        // A module counts as empty when no component carries its name.
        Set<String> withFiles = new HashSet<>();
        model.components().forEach(component -> withFiles.add(component.module()));

        List<String> empty = new ArrayList<>();
        List<String> diagnostics = new ArrayList<>();
        for (CSharpProjectSpec.Module module : m_spec.modules())
        {
            if (!withFiles.contains(module.name()))
            {
                // Reported by parse target, which is also the name used to find the project's load
                // failures.
                empty.add(module.parseTarget());
                // Load failures are gathered only when a project with the target's name exists.
                daemon.projects().stream()
                        .filter(project -> project.name().equals(module.parseTarget()))
                        .findFirst()
                        .ifPresent(project -> diagnostics.addAll(daemon.loadFailures(project)));
            }
        }
        if (empty.isEmpty()) return;

        // Without project-specific load failures, fall back to the general build diagnostics.
        if (diagnostics.isEmpty())
        {
            // The general build diagnostics are used only when no empty module had
            // project-specific failures.
            diagnostics.addAll(daemon.buildDiagnostics(20));
        }

        // With one empty module the message reads "The C# project [Api] loaded but produced no
        // source files, so nothing in it could be analysed."
        throw new IOException("The C# project" + (empty.size() == 1 ? " " : "s ") + empty
                + " loaded but produced no source files, so nothing in "
                + (empty.size() == 1 ? "it" : "them") + " could be analysed. "
                + "The workspace's build of the project yielded no files to compile. "
                + (diagnostics.isEmpty()
                        ? "MSBuild reported no errors or warnings to explain it."
                        : "What was reported while loading it: "
                                + String.join(" | ", diagnostics)));
    }

    @Override
    public Model currentModel()
    {
        return m_currentModel;
    }

    @Override
    public boolean isStale()
    {
        if (m_currentModel == null) return true;
        // A model with ambiguous components is always treated as stale.
        if (!m_currentModel.ambiguousComponents().isEmpty()) return true;
        try
        {
            Map<String, String> known = new HashMap<>();
            for (Model.Component component : m_currentModel.components())
            {
                // Keys are absolute, normalized path strings, the same form sourceFiles yields, so
                // the key sets can be compared directly.
                known.put(m_projectRoot.resolve(component.sourceFile()).normalize().toString(),
                        component.contentHash());
            }
            List<Path> onDisk = sourceFiles();
            Map<String, String> current = new HashMap<>();
            for (Path file : onDisk)
            {
                String key = file.toString();
                // A file the last scan found but the build did not compile cannot enter
                // any model, so it does not make this one stale.
                if (!known.containsKey(key) && m_notCompiled.contains(key)) continue;
                // Only the key set matters here, so the value is a placeholder.
                current.put(key, null);
            }
            // Any added or removed file makes the model stale without any hashing.
            if (!current.keySet().equals(known.keySet())) return true;
            // The files are independent, so hash them in parallel.
            Map<String, String> hashes = new HashMap<>();
            // At this point the known keys match the listed files, so each listed file that the
            // model holds is hashed once.
            onDisk.parallelStream()
                  .filter(file -> known.containsKey(file.toString()))
                  .forEach(file -> {
                      try
                      {
                          String hash = HashSupport.MD5.getHexString(file);
                          // HashMap is not thread-safe, so puts from the parallel stream are
                          // serialized.
                          synchronized (hashes) { hashes.put(file.toString(), hash); }
                      }
                      catch (IOException ex)
                      {
                          // An unreadable file gets an empty hash, so it counts as changed unless
                          // the model also recorded an empty hash.
                          synchronized (hashes) { hashes.put(file.toString(), ""); }
                      }
                  });
            // For example, one edited file whose MD5 no longer equals its stored contentHash makes
            // the maps differ and returns true.
            return !hashes.equals(known);
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure while walking or hashing reports stale, so the caller refreshes instead
            // of trusting the model.
            return true;
        }
    }

    @Override
    public List<String> configWarnings()
    {
        // With no model yet, validate skips its model-based checks.
        List<String> warnings = new ArrayList<>(m_spec.validate(m_baseDir, m_currentModel));
        if (m_spec.modules().isEmpty())
        {
            warnings.add("No modules are configured, so nothing is analysed. Run generate_config.");
        }
        if (m_unresolvedDependencies > 0)
        {
            // Dependencies whose type is unknown are dropped from the model; report how many.
            warnings.add(m_unresolvedDependencies + " dependencies could not be attributed to any"
                    + " type. That usually means the solution's packages are not restored — run"
                    + " 'dotnet restore' on it and rescan.");
        }
        return warnings;
    }

    @Override
    public boolean permitsSharedFqn(String fqn, List<String> componentIds)
    {
        // A name shared across modules is permitted; within one module only
        // partial declarations of the same type may share it.
        if (componentIds.stream().map(CSharpParser::moduleOf).distinct().count() > 1) return true;
        // Example: "Api/Foo" and "Domain/Foo" are permitted at once, while "Api/Foo" and "Api/Bar"
        // are permitted only if the type table has a partial declaration for the name.
        return m_languageModel.hasPartialDeclaration(fqn);
    }

    private static String moduleOf(final String componentId)
    {
        // The module is the text before the first slash; an id without a slash is its own module.
        int slash = componentId.indexOf('/');
        return slash < 0 ? componentId : componentId.substring(0, slash);
    }

    @Override
    public void close()
    {
        closeDaemon();
    }

    @Override
    public Map<String, List<String>> moduleScope()
    {
        // Sorted by module name; a module name that is configured twice keeps the roots of its
        // last entry.
        Map<String, List<String>> scope = new TreeMap<>();
        for (CSharpProjectSpec.Module module : m_spec.modules())
        {
            scope.put(module.name(), List.copyOf(module.allRoots()));
        }
        return scope;
    }

    // ------------------------------------------------------------------ //

    private CsModelExtractor daemon(final IProgressListener listener) throws IOException
    {
        if (m_daemon != null && m_daemon.isAlive()) return m_daemon;
        // Releases an extractor that is no longer alive before a new one replaces it.
        closeDaemon();
        // Opening the solution can take long; report progress before and after it.
        listener.progress("Opening the C# solution", 0, 100);
        m_daemon = CsModelExtractor.open(m_spec.solutionPath(m_baseDir), listener);
        listener.progress("Opening the C# solution", 100, 100);
        return m_daemon;
    }

    private void closeDaemon()
    {
        if (m_daemon != null)
        {
            m_daemon.close();
            m_daemon = null;
        }
    }

    /**
     * Every {@code .cs} file on disk under the configured modules' roots.
     */
    private List<Path> sourceFiles() throws IOException
    {
        List<Path> files = new ArrayList<>();
        // A set, so a root shared by several modules is walked only once.
        Set<Path> roots = new HashSet<>();
        for (CSharpProjectSpec.Module module : m_spec.modules())
        {
            for (String root : module.allRoots())
            {
                roots.add(m_baseDir.resolve(root).normalize());
            }
        }
        for (Path root : roots)
        {
            // Missing roots are skipped instead of failing the walk; validate reports them.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> tree = Files.walk(root))
            {
                // The extension test ignores case, so "Foo.CS" is included.
                tree.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".cs"))
                    .map(Path::normalize)
                    .forEach(files::add);
            }
        }
        return files;
    }

    /**
     * The files under the configured roots that the model does not hold.
     */
    private Set<String> notCompiled(final Model model)
    {
        try
        {
            Set<String> compiled = new HashSet<>();
            for (Model.Component component : model.components())
            {
                // Same key form as in isStale, so membership tests line up with the paths from
                // sourceFiles.
                compiled.add(m_projectRoot.resolve(component.sourceFile()).normalize().toString());
            }
            Set<String> excluded = new HashSet<>();
            for (Path file : sourceFiles())
            {
                if (!compiled.contains(file.toString())) excluded.add(file.toString());
            }
            return Set.copyOf(excluded);
        }
        catch (IOException e)
        {
            // A failed walk yields no exclusions, so isStale counts every file the model lacks as
            // new and reports stale.
            return Set.of();
        }
    }
}
