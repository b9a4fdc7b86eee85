/*
 * Writes slice.arc, where the public artifact Api connects to Impl, and a main.arc given by each
 * test that may apply it. It compiles main.arc with an error sink that fails the test on any
 * error, then returns RulesetCycleDetector's warnings for that one file. The test checks that
 * applying the slice twice gives a single warning naming both apply sites, and that relaxed and
 * unrestricted artifacts give none.
 */
package com.landavex.mcp.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.mcp.arcengine.ArchitectureDslAnalyzer;
import com.landavex.mcp.arcengine.model.ArchitectureFile;
import com.landavex.mcp.arcengine.model.ProjectRoot;
import com.landavex.mcp.arcengine.parser.IErrorSink;
import de.schlichtherle.truezip.file.TFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesetCycleDetectorTest
{
    @TempDir
    Path m_root;

    private List<String> warningsFor(String main) throws Exception
    {
        // Api connects UP to Impl while being 'public' grants Impl -> Api back down: a ruleset cycle
        Files.writeString(m_root.resolve("slice.arc"), "artifact Impl\n{\n  include \"**/impl/**\"\n}\n"
                + "public artifact Api\n{\n  include \"**/api/**\"\n  connect to Impl\n}\n");
        Files.writeString(m_root.resolve("main.arc"), main);
        // The file is named relative to the root as "main.arc", which is the name apply sites are
        // reported against.
        ArchitectureFile file = new ArchitectureFile(new ProjectRoot(m_root), new TFile(m_root.resolve("main.arc").toFile()), "main.arc");
        new ArchitectureDslAnalyzer().compile(file, new IErrorSink()
        {
            @Override
            public void reportError(ArchitectureFile errorFile, int line, String message)
            {
                // Any compile error stops the test at once with its line, so the detector only
                // ever sees valid files.
                throw new AssertionError(line + ": " + message);
            }

            @Override
            public boolean hasErrors()
            {
                return false;
            }
        });
        // The detector reads the compiled file that was passed in, so compile must run first.
        return RulesetCycleDetector.warnings(List.of(file));
    }

    @Test
    void anUpwardConnectAgainstAnImplicitGrantIsReportedOnceWithItsApplySites() throws Exception
    {
        List<String> warnings = warningsFor("artifact A\n{\n  apply \"slice.arc\"\n}\nartifact B\n{\n  apply \"slice.arc\"\n}\n");
        // both materialisations share the slice's declaration sites: one warning, both apply lines
        assertEquals(1, warnings.size());
        assertTrue(warnings.getFirst().contains("the artifacts Api (slice.arc:5), Impl (slice.arc:1) form"), warnings.getFirst());
        assertTrue(warnings.getFirst().contains("2 times by the 'apply's at lines 3, 7"), warnings.getFirst());

        // an unrestricted artifact reaches everything, yet is a declared quarantine, not a cycle
        assertEquals(List.of(), warningsFor("relaxed artifact A\n{\n}\nunrestricted artifact B\n{\n}\n"));
    }
}
