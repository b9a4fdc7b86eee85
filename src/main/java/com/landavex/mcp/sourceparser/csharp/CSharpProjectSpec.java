package com.landavex.mcp.sourceparser.csharp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.mcp.sourceparser.model.Model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Schema of the opaque {@code project} object a C# project ships.
 *
 * <pre>
 * project:
 *   solution: MyProduct.slnx             path relative to the base directory (a .sln is accepted too)
 *   modules:
 *     - name:               MyProduct.Domain            required; every componentId starts with it
 *       project:            MyProduct.Domain            optional; the solution project MSBuild loads
 *       sourceRoots:        [MyProduct.Domain]          directories containing authored sources
 *       generatedSourceRoots: [obj/Debug/net8.0/Generated]  optional
 *     - name:               MyProduct.Api
 *       project:            MyProduct.Api
 *       sourceRoots:        [MyProduct.Api]
 * </pre>
 *
 * <p>{@code name} is the first segment of every {@code componentId}. {@code project}
 * is the name of the project in the solution that MSBuild loads; it falls back to
 * {@code name} where it is not given.</p>
 */
record CSharpProjectSpec(String solution, List<Module> modules, List<String> generatedPatterns)
{
    /**
     * Unknown keys are ignored, so extra fields in the project object do not fail parsing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    CSharpProjectSpec
    {
        // Missing lists become empty; present ones are copied into immutable lists.
        modules = modules == null ? List.of() : List.copyOf(modules);
        generatedPatterns = generatedPatterns == null ? List.of() : List.copyOf(generatedPatterns);
    }

    /**
     * One analysed project. {@code project} is what MSBuild loads; it is configured
     * explicitly rather than derived from the module name.
     */
    record Module(String name, String project, List<String> sourceRoots, List<String> generatedSourceRoots)
    {
        Module
        {
            // Missing root lists become empty, so allRoots and validate never see null.
            sourceRoots = sourceRoots == null ? List.of() : List.copyOf(sourceRoots);
            generatedSourceRoots = generatedSourceRoots == null ? List.of() : List.copyOf(generatedSourceRoots);
        }

        /** What a tool names when it asks MSBuild to load this module's project. */
        String parseTarget()
        {
            // A null or blank project falls back to the name: name "A" with project " " loads "A".
            return project != null && !project.isBlank() ? project : name;
        }

        List<String> allRoots()
        {
            // Authored roots come first, then generated ones.
            List<String> roots = new ArrayList<>(sourceRoots);
            roots.addAll(generatedSourceRoots);
            return roots;
        }
    }

    static CSharpProjectSpec from(final JsonNode projectConfig)
    {
        // A missing section and an explicit JSON null are both rejected.
        if (projectConfig == null || projectConfig.isNull())
        {
            throw new IllegalArgumentException("A 'project' object is required for language 'csharp'"
                    + " — it carries the solution and its modules. Run generate_config.");
        }
        try
        {
            CSharpProjectSpec spec = MAPPER.treeToValue(projectConfig, CSharpProjectSpec.class);
            if (spec.solution() == null || spec.solution().isBlank())
            {
                throw new IllegalArgumentException("The 'project' section names no 'solution'."
                        + " C# analysis opens a .sln or .slnx; run generate_config, or add the path by hand.");
            }
            return spec;
        }
        catch (IllegalArgumentException e)
        {
            // This method's own messages pass through unwrapped.
            throw e;
        }
        catch (Exception e)
        {
            // Any other parse failure is reported with the mapper's message and kept as the cause.
            throw new IllegalArgumentException("The 'project' section is not a valid C# project"
                    + " descriptor: " + e.getMessage(), e);
        }
    }

    /** The solution, resolved against the base directory. */
    Path solutionPath(final Path baseDir)
    {
        return baseDir.resolve(solution).normalize();
    }

    /**
     * Findings about a configuration that no longer matches the files on disk
     * or the current model.
     */
    List<String> validate(final Path baseDir, final Model current)
    {
        List<String> warnings = new ArrayList<>();
        if (!Files.isRegularFile(solutionPath(baseDir)))
        {
            warnings.add("The configured solution '" + solution + "' is not a file — it was moved or"
                    + " removed since the configuration was generated. Re-run generate_config.");
        }
        Set<String> names = new HashSet<>();
        Set<String> targets = new HashSet<>();
        for (Module module : modules)
        {
            if (module.name() == null || module.name().isBlank())
            {
                warnings.add("A module has no name; every componentId starts with it, so it is required.");
                // A module without a name skips the remaining checks.
                continue;
            }
            if (!names.add(module.name()))
            {
                warnings.add("Module '" + module.name() + "' is configured twice — its files would mint"
                        + " colliding componentIds. Remove one or rename it.");
            }
            // Caught even when the names differ, since two modules can resolve to the same
            // project.
            if (!targets.add(module.parseTarget()))
            {
                warnings.add("Project '" + module.parseTarget() + "' is analysed by two modules."
                        + " A C# project can be parsed once per scan; drop one of them.");
            }
            if (module.sourceRoots().isEmpty())
            {
                warnings.add("Module '" + module.name() + "' declares no sourceRoots, so its files"
                        + " would have no path to be named relative to.");
            }
            // Only sourceRoots are checked for existence; generatedSourceRoots are not.
            for (String root : module.sourceRoots())
            {
                if (!Files.isDirectory(baseDir.resolve(root)))
                {
                    warnings.add("Source root '" + root + "' of module '" + module.name()
                            + "' is not a directory — it was moved or removed since the configuration"
                            + " was generated. Re-run generate_config.");
                }
            }
        }
        // The indexed-files check needs a model, so it runs only after a scan has produced one.
        if (current != null)
        {
            Set<String> withFiles = new HashSet<>();
            for (Model.Component component : current.components())
            {
                withFiles.add(component.module());
            }
            for (Module module : modules)
            {
                // Modules without a name were already reported above and are skipped here.
                if (module.name() != null && !module.name().isBlank() && !withFiles.contains(module.name()))
                {
                    warnings.add("Module '" + module.name() + "' indexed no C# files — check that '"
                            + module.parseTarget() + "' is a project of the solution.");
                }
            }
        }
        return warnings;
    }
}
