/*
 * Checks CSharpParser against a three-project .sln written per test, with Core, App and a Tool
 * project whose .csproj each test supplies. solution writes the files, builds the module config
 * and keeps the parser in m_parser so closeParser can close it after each test. Every test
 * therefore has to assign m_parser before returning. The checks cover the component and edge model
 * with line sites, the report for a project that fails to load, that a failed open leaves no child
 * process alive, and staleness after a file edit.
 */
package com.landavex.mcp.sourceparser.csharp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.sourceparser.model.Model;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives CSharpParser through the stand-in dotnet and C# parser that the build puts on PATH and classpath. */
class CSharpParserTest
{
    @TempDir
    Path m_root;

    /**
     * Shared with the AfterEach hook. A test that never assigned it would make close() throw on
     * null.
     */
    private CSharpParser m_parser;

    @AfterEach
    void closeParser()
    {
        m_parser.close();
    }

    private void write(String path, String content) throws Exception
    {
        Files.createDirectories(m_root.resolve(path).getParent());
        Files.writeString(m_root.resolve(path), content);
    }

    /** A solution of Core (assembly Acme.Core), App and a third project with the given .csproj. */
    private CSharpParser solution(String thirdProject, String modules) throws Exception
    {
        // The solution always lists Tool, while the module config decides whether Tool's sources
        // belong to any module.
        write("Demo.sln", """
            Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Core", "Core\\Core.csproj", "{1}"
            EndProject
            Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\\App.csproj", "{2}"
            EndProject
            Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Tool", "Tool\\Tool.csproj", "{3}"
            EndProject
            """);
        // The AssemblyName Acme.Core is what the module list below uses as Core's module name.
        write("Core/Core.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"><PropertyGroup>"
            + "<AssemblyName>Acme.Core</AssemblyName></PropertyGroup></Project>");
        write("Core/Model/Order.cs", """
            namespace Acme.Core.Model;

            public interface IOrder { }
            public class Order : IOrder { }
            """);
        write("App/App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"></Project>");
        write("App/Service.cs", """
            using System.Collections.Generic;
            using Acme.Core.Model;

            namespace Acme.App
            {
                public class Service : Order
                {
                    private List<IOrder> m_orders = new List<IOrder>();
                }
            }
            """);
        // The caller's .csproj text: "<Project/>" loads, while an unclosed
        // "<Project><PropertyGroup>" makes MSBuild fail for this project.
        write("Tool/Tool.csproj", thirdProject);
        write("Tool/Main.cs", "namespace Tool; class Main { }");
        var config = new ObjectMapper().readTree("{\"solution\":\"Demo.sln\",\"modules\":[" + modules + "]}");
        // The parser is stored before returning so the AfterEach hook can close it even when the
        // test fails.
        m_parser = new CSharpParser(m_root, config, null);
        return m_parser;
    }

    /**
     * Core is tied to its .csproj through "project" and App is not; Tool is left out, so its
     * sources belong to no module.
     */
    private static final String CORE_AND_APP = "{\"name\":\"Acme.Core\",\"project\":\"Core\",\"sourceRoots\":[\"Core\"]},"
        + "{\"name\":\"App\",\"sourceRoots\":[\"App\"]}";

    @Test
    void twoProjectsParseIntoComponentsAndEdgesWithLines() throws Exception
    {
        var parser = solution("<Project/>", CORE_AND_APP);
        Model model = parser.refresh(IProgressListener.NOOP);

        // Ids are module name plus file path without .cs, so Core/Model/Order.cs becomes
        // Acme.Core/Model/Order.
        assertEquals(List.of("Acme.Core/Model/Order", "App/Service"),
            model.components().stream().map(Model.Component::componentId).toList());
        assertEquals(List.of("Acme.Core.Model.IOrder", "Acme.Core.Model.Order"), model.components().get(0).contains());
        assertEquals(List.of(
            "App/Service -> Acme.Core/Model/Order EXTENDS [Site[line=6, targetFqn=Acme.Core.Model.Order]]",
            "App/Service -> Acme.Core/Model/Order USES [Site[line=8, targetFqn=Acme.Core.Model.IOrder],"
                + " Site[line=8, targetFqn=Acme.Core.Model.IOrder]]",
            "App/Service -> External/System.Collections.Generic/System/Collections/Generic/List NEW"
                + " [Site[line=8, targetFqn=System.Collections.Generic.List]]",
            "App/Service -> External/System.Collections.Generic/System/Collections/Generic/List USES"
                + " [Site[line=8, targetFqn=System.Collections.Generic.List]]"),
            model.edges().stream().map(e -> e.from() + " -> " + e.to() + " " + e.kind() + " " + e.sites()).toList());
    }

    @Test
    void aProjectThatFailsToLoadIsReportedWithItsFailure() throws Exception
    {
        // Adding Tool as a module means its failed load now surfaces instead of being ignored.
        var parser = solution("<Project><PropertyGroup>", CORE_AND_APP
            + ",{\"name\":\"Tool\",\"sourceRoots\":[\"Tool\"]}");
        var failure = assertThrows(UncheckedIOException.class, () -> parser.refresh(IProgressListener.NOOP));

        // The detail sits in the cause's message, which names the project and repeats the MSBuild
        // diagnostic with the absolute .csproj path.
        String message = failure.getCause().getMessage();
        assertTrue(message.startsWith("The C# project [Tool] loaded but produced no source files"), message);
        assertTrue(message.contains("What was reported while loading it: Failure: Msbuild failed when processing the"
            + " file '" + m_root.resolve("Tool/Tool.csproj") + "'"), message);
    }

    @Test
    void aSolutionThatFailsToOpenLeavesNoParserRunning() throws Exception
    {
        write("Empty.sln", "");
        // Snapshot of this JVM's child processes before the parser exists.
        var running = ProcessHandle.current().descendants().toList();
        m_parser = new CSharpParser(m_root, new ObjectMapper().readTree("{\"solution\":\"Empty.sln\",\"modules\":[]}"), null);
        var failure = assertThrows(UncheckedIOException.class, () -> m_parser.refresh(IProgressListener.NOOP));

        assertTrue(failure.getCause().getMessage().contains("contains no C# projects"), failure.getCause().getMessage());
        // Every live descendant afterwards was already in the snapshot, so the failed open left no
        // process of its own running.
        assertTrue(ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).allMatch(running::contains));
    }

    @Test
    void editingAFileMakesTheParserStale() throws Exception
    {
        var parser = solution("<Project/>", CORE_AND_APP);
        parser.refresh(IProgressListener.NOOP);
        // Right after a refresh the parser is up to date.
        assertFalse(parser.isStale());

        // Rewriting a source file makes the parser stale without any further call.
        write("Core/Model/Order.cs", "namespace Acme.Core.Model; public class Order { }");
        assertTrue(parser.isStale());
    }
}
