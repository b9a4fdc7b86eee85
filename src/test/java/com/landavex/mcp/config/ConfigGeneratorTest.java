/*
 * Runs ConfigGenerator from start to finish on small Maven, Gradle, Bazel, Python and .NET trees,
 * which each test writes into a temporary directory. Each test writes its build files with write
 * and runs generate. It then reads zugel.json back through McpConfigReader, the reader the server
 * uses, so the assertions check what was persisted rather than what the generator returned in
 * memory. The config file on disk is the only state shared between generation and checking, so
 * modules only gives a meaningful answer after generate has run. The reruns check that hand-edited
 * keys and the module filter survive regeneration.
 */
package com.landavex.mcp.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.McpConfigReader;
import com.landavex.mcp.config.shared.ValidatedConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigGeneratorTest
{
    /**
     * Parent block that every child POM splices in, so children inherit groupId g and version 1
     * from the root coordinates g:root:1.
     */
    private static final String PARENT = "<parent><groupId>g</groupId><artifactId>root</artifactId>"
        + "<version>1</version></parent>";

    /**
     * JUnit gives each test a new directory, so no test sees another's files or zugel.json.
     */
    @TempDir
    Path m_root;

    /**
     * Missing parent directories are created first, so tests can name deep paths directly; an
     * existing file is overwritten.
     */
    private void write(String path, String content) throws Exception
    {
        Path file = m_root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private GeneratedConfig generate(GenerateOptions options) throws Exception
    {
        // The temporary root is passed for both path arguments, and progress reporting is
        // discarded.
        return new ConfigGenerator().generate(m_root, m_root, IProgressListener.NOOP, options);
    }

    /** The written zugel.json as the server reads it, with its modules as "name sourceRoots dependsOn" lines. */
    private List<String> modules(String language) throws Exception
    {
        // The language is asserted first, so generation for the wrong language fails here instead
        // of in a confusing module comparison.
        ValidatedConfig config = new McpConfigReader().read(m_root);
        assertEquals(language, config.language());
        List<String> lines = new ArrayList<>();
        // path() is used instead of get() so an absent key contributes an empty string, not a
        // null; a module without dependsOn therefore ends in a trailing space, as in "a
        // [\"a/src/main/java\"] ".
        config.projectConfig().get("modules").forEach(module -> lines.add(module.get("name").asText() + " "
            + module.path("sourceRoots") + " " + module.path("dependsOn")));
        return lines;
    }

    @Test
    void mavenModulesComeFromThePomTreeAndASharedRootGoesToTheModuleItLiesIn() throws Exception
    {
        // Aggregator POM with three modules; its maven.compiler.release property is expected to
        // surface as javaRelease.
        write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>root</artifactId>"
            + "<version>1</version><packaging>pom</packaging><properties><maven.compiler.release>17"
            + "</maven.compiler.release></properties><modules><module>a</module><module>b</module>"
            + "<module>c</module></modules></project>");
        write("a/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + PARENT + "<artifactId>a</artifactId></project>");
        // The dependency's groupId ${project.groupId} must resolve to the inherited g before it
        // can match module a and yield dependsOn ["a"].
        write("b/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + PARENT + "<artifactId>b</artifactId>"
            + "<dependencies><dependency><groupId>${project.groupId}</groupId><artifactId>a</artifactId>"
            + "<version>1</version></dependency></dependencies></project>");
        // c's only source directory points into a's tree, so that root is given to a, c keeps an
        // empty sourceRoots, and a warning names 'a'.
        write("c/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + PARENT + "<artifactId>c</artifactId>"
            + "<build><sourceDirectory>${project.basedir}/../a/src/main/java</sourceDirectory></build></project>");
        write("a/src/main/java/a/A.java", "package a; public class A {}");
        write("b/src/main/java/b/B.java", "package b; public class B { a.A m_a; }");

        GeneratedConfig generated = generate(GenerateOptions.NONE);

        // Modules appear in the order of the root POM's module list.
        assertEquals(List.of("a [\"a/src/main/java\"] ", "b [\"b/src/main/java\"] [\"a\"]", "c [] "), modules("java"));
        JsonNode project = new McpConfigReader().read(m_root).projectConfig();
        // The release is read back as text because the assertion compares the string "17".
        assertEquals("17", project.get("javaRelease").asText());
        // The sibling's output directory is a dependsOn, not a classpath entry.
        assertEquals("[]", project.get("modules").get(1).get("classpath").toString());
        assertTrue(generated.warnings().stream().anyMatch(w -> w.contains("it lies inside 'a'")), generated.warnings()
            .toString());
    }

    @Test
    void mavenBuildHelperAddSourceRootsAreSourceRootsOfTheirModule() throws Exception
    {
        // Single-module aggregator whose child adds a second root through the build-helper
        // plugin's add-source goal.
        write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>root</artifactId>"
            + "<version>1</version><packaging>pom</packaging><modules><module>app</module></modules></project>");
        write("app/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + PARENT + "<artifactId>app</artifactId>"
            + "<build><plugins><plugin><groupId>org.codehaus.mojo</groupId><artifactId>build-helper-maven-plugin"
            + "</artifactId><version>3.6.0</version><executions><execution><goals><goal>add-source</goal></goals>"
            + "<configuration><sources><source>src/extra/java</source></sources></configuration></execution>"
            + "</executions></plugin></plugins></build></project>");
        write("app/src/main/java/app/Main.java", "package app; public class Main { Helper m_h; }");
        write("app/src/extra/java/app/Helper.java", "package app; public class Helper {}");

        generate(GenerateOptions.NONE);

        // The extra root is listed after the conventional src/main/java root of the same module.
        assertEquals(List.of("app [\"app/src/main/java\",\"app/src/extra/java\"] "), modules("java"));
    }

    @Test
    void aSourceDirectoryWhoseTreeCannotBeReadHoldsNoJavaSources() throws Exception
    {
        write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>root</artifactId>"
            + "<version>1</version><packaging>pom</packaging><modules><module>core</module><module>app</module>"
            + "</modules></project>");
        write("core/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + PARENT + "<artifactId>core</artifactId></project>");
        write("core/src/main/java/core/C.java", "package core; public class C {}");
        // app declares the whole of src as its source directory, and that tree is made unreadable
        // below.
        write("app/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + PARENT + "<artifactId>app</artifactId>"
            + "<build><sourceDirectory>src</sourceDirectory></build></project>");
        // Nested past the longest path the system opens (4096 bytes), the tree cannot be read, whoever runs this.
        Path tree = m_root.resolve("app/src");
        // Each chain is ten 250-character names, about 2500 bytes. That is short enough to create
        // alone, but once one chain is moved under the other the deepest path exceeds 4096 bytes.
        Path nested = m_root.resolve("nested");
        for (int i = 0; i < 10; i++)
        {
            tree = tree.resolve("d".repeat(250));
            nested = nested.resolve("d".repeat(250));
        }
        // The two chains are created separately because creating the full depth directly would
        // fail.
        Files.createDirectories(tree);
        Files.createDirectories(nested);
        Files.move(m_root.resolve("nested"), tree.resolve("nested"));
        try
        {
            // Generation must not fail outright; the unreadable module is dropped and generation
            // continues.
            GeneratedConfig generated = generate(GenerateOptions.NONE);

            assertEquals(List.of("core [\"core/src/main/java\"] "), modules("java"));
            // Only core survives, and the warning explains why app is gone.
            assertTrue(generated.warnings().stream().anyMatch(w -> w.startsWith("Skipped module 'app'")),
                generated.warnings().toString());
        }
        finally
        {
            // Back within reach, so the temporary directory can be deleted.
            Files.move(tree.resolve("nested"), m_root.resolve("nested"));
        }
    }

    @Test
    void gradleProjectsReportTheirRootsAndProjectDependencies() throws Exception
    {
        // core is included before app, yet the expected module list below puts app first.
        write("settings.gradle", "include 'core', 'app'\n");
        write("core/build.gradle", "apply plugin: 'java'\n");
        // A project(':core') dependency is expected to become dependsOn ["core"].
        write("app/build.gradle", "apply plugin: 'java'\ndependencies { implementation project(':core') }\n");
        write("core/src/main/java/core/C.java", "package core; public class C {}");
        write("app/src/main/java/app/A.java", "package app; public class A { core.C m_c; }");

        // Called before generate, while no zugel.json exists yet; the instructions must identify
        // Gradle and point to generate_config.
        assertTrue(ConfigGenerator.bootstrapInstructions(m_root).contains("builds with Gradle. Call generate_config"));
        generate(GenerateOptions.NONE);

        assertEquals(List.of("app [\"app/src/main/java\"] [\"core\"]", "core [\"core/src/main/java\"] "),
            modules("java"));
    }

    @Test
    void gradleProjectsSharingANameAreNamedAfterTheirPaths() throws Exception
    {
        // Both projects end in 'common', so their last path segment alone cannot name them
        // uniquely.
        write("settings.gradle", "include 'a:common', 'b:common'\n");
        write("a/common/build.gradle", "apply plugin: 'java'\n");
        write("b/common/build.gradle", "apply plugin: 'java'\ndependencies { implementation project(':a:common') }\n");
        write("a/common/src/main/java/a/A.java", "package a; public class A {}");
        write("b/common/src/main/java/b/B.java", "package b; public class B { a.A m_a; }");

        generate(GenerateOptions.NONE);

        // Names come from the full Gradle path with dots, and the project(':a:common') dependency
        // maps to the same dotted name.
        assertEquals(List.of("a.common [\"a/common/src/main/java\"] ",
            "b.common [\"b/common/src/main/java\"] [\"a.common\"]"), modules("java"));
    }

    @Test
    void anExistingConfigurationKeepsItsLanguage() throws Exception
    {
        write("pom.xml", "<project/>");
        // The existing config declares csharp even though a pom.xml is present.
        write("zugel.json", "{\"language\": \"csharp\", \"project\": {}}");

        // Generation refuses to switch the language instead of overwriting the file as a Java
        // config.
        ConfigException e = assertThrows(ConfigException.class, () -> generate(GenerateOptions.NONE));
        assertTrue(e.getMessage().startsWith("zugel.json is configured for csharp"), e.getMessage());
    }

    @Test
    void bazelRerunKeepsHandWrittenPartsAndPersistsTheModuleFilter() throws Exception
    {
        // MODULE.bazel marks the workspace root; each BUILD file below becomes one module named
        // after its target.
        write("MODULE.bazel", "module(name = \"w\")\n");
        write("core/BUILD", "java_library(name = \"core\", srcs = glob([\"src/main/java/**/*.java\"]))\n");
        write("app/BUILD", "java_binary(name = \"app\", srcs = glob([\"src/main/java/**/*.java\"]),"
            + " deps = [\"//core\"])\n");
        write("core/src/main/java/w/core/C.java", "package w.core; public class C {}");
        write("app/src/main/java/w/app/A.java", "package w.app; public class A { w.core.C m_c; }");

        generate(GenerateOptions.NONE);
        assertEquals(List.of("app [\"app/src/main/java\"] [\"core\"]", "core [\"core/src/main/java\"] "),
            modules("java"));

        // Hand edits added after the first run: an arc file list and a cycle tolerance, which the
        // rerun must keep.
        ObjectMapper json = new ObjectMapper();
        ObjectNode config = (ObjectNode) json.readTree(m_root.resolve("zugel.json").toFile());
        config.putArray("arcFiles").add("rules.arc");
        config.putObject("cycles").put("packageCycleTolerance", 2);
        Files.writeString(m_root.resolve("zugel.json"), config.toString());
        write("rules.arc", "");
        // util lists its source file explicitly instead of using a glob; its root is still
        // expected to be util/src/main/java.
        write("util/BUILD", "java_library(name = \"util\", srcs = [\"src/main/java/w/util/U.java\"])\n");
        write("util/src/main/java/w/util/U.java", "package w.util; public class U {}");

        // This rerun adds 'core' to the excludes. It must report util as newly found and core as
        // dropped.
        GeneratedConfig rerun = generate(new GenerateOptions(null, List.of("core"), null));
        assertEquals(List.of("util"), rerun.addedModules());
        assertEquals(List.of("core"), rerun.removedModules());
        // app's dependsOn on core disappears with core itself.
        assertEquals(List.of("app [\"app/src/main/java\"] ", "util [\"util/src/main/java\"] "), modules("java"));
        ValidatedConfig read = new McpConfigReader().read(m_root);
        // The relative "rules.arc" comes back resolved against the root.
        assertEquals(List.of(m_root.resolve("rules.arc")), read.arcFiles());
        assertEquals(2, read.cycles().packageCycleTolerance());

        // This rerun adds an include of a*, while the core exclude from the previous run persists.
        // Of app, util and core, only app passes both.
        GeneratedConfig scoped = generate(new GenerateOptions(List.of("a*"), null, null));
        assertEquals(List.of("app"), scoped.moduleNames());
        assertEquals(List.of("core"), scoped.moduleExcludes());
        // Both lists are written back under moduleFilter, so later runs start from them.
        assertEquals("{\"includes\":[\"a*\"],\"excludes\":[\"core\"]}",
            json.readTree(m_root.resolve("zugel.json").toFile()).get("moduleFilter").toString());
    }

    @Test
    void pythonProjectGetsOneModulePerPyproject() throws Exception
    {
        write("pyproject.toml", "[project]\nname = \"acme\"\n");
        // An __init__.py under src gives the src-layout source root "src" and the module name from
        // [project].
        write("src/acme/__init__.py", "");

        generate(GenerateOptions.NONE);

        assertEquals(List.of("acme [\"src\"] "), modules("python"));
    }

    @Test
    void csharpModulesAreNamedAfterTheirAssembliesUnderTheNewestFramework() throws Exception
    {
        write("App.sln", "");
        // App.sln and App.slnx sit side by side at the root, and a third solution lies in tools;
        // only App.slnx lists projects.
        write("App.slnx", "<Solution><Project Path=\"Domain/Domain.csproj\" /><Project Path=\"Tests/Tests.csproj\" />"
            + "</Solution>");
        write("tools/Everything.All.sln", "");
        // Targets two frameworks and sets an AssemblyName, which becomes the module name.
        write("Domain/Domain.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup><TargetFrameworks>net8.0;"
            + "net10.0</TargetFrameworks><AssemblyName>Acme.Domain</AssemblyName></PropertyGroup></Project>");
        write("Domain/Order.cs", "namespace Acme.Domain; public class Order {}");
        // A test project, which does not appear among the modules.
        write("Tests/Tests.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup><TargetFramework>net10.0"
            + "</TargetFramework><IsTestProject>true</IsTestProject></PropertyGroup></Project>");

        GeneratedConfig generated = generate(GenerateOptions.NONE);

        // The source root is the project's directory, not a src folder.
        assertEquals(List.of("Acme.Domain [\"Domain\"] "), modules("csharp"));
        JsonNode project = new McpConfigReader().read(m_root).projectConfig();
        assertEquals("App.slnx", project.get("solution").asText());
        // With net8.0 and net10.0 both targeted, the project reference names net10.0.
        assertEquals("Domain(net10.0)", project.get("modules").get(0).get("project").asText());
        // The choice among the root solutions is reported and recorded as project.solution.
        assertTrue(generated.warnings().getFirst().contains("pinned as 'project.solution'"));
    }
}
