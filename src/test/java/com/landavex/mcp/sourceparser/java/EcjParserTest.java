/*
 * Checks the Java parser that ParserFactory builds, using a two-module config in which app also
 * has a generated source root. writeProject lays out a small project whose line positions the edge
 * assertions rely on, and edges turns a model's outgoing edges into one sorted string for
 * comparison. The tests cover component ids and contents, edge kinds with their line sites,
 * unresolved types, syntax errors, one component id reached from two files, the same FQN declared
 * in two modules, and a parser seeded from a previous model, which answers attribute queries until
 * a source file changes.
 */
package com.landavex.mcp.sourceparser.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.sourceparser.ParserFactory;
import com.landavex.mcp.sourceparser.model.Model;
import com.landavex.mcp.sourceparser.spi.IAttributeRetriever;
import com.landavex.mcp.sourceparser.spi.IParser;
import com.landavex.mcp.sourceparser.spi.ParserSeed;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EcjParserTest
{
    @TempDir
    Path m_root;

    private IParser parser(final ParserSeed seed) throws IOException
    {
        // app/gen is listed as a generated root, so its types belong to app but carry the
        // generated flag.
        final JsonNode config = new ObjectMapper().readTree("""
            {"javaRelease": "17", "modules": [
              {"name": "core", "sourceRoots": ["core/src"]},
              {"name": "app", "sourceRoots": ["app/src"], "generatedSourceRoots": ["app/gen"]}]}""");
        return ParserFactory.create("java", m_root, config, seed);
    }

    private void write(final String path, final String content) throws IOException
    {
        Files.createDirectories(m_root.resolve(path).getParent());
        Files.writeString(m_root.resolve(path), content);
    }

    private void writeProject() throws IOException
    {
        write("core/src/p/Base.java", "package p;\npublic abstract class Base {\n  public int count;\n  public void run() {}\n}\n");
        write("core/src/p/Service.java", "package p;\npublic interface Service {}\n");
        write("core/src/p/Marker.java", "package p;\npublic @interface Marker {}\n");
        write("app/gen/q/Gen.java", "package q;\npublic class Gen {}\n");
        write("app/src/q/Impl.java", """
            package q;
            import p.*;
            import java.util.List;
            @Marker
            public class Impl extends Base implements Service {
              List<String> names;
              void go() {
                run();
                count = 3;
                Base b = new Impl();
                missing.Thing t = null;
              }
              static class Inner {}
            }
            """);
    }

    private static String edges(final Model model, final String from)
    {
        // Each edge renders as KIND>target[line:fqn, ...]; sorting makes the string independent of
        // the model's edge order.
        return model.edges().stream().filter(e -> e.from().equals(from))
            .map(e -> e.kind() + ">" + e.to() + e.sites().stream().map(s -> s.line() + ":" + s.targetFqn()).toList())
            .sorted().collect(Collectors.joining(" "));
    }

    @Test
    void modelOfTwoModules() throws IOException
    {
        writeProject();
        final Model model = parser(ParserSeed.NONE).refresh(IProgressListener.NOOP);

        assertFalse(model.parseFailed());
        // Ids are module/package path/type name; Gen comes from app/gen yet still sits under app.
        assertEquals(Set.of("app/q/Impl", "app/q/Gen", "core/p/Base", "core/p/Service", "core/p/Marker"),
            model.components().stream().map(Model.Component::componentId).collect(Collectors.toSet()));
        final Model.Component impl = model.components().stream().filter(c -> c.componentId().equals("app/q/Impl")).findFirst().orElseThrow();
        // The nested Inner is part of Impl's component and is not a component of its own.
        assertEquals(List.of("q.Impl", "q.Impl.Inner"), impl.contains());
        // The source file path is relative to the root and keeps its .java extension.
        assertEquals("app/src/q/Impl.java", impl.sourceFile());
        assertFalse(impl.generated());
        assertTrue(model.components().stream().filter(c -> c.componentId().equals("app/q/Gen")).findFirst().orElseThrow().generated());
        // The self-reference (new Impl()) is no edge; List is a JDK type.
        assertEquals("ANNOTATED>core/p/Marker[4:p.Marker] CALLS>core/p/Base[8:p.Base] EXTENDS>core/p/Base[5:p.Base] "
            + "IMPLEMENTS>core/p/Service[5:p.Service] USES>External/java/lang/String[6:java.lang.String] "
            + "USES>External/java/util/List[6:java.util.List] USES>core/p/Base[10:p.Base] WRITES>core/p/Base[9:p.Base]",
            edges(model, "app/q/Impl"));
        assertEquals(List.of(11), model.unresolved().stream().map(Model.Unresolved::line).toList());
    }

    @Test
    void syntaxErrorFailsTheModel() throws IOException
    {
        write("core/src/p/Broken.java", "package p;\npublic class Broken {\n  void f() { int x = ; }\n}\n");
        final Model model = parser(ParserSeed.NONE).refresh(IProgressListener.NOOP);

        assertTrue(model.parseFailed());
        // The error is attributed to the component id, not to the file path.
        assertEquals("core/p/Broken", model.syntaxErrors().getFirst().component());
        assertEquals(3, model.syntaxErrors().getFirst().line());
    }

    @Test
    void oneComponentFromTwoFilesIsAmbiguous() throws IOException
    {
        // Both roots give the same component id app/q/A.
        write("app/src/q/A.java", "package q;\nclass A {}\n");
        write("app/gen/q/A.java", "package q;\nclass A {}\n");
        final IParser parser = parser(ParserSeed.NONE);
        final Model model = parser.refresh(IProgressListener.NOOP);

        // The src file is listed before the gen file, matching the order of the module's roots.
        assertEquals(List.of(new Model.AmbiguousComponent("app/q/A", List.of("app/src/q/A.java", "app/gen/q/A.java"))),
            model.ambiguousComponents());
        // An ambiguous result keeps the parser stale even right after refresh.
        assertTrue(parser.isStale());
    }

    @Test
    void typeDeclaredInTwoModulesIsTwoComponents() throws IOException
    {
        write("core/src/p/Text.java", "package p;\npublic class Text {}\n");
        write("core/src/u/Strings.java", "package u;\npublic class Strings {\n  p.Text text;\n}\n");
        write("app/src/q/View.java", "package q;\npublic class View {}\n");
        // u.Strings exists in both modules, and each copy refers only to a type of its own module.
        write("app/src/u/Strings.java", "package u;\npublic class Strings {\n  q.View view;\n}\n");
        final Model model = parser(ParserSeed.NONE).refresh(IProgressListener.NOOP);

        // Each copy resolves its reference inside its own module instead of one copy shadowing the
        // other.
        assertEquals("USES>core/p/Text[3:p.Text]", edges(model, "core/u/Strings"));
        assertEquals("USES>app/q/View[3:q.View]", edges(model, "app/u/Strings"));
        // Each claims the FQN, as ModelManager.duplicateFqns counts the claims.
        assertEquals(List.of(List.of("u.Strings"), List.of("u.Strings")), model.components().stream()
            .filter(c -> c.componentId().endsWith("/u/Strings")).map(Model.Component::contains).toList());
    }

    @Test
    void seededParserAnswersUntilAFileChanges() throws IOException
    {
        writeProject();
        final IParser first = parser(ParserSeed.NONE);
        // A parser built without a seed is stale until its first refresh.
        assertTrue(first.isStale());
        final Model model = first.refresh(IProgressListener.NOOP);
        // The seed carries the previous model and the language model's JSON, so the new parser can
        // answer without parsing again.
        final IParser seeded = parser(new ParserSeed(model, first.languageModel().toJson()));

        assertFalse(seeded.isStale());
        assertEquals("q.Impl", attribute(seeded, "JavaIsClass", "app/q/Impl"));
        assertEquals("p.Service", attribute(seeded, "JavaImplementsInterface", "app/q/Impl"));
        // Service is an interface, so the class attribute gives null.
        assertEquals(null, attribute(seeded, "JavaIsClass", "core/p/Service"));
        write("core/src/p/Service.java", "package p;\npublic interface Service { void serve(); }\n");
        // Changing a file that the seeded model was built from makes it stale.
        assertTrue(seeded.isStale());
    }

    private static String attribute(final IParser parser, final String name, final String componentId)
    {
        // Fails with NoSuchElementException if no retriever has that name; the attribute is asked
        // for with an empty argument array.
        final IAttributeRetriever retriever = parser.languageModel().retrievers().stream()
            .filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
        return retriever.getAttribute(componentId, new String[0]);
    }
}
