package com.landavex.mcp.config.python;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.GeneratorSupport;
import com.landavex.mcp.config.shared.ModuleFilter;
import com.landavex.mcp.language.python.PyModelExtractor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Generate-config analysis step for Python projects: it detects Python source roots with the Python extractor and
 * merges them into the configuration file. Detected gRPC/protobuf generated files are declared as
 * {@code generatedPatterns} and reported in a warning.
 */
public final class PythonConfigGenerator {

  /** Files whose presence marks a Python project (besides plain {@code .py} sources). */
  private static final List<String> MARKERS = List.of("pyproject.toml", "setup.py", "setup.cfg");

  /** Depth cap for the loose-script fallback, so a {@code .py} buried in a vendored tree cannot qualify the project. */
  private static final int SCAN_DEPTH = 3;

  /**
   * Directory names that disqualify any .py below them. isSkipped matches every segment of the
   * relative path, so a "build" or "venv" directory at any depth counts.
   */
  private static final List<String> SKIP = List.of(
      ".git",
      ".tox",
      ".nox",
      "node_modules",
      "__pycache__",
      ".venv",
      "venv",
      "build",
      "dist",
      ".mypy_cache",
      ".pytest_cache");

  /** Cheap project detection: a metadata file, or a {@code .py} in the upper tree levels. */
  public static boolean isPythonProject(Path root) {
    for (String marker : MARKERS) {
      if (Files.isRegularFile(root.resolve(marker))) {
        return true;
      }
    }
    // Root is depth 0, so files up to three levels below the root are seen. The marker checks
    // above short-circuit before any walk.
    try (Stream<Path> tree = Files.walk(root, SCAN_DEPTH)) {
      return tree.anyMatch(path ->
          path.getFileName().toString().endsWith(".py") && Files.isRegularFile(path)
              && root.relativize(path).spliterator().estimateSize() > 0L && !isSkipped(root.relativize(path)));
    } catch (IOException | UncheckedIOException e) {
      // An unreadable root reads as "not Python", so generate reports that no Python sources were
      // found rather than the I/O error.
      return false;
    }
  }

  /**
   * Only segments below the root are checked, so the root's own name never triggers a skip.
   */
  private static boolean isSkipped(Path relative) {
    for (Path segment : relative) {
      if (SKIP.contains(segment.toString())) {
        return true;
      }
    }
    return false;
  }

  /** Matches the part of the pattern after its last {@code *} as a suffix of any discovered file path. */
  private static boolean matchesAnyFile(JsonNode discovered, String pattern) {
    String suffix = pattern.substring(pattern.lastIndexOf('*') + 1);
    for (JsonNode file : discovered.withArray("files")) {
      if (file.get("path").asText().endsWith(suffix)) {
        return true;
      }
    }
    return false;
  }

  public GeneratedConfig generate(Path projectRoot, Path configDir, IProgressListener listener,
      GenerateOptions options)
      throws ConfigException {
    // Both paths are absolute and normalized so that relativizeRoot and the Python check see the
    // same form of each path.
    Path root = projectRoot.toAbsolutePath().normalize();
    Path absConfigDir = configDir.toAbsolutePath().normalize();
    if (!isPythonProject(root)) {
      throw new ConfigException("No Python sources found at " + root + ".");
    }

    List<String> warnings = new ArrayList<>();
    // The persisted moduleFilter comes first, and this call's options are layered over it.
    ModuleFilter filter = GeneratorSupport.readModuleFilter(absConfigDir).with(options);

    listener.progress("Detecting Python source roots", 0, 1);
    JsonNode discovered;
    try {
      // The discovery result is read below for "modules" (each with "name" and "roots") and
      // "files" (each with "path").
      discovered = PyModelExtractor.run(null, root, List.of("--discover-only"));
    } catch (IOException e) {
      throw new ConfigException("Could not run the Python extractor: " + e.getMessage()
          + " — Python 3.10 or newer has to be on the PATH as 'python3'.", e);
    }
    listener.progress("Detecting Python source roots", 1, 1);

    ObjectMapper json = new ObjectMapper();
    ObjectNode project = json.createObjectNode();
    ArrayNode modules = project.putArray("modules");
    List<String> names = new ArrayList<>();
    // Rejected modules are skipped before their roots are relativized, so they add no outside-root
    // warnings.
    for (JsonNode module : discovered.withArray("modules")) {
      String name = module.get("name").asText();
      if (!filter.accepts(name)) {
        continue;
      }
      ObjectNode node = json.createObjectNode();
      node.put("name", name);
      ArrayNode roots = node.putArray("sourceRoots");
      for (JsonNode declared : module.withArray("roots")) {
        roots.add(GeneratorSupport.relativizeRoot(
            root, absConfigDir, root.resolve(declared.asText()).normalize(), warnings));
      }
      modules.add(node);
      names.add(name);
    }

    // Detected protobuf output is declared as generation patterns.
    ArrayNode generated = json.createArrayNode();
    for (String pattern : List.of("**/*_pb2.py", "**/*_pb2_grpc.py")) {
      if (matchesAnyFile(discovered, pattern)) {
        generated.add(pattern);
      }
    }
    // The key is only set when a pattern matched. Because the project section is replaced whole on
    // merge, a rerun without protobuf output drops it.
    if (!generated.isEmpty()) {
      project.set("generatedPatterns", generated);
      warnings.add("Generated protobuf sources were detected and declared in 'generatedPatterns', which excuses "
          + "cycles among them and violations originating in them. Add further globs there for any other generator.");
    }
    // This check runs before the merge, so nothing is written when the filter leaves no module.
    if (names.isEmpty()) {
      throw new ConfigException("No Python source roots found under " + root
          + (filter.isDefault() ? "." : " that " + filter.describe() + " admits."));
    }

    GeneratorSupport.Merge merge = GeneratorSupport.mergeProjectSection(absConfigDir, project, names, filter, "python");
    return new GeneratedConfig(
        merge.configFile(), names, merge.addedModules(), merge.removedModules(), filter.includes(), filter.excludes(),
        warnings);
  }
}
