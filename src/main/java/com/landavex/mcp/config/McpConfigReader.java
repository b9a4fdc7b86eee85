/*
 * Finds the project's config file, parses its JSON with Jackson and checks it before building a
 * ValidatedConfig. The public read methods first make both paths absolute and normalized and check
 * them, then locate picks the file, parse turns it into an McpConfig, and validate fills in
 * defaults, resolves arcFiles and checks cycle tolerances. Every failure is reported as a
 * ConfigException.
 */
package com.landavex.mcp.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Locates the project's MCP configuration file, parses it and returns a
 * {@link ValidatedConfig}.
 */
public final class McpConfigReader {

    public static final String CONFIG_FILE_NAME = "zugel.json";

    /**
     * Previous config file name, supported as a fallback for existing projects.
     * When both files are present, the new name takes precedence.
     */
    public static final String LEGACY_CONFIG_FILE_NAME = "architecture-mcp.json";

    /**
     * Used when language is missing or blank.
     */
    private static final String DEFAULT_LANGUAGE = "java";

    /** Locate the config file directly inside {@code configDir}, if any. */
    public static Optional<Path> locate(final Path configDir) {
        // The current name is checked first, so a legacy file next to it is ignored.
        final var current = configDir.resolve(CONFIG_FILE_NAME);
        if (Files.isRegularFile(current)) {
            return Optional.of(current);
        }
        final var legacy = configDir.resolve(LEGACY_CONFIG_FILE_NAME);
        return Files.isRegularFile(legacy) ? Optional.of(legacy) : Optional.empty();
    }

    private final ObjectMapper json = new ObjectMapper();

    public ValidatedConfig read(final Path projectRoot) throws ConfigException {
        // Uses the project root as the configuration directory.
        return read(projectRoot, projectRoot);
    }

    public ValidatedConfig read(final Path projectRoot, final Path configDir) throws ConfigException {
        final var absRoot = projectRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(absRoot)) {
            throw new ConfigException("Project root does not exist or is not a directory: " + absRoot);
        }
        final var absConfigDir = configDir.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /p/app is accepted under /p but
        // /p/apple is not.
        if (!absConfigDir.startsWith(absRoot)) {
            throw new ConfigException("Configuration directory must be inside the project root: " + absConfigDir
                    + " is not under " + absRoot);
        }
        final var configFile = locate(absConfigDir).orElseThrow(() -> new ConfigException(
                "Configuration file not found: expected 'zugel.json' in " + absConfigDir));
        // The file is parsed only after the root and the directory have both passed their checks.
        final McpConfig raw = parse(configFile);
        return validate(raw, absRoot, absConfigDir);
    }

    private McpConfig parse(final Path configFile) throws ConfigException {
        try {
            // Jackson parse errors are IOExceptions, so the catch below reports them with the file
            // name.
            final var cfg = json.readValue(configFile.toFile(), McpConfig.class);
            // Guards against readValue returning null instead of a config object.
            if (cfg == null) {
                throw new ConfigException("Configuration file is empty: " + configFile);
            }
            return cfg;
        } catch (IOException e) {
            throw new ConfigException(
                    "Failed to parse configuration file " + configFile + ": " + e.getMessage(), e);
        }
    }

    private ValidatedConfig validate(final McpConfig raw,
                                     final Path projectRoot,
                                     final Path configDir) throws ConfigException {
        // Surrounding whitespace is stripped but case is kept, so " Kotlin " becomes "Kotlin".
        final String language = (raw.language() == null || raw.language().isBlank())
                ? DEFAULT_LANGUAGE
                : raw.language().strip();
        // Rejects both a missing project value and one whose isNull() reports true.
        if (raw.project() == null || raw.project().isNull()) {
            throw new ConfigException(
                    "A 'project' object is required — the language-specific descriptor "
                            + "(for Java: javaRelease + modules) passed through to the parser.");
        }
        // A missing arcFiles list is allowed and gives an empty result.
        final var rawArcFiles = raw.arcFiles() == null ? List.<String>of() : raw.arcFiles();
        final var resolvedArcFiles = new ArrayList<Path>(rawArcFiles.size());
        for (int i = 0; i < rawArcFiles.size(); i++) {
            final var rawArc = rawArcFiles.get(i);
            // The index i appears in each message, so the first bad entry is named, e.g.
            // arcFiles[2].
            if (rawArc == null || rawArc.isBlank()) {
                throw new ConfigException("arcFiles[" + i + "] is empty.");
            }
            if (Path.of(rawArc).isAbsolute()) {
                throw new ConfigException("arcFiles[" + i + "] must be relative to the configuration file's "
                        + "directory: " + rawArc);
            }
            // With configDir /p/cfg, "rules/a.arc" becomes /p/cfg/rules/a.arc.
            final var arcPath = configDir.resolve(rawArc).normalize();
            if (!Files.isRegularFile(arcPath)) {
                throw new ConfigException("arcFiles[" + i + "] not found: " + arcPath);
            }
            resolvedArcFiles.add(arcPath);
        }
        final var cycles = raw.cycles();
        if (cycles != null) {
            // A null tolerance passes, and zero is allowed; only negative values fail.
            if (cycles.componentCycleTolerance() != null && cycles.componentCycleTolerance() < 0) {
                throw new ConfigException("cycles.componentCycleTolerance must be >= 0.");
            }
            if (cycles.packageCycleTolerance() != null && cycles.packageCycleTolerance() < 0) {
                throw new ConfigException("cycles.packageCycleTolerance must be >= 0.");
            }
        }
        // The resolved paths are copied into an unmodifiable list, while cycles is passed on as
        // parsed.
        return new ValidatedConfig(projectRoot, configDir, language,
                List.copyOf(resolvedArcFiles), raw.project(), cycles);
    }
}
