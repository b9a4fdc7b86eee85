/*
 * Checks PythonParser against small Python projects written into a per-test temporary directory.
 * Each test writes its sources, builds a parser over one module, calls refresh to get a Model, and
 * then inspects components, edges with their sites, retriever answers and staleness. Staleness is
 * checked after refresh and again after a source file is rewritten on disk.
 */
package com.landavex.mcp.sourceparser.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.sourceparser.model.Model;
import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;
import com.landavex.mcp.sourceparser.spi.ParserSeed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the bundled /pymodel.pyz through PythonParser on small projects. */
class PythonParserTest
{
	@TempDir
	Path m_root;

	/**
	 * Arguments alternate relative path and file content, so the count must be even; parent
	 * directories are created first because Files.writeString does not create them.
	 */
	private PythonParser parser(final String... files) throws Exception
	{
		for (int i = 0; i < files.length; i += 2) {
			final Path file = m_root.resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
		// One module named app rooted at src, so src/shapes/base.py becomes component
		// app/shapes/base, as the assertions below show.
		return new PythonParser(m_root, new ObjectMapper().readTree(
			"{\"modules\":[{\"name\":\"app\",\"sourceRoots\":[\"src\"]}]}"), ParserSeed.NONE);
	}

	/**
	 * Finds the retriever by exact name and asks it with no arguments; an unknown name fails the
	 * test with that name as the message.
	 */
	private static String attribute(final PythonParser parser, final String retriever, final String componentId)
	{
		for (final IAttributeRetriever r : parser.languageModel().retrievers()) {
			if (r.getName().equals(retriever)) {
				return r.getAttribute(componentId, new String[0]);
			}
		}
		throw new AssertionError(retriever);
	}

	@Test
	void importsBasesAndDecoratorsBecomeEdgesWithSitesAndRetrieverAnswers() throws Exception
	{
		final PythonParser parser = parser(
			"src/shapes/__init__.py", "from .base import Shape\n",
			"src/shapes/base.py", "import abc\n\n\nclass Shape(abc.ABC):\n    pass\n",
			"src/shapes/circle.py", "from dataclasses import dataclass\nfrom . import base\n\n\n@dataclass\nclass Circle(base.Shape):\n    r: float\n",
			"src/main/run.py", "from shapes import Shape\nimport shapes.circle\n\n\ndef run():\n    return shapes.circle.Circle(1.0)\n");
		final Model model = parser.refresh(IProgressListener.NOOP);

		final Map<String, List<String>> contains = new TreeMap<>();
		model.components().forEach(c -> contains.put(c.componentId(), c.contains()));
		// Each component lists its dotted module name, then its top-level definitions; a package's
		// __init__ yields just the package name.
		assertEquals(Map.of("app/main/run", List.of("main.run", "main.run.run"),
			"app/shapes/__init__", List.of("shapes"),
			"app/shapes/base", List.of("shapes.base", "shapes.base.Shape"),
			"app/shapes/circle", List.of("shapes.circle", "shapes.circle.Circle")), contains);
		// Keys are "from kind to"; toMap throws on a duplicate key, so each such triple must occur
		// once. Sites are joined as line:targetFqn, e.g. "6:shapes.base.Shape".
		final Map<String, String> edges = model.edges().stream().collect(Collectors.toMap(
			e -> e.from() + " " + e.kind() + " " + e.to(),
			e -> e.sites().stream().map(s -> s.line() + ":" + s.targetFqn()).collect(Collectors.joining(","))));
		assertEquals("1:shapes.base.Shape", edges.get("app/main/run USES app/shapes/base"));
		assertEquals("2:shapes.circle", edges.get("app/main/run USES app/shapes/circle"));
		assertEquals("6:shapes.circle.Circle", edges.get("app/main/run CALLS app/shapes/circle"));
		assertEquals("2:shapes.base", edges.get("app/shapes/circle USES app/shapes/base"));
		assertEquals("6:shapes.base.Shape", edges.get("app/shapes/circle EXTENDS app/shapes/base"));
		assertEquals("5:dataclasses.dataclass", edges.get("app/shapes/circle ANNOTATED External/dataclasses/dataclass"));
		assertEquals("4:abc.ABC", edges.get("app/shapes/base EXTENDS External/abc"));
		// Counts every edge, including the three not asserted one by one.
		assertEquals(10, edges.size());

		// Circle's type chain runs through its direct base Shape to Shape's base abc.ABC, joined
		// by ';'.
		assertEquals("shapes.base.Shape;abc.ABC", attribute(parser, "PythonTypeOf", "app/shapes/circle"));
		assertEquals("dataclasses.dataclass", attribute(parser, "PythonHasDecorator", "app/shapes/circle"));
		assertEquals(Map.of("app", List.of("src")), parser.moduleScope());

		assertFalse(parser.isStale());
		// Rewriting a parsed file after refresh must make the parser report stale.
		Files.writeString(m_root.resolve("src/shapes/base.py"), "class Shape:\n    pass\n");
		assertTrue(parser.isStale());
	}

	@Test
	void aFileThatDoesNotParseMakesTheModelParseFailedYetCurrent() throws Exception
	{
		final PythonParser parser = parser("src/ok.py", "x = 1\n", "src/broken.py", "x = 1\ndef broken(:\n    pass\n");
		final Model model = parser.refresh(IProgressListener.NOOP);

		assertTrue(model.parseFailed());
		final Model.SyntaxError error = model.syntaxErrors().get(0);
		assertEquals(List.of("app/broken", "2"), List.of(error.component(), String.valueOf(error.line())));
		// The broken file still counts as a component beside ok.py.
		assertEquals(2, model.components().size());
		// A failed parse still records the current file state, so the model is not stale.
		assertFalse(parser.isStale());
	}
}
