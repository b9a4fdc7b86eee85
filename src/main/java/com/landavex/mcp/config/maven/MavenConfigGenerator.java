/*
 * Detects a Maven build by a pom.xml in the root and reads the pom tree statically, depth first,
 * with a DOM parser. Each pom gains its own properties on top of those inherited from the pom that
 * lists it. From each pom it takes the coordinates, the source roots, the declared dependencies
 * and the Java release. One Maven run over the reactor then writes each module's classpath to a
 * file in that module. These files are read back without sibling output directories, and each pom
 * not packaged as pom becomes a module whose sibling dependencies resolve by groupId:artifactId.
 * If Maven fails but every module already has a classpath file, the old files are used and a
 * warning is added.
 */
package com.landavex.mcp.config.maven;

import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.GeneratorSupport;
import com.landavex.mcp.config.shared.JavaProjectSection;
import com.landavex.mcp.config.shared.ModuleFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Generate-config step for Maven builds: the modules, their source roots and sibling dependencies come from a static
 * walk of the pom tree, the classpaths from {@code dependency:build-classpath}.
 */
public final class MavenConfigGenerator {

  /** Where each module's classpath is written, relative to the module; a manual run leaves it there too. */
  static final String CLASSPATH_FILE = "target/zugel-classpath.txt";

  /**
   * Group 1 is the property name without the braces; [^}]+ stops at the first closing brace.
   */
  private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

  /** One pom of the reactor, with its properties already inherited from the pom that lists it. */
  private record Pom(Path directory, String groupId, String artifactId, String packaging, List<Path> sourceRoots,
      List<String> dependencies, String javaRelease) {}

  public static boolean isMavenProject(Path root) {
    return Files.isRegularFile(root.resolve("pom.xml"));
  }

  public GeneratedConfig generate(Path projectRoot, Path configDir, IProgressListener listener,
      GenerateOptions options) throws ConfigException {
    Path root = projectRoot.toAbsolutePath().normalize();
    Path absConfigDir = configDir.toAbsolutePath().normalize();
    if (!isMavenProject(root)) {
      throw new ConfigException("No pom.xml found at " + root + ".");
    }
    List<String> warnings = new ArrayList<>();
    ModuleFilter filter = GeneratorSupport.readModuleFilter(absConfigDir).with(options);

    listener.progress("Reading the pom tree", 0, -1);
    List<Pom> poms = new ArrayList<>();
    // The root pom starts with no inherited properties or groupId; poms fills with parents before
    // the modules they list.
    walk(root, Map.of(), null, poms, warnings);
    Map<String, String> siblings = new HashMap<>();
    // The key has the same groupId:artifactId form as the dependency strings built in walk, so a
    // lookup maps a dependency to a sibling's artifactId; a later pom with the same coordinates
    // overwrites an earlier one.
    poms.forEach(pom -> siblings.put(pom.groupId() + ":" + pom.artifactId(), pom.artifactId()));

    // Must run before the loop, since classpath reads the files this Maven run writes.
    resolveClasspaths(root, poms, listener, warnings);
    List<JavaProjectSection.Module> modules = new ArrayList<>();
    for (Pom pom : poms) {
      // An aggregator or parent pom holds no sources of its own.
      if (pom.packaging().equals("pom")) {
        continue;
      }
      // External libraries find no key and are dropped here; for example, "org.acme:core" becomes
      // "core" only when a pom in the tree has those coordinates.
      List<String> dependsOn = pom.dependencies().stream().filter(siblings::containsKey).map(siblings::get).toList();
      modules.add(new JavaProjectSection.Module(pom.artifactId(), List.of(pom.artifactId()), pom.directory(),
          pom.sourceRoots(), List.of(), classpath(pom, poms), dependsOn, pom.javaRelease()));
    }
    return JavaProjectSection.write(root, absConfigDir, modules, filter, warnings);
  }

  /** Reads the pom in {@code dir} and, depth first, the modules it lists. */
  private static void walk(Path dir, Map<String, String> inherited, String inheritedGroupId, List<Pom> poms,
      List<String> warnings) throws ConfigException {
    Path file = dir.resolve("pom.xml");
    Element project;
    try {
      // A default DocumentBuilderFactory is not namespace aware, so getTagName returns tag names
      // as written, which for unprefixed pom elements equal the plain names compared below.
      project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
    } catch (Exception e) {
      throw new ConfigException("Cannot read " + file + ": " + e.getMessage(), e);
    }
    // Copying the map keeps a module's declarations from leaking back to its parent or to later
    // siblings; its own entries override inherited ones.
    Map<String, String> properties = new HashMap<>(inherited);
    Element declared = child(project, "properties");
    if (declared != null) {
      for (Element property : children(declared)) {
        properties.put(property.getTagName(), property.getTextContent().strip());
      }
    }
    Element parent = child(project, "parent");
    // Without its own groupId, a pom takes the one in its parent element, or the listing pom's
    // groupId when it has no parent element.
    String groupId = text(project, "groupId", parent == null ? inheritedGroupId : text(parent, "groupId", null));
    properties.put("project.groupId", groupId);
    // Overrides the inherited values, so ${basedir} in a module's pom resolves to that module's
    // directory.
    properties.put("project.basedir", dir.toString());
    properties.put("basedir", dir.toString());
    String artifactId = interpolate(text(project, "artifactId", dir.getFileName().toString()), properties);

    Element build = child(project, "build");
    // With no build element, text returns the fallback, so the default is src/main/java, resolved
    // against this pom's directory.
    String sourceDirectory = interpolate(text(build, "sourceDirectory", "src/main/java"), properties);
    List<Path> sourceRoots = new ArrayList<>(List.of(dir.resolve(sourceDirectory).normalize()));
    // Only executions of build-helper-maven-plugin with an add-source goal add roots; each of
    // their configured sources is interpolated and resolved like the main root.
    for (Element plugin : elements(project, "build", "plugins", "plugin")) {
      if (!text(plugin, "artifactId", "").equals("build-helper-maven-plugin")) {
        continue;
      }
      for (Element execution : elements(plugin, "executions", "execution")) {
        if (elements(execution, "goals", "goal").stream().anyMatch(goal -> goal.getTextContent().strip()
            .equals("add-source"))) {
          for (Element source : elements(execution, "configuration", "sources", "source")) {
            sourceRoots.add(dir.resolve(interpolate(source.getTextContent().strip(), properties)).normalize());
          }
        }
      }
    }
    // Only direct children of the project's dependencies element count; a missing part becomes
    // empty, for example ":foo".
    List<String> dependencies = new ArrayList<>();
    Element declaredDependencies = child(project, "dependencies");
    if (declaredDependencies != null) {
      for (Element dependency : children(declaredDependencies)) {
        dependencies.add(interpolate(text(dependency, "groupId", ""), properties) + ":"
            + interpolate(text(dependency, "artifactId", ""), properties));
      }
    }
    // release wins over source; for example, with java.version=17 inherited and
    // maven.compiler.release=${java.version}, this yields "17".
    String javaRelease = properties.getOrDefault("maven.compiler.release", properties.get("maven.compiler.source"));
    poms.add(new Pom(dir, groupId, artifactId, text(project, "packaging", "jar"), sourceRoots, dependencies,
        javaRelease == null ? null : interpolate(javaRelease, properties)));

    // Modules are walked after this pom has been added, which gives the depth-first parent-first
    // order.
    Element modules = child(project, "modules");
    if (modules != null) {
      for (Element module : children(modules)) {
        // A module entry is relative to the directory of the pom that lists it.
        Path moduleDir = dir.resolve(module.getTextContent().strip()).normalize();
        // A module may name its pom file instead of its directory.
        if (Files.isRegularFile(moduleDir)) {
          moduleDir = moduleDir.getParent();
        }
        if (!Files.isRegularFile(moduleDir.resolve("pom.xml"))) {
          warnings.add("Module '" + module.getTextContent().strip() + "' listed in " + file + " has no pom.xml"
              + " — skipped.");
          continue;
        }
        // This pom's properties and groupId become what the module inherits.
        walk(moduleDir, properties, groupId, poms, warnings);
      }
    }
  }

  /**
   * Runs {@code dependency:build-classpath} over the reactor. The compile phase with compilation skipped lets a
   * sibling resolve to its output directory, so nothing has to be installed or built first.
   */
  private static void resolveClasspaths(Path root, List<Pom> poms, IProgressListener listener, List<String> warnings)
      throws ConfigException {
    String mvn = GeneratorSupport.buildToolExecutable(root, "mvnw", "mvn");
    // The relative output file is resolved against each module's basedir, which is where classpath
    // reads it back.
    List<String> command = List.of(mvn, "-B", "-Dmaven.main.skip=true", "compile", "dependency:build-classpath",
        "-Dmdep.outputFile=" + CLASSPATH_FILE);
    listener.progress("Resolving the module classpaths with Maven", 0, -1);
    int exit;
    try {
      Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
      // The output is only streamed to the listener; failure is judged by the exit code alone.
      GeneratorSupport.streamOutput(process, GeneratorSupport.toolLabel(mvn), listener);
      exit = process.waitFor();
    } catch (IOException e) {
      throw new ConfigException("Could not run '" + mvn + "': " + e.getMessage() + ". Install Maven or add the"
          + " Maven wrapper, or run this in your shell and call generate_config again:\n"
          + GeneratorSupport.manualCommand(root, command), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ConfigException("Interrupted while waiting for Maven.", e);
    }
    if (exit == 0) {
      return;
    }
    // Modules packaged as pom never get a classpath file, so they are left out of the check.
    boolean earlierRun = poms.stream().filter(pom -> !pom.packaging().equals("pom"))
        .allMatch(pom -> Files.isRegularFile(pom.directory().resolve(CLASSPATH_FILE)));
    if (!earlierRun) {
      throw new ConfigException("Maven exited with code " + exit + " while resolving the classpaths. Common"
          + " cause: this server process lacks your build environment (the JDK the build pins, settings.xml,"
          + " network). Run this in your shell, then call generate_config again:\n"
          + GeneratorSupport.manualCommand(root, command));
    }
    warnings.add("Maven exited with code " + exit + " — the classpath files of an earlier run ("
        + CLASSPATH_FILE + ") were used instead.");
  }

  /** The module's classpath file, without the output directories of its siblings. */
  private static List<String> classpath(Pom pom, List<Pom> poms) throws ConfigException {
    Path file = pom.directory().resolve(CLASSPATH_FILE);
    String content;
    try {
      content = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8).strip() : "";
    } catch (IOException e) {
      throw new ConfigException("Cannot read " + file + ": " + e.getMessage(), e);
    }
    List<String> entries = new ArrayList<>();
    // Splits on the platform path separator; Path.startsWith compares whole name elements, so
    // /repo/core/target/classes is dropped when /repo/core is a pom directory, but
    // /repo/core-extra/target is not.
    for (String entry : content.split(File.pathSeparator)) {
      if (!entry.isBlank() && poms.stream().noneMatch(other -> Path.of(entry).startsWith(other.directory()
          .resolve("target")))) {
        entries.add(entry);
      }
    }
    return entries;
  }

  /**
   * Unknown names stay literal, for example "${revision}-x" with no revision; quoteReplacement
   * stops $ and \ in values from acting as group references, and substituted values are not
   * expanded again.
   */
  private static String interpolate(String value, Map<String, String> properties) {
    Matcher matcher = PROPERTY.matcher(value);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      matcher.appendReplacement(result,
          Matcher.quoteReplacement(properties.getOrDefault(matcher.group(1), matcher.group())));
    }
    return matcher.appendTail(result).toString();
  }

  /**
   * A null parent or a missing child gives the fallback; only a direct child is read, and its text
   * is stripped.
   */
  private static String text(Element parent, String name, String fallback) {
    Element element = parent == null ? null : child(parent, name);
    return element == null ? fallback : element.getTextContent().strip();
  }

  /**
   * Returns the first matching direct child only and does not search deeper descendants.
   */
  private static Element child(Element parent, String name) {
    for (Element element : children(parent)) {
      if (element.getTagName().equals(name)) {
        return element;
      }
    }
    return null;
  }

  /** The elements the tag path leads to from {@code parent}, at every branch. */
  private static List<Element> elements(Element parent, String... path) {
    List<Element> elements = List.of(parent);
    for (String name : path) {
      elements = elements.stream().flatMap(element -> children(element).stream())
          .filter(element -> element.getTagName().equals(name)).toList();
    }
    return elements;
  }

  private static List<Element> children(Element parent) {
    List<Element> elements = new ArrayList<>();
    // Keeps only element nodes, skipping text, whitespace and comment nodes between tags.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element) {
        elements.add(element);
      }
    }
    return elements;
  }
}
