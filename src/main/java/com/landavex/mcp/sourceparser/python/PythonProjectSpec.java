package com.landavex.mcp.sourceparser.python;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.mcp.sourceparser.model.Model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The parsed {@code project} descriptor for a Python project: the interpreter
 * to run the extractor under, the modules — each a name mapped to one or more
 * source roots — and the patterns of generated files. This class only validates
 * shape and states whether paths resolve; the extractor does the filesystem
 * walk.
 */
record PythonProjectSpec(String interpreter, List<Module> modules, List<String> generatedPatterns)
{
	private static final ObjectMapper MAPPER =
		new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	PythonProjectSpec
	{
		// A blank interpreter becomes null, and surrounding whitespace is stripped from any other
		// value.
		interpreter = interpreter == null || interpreter.isBlank() ? null : interpreter.strip();
		modules = modules == null ? List.of() : List.copyOf(modules);
		generatedPatterns = generatedPatterns == null ? List.of() : List.copyOf(generatedPatterns);
	}

	/** One module name and its source root directories. */
	record Module(String name, List<String> sourceRoots)
	{
		Module
		{
			sourceRoots = sourceRoots == null ? List.of() : List.copyOf(sourceRoots);
		}

		String toArgument()
		{
			// For example, name "app" with roots ["src", "lib"] gives "app=src,lib". A module with
			// no roots gives "app=".
			return name + "=" + String.join(",", sourceRoots);
		}
	}

	static PythonProjectSpec from(final JsonNode projectConfig)
	{
		if (projectConfig == null || projectConfig.isNull()) {
			// A missing project section is fatal here, unlike the findings from validate, which
			// are only warnings.
			throw new IllegalArgumentException("A 'project' object is required for language "
				+ "'python' — it carries the modules and their source roots. Run generate_config.");
		}
		try {
			return MAPPER.treeToValue(projectConfig, PythonProjectSpec.class);
		} catch (final Exception e) {
			throw new IllegalArgumentException("The 'project' section is not a valid Python "
				+ "project descriptor: " + e.getMessage(), e);
		}
	}

	List<String> generatedArguments()
	{
		final List<String> arguments = new ArrayList<>();
		for (final String pattern : generatedPatterns) {
			// Each pattern becomes a pair of arguments, e.g. "--generated" followed by the
			// pattern.
			arguments.add("--generated");
			arguments.add(pattern);
		}
		return arguments;
	}

	List<String> moduleArguments()
	{
		return modules.stream().map(Module::toArgument).toList();
	}

	/**
	 * Non-fatal findings, one sentence each: source roots pointing at nothing,
	 * a module that indexes no file, a module named twice (its files would mint
	 * colliding componentIds), a module without a name. Each carries its fix.
	 */
	List<String> validate(final Path baseDir, final Model current)
	{
		final List<String> warnings = new ArrayList<>();
		final Set<String> names = new HashSet<>();
		for (final Module m : modules) {
			if (m.name() == null || m.name().isBlank()) {
				warnings.add("A module has no name; every componentId starts with it, so it is required.");
				// A nameless module skips every other check, including the indexed-files check
				// below.
				continue;
			}
			// Every occurrence after the first adds its own warning, so three copies give two
			// warnings.
			if (!names.add(m.name())) {
				warnings.add("Module '" + m.name() + "' is configured twice — its files would "
					+ "mint colliding componentIds. Remove one or rename it.");
			}
			if (m.sourceRoots().isEmpty()) {
				warnings.add("Module '" + m.name() + "' declares no sourceRoots, so it contributes no components.");
			}
			for (final String root : m.sourceRoots()) {
				// Roots are resolved against baseDir. A missing path and a path that is a plain
				// file both warn.
				if (!Files.isDirectory(baseDir.resolve(root))) {
					warnings.add("Source root '" + root + "' of module '" + m.name()
						+ "' is not a directory — it was moved or removed since the "
						+ "configuration was generated. Re-run generate_config.");
				}
			}
		}
		if (current != null) {
			final Set<String> withFiles = new HashSet<>();
			for (final Model.Component component : current.components()) {
				withFiles.add(component.module());
			}
			for (final Module m : modules) {
				// Modules already flagged as nameless or without roots are not warned about again
				// here.
				if (m.name() != null && !m.name().isBlank() && !m.sourceRoots().isEmpty()
						&& !withFiles.contains(m.name())) {
					warnings.add("Module '" + m.name() + "' indexed no Python files — check its sourceRoots.");
				}
			}
		}
		return warnings;
	}
}
