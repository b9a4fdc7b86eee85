/*
 * Detects a Gradle build by any of four settings or build files in the root, then runs Gradle with
 * a bundled init script and reads one JSON report per JVM project from output lines that carry a
 * marker prefix. generate gives each report a name that is unique among the reports and resolves
 * its project dependencies to those names. It then hands the modules, the module filter and a
 * shared warnings list to JavaProjectSection.write. report copies the script to a temp file first
 * and deletes it on every way out, including failures.
 */
package com.landavex.mcp.config.gradle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.GeneratorSupport;
import com.landavex.mcp.config.shared.JavaProjectSection;
import com.landavex.mcp.config.shared.ModuleFilter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Generate-config step for Gradle builds: an init script injected with {@code --init-script} lets Gradle itself
 * report each JVM project's source roots, project dependencies and resolved classpath.
 */
public final class GradleConfigGenerator {

  /**
   * The leading slash makes getResourceAsStream look the script up from the classpath root rather
   * than from this class's package.
   */
  static final String INIT_SCRIPT = "/gradle-zugel-init.gradle";
  /**
   * The trailing space belongs to the prefix, so cutting it off leaves exactly the JSON text; any
   * other line Gradle prints is ignored.
   */
  private static final String REPORT_PREFIX = "ZUGEL-PROJECT ";
  private static final List<String> BUILD_FILES =
      List.of("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts");

  /**
   * Only a regular file directly in root counts; a directory with one of these names does not.
   */
  public static boolean isGradleProject(Path root) {
    return BUILD_FILES.stream().anyMatch(name -> Files.isRegularFile(root.resolve(name)));
  }

  public GeneratedConfig generate(Path projectRoot, Path configDir, IProgressListener listener,
      GenerateOptions options) throws ConfigException {
    Path root = projectRoot.toAbsolutePath().normalize();
    Path absConfigDir = configDir.toAbsolutePath().normalize();
    if (!isGradleProject(root)) {
      throw new ConfigException("No Gradle build file found at " + root + ".");
    }
    List<String> warnings = new ArrayList<>();
    ModuleFilter filter = GeneratorSupport.readModuleFilter(absConfigDir).with(options);

    // A failed Gradle run throws inside report, so an empty list here means Gradle succeeded but
    // no project printed a report line.
    List<JsonNode> reports = report(root, listener);
    if (reports.isEmpty()) {
      throw new ConfigException("Gradle reported no JVM project under " + root
          + " — no project applies the 'java' plugin.");
    }
    Map<String, Long> projectCountByName = reports.stream()
        .collect(Collectors.groupingBy(report -> report.get("name").asText(), Collectors.counting()));
    // Keyed by Gradle project path, which is unique per report even when simple names collide.
    Map<String, String> nameByPath = new HashMap<>();
    // A name two projects share gives way to each one's path, ':a:common' becoming 'a.common'.
    reports.forEach(report -> nameByPath.put(report.get("path").asText(),
        projectCountByName.get(report.get("name").asText()) > 1
            ? report.get("path").asText().substring(1).replace(':', '.') : report.get("name").asText()));
    List<JavaProjectSection.Module> modules = new ArrayList<>();
    for (JsonNode report : reports) {
      String name = nameByPath.get(report.get("path").asText());
      // knownAs holds the path, the chosen name and the plain name, so the filter can match any of
      // them; dependency paths with no report of their own are dropped; a JSON null javaRelease
      // becomes Java null.
      modules.add(new JavaProjectSection.Module(name, List.of(report.get("path").asText(), name,
          report.get("name").asText()),
          Path.of(report.get("directory").asText()), paths(report.get("sourceRoots")),
          paths(report.get("generatedRoots")), strings(report.get("classpath")),
          strings(report.get("dependsOn")).stream().filter(nameByPath::containsKey).map(nameByPath::get).toList(),
          report.get("javaRelease").isNull() ? null : report.get("javaRelease").asText()));
    }
    return JavaProjectSection.write(root, absConfigDir, modules, filter, warnings);
  }

  /** Runs the {@code zugelReport} task of every project and returns the JSON line of each JVM project. */
  private static List<JsonNode> report(Path root, IProgressListener listener) throws ConfigException {
    String gradle = GeneratorSupport.buildToolExecutable(root, "gradlew", "gradle");
    // Stays null until the temp file exists, so the finally block knows whether there is anything
    // to delete.
    Path script = null;
    try (InputStream in = GradleConfigGenerator.class.getResourceAsStream(INIT_SCRIPT)) {
      if (in == null) {
        throw new ConfigException("Missing classpath resource " + INIT_SCRIPT);
      }
      // Gradle's --init-script needs a file path, and the resource may sit inside a jar, so its
      // bytes are copied out.
      script = Files.createTempFile("zugel-init", ".gradle");
      Files.write(script, in.readAllBytes());
      // Plain console output keeps each report line intact for the prefix match, and no daemon is
      // left running after the call.
      List<String> command = List.of(gradle, "--init-script", script.toString(), "--console=plain", "--no-daemon",
          "zugelReport");
      listener.progress("Asking Gradle for the projects' source roots and classpaths", 0, -1);
      // Merging stderr into stdout leaves a single stream to read, so the child cannot stall on an
      // unread error pipe.
      Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
      String output = GeneratorSupport.streamOutput(process, GeneratorSupport.toolLabel(gradle), listener);
      // Waiting only after the output has been read fully keeps the process from blocking on a
      // full pipe.
      int exit = process.waitFor();
      if (exit != 0) {
        throw new ConfigException("Gradle exited with code " + exit + ". Common cause: this server process lacks"
            + " your build environment (the JDK the build pins, network for a first dependency download). Run"
            + " this in your shell to see why, then call generate_config again:\n"
            + GeneratorSupport.manualCommand(root, command));
      }
      ObjectMapper json = new ObjectMapper();
      List<JsonNode> reports = new ArrayList<>();
      for (String line : output.lines().filter(line -> line.startsWith(REPORT_PREFIX)).toList()) {
        reports.add(json.readTree(line.substring(REPORT_PREFIX.length())));
      }
      return reports;
    } catch (IOException e) {
      throw new ConfigException("Could not run '" + gradle + "': " + e.getMessage()
          + ". Install Gradle or add the Gradle wrapper, then call generate_config again.", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that waitFor cleared, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new ConfigException("Interrupted while waiting for Gradle.", e);
    } finally {
      // Runs on success and after every exception above.
      deleteQuietly(script);
    }
  }

  private static void deleteQuietly(Path script) {
    try {
      // A null path means createTempFile never ran.
      if (script != null) {
        Files.deleteIfExists(script);
      }
    } catch (IOException ignored) {
      // A leftover temp file costs nothing.
    }
  }

  private static List<Path> paths(JsonNode array) {
    return strings(array).stream().map(Path::of).toList();
  }

  /**
   * Takes each element's text form, so numbers become their decimal text; an empty array gives an
   * empty list.
   */
  private static List<String> strings(JsonNode array) {
    List<String> values = new ArrayList<>();
    array.forEach(value -> values.add(value.asText()));
    return values;
  }
}
