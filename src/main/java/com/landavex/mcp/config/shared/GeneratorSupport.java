package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.FileUtility;
import com.landavex.foundation.IProgressListener;
import com.landavex.license.utilities.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Language-neutral pieces of configuration generation shared by the config generators: reading the existing
 * zugel.json, merging the contributed modules into the {@code project} section, relativizing source roots against
 * the root, resolving build-tool wrappers, and streaming build output as progress.
 */
public final class GeneratorSupport {

  private GeneratorSupport() {}

  /**
   * Reads the {@code moduleFilter} already present in zugel.json — or {@link ModuleFilter#ALL} when
   * the file does not exist yet. The generating client's parameters are then merged over this via
   * {@link ModuleFilter#with}. Throws when the existing file cannot be parsed.
   */
  public static ModuleFilter readModuleFilter(Path configDir) throws ConfigException {
    // Only zugel.json is read here, not the legacy file name. A directory holding only the legacy
    // file reads as ModuleFilter.ALL.
    Path configFile = configDir.resolve(McpConfigReader.CONFIG_FILE_NAME);
    return Files.isRegularFile(configFile)
        ? ModuleFilter.from(readExisting(configFile))
        : ModuleFilter.ALL;
  }

  /**
   * Reads the {@code language} key already present in zugel.json, stripped. {@code null} when the file does not exist
   * yet or carries no non-blank textual {@code language}.
   */
  public static String readLanguage(Path configDir) throws ConfigException {
    Path configFile = configDir.resolve(McpConfigReader.CONFIG_FILE_NAME);
    if (!Files.isRegularFile(configFile)) {
      return null;
    }
    JsonNode language = readExisting(configFile).get("language");
    // Strip is applied to the returned value only. A blank or non-textual value gives null.
    return language != null && language.isTextual() && !language.asText().isBlank() ? language.asText().strip() : null;
  }

  /**
   * Reads the {@code project} section of zugel.json. {@code null} when the file or the section is missing, or the
   * section is not an object.
   */
  public static JsonNode readProjectSection(Path configDir) throws ConfigException {
    Path configFile = configDir.resolve(McpConfigReader.CONFIG_FILE_NAME);
    if (!Files.isRegularFile(configFile)) {
      return null;
    }
    JsonNode project = readExisting(configFile).get("project");
    return project != null && project.isObject() ? project : null;
  }

  /**
   * Merges a generated {@code project} section into zugel.json and writes it. An existing file is
   * parsed via Jackson tree and mutated in place: unknown fields survive, a non-blank {@code language}
   * is kept, and the {@code project} section is replaced. The effective {@code filter} is written as
   * the {@code moduleFilter} section (removed when empty).
   */
  public static Merge mergeProjectSection(Path configDir, ObjectNode project, List<String> newNames, ModuleFilter filter,
      String language) throws ConfigException {
    // The merge always writes zugel.json, even where only the legacy file exists.
    Path configFile = configDir.resolve(McpConfigReader.CONFIG_FILE_NAME);
    List<String> oldNames = List.of();
    ObjectNode config;
    if (Files.isRegularFile(configFile)) {
      config = readExisting(configFile);
      oldNames = moduleNamesOf(config);
      JsonNode existing = config.get("language");
      // A missing, non-textual or blank language is overwritten with the generator's language. Any
      // non-blank value is kept, even one naming another language.
      if (existing == null || !existing.isTextual() || existing.asText().isBlank()) {
        config.put("language", language);
      }
    } else {
      config = new ObjectMapper().createObjectNode();
      config.put("language", language);
    }
    // The whole project section is replaced, so keys added by hand inside it are lost. Top-level
    // keys survive.
    config.set("project", project);
    ObjectNode filterSection = filter.toJson(new ObjectMapper());
    // A null result means the filter is empty, so a stale moduleFilter section from an earlier run
    // is removed.
    if (filterSection == null) {
      config.remove("moduleFilter");
    } else {
      config.set("moduleFilter", filterSection);
    }
    writeConfig(configFile, config);
    // This is an effectively final copy for the lambdas below.
    List<String> previous = oldNames;
    // The order follows newNames for added names and the prior file for removed names. Duplicates
    // are kept.
    List<String> added = newNames.stream().filter(n -> !previous.contains(n)).toList();
    List<String> removed = previous.stream().filter(n -> !newNames.contains(n)).toList();
    return new Merge(configFile, added, removed);
  }

  private static ObjectNode readExisting(Path configFile) throws ConfigException {
    try {
      JsonNode node = new ObjectMapper().readTree(configFile.toFile());
      // Any top-level value other than an object, such as an array, is rejected here rather than
      // cast.
      if (!(node instanceof ObjectNode existing)) {
        throw new ConfigException(configFile + " is not a JSON object — fix or delete it, then retry.");
      }
      return existing;
    } catch (IOException e) {
      throw new ConfigException("Cannot parse existing " + configFile + ": " + e.getMessage()
          + " — fix or delete it, then call generate_config again.", e);
    }
  }

  private static List<String> moduleNamesOf(ObjectNode config) {
    List<String> names = new ArrayList<>();
    JsonNode project = config.get("project");
    // Module entries without a "name" are skipped. A non-textual name is recorded in its asText
    // form.
    if (project != null && project.get("modules") != null) {
      project.get("modules").forEach(module -> {
        JsonNode name = module.get("name");
        if (name != null) {
          names.add(name.asText());
        }
      });
    }
    return names;
  }

  /**
   * Resolves the launchable command of a build-tool wrapper ({@code mvnw}/{@code mvnw.cmd}) before the process builder
   * sees it. On POSIX an executable wrapper in the root is launched as {@code ./wrapper}, else the bare tool name; on
   * Windows a {@code .cmd}/{@code .bat} wrapper in the root wins, else the tool is looked up on {@code PATH}. The OS
   * family comes from {@link Platform#isWindows()}.
   */
  public static String buildToolExecutable(Path root, String wrapper, String tool) {
    return buildToolExecutable(root, wrapper, tool, Platform.isWindows(), Platform.getPath());
  }

  /**
   * The OS flag and PATH are parameters, so either branch can run on any host.
   */
  public static String buildToolExecutable(Path root, String wrapper, String tool, boolean windows, String pathEnv) {
    if (!windows) {
      // Only an executable wrapper qualifies; a non-executable one falls back to the bare tool.
      // "./" is relative and only resolves when the process runs in the root.
      return Files.isExecutable(root.resolve(wrapper)) ? "./" + wrapper : tool;
    }
    // .cmd is tried before .bat, following the WINDOWS_LAUNCHERS order.
    for (String launcher : WINDOWS_LAUNCHERS) {
      Path candidate = root.resolve(wrapper + launcher);
      if (Files.isRegularFile(candidate)) {
        return candidate.toString();
      }
    }
    // No worktree-local wrapper: resolve the tool via PATH.
    return windowsToolOnPath(tool, pathEnv);
  }

  public static String buildToolExecutable(String tool) {
    return buildToolExecutable(tool, Platform.isWindows(), Platform.getPath());
  }

  /**
   * This variant performs no wrapper lookup. On Windows it uses a PATH launcher when one exists,
   * else the bare name.
   */
  public static String buildToolExecutable(String tool, boolean windows, String pathEnv) {
    if (!windows) {
      return tool;
    }
    String launcher = windowsLauncherOnPath(tool, pathEnv);
    return launcher != null ? launcher : tool;
  }

  /**
   * Last resort for a tool not found anywhere: assume the {@code .cmd} launcher so the result names a concrete
   * file rather than the bare name.
   */
  private static String windowsToolOnPath(String tool, String pathEnv) {
    String launcher = windowsLauncherOnPath(tool, pathEnv);
    // For example, "mvn" that is not on PATH gives "mvn.cmd".
    return launcher != null ? launcher : tool + WINDOWS_LAUNCHERS.getFirst();
  }

  private static final List<String> WINDOWS_LAUNCHERS = List.of(".cmd", ".bat");
  private static final Path CONVENTIONAL_JAVA_ROOT = Path.of("src", "main", "java");
  private static final String JAVA_EXTENSION = ".java";

  /** First {@code .cmd}/{@code .bat} launcher of the tool in the PATH directories; null when the tool is not on PATH. */
  private static String windowsLauncherOnPath(String tool, String pathEnv) {
    // A null PATH is treated as empty, which yields no entries and so null. Entries are split on
    // the running host's path separator.
    for (String entry : (pathEnv == null ? "" : pathEnv).split(File.pathSeparator)) {
      // Quotes are removed because Windows PATH entries may quote directories that contain spaces.
      String dir = entry.strip().replace("\"", "");
      if (dir.isEmpty()) {
        continue;
      }
      for (String launcher : WINDOWS_LAUNCHERS) {
        try {
          Path candidate = Path.of(dir, tool + launcher);
          if (Files.isRegularFile(candidate)) {
            return candidate.toString();
          }
        } catch (InvalidPathException e) {
          // PATH entries that cannot name a path carry no tool — skip, never crash.
        }
      }
    }
    return null;
  }

  /**
   * The runnable command embedded in manual-run advice: {@code cd /d} on Windows (so the drive changes too), plain
   * {@code cd} on POSIX, followed by the command.
   */
  public static String manualCommand(Path root, List<String> command) {
    // For example, "  cd /d C:\w && mvn -q" on Windows, or "  cd /w && mvn -q" elsewhere.
    return (Platform.isWindows() ? "  cd /d " : "  cd ") + root + " && " + String.join(" ", command);
  }

  /** The file name of an executable path, or the executable itself when it has none. */
  public static String toolLabel(String executable) {
    Path path = Path.of(executable);
    // A root such as "/" has no file name, so the input is returned unchanged.
    return path.getFileName() != null ? path.getFileName().toString() : executable;
  }

  /** Relays build-tool output line by line as progress and collects it. */
  public static String streamOutput(Process process, String toolName, IProgressListener listener) throws IOException {
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      // This loop blocks until the process closes its output stream. Blank lines are kept in the
      // returned text but are not relayed as progress.
      while ((line = reader.readLine()) != null) {
        output.append(line).append('\n');
        if (!line.isBlank()) {
          listener.progress("[" + toolName + "] " + line.strip(), 0, -1);
        }
      }
    }
    return output.toString();
  }

  /** Replaces an absolute home-directory prefix with {@code ~} so configs stay portable. */
  public static String normalizeHome(String path) {
    String home = System.getProperty("user.home");
    // A separator must follow the home prefix, so with home "/home/u", the path "/home/u2/x" is
    // not shortened. The home directory itself is also left as is. Backslashes become '/' in both
    // branches.
    if (!path.startsWith(home + File.separator) && !path.startsWith(home + "/")) {
      return path.replace('\\', '/');
    }
    // For example, home "/home/u" and "/home/u/src" give "~/src".
    return ("~" + path.substring(home.length())).replace('\\', '/');
  }

  /**
   * Content detection, not a layout convention: {@code src/main/java} roots, but also every other directory tree that
   * actually contains Java sources. An empty {@code src/main/java} directory counts as a source root too.
   */
  public static boolean isSourceRoot(Path dir) {
    // Path.endsWith compares name elements, so "a/src/main/java" matches but "a/xsrc/main/java"
    // does not.
    return Files.isDirectory(dir) && (dir.endsWith(CONVENTIONAL_JAVA_ROOT) || containsJavaSources(dir));
  }

  /** A {@code .java} file anywhere below the directory. */
  public static boolean containsJavaSources(Path dir) {
    if (!Files.isDirectory(dir)) {
      return false;
    }
    // toRealPath() first, so a directory that is itself a symlink is searched through its target.
    try (Stream<Path> files = Files.find(
        dir.toRealPath(),
        Integer.MAX_VALUE,
        (path, attributes) -> attributes.isRegularFile()
            && FileUtility.hasExtension(path.getFileName().toString(), JAVA_EXTENSION))) {
      return files.findFirst().isPresent();
    } catch (IOException | UncheckedIOException e) {
      // An unreadable tree counts as holding no Java sources.
      return false;
    }
  }

  /**
   * Relativizes a source root against the configuration directory (= project root by default).
   * Symlink-aware: a root reached through a symlinked directory is still recognized as inside
   * the root. Roots outside the project root stay absolute and are reported as warnings.
   */
  public static String relativizeRoot(Path root, Path configDir, Path dir, List<String> warnings) {
    try {
      // toRealPath requires the path to exist. A missing directory throws and is kept absolute
      // with a warning.
      Path real = dir.toRealPath();
      Path realRoot = root.toRealPath();
      if (real.startsWith(realRoot)) {
        // Relative to the configuration directory (= the emitted file's directory) — the symlink
        // resolution must not change where the emitted path points.
        Path realConfigDir = realRoot.resolve(root.relativize(configDir));
        String relative = realConfigDir.relativize(real).toString().replace('\\', '/');
        // A source root equal to the config directory relativizes to "", which is written as ".".
        return relative.isEmpty() ? "." : relative;
      }
    } catch (IOException e) {
      // Non-existent root: fall through to the absolute warning.
    }
    warnings.add("Source root outside the project root kept absolute: " + dir);
    return dir.toString();
  }

  private static void writeConfig(Path configFile, ObjectNode config) throws ConfigException {
    try {
      // This creates the config directory when it does not exist yet.
      Files.createDirectories(configFile.getParent());
      ObjectMapper json = new ObjectMapper();
      Files.writeString(
          configFile,
          json.writer(prettyPrinter()).writeValueAsString(config) + System.lineSeparator(),
          StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ConfigException("Failed to write " + configFile + ": " + e.getMessage(), e);
    }
  }

  private static DefaultPrettyPrinter prettyPrinter() {
    DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
    // Each array element goes on its own line. By default, arrays print on a single line.
    printer.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
    return printer;
  }

  public record Merge(Path configFile, List<String> addedModules, List<String> removedModules) {}
}
