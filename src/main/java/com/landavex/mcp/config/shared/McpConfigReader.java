package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/**
 * Reads and validates the zugel.json configuration. The configuration fails fast on any inconsistency. Paths inside it
 * are relative to the configuration directory.
 */
public final class McpConfigReader {

  /** The expected configuration file name in the config directory. */
  public static final String CONFIG_FILE_NAME = "zugel.json";

  /** The configuration file name before the rename, still accepted when zugel.json is absent. */
  public static final String LEGACY_CONFIG_FILE_NAME = "architecture-mcp.json";

  /** Default language key, used when the configured one is missing or blank. */
  private static final String DEFAULT_LANGUAGE = "java";

  /**
   * One mapper serves all reads of this reader instance.
   */
  private final ObjectMapper json = new ObjectMapper();

  /** Resolves the configuration file in the directory: zugel.json, else the legacy name. */
  public static Optional<Path> locate(Path configDir) {
    // When both files exist, zugel.json wins and the legacy file is ignored.
    Path current = configDir.resolve(CONFIG_FILE_NAME);
    if (Files.isRegularFile(current)) {
      return Optional.of(current);
    }
    Path legacy = configDir.resolve(LEGACY_CONFIG_FILE_NAME);
    return Files.isRegularFile(legacy) ? Optional.of(legacy) : Optional.empty();
  }

  /**
   * Reads and validates zugel.json from the project root.
   *
   * @param projectRoot The project root directory (absolute or relative to the process working directory).
   * @return The validated configuration with resolved paths.
   * @throws ConfigException If the configuration file is missing, unparsable, or inconsistent.
   */
  public ValidatedConfig read(Path projectRoot) throws ConfigException {
    return read(projectRoot, projectRoot);
  }

  /**
   * Reads and validates the configuration from an explicit config directory underneath the project root. Paths inside
   * the configuration are relative to the config directory.
   *
   * @param projectRoot The project root directory.
   * @param configDir The configuration directory (must be the project root or a subdirectory of it).
   * @return The validated configuration with resolved paths.
   * @throws ConfigException If the configuration file is missing, unparsable, or inconsistent.
   */
  public ValidatedConfig read(Path projectRoot, Path configDir) throws ConfigException {
    Path absRoot = projectRoot.toAbsolutePath().normalize();
    if (!Files.isDirectory(absRoot)) {
      throw new ConfigException("Project root does not exist or is not a directory: " + absRoot);
    }

    Path absConfigDir = configDir.toAbsolutePath().normalize();
    // This is a lexical check on normalized paths; symlinks are not resolved. A "../" that climbs
    // out of the root is caught because normalize folds it first.
    if (!absConfigDir.startsWith(absRoot)) {
      throw new ConfigException("Configuration directory must be inside the project root: " + absConfigDir
          + " is not under " + absRoot);
    }

    Path configFile = locate(absConfigDir)
        .orElseThrow(() ->
            new ConfigException("Configuration file not found: expected '" + CONFIG_FILE_NAME + "' in " + absConfigDir));

    // The bytes are read once, so the fingerprint describes exactly the content that was parsed.
    byte[] content = readBytes(configFile);
    McpConfig raw = parse(configFile, content);
    return validate(raw, absRoot, absConfigDir, configFile, fingerprintOf(content));
  }

  /** MD5 of a configuration file's current content; {@code null} when the file cannot be read. */
  public static String fingerprintOf(Path configFile) {
    try {
      return fingerprintOf(Files.readAllBytes(configFile));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The result is 32 lowercase hex characters.
   */
  private static String fingerprintOf(byte[] content) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to provide MD5, so this branch is not expected to run.
      throw new IllegalStateException("MD5 not available", e);
    }
  }

  private static byte[] readBytes(Path configFile) throws ConfigException {
    try {
      return Files.readAllBytes(configFile);
    } catch (IOException e) {
      throw new ConfigException("Failed to read configuration file " + configFile + ": " + e.getMessage(), e);
    }
  }

  private McpConfig parse(Path configFile, byte[] content) throws ConfigException {
    try {
      McpConfig cfg = json.readValue(content, McpConfig.class);
      // A file holding the JSON literal null deserializes to null.
      if (cfg == null) {
        throw new ConfigException("Configuration file is empty: " + configFile);
      }
      return cfg;
    } catch (IOException e) {
      throw new ConfigException("Failed to parse configuration file " + configFile + ": " + e.getMessage(), e);
    }
  }

  private ValidatedConfig validate(
      McpConfig raw, Path projectRoot, Path configDir, Path configFile, String contentFingerprint)
      throws ConfigException {
    // Null or blank language means java.
    String language =
        raw.language() != null && !raw.language().isBlank() ? raw.language().strip() : DEFAULT_LANGUAGE;
    // Both an absent key and an explicit JSON null are rejected.
    if (raw.project() == null || raw.project().isNull()) {
      throw new ConfigException("A 'project' object is required — the language-specific descriptor "
          + "(for Java: javaRelease + modules) passed through to the parser.");
    }
    // This applies only when no top-level language is set. A top-level key, even one naming
    // another language, skips the check.
    if ((raw.language() == null || raw.language().isBlank()) && raw.project().has("language")) {
      // A language key misplaced inside 'project' is not read; name the move.
      throw new ConfigException("'language' is inside 'project', where it is not read. Move it to the top "
          + "level of zugel.json, beside 'project': { \"language\": \""
          + raw.project().get("language").asText() + "\", \"project\": { ... } }. "
          + "Without it the configuration is read as Java.");
    }
    // The resolved language is used, so a missing language that defaults to java triggers this
    // too.
    if (language.equals("java") && raw.project().has("solution")) {
      // A C# project section under the Java language.
      throw new ConfigException("The 'project' section names a C# solution, but the configuration's "
          + "language is 'java'"
          + (raw.language() == null || raw.language().isBlank() ? " — the default when 'language' is missing" : "")
          + ". Set \"language\": \"csharp\" in zugel.json.");
    }

    // Resolve arcFiles relative to the config directory.
    List<String> rawArcFiles = raw.arcFiles() == null ? List.of() : raw.arcFiles();
    List<Path> resolvedArcFiles = new ArrayList<>(rawArcFiles.size());
    for (int i = 0; i < rawArcFiles.size(); i++) {
      String rawArc = rawArcFiles.get(i);
      // Null or blank entries fail with their index. For example, ["a.arc", ""] reports
      // arcFiles[1].
      if (rawArc == null || rawArc.isBlank()) {
        throw new ConfigException("arcFiles[" + i + "] is empty.");
      }
      if (Path.of(rawArc).isAbsolute()) {
        throw new ConfigException(
            "arcFiles[" + i + "] must be relative to the configuration file's directory: " + rawArc);
      }
      // Relative entries resolve against the config directory, not the project root.
      Path arcPath = configDir.resolve(rawArc).normalize();
      if (!Files.isRegularFile(arcPath)) {
        throw new ConfigException("arcFiles[" + i + "] not found: " + arcPath);
      }
      resolvedArcFiles.add(arcPath);
    }

    CyclesConfig cycles = raw.cycles();
    if (cycles != null) {
      // A null tolerance means unset. Zero is allowed; only negative values fail.
      if (cycles.componentCycleTolerance() != null && cycles.componentCycleTolerance() < 0) {
        throw new ConfigException("cycles.componentCycleTolerance must be >= 0.");
      }
      if (cycles.packageCycleTolerance() != null && cycles.packageCycleTolerance() < 0) {
        throw new ConfigException("cycles.packageCycleTolerance must be >= 0.");
      }
    }

    // The version pin moved to the launcher: a key left here is ignored and reported with the migration hint.
    List<String> warnings = raw.serverVersion() == null ? List.of() : List.of(
        "'serverVersion' in " + CONFIG_FILE_NAME + " is obsolete and ignored: the version pin is now a "
            + "launcher option. Remove it from zugel.json and pass --launcher.server_version="
            + raw.serverVersion() + " in the agent's MCP configuration (e.g. .mcp.json) instead.");

    // The arc file list is copied to an immutable list in declaration order.
    return new ValidatedConfig(
        projectRoot,
        configDir,
        language,
        List.copyOf(resolvedArcFiles),
        raw.project(),
        cycles,
        configFile,
        contentFingerprint,
        warnings);
  }
}
