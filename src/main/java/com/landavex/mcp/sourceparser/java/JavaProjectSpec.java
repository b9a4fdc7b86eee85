package com.landavex.mcp.sourceparser.java;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.mcp.sourceparser.model.Model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The Java 'project' configuration, as needed by the parser.
 */
record JavaProjectSpec(String javaRelease, List<JavaProjectSpec.Module> modules) {
    /**
     * Unknown keys are ignored, so extra fields in the configuration do not make parsing fail.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    JavaProjectSpec {
        // A missing modules list becomes empty. validate then has nothing to check and returns no
        // warnings.
        modules = modules == null ? List.of() : modules;
    }

    /**
     * One module. {@code dependsOn} is a declared inter-module dependency; it is declarative only.
     *
     * <p>{@code sourceRoots} and {@code generatedSourceRoots} are both walked by the parser.
     *
     * <p>{@code moduleRoot} is the module's own directory, used to decide which module a source root
     * lies inside.
     */
    record Module(
            String name,
            String moduleRoot,
            List<String> sourceRoots,
            List<String> generatedSourceRoots,
            List<String> classpath,
            List<String> dependsOn) {
        Module {
            sourceRoots = sourceRoots == null ? List.of() : sourceRoots;
            generatedSourceRoots = generatedSourceRoots == null ? List.of() : generatedSourceRoots;
            // A leading '~' in a classpath entry is expanded to the user's home directory.
            classpath = classpath == null
                    ? List.of()
                    : classpath.stream().map(JavaProjectSpec::expandHome).toList();
            dependsOn = dependsOn == null ? List.of() : dependsOn;
        }

        /** Every source root the parser walks — the declared sources plus the generated ones. */
        List<String> allSourceRoots() {
            // Returns a new list on each call, with declared roots first and generated roots
            // after.
            final List<String> all = new ArrayList<>(sourceRoots);
            all.addAll(generatedSourceRoots);
            return all;
        }
    }

    private static String expandHome(String path) {
        // Only a bare "~" or "~" followed by a separator is expanded. "~user/lib" is returned
        // unchanged.
        if (path.equals("~")) {
            return System.getProperty("user.home");
        }
        if (path.startsWith("~/") || path.startsWith("~\\")) {
            // For example, "~/lib/a.jar" gives the user's home followed by "/lib/a.jar". Both '/'
            // and '\' are accepted after the tilde.
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    /** Reads the parser's 'project' configuration section. */
    static JavaProjectSpec from(final JsonNode projectConfig) {
        // Rejects both a missing section and an explicit JSON null with a message saying what is
        // required.
        if (projectConfig == null || projectConfig.isNull()) {
            throw new IllegalArgumentException(
                    "The Java parser requires a 'project' configuration object (javaRelease + modules).");
        }
        try {
            return MAPPER.treeToValue(projectConfig, JavaProjectSpec.class);
        } catch (final JsonProcessingException ex) {
            // Mapping errors are rethrown as IllegalArgumentException, keeping the Jackson
            // exception as the cause.
            throw new IllegalArgumentException("Invalid Java 'project' configuration: " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks every declared path against disk, and cross-checks the modules against the parsed model.
     * Each problem found is returned as a warning.
     */
    List<String> validate(final Path baseDir, final Model model) {
        final List<String> warnings = new ArrayList<>();
        // Module names for the dependsOn check. Duplicate names collapse into one entry.
        final Set<String> names = modules.stream().map(Module::name).collect(Collectors.toSet());
        for (final Module module : modules) {
            for (final String root : module.allSourceRoots()) {
                // Relative roots resolve against baseDir. An absolute root is used as given,
                // because Path.resolve returns it unchanged.
                if (!Files.isDirectory(baseDir.resolve(root).normalize())) {
                    warnings.add("Module '" + module.name() + "' declares source root '" + root
                            + "', which is not a directory (resolved against " + baseDir
                            + "). It contributes no components — fix the path, or re-run generate_config.");
                }
            }
            // Uses exists rather than isDirectory because a classpath entry may be a jar file or a
            // directory.
            final List<String> missingEntries = module.classpath().stream()
                    .filter(entry -> !Files.exists(baseDir.resolve(entry).normalize()))
                    .toList();
            if (!missingEntries.isEmpty()) {
                // Gives the count, and lists at most the first three missing entries to keep the
                // warning short.
                warnings.add("Module '" + module.name() + "' declares " + missingEntries.size() + " of its "
                        + module.classpath().size() + " classpath entries at paths that no longer exist (resolved against "
                        + baseDir + "), starting with " + missingEntries.stream().limit(3).toList()
                        + ". The sources still parse, but every reference into those libraries is unresolved, so the model is SMALLER than "
                        + "your code — dependencies, violations and cycles through them cannot be seen. A build that deletes its output tree (Bazel's 'bazel clean', a 'mvn clean' over a sibling's jar) is the usual cause; re-run generate_config to restore them.");
            }
            // Source roots that lie outside the module's own directory.
            warnings.addAll(foreignRootWarnings(baseDir, module));
            // dependsOn is declarative only, so an entry naming no configured module is merely stale.
            for (final String target : module.dependsOn()) {
                if (!names.contains(target)) {
                    warnings.add("Module '" + module.name() + "' declares dependsOn '" + target
                            + "', which is not a configured module. Harmless to the model (dependsOn is declarative only), but the entry is stale or misspelled — re-run generate_config, or correct the name.");
                }
            }
        }
        // Two modules claiming the SAME source root: a file belongs to exactly one module.
        final Map<String, List<String>> claimants = new TreeMap<>();
        // Keys are the normalized root text, not resolved against baseDir, so only identical
        // spellings collide. TreeMap reports the roots in sorted order.
        for (final Module module : modules) {
            for (final String root : module.allSourceRoots()) {
                claimants
                        .computeIfAbsent(normalizeRoot(root), r -> new ArrayList<>())
                        .add(module.name());
            }
        }
        claimants.forEach((root, owners) -> {
            // A root claimed by a single module is the normal case and produces no warning.
            if (owners.size() > 1) {
                warnings.add("Source root '" + root + "' is claimed by " + owners
                        + ". A file belongs to exactly one module, so one of them will index zero components and its types will be attributed to the other. Give the root to the module it physically lies in — re-run generate_config, which does that automatically.");
            }
        });
        // Skip when there is no model or the parse failed: every module then lacks components through
        // no fault of its sourceRoots.
        if (model == null || model.parseFailed()) {
            return warnings;
        }
        // Names of the modules that own at least one component. They are matched by name against
        // the configured modules.
        final Set<String> populated =
                model.components().stream().map(Model.Component::module).collect(Collectors.toSet());
        for (final Module module : modules) {
            if (!populated.contains(module.name())) {
                warnings.add("Module '" + module.name()
                        + "' is configured but indexed no source files, so it holds no components and any artifact scoped to it matches nothing. Check its sourceRoots "
                        + module.sourceRoots() + " — or drop the module.");
            }
        }
        return warnings;
    }

    /**
     * Warns about each source root of the module that does not lie inside the module's own directory,
     * naming the module whose directory encloses it, if any.
     */
    private List<String> foreignRootWarnings(final Path baseDir, final Module module) {
        if (module.moduleRoot() == null) {
            return List.of(); // no module directory to check against
        }
        final Path home = baseDir.resolve(module.moduleRoot()).normalize();
        final List<String> warnings = new ArrayList<>();
        for (final String root : module.allSourceRoots()) {
            final Path resolved = baseDir.resolve(root).normalize();
            // Path.startsWith compares whole name elements, so "mod-a" does not enclose
            // "mod-ab/src".
            if (resolved.startsWith(home)) {
                continue;
            }
            // The claimant itself is excluded, so a non-null owner is always another module.
            final Module owner = ownerOf(baseDir, resolved, module);
            warnings.add(
                    owner != null
                            ? "Module '" + module.name() + "' declares source root '" + root
                                    + "', which lies inside module '" + owner.name()
                                    + "'. The files under it are assigned to '" + owner.name()
                                    + "' — a file belongs to exactly one module, and the directory travels with the module that contains it. '"
                                    + module.name() + "' still sees those types, as '" + owner.name()
                                    + "' components; expect (and rule on) a dependency to it in your .arc files."
                            : "Module '" + module.name() + "' declares source root '" + root
                                    + "', which lies inside no module's own directory — not even its own (moduleRoot '"
                                    + module.moduleRoot()
                                    + "'). Nothing can adjudicate who owns those files, so they land wherever the scan order puts them. Settle it by editing sourceRoots, or re-run generate_config.");
        }
        return warnings;
    }

    /** The nearest (most deeply nested) other module whose root encloses the given path, or null. */
    Module ownerOf(final Path baseDir, final Path root, final Module claimant) {
        Module best = null;
        int bestDepth = -1;
        for (final Module candidate : modules) {
            // Identity comparison skips exactly the claiming module, even if another module has
            // the same name.
            if (candidate == claimant || candidate.moduleRoot() == null) {
                continue;
            }
            final Path home = baseDir.resolve(candidate.moduleRoot()).normalize();
            // The deepest enclosing root wins. With roots "a" and "a/b", a path under "a/b/src"
            // goes to "a/b". Ties keep the first module in list order.
            if (root.startsWith(home) && home.getNameCount() > bestDepth) {
                best = candidate;
                bestDepth = home.getNameCount();
            }
        }
        return best;
    }

    private static String normalizeRoot(final String root) {
        // Strips "." and ".." segments and uses '/' as the separator. For example, "a/./b/../c"
        // gives "a/c".
        return Path.of(root).normalize().toString().replace('\\', '/');
    }
}
