/*
 * Checks how PythonConfigGenerator finds modules and source roots in one tree that holds four
 * differently laid out pyproject.toml files. Each pyproject becomes a module named from its
 * metadata. Its root comes from [project] with a src layout, from a Poetry packages entry's
 * 'from', from setuptools' packages.find 'where', or from the project's own directory when no
 * layout applies.
 */
package com.landavex.mcp.config.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonConfigGeneratorTest {

  @TempDir
  Path root;

  private void write(String path, String content) throws Exception {
    Path file = root.resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, content);
  }

  @Test
  void eachPyprojectIsOneModuleWithTheRootsItsMetadataOrLayoutGives() throws Exception {
    write("libs/core/pyproject.toml", "[project]\nname = \"core\"\n");
    write("libs/core/src/core/__init__.py", "");
    write("services/api/pyproject.toml",
        "[tool.poetry]\nname = \"api\"\npackages = [{ include = \"api\", from = \"lib\" }]\n");
    write("services/api/lib/api/app.py", "import core\n");
    // setuptools' where = ["pkgs"] makes tools/pkgs the root.
    write("tools/pyproject.toml", "[project]\nname = \"tools\"\n[tool.setuptools.packages.find]\nwhere = [\"pkgs\"]\n");
    write("tools/pkgs/t/__init__.py", "");
    write("flat/pyproject.toml", "[project]\nname = \"flat\"\n");
    // With no src directory and no layout setting, the project directory itself is the root.
    write("flat/flat.py", "");
    // A _pb2.py file should produce a generated-file pattern instead of being counted as plain
    // source.
    write("flat/gen/msg_pb2.py", "");

    GeneratedConfig generated = new PythonConfigGenerator().generate(root, root, IProgressListener.NOOP, GenerateOptions.NONE);

    // Sorted so the assertion does not depend on the order in which the tree was walked.
    assertEquals(List.of("api", "core", "flat", "tools"), generated.moduleNames().stream().sorted().toList());
    JsonNode project = new ObjectMapper().readTree(generated.configFile().toFile()).get("project");
    Map<String, String> roots = new TreeMap<>();
    project.get("modules").forEach(m -> roots.put(m.get("name").asText(), m.get("sourceRoots").toString()));
    assertEquals(Map.of("api", "[\"services/api/lib\"]", "core", "[\"libs/core/src\"]", "flat", "[\"flat\"]",
        "tools", "[\"tools/pkgs\"]"), roots);
    // The pattern is widened to every _pb2.py file anywhere, not just this one.
    assertEquals("[\"**/*_pb2.py\"]", project.get("generatedPatterns").toString());
  }
}
