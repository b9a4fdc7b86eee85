package com.landavex.mcp.arcengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.IAssignableAttributeRetriever;
import com.landavex.mcp.arcengine.model.IAssignableToArtifact;
import com.landavex.mcp.arcengine.model.InternalSourceFile;
import com.landavex.mcp.arcengine.model.ExternalSourceFile;
import com.landavex.mcp.arcengine.model.ProjectRoot;
import com.landavex.mcp.arcengine.parser.IErrorSink;
import com.landavex.mcp.arcengine.result.PerFileVerdict;
import com.landavex.mcp.arcengine.result.ResolvedEndpoint;
import com.landavex.mcp.arcengine.result.ResolvedEndpointWithAssignable;
import com.landavex.mcp.arcengine.result.VerdictStatus;
import de.schlichtherle.truezip.file.TFile;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compiles .arc files and assigns components the way McpServer and ModelManager join the engine. */
class ArchitectureDslAnalyzerTest
{
    /**
     * Service holds the interface Api, the connector Db (which alone connects to Jdbc) and the
     * nested artifact Impl. Jdbc matches ids under "External/". Legacy is deprecated, Later is
     * optional and Ui is relaxed.
     */
    private static final String ARC = """
            // consumers above providers
            relaxed artifact Ui
            {
              include "app/ui/**"
            }
            artifact Service
            {
              include "app/service/**"
              interface Api
              {
                include "app/service/api/**"
              }
              connector Db
              {
                include "app/service/repo/*"
                connect to Jdbc
              }
              artifact Impl
              {
                include "app/service/impl/**"
              }
            }
            deprecated artifact Legacy
            {
              include "app/legacy/**"
            }
            optional artifact Later
            {
              include "app/later/**"
            }
            artifact Jdbc
            {
              include "External/java/sql/**"
            }
            """;

    /** Collects errors as McpServer's sink does. */
    static final class Sink implements IErrorSink
    {
        final List<String> m_errors = new ArrayList<>();

        @Override
        public void reportError(ArchitectureFile file, int line, String message)
        {
            // Entries read "name: line: message", the form the error assertions compare against.
            m_errors.add(file.getIdentifyingPath() + ": " + line + ": " + message);
        }

        @Override
        public boolean hasErrors()
        {
            return !m_errors.isEmpty();
        }
    }

    @TempDir
    Path m_root;
    private final ArchitectureDslAnalyzer m_analyzer = new ArchitectureDslAnalyzer();
    private final ProjectIndex m_index = new ProjectIndex();
    /**
     * Created on the first compile and shared by every file of the test, so getChildren sees each
     * file added.
     */
    private ProjectRoot m_projectRoot;

    /** McpServer.compileArcFile: a file with errors is detached, one without is checked and added. */
    ArchitectureFile compile(String name, String text, Sink sink) throws Exception
    {
        Path path = m_root.resolve(name);
        Files.writeString(path, text);
        m_projectRoot = m_projectRoot != null ? m_projectRoot : new ProjectRoot(m_root);
        ArchitectureFile file = new ArchitectureFile(m_projectRoot, new TFile(path.toFile()), name);
        m_analyzer.compile(file, sink);
        // A file with any error is removed and null is returned, so it never joins the root.
        if (sink.hasErrors())
        {
            file.remove();
            return null;
        }
        // Only error-free files are marked checked and added to the root.
        file.checked(true);
        m_projectRoot.addChild(file);
        return file;
    }

    private ArchitectureFile loadWithComponents(String... componentIds) throws Exception
    {
        Sink sink = new Sink();
        ArchitectureFile file = compile("arch.arc", ARC, sink);
        assertEquals(List.of(), sink.m_errors);
        List<IAssignableToArtifact> assignables = new ArrayList<>();
        for (String id : componentIds)
        {
            // External ids are wrapped as external files and not indexed. check still resolves ids
            // never added here, such as "app/legacy/New", and the deprecation verdicts depend on
            // what the index gives for them.
            if (id.startsWith("External/"))
            {
                assignables.add(new ExternalSourceFile(id));
                continue;
            }
            InternalSourceFile component = new InternalSourceFile(id, id + ".java");
            m_index.addComponent(component);
            assignables.add(component);
        }
        // Assignment runs over every file under the root, using all components at once.
        m_analyzer.reassignComponents(m_projectRoot.getChildren(ArchitectureFile.class), assignables);
        return file;
    }

    private PerFileVerdict check(String from, String to)
    {
        // One verdict per loaded arc file, and each test loads exactly one.
        List<PerFileVerdict> verdicts = m_analyzer.checkProposedDependency(resolve(from), resolve(to)).checked();
        assertEquals(1, verdicts.size());
        return verdicts.getFirst();
    }

    private ResolvedEndpointWithAssignable resolve(String componentId)
    {
        IAssignableToArtifact assignable = m_index.getComponentByFilterName(componentId);
        return new ResolvedEndpointWithAssignable(new ResolvedEndpoint(assignable.getArchitectureFilterName()), assignable);
    }

    @Test
    void componentsGoToTheFirstMatchingArtifactAndItsNestedArtifacts() throws Exception
    {
        // PortImpl goes to the nested Impl, giving "Service.Impl". Port matches Service's include,
        // and the located artifact is Service, not the interface Api. Tool matches nothing, so the
        // result is null.
        ArchitectureFile file = loadWithComponents("app/ui/Main", "app/service/api/Port", "app/service/impl/PortImpl",
                "app/other/Tool", "External/java/sql/Connection");
        assertEquals("Service.Impl", m_analyzer.locateFqn(file, m_index.getComponentByFilterName("app/service/impl/PortImpl")).getName());
        assertEquals("Service", m_analyzer.locateFqn(file, m_index.getComponentByFilterName("app/service/api/Port")).getName());
        assertEquals("Jdbc", m_analyzer.locateFqn(file, m_index.getComponentByFilterName("External/java/sql/Connection")).getName());
        assertNull(m_analyzer.locateFqn(file, m_index.getComponentByFilterName("app/other/Tool")));
        // Only Port is listed for Service, because PortImpl is assigned to the nested Impl.
        assertEquals(List.of("app/service/api/Port"),
                m_analyzer.listArtifactComponents("Service").getFirst().assignment().components());
        // Legacy holds nothing, so only the deprecation is silent; Later is optional
        assertEquals(1, m_analyzer.architectureWarnings().size());
        // The single warning concerns Legacy.
        assertTrue(m_analyzer.architectureWarnings().getFirst().startsWith("Artifact 'Legacy'"));
    }

    @Test
    void verdictsFollowConnectorsInterfacesAndModifiers() throws Exception
    {
        loadWithComponents("app/ui/Main", "app/service/Core", "app/service/api/Port", "app/service/impl/PortImpl",
                "app/service/repo/Store", "app/legacy/Old", "app/other/Tool");

        PerFileVerdict viaConnector = check("app/service/repo/Store", "External/java/sql/Driver");
        assertEquals(VerdictStatus.ALLOWED, viaConnector.status());
        assertEquals("Db", viaConnector.fromAssignment().connectorOrInterface());
        // relaxed reaches every sibling below, but Service exposes only its interface Api
        assertEquals(VerdictStatus.ALLOWED, check("app/ui/Main", "app/service/api/Port").status());
        // Core lies in Service but not in Api, so it is out of reach. PortImpl lies in the nested
        // Impl, which the rules deny to Ui.
        assertEquals(VerdictStatus.DENIED_NO_ROUTE, check("app/ui/Main", "app/service/Core").status());
        assertEquals(VerdictStatus.DENIED_BY_RULES, check("app/ui/Main", "app/service/impl/PortImpl").status());
        // Core is not in the connector Db, so it gets no route to Jdbc. Calling up from Service
        // into Ui is denied as well.
        assertEquals(VerdictStatus.DENIED_BY_RULES, check("app/service/Core", "External/java/sql/Driver").status());
        assertEquals(VerdictStatus.DENIED_BY_RULES, check("app/service/Core", "app/ui/Main").status());
        // A parent artifact reaches its nested Impl.
        assertEquals(VerdictStatus.ALLOWED, check("app/service/Core", "app/service/impl/PortImpl").status());
        // Tool belongs to no artifact, so nothing constrains the edge.
        assertEquals(VerdictStatus.UNCONSTRAINED, check("app/ui/Main", "app/other/Tool").status());

        // deprecation is forward-looking: only an endpoint not on disk yet is denied for it
        assertEquals(VerdictStatus.ALLOWED, check("app/ui/Main", "app/legacy/Old").status());
        // The deprecated endpoint can be the target, the source or both, each with its own status.
        assertEquals(VerdictStatus.DENIED_BY_TO_DEPRECATED, check("app/ui/Main", "app/legacy/New").status());
        assertEquals(VerdictStatus.DENIED_BY_FROM_DEPRECATED, check("app/legacy/New", "app/other/Tool").status());
        assertEquals(VerdictStatus.DENIED_BY_BOTH_DEPRECATED, check("app/legacy/New", "app/legacy/Newer").status());
        assertTrue(m_analyzer.architectureWarnings().stream().anyMatch(w -> w.startsWith("Deprecated artifact 'Legacy'")));
    }

    @Test
    void compileErrorsCarryTheirLineAndLeaveNoModel() throws Exception
    {
        Sink sink = new Sink();
        assertNull(compile("broken.arc", "artifact A\n{\n  includes \"app/**\"\n}\n", sink));
        assertEquals(List.of("broken.arc: 3: expected 'include', 'exclude', 'interface', 'connector', 'connect', 'apply', "
                + "'artifact' or '}', found 'includes'"), sink.m_errors);

        Sink unresolved = new Sink();
        assertNull(compile("u.arc", "artifact A\n{\n  connect to B.Api\n}\nartifact B\n{\n  include Nope: \"**\"\n}\n", unresolved));
        assertEquals(List.of("u.arc: 7: unknown attribute retriever 'Nope'"), unresolved.m_errors);
        Sink unknownTarget = new Sink();
        assertNull(compile("t.arc", "artifact A\n{\n  connect to B.Api\n}\nartifact B\n{\n}\n", unknownTarget));
        assertEquals(List.of("t.arc: 3: 'connect to B.Api' names no artifact or interface"), unknownTarget.m_errors);
        // None of the three failing files reached the root.
        assertTrue(m_projectRoot.getChildren(ArchitectureFile.class).isEmpty());
    }

    @Test
    void everyArcExampleOfTheReferenceCompiles() throws Exception
    {
        String reference;
        try (InputStream in = getClass().getResourceAsStream("/arc-language-reference.md"))
        {
            reference = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> examples = new LinkedHashMap<>();
        // DOTALL lets a block span lines, and the lazy match stops at the first closing fence.
        Matcher block = Pattern.compile("```arc\n(.*?)```", Pattern.DOTALL).matcher(reference);
        while (block.find())
        {
            Matcher name = Pattern.compile("^// file: (\\S+)").matcher(block.group(1));
            // A leading "// file: name" gives the name other examples apply. Otherwise the name is
            // "example" plus the running count plus ".arc".
            examples.put(name.find() ? name.group(1) : "example" + examples.size() + ".arc", block.group(1));
        }
        assertTrue(examples.size() >= 3);
        for (Map.Entry<String, String> example : examples.entrySet())
        {
            Files.writeString(m_root.resolve(example.getKey()), example.getValue()); // applied slices exist first
        }

        // the language retrievers the examples name, registered as the language model registers them
        Map<String, IAssignableAttributeRetriever> retrievers = new LinkedHashMap<>();
        // Every "include X:" or "exclude X:" in the reference names a retriever. Each proxy
        // answers getName with that name, getBreakCharacters with "." and null for anything else.
        Matcher named = Pattern.compile("(?:include|exclude) (\\w+):").matcher(reference);
        while (named.find())
        {
            String retriever = named.group(1);
            retrievers.putIfAbsent(retriever, (IAssignableAttributeRetriever) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IAssignableAttributeRetriever.class },
                    (proxy, method, args) -> method.getName().equals("getName") ? retriever
                            : method.getName().equals("getBreakCharacters") ? "." : null));
        }
        // Registered before compiling, since an unknown retriever name is a compile error.
        m_analyzer.registerAttributeRetrievers(List.copyOf(retrievers.values()));

        for (Map.Entry<String, String> example : examples.entrySet())
        {
            Sink sink = new Sink();
            // Each example must compile cleanly. The message names the file and its errors.
            assertNotNull(compile(example.getKey(), example.getValue(), sink), example.getKey() + ": " + sink.m_errors);
        }
    }
}
