/*
 * Picks which build system's generator writes the project configuration and runs it, and also
 * builds the text shown before any configuration exists. generate reads the language an existing
 * configuration already names, rejects one that no BuildSystem constant carries, then asks
 * BuildSystem.detect for the first constant of that language whose detector accepts the root and
 * hands the work to that constant's generator. bootstrapInstructions runs the same detection with
 * no language restriction, so both paths agree on which build system a root has. The declaration
 * order of the enum constants is the priority order.
 */
package com.landavex.mcp.config;

import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.csharp.CSharpConfigGenerator;
import com.landavex.mcp.config.gradle.GradleConfigGenerator;
import com.landavex.mcp.config.maven.MavenConfigGenerator;
import com.landavex.mcp.config.python.PythonConfigGenerator;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.GeneratorSupport;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Writes zugel.json for generate_config: decides the language — kept from an existing zugel.json, else the first
 * build system found in the order Maven, Gradle, Bazel, C#, Python — and runs that build system's generator.
 */
public final class ConfigGenerator {

  /** The build systems in the order they are tried. */
  private enum BuildSystem {
    /**
     * Order matters: detect takes the first match in declaration order, so a root accepted by
     * several detectors counts as the earliest of them, and Maven wins over Gradle and Bazel,
     * which share the language java.
     */
    MAVEN("Maven", "java", MavenConfigGenerator::isMavenProject),
    GRADLE("Gradle", "java", GradleConfigGenerator::isGradleProject),
    BAZEL("Bazel", "java", BazelConfigGenerator::isBazelProject),
    CSHARP("a C# solution", "csharp", CSharpConfigGenerator::isCSharpProject),
    /**
     * Python is tried last; prerequisites also treats any language other than java and csharp as
     * Python.
     */
    PYTHON("Python", "python", PythonConfigGenerator::isPythonProject);

    private final String m_label;
    private final String m_language;
    private final Predicate<Path> m_detector;

    BuildSystem(String label, String language, Predicate<Path> detector) {
      m_label = label;
      m_language = language;
      m_detector = detector;
    }

    /** The first build system of the language (any language when {@code language} is null) found at the root. */
    static BuildSystem detect(Path root, String language) {
      // The language filter runs before the detector filter and findFirst stops the lazy stream at
      // the first match, so detectors of other languages and of later constants are never run;
      // null comes back when nothing matches, and both callers turn that into a message.
      return Arrays.stream(values())
          .filter(system -> language == null || system.m_language.equals(language))
          .filter(system -> system.m_detector.test(root)).findFirst().orElse(null);
    }
  }

  public ConfigGenerator() {}

  public GeneratedConfig generate(Path root, Path configDir, IProgressListener listener, GenerateOptions options)
      throws ConfigException {
    String configured = GeneratorSupport.readLanguage(configDir);
    // Lowercasing with Locale.ROOT lets "Java" or "CSHARP" in the file match, independent of the
    // machine's locale; the error below still quotes the spelling as written.
    String language = configured == null ? null : configured.toLowerCase(Locale.ROOT);
    // Validating before detection gives an unknown language its own message instead of the
    // misleading "no build files of that language".
    if (language != null && Arrays.stream(BuildSystem.values()).noneMatch(s -> s.m_language.equals(language))) {
      throw new ConfigException("zugel.json names the language '" + configured + "', which generate_config cannot"
          + " generate — use java, csharp or python.");
    }
    // A pinned language narrows the search: if the configuration says csharp and the root also has
    // a pom.xml, MAVEN is skipped and CSHARP is chosen only if its detector accepts the root.
    BuildSystem system = BuildSystem.detect(root, language);
    if (system == null) {
      throw new ConfigException(language == null
          ? "Found no build files at " + root + " — looked for a Maven pom.xml, a Gradle build, a Bazel workspace,"
              + " a C# .sln/.slnx up to three directories deep, and Python sources."
          : "zugel.json is configured for " + language + ", but no build files of that language were found at "
              + root + ". The language of an existing configuration is kept; delete zugel.json to start over.");
    }
    listener.progress("Generating the configuration from " + system.m_label, 0, -1);
    // The switch expression over the enum has no default, so it must name every constant; adding a
    // build system without a case here fails compilation.
    return switch (system) {
      case MAVEN -> new MavenConfigGenerator().generate(root, configDir, listener, options);
      case GRADLE -> new GradleConfigGenerator().generate(root, configDir, listener, options);
      case BAZEL -> new BazelConfigGenerator().generate(root, configDir, listener, options);
      case CSHARP -> new CSharpConfigGenerator().generate(root, configDir, listener, options);
      case PYTHON -> new PythonConfigGenerator().generate(root, configDir, listener, options);
    };
  }

  /**
   * The sentences the server's not-configured instructions carry: call generate_config, and what the language found
   * at the root needs on this machine.
   */
  public static String bootstrapInstructions(Path root) {
    BuildSystem system = BuildSystem.detect(root, null);
    String found = system == null
        ? "No Maven, Gradle, Bazel, C# or Python build was recognised at " + root + " yet. "
        : "The project at " + root + " builds with " + system.m_label + ". ";
    // With nothing detected, prerequisites gets null and lists all three languages; otherwise only
    // the detected language's requirement.
    return found + "Call generate_config to write zugel.json from the build files; it initializes this server in"
        + " place, so every tool works right after it. " + prerequisites(system == null ? null : system.m_language);
  }

  private static String prerequisites(String language) {
    String java = "Java needs the JDK the build pins, reachable from this server process. ";
    String csharp = "C# needs the .NET 10 SDK (not just the runtime). ";
    String python = "Python needs a Python 3 on the PATH, preferably 3.10 or newer. ";
    if (language == null) {
      return "Prerequisites: " + java + csharp + python;
    }
    // prerequisites is only called from bootstrapInstructions with a BuildSystem language or null,
    // so the default branch in practice means python.
    return "Prerequisite: " + switch (language) {
      case "java" -> java;
      case "csharp" -> csharp;
      default -> python;
    };
  }
}
