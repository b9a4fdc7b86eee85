/*
 * Builds the project section for a C# codebase: picks a solution file, either the one already
 * pinned or the best-ranked candidate under the root, opens it with CsModelExtractor and turns
 * each distinct project into one module whose source root is the project directory. Projects
 * listed once per target framework are grouped and analysed once, under the newest framework;
 * projects whose .csproj sets IsTestProject to true, and those the module filter rejects, are
 * skipped. The result is merged into the existing configuration through GeneratorSupport, and
 * warnings gathered on the way travel back in the GeneratedConfig. isCSharpProject reuses the same
 * solution search, so detection and generation agree on what a solution is.
 */
package com.landavex.mcp.config.csharp;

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
import com.landavex.mcp.language.csharp.CsModelExtractor;
import com.landavex.mcp.language.csharp.TargetFrameworks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Generate-config step for C#: chooses the solution, lists its projects through the bundled parser and writes one
 * module per project, named after its assembly and analysed under its newest framework. Test projects are left out.
 */
public final class CSharpConfigGenerator {

  /** A solution this many directories below the root is still a candidate. */
  private static final int SOLUTION_DEPTH = 3;

  /**
   * Case-insensitive and tolerant of whitespace, so "<IsTestProject> TRUE </IsTestProject>"
   * matches; find() accepts the element anywhere in the file.
   */
  private static final Pattern TEST_PROJECT =
      Pattern.compile("<IsTestProject>\\s*true\\s*</IsTestProject>", Pattern.CASE_INSENSITIVE);

  public static boolean isCSharpProject(Path root) {
    return !solutions(root).isEmpty();
  }

  /**
   * Every .sln and .slnx up to three directories deep, best first: the shallowest, then the plainest name (fewest
   * dot-separated parts, then the shortest). A .slnx stands for the .sln of the same name beside it.
   */
  static List<Path> solutions(Path root) {
    List<Path> found;
    // Walk depth counts the file itself: a solution in root/a/b/c sits four levels below root,
    // hence SOLUTION_DEPTH + 1.
    try (Stream<Path> tree = Files.walk(root, SOLUTION_DEPTH + 1)) {
      found = tree.filter(path -> isSolution(path) && Files.isRegularFile(path)).toList();
    } catch (IOException | UncheckedIOException e) {
      return List.of();
    }
    // A .sln is dropped when the .slnx of the same name exists beside it (path + "x"). Ranking
    // example: root/App.sln (one name below root) beats root/src/App.sln (two); at equal depth
    // App.sln (stem split into 1 part) beats App.Tests.sln (2 parts); then the shorter stem wins,
    // and the full path string breaks remaining ties so the order is deterministic.
    return found.stream()
        .filter(path -> !path.toString().endsWith(".sln") || !found.contains(Path.of(path + "x")))
        .sorted(Comparator.<Path>comparingInt(path -> root.relativize(path).getNameCount())
            .thenComparingInt(path -> stem(path).split("\\.").length)
            .thenComparingInt(path -> stem(path).length())
            .thenComparing(Path::toString))
        .toList();
  }

  public GeneratedConfig generate(Path projectRoot, Path configDir, IProgressListener listener,
      GenerateOptions options) throws ConfigException {
    Path root = projectRoot.toAbsolutePath().normalize();
    Path absConfigDir = configDir.toAbsolutePath().normalize();
    List<String> warnings = new ArrayList<>();
    // The filter stored in the configuration directory is combined with the options of this call.
    ModuleFilter filter = GeneratorSupport.readModuleFilter(absConfigDir).with(options);
    Path solution = chooseSolution(root, absConfigDir, warnings);

    ObjectMapper json = new ObjectMapper();
    ObjectNode project = json.createObjectNode();
    project.put("solution", GeneratorSupport.relativizeRoot(root, absConfigDir, solution, warnings));
    ArrayNode modules = project.putArray("modules");
    List<String> names = new ArrayList<>();
    // try-with-resources closes the extractor once all projects are read; an IOException from it
    // becomes a ConfigException that names the SDK requirement.
    try (CsModelExtractor extractor = CsModelExtractor.open(solution, listener)) {
      // A multi-targeted project is listed once per framework; it is analysed under the newest one.
      Map<String, List<CsModelExtractor.ProjectInfo>> byProject = new LinkedHashMap<>();
      for (CsModelExtractor.ProjectInfo info : extractor.projects()) {
        // The key directory|baseName gathers the framework variants of one project, and the
        // LinkedHashMap keeps the order in which the extractor lists projects, so modules come out
        // in that order.
        byProject.computeIfAbsent(info.directory() + "|" + info.baseName(), key -> new ArrayList<>()).add(info);
      }
      for (List<CsModelExtractor.ProjectInfo> variants : byProject.values()) {
        String newest = TargetFrameworks.newest(variants.stream().map(CsModelExtractor.ProjectInfo::targetFramework)
            .toList());
        // When newest is null the filter admits every variant and the first listed one is used.
        CsModelExtractor.ProjectInfo info = variants.stream()
            .filter(variant -> newest == null || newest.equals(variant.targetFramework())).findFirst().orElseThrow();
        Path directory = Path.of(info.directory());
        // A missing or blank assembly name falls back to the base name; a project Core with
        // AssemblyName Shop.Core becomes module "Shop.Core".
        String name = info.assemblyName() == null || info.assemblyName().isBlank() ? info.baseName()
            : info.assemblyName();
        if (isTestProject(directory) || !filter.accepts(name, info.baseName())) {
          continue;
        }
        ObjectNode module = modules.addObject();
        module.put("name", name);
        module.put("project", info.name());
        module.putArray("sourceRoots").add(GeneratorSupport.relativizeRoot(root, absConfigDir, directory, warnings));
        names.add(name);
      }
    } catch (IOException e) {
      throw new ConfigException("Could not open " + solution + " with the C# parser: " + e.getMessage()
          + " — it needs the .NET 10 SDK on this machine.", e);
    }
    // Reached when every project was a test project or filtered out; the message says which of the
    // two applies.
    if (names.isEmpty()) {
      throw new ConfigException("No C# projects to analyse in " + solution
          + (filter.isDefault() ? " (test projects are left out)." : " that " + filter.describe() + " admits."));
    }
    GeneratorSupport.Merge merge = GeneratorSupport.mergeProjectSection(absConfigDir, project, names, filter,
        "csharp");
    return new GeneratedConfig(merge.configFile(), names, merge.addedModules(), merge.removedModules(),
        filter.includes(), filter.excludes(), warnings);
  }

  /** The solution pinned as {@code project.solution}, else the best candidate; a choice among several is warned. */
  private static Path chooseSolution(Path root, Path configDir, List<String> warnings) throws ConfigException {
    JsonNode project = GeneratorSupport.readProjectSection(configDir);
    JsonNode pinned = project == null ? null : project.get("solution");
    if (pinned != null && pinned.isTextual()) {
      Path solution = configDir.resolve(pinned.asText()).normalize();
      if (Files.isRegularFile(solution)) {
        return solution;
      }
      warnings.add("The pinned solution '" + pinned.asText() + "' does not exist — choosing one again.");
    }
    List<Path> candidates = solutions(root);
    if (candidates.isEmpty()) {
      throw new ConfigException("No .sln or .slnx found up to " + SOLUTION_DEPTH + " directories below " + root + ".");
    }
    Path chosen = candidates.getFirst();
    if (candidates.size() > 1) {
      warnings.add("Found " + candidates.size() + " solutions " + candidates.stream().map(root::relativize).toList()
          + "; analysing " + root.relativize(chosen) + ". It is pinned as 'project.solution': edit that field and"
          + " call generate_config again to analyse another.");
    }
    return chosen;
  }

  private static boolean isTestProject(Path directory) {
    // Files.list looks only at the directory's own .csproj files, not at subdirectories.
    try (Stream<Path> files = Files.list(directory)) {
      for (Path file : files.filter(path -> path.toString().endsWith(".csproj")).toList()) {
        if (TEST_PROJECT.matcher(Files.readString(file)).find()) {
          return true;
        }
      }
    } catch (IOException e) {
      // An unreadable project directory counts as a production project.
    }
    return false;
  }

  private static boolean isSolution(Path path) {
    String name = path.getFileName().toString();
    return name.endsWith(".sln") || name.endsWith(".slnx");
  }

  private static String stem(Path path) {
    String name = path.getFileName().toString();
    // Strips only the last extension, so App.Tests.slnx gives App.Tests; solution names always
    // contain a dot, so lastIndexOf never returns -1 here.
    return name.substring(0, name.lastIndexOf('.'));
  }
}
