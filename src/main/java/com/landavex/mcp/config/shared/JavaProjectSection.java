package com.landavex.mcp.config.shared;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.config.BazelConfigGenerator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Java {@code project} section the Maven and Gradle generators share: the module filter, the usable source roots,
 * the owner of a shared source root, the sibling dependencies and the home-relative classpath, merged into zugel.json.
 */
public final class JavaProjectSection {

  private static final String DEFAULT_JAVA_RELEASE = "21";

  private JavaProjectSection() {}

  /**
   * One module as the build reports it, in build order.
   *
   * @param knownAs every name the module filter matches the module by, its name included
   * @param dependsOn the names of the sibling modules it depends on
   * @param javaRelease the language level the build declares, or {@code null}
   */
  public record Module(String name, List<String> knownAs, Path directory, List<Path> sourceRoots,
      List<Path> generatedRoots, List<String> classpath, List<String> dependsOn, String javaRelease) {}

  /** Writes the modules the filter keeps as the {@code project} section of zugel.json. */
  public static GeneratedConfig write(Path root, Path configDir, List<Module> modules, ModuleFilter filter,
      List<String> warnings) throws ConfigException {
    List<Module> usable = new ArrayList<>();
    List<SourceRootOwnership.Claim> claims = new ArrayList<>();
    for (Module module : modules) {
      String rejection = filter.rejectionReason(module.knownAs().toArray(String[]::new));
      if (rejection != null) {
        warnings.add("Left out module '" + module.name() + "': " + rejection + ".");
        continue;
      }
      List<Path> sources = module.sourceRoots().stream().filter(GeneratorSupport::isSourceRoot).toList();
      List<Path> generated = module.generatedRoots().stream().filter(GeneratorSupport::containsJavaSources).toList();
      if (sources.isEmpty() && generated.isEmpty()) {
        warnings.add("Skipped module '" + module.name() + "': none of its source roots " + module.sourceRoots()
            + " contains java files.");
        continue;
      }
      Module kept = new Module(module.name(), module.knownAs(), module.directory(), sources, generated,
          module.classpath(), module.dependsOn(), module.javaRelease());
      usable.add(kept);
      List<Path> all = new ArrayList<>(sources);
      all.addAll(generated);
      claims.add(new SourceRootOwnership.Claim(module.name(), module.directory(), all));
    }
    if (usable.isEmpty()) {
      throw new ConfigException("No modules with java sources left under " + root
          + (filter.isDefault() ? "." : " after " + filter.describe()
              + " — widen the includes, or clear entries with the removeModulePatterns argument."));
    }
    SourceRootOwnership ownership = SourceRootOwnership.resolve(root, claims, warnings);
    List<String> names = usable.stream().map(Module::name).toList();

    ObjectMapper json = new ObjectMapper();
    ObjectNode project = json.createObjectNode();
    project.put("javaRelease", javaRelease(usable, warnings));
    ArrayNode nodes = project.putArray("modules");
    for (Module module : usable) {
      ObjectNode node = nodes.addObject();
      node.put("name", module.name());
      node.put("moduleRoot", GeneratorSupport.relativizeRoot(root, configDir, module.directory(), warnings));
      node.set("sourceRoots", roots(json, root, configDir, module, module.sourceRoots(), ownership, warnings));
      ArrayNode generated = roots(json, root, configDir, module, module.generatedRoots(), ownership, warnings);
      if (!generated.isEmpty()) {
        node.set("generatedSourceRoots", generated);
      }
      ArrayNode classpath = node.putArray("classpath");
      module.classpath().stream().distinct().map(GeneratorSupport::normalizeHome).forEach(classpath::add);
      // Dependencies on modules the filter left out are dropped with them.
      List<String> dependsOn = module.dependsOn().stream()
          .filter(names::contains).filter(dep -> !dep.equals(module.name())).distinct().toList();
      if (!dependsOn.isEmpty()) {
        dependsOn.forEach(node.putArray("dependsOn")::add);
      }
    }
    GeneratorSupport.Merge merge = GeneratorSupport.mergeProjectSection(configDir, project, names, filter, "java");
    return new GeneratedConfig(merge.configFile(), names, merge.addedModules(), merge.removedModules(),
        filter.includes(), filter.excludes(), warnings);
  }

  private static ArrayNode roots(ObjectMapper json, Path root, Path configDir, Module module, List<Path> roots,
      SourceRootOwnership ownership, List<String> warnings) {
    ArrayNode array = json.createArrayNode();
    for (Path dir : roots) {
      if (ownership.owns(module.name(), dir)) {
        array.add(GeneratorSupport.relativizeRoot(root, configDir, dir, warnings));
      }
    }
    return array;
  }

  /** The highest level the modules declare; a warning names them when they differ. */
  private static String javaRelease(List<Module> modules, List<String> warnings) {
    List<String> declared = modules.stream().map(Module::javaRelease).filter(r -> r != null && !r.isBlank())
        .map(String::strip).distinct().toList();
    if (declared.isEmpty()) {
      warnings.add("The build declares no java language level — defaulting javaRelease to " + DEFAULT_JAVA_RELEASE
          + "; set it by hand in zugel.json if the project compiles at another level.");
      return DEFAULT_JAVA_RELEASE;
    }
    String highest = declared.stream().max(Comparator.comparingInt(BazelConfigGenerator::numericRelease)).orElseThrow();
    if (declared.size() > 1) {
      warnings.add("The modules declare mixed java language levels " + declared + " — using " + highest + ".");
    }
    return highest;
  }
}
