package com.landavex.mcp.sourceparser.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.landavex.foundation.HashSupport;
import com.landavex.foundation.IProgressListener;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Source parser for Java: compiles each configured module's sources with ECJ at the
 * configured release ({@link EcjModelBuilder}) and keeps the model and the declared types
 * ({@link JavaLanguageModel}) of the last run.
 */
public final class EcjParser implements IParser
{
    private final Path m_projectRoot;
    private final Path m_baseDir;
    private final JavaProjectSpec m_spec;
    private final JavaLanguageModel m_languageModel = new JavaLanguageModel();

    private Model m_currentModel;

    public EcjParser(final Path projectRoot, final Path configBaseDir, final JsonNode projectConfig, final ParserSeed seed)
    {
        m_projectRoot = projectRoot.toAbsolutePath().normalize();
        m_baseDir = configBaseDir.toAbsolutePath().normalize();
        m_spec = JavaProjectSpec.from(projectConfig);
        // Without a seed there is no model, so isStale reports stale until the first refresh.
        m_currentModel = seed == null ? null : seed.model();
        if (seed != null)
        {
            m_languageModel.adopt(seed.languageModel());
        }
    }

    @Override
    public ILanguageModel languageModel()
    {
        return m_languageModel;
    }

    @Override
    public Model refresh(final IProgressListener listener)
    {
        listener.progress("Parsing Java sources", 0, 1);
        try
        {
            final Set<Path> sourceRoots = new LinkedHashSet<>();
            final List<Path> classpath = new ArrayList<>();
            for (final JavaProjectSpec.Module module : m_spec.modules())
            {
                module.allSourceRoots().forEach(root -> sourceRoots.add(m_baseDir.resolve(root).normalize()));
                module.classpath().forEach(entry -> classpath.add(m_baseDir.resolve(entry).normalize()));
            }
            // An unset release compiles at the level of the running JDK.
            final String release = m_spec.javaRelease() == null ? String.valueOf(Runtime.version().feature()) : m_spec.javaRelease();
            final EcjModelBuilder.Result result = EcjModelBuilder.build(sourceFiles(), release, List.copyOf(sourceRoots),
                List.copyOf(new LinkedHashSet<>(classpath)));
            m_currentModel = result.model();
            m_languageModel.replace(result.types());
            listener.progress("Parsing Java sources", 1, 1);
            return m_currentModel;
        }
        catch (final IOException e)
        {
            throw new UncheckedIOException("Java source parse failed for " + m_projectRoot, e);
        }
    }

    @Override
    public Model currentModel()
    {
        return m_currentModel;
    }

    @Override
    public boolean isStale()
    {
        if (m_currentModel == null || !m_currentModel.ambiguousComponents().isEmpty())
        {
            return true;
        }
        try
        {
            final Map<String, String> onDisk = new HashMap<>();
            for (final EcjModelBuilder.SourceFile file : sourceFiles())
            {
                onDisk.put(file.sourceFile(), HashSupport.MD5.getHexString(file.path()));
            }
            final Map<String, String> known = new HashMap<>();
            for (final Model.Component component : m_currentModel.components())
            {
                known.put(component.sourceFile(), component.contentHash());
            }
            // An added, removed or edited file each makes the model stale.
            return !onDisk.equals(known);
        }
        catch (final IOException | RuntimeException e)
        {
            // Cannot tell what changed: reparse rather than serve a model we cannot vouch for.
            return true;
        }
    }

    @Override
    public List<String> configWarnings()
    {
        final List<String> warnings = new ArrayList<>(m_spec.validate(m_baseDir, m_currentModel));
        if (m_spec.modules().isEmpty())
        {
            warnings.add("No modules are configured, so nothing is analysed. Run generate_config.");
        }
        return warnings;
    }

    @Override
    public Map<String, List<String>> moduleScope()
    {
        final Map<String, List<String>> scope = new TreeMap<>();
        for (final JavaProjectSpec.Module module : m_spec.modules())
        {
            scope.put(module.name(), List.copyOf(module.allSourceRoots()));
        }
        return scope;
    }

    /**
     * Every {@code .java} file under the modules' roots, each in one module: a root lying in another
     * module's directory, not in its own, gives its files to that module; otherwise the first root to
     * reach a file takes it.
     */
    private List<EcjModelBuilder.SourceFile> sourceFiles() throws IOException
    {
        final List<EcjModelBuilder.SourceFile> files = new ArrayList<>();
        final Set<Path> seen = new LinkedHashSet<>();
        for (final JavaProjectSpec.Module module : m_spec.modules())
        {
            for (final String root : module.allSourceRoots())
            {
                final Path dir = m_baseDir.resolve(root).normalize();
                if (!Files.isDirectory(dir))
                {
                    continue;
                }
                final String owner = owner(module, dir).name();
                final boolean generated = module.generatedSourceRoots().contains(root);
                try (Stream<Path> tree = Files.walk(dir))
                {
                    // A module descriptor declares no types, and would turn the compilation into a modular one.
                    tree.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".java")
                        && !path.getFileName().toString().equals("module-info.java")).sorted().forEach(path -> {
                            if (seen.add(path))
                            {
                                final String relative = dir.relativize(path).toString().replace('\\', '/');
                                files.add(new EcjModelBuilder.SourceFile(path, owner + "/" + relative.substring(0, relative.length() - 5),
                                    owner, m_projectRoot.relativize(path).toString().replace('\\', '/'), generated));
                            }
                        });
                }
            }
        }
        return files;
    }

    /** The module whose directory most deeply encloses a root outside the declaring module's own directory, else the declaring module. */
    private JavaProjectSpec.Module owner(final JavaProjectSpec.Module module, final Path root)
    {
        if (module.moduleRoot() == null || root.startsWith(m_baseDir.resolve(module.moduleRoot()).normalize()))
        {
            return module;
        }
        final JavaProjectSpec.Module owner = m_spec.ownerOf(m_baseDir, root, module);
        return owner == null ? module : owner;
    }
}
