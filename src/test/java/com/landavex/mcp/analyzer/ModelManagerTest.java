/*
 * Builds a configured McpServer over a temporary project where Service and Repo reference each
 * other. It then calls the server's Java methods directly rather than through JSON-RPC, and checks
 * the returned records. The tests cover the first scan's violations and cycles, rescan diffs with
 * their cyclicity delta, and the baseline lifecycle up to drift after a module rename. The last
 * test runs ProgressEmitter alone, with a list collecting the lines it would send.
 */
package com.landavex.mcp.analyzer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.landavex.mcp.analyzer.model.AddedDependency;
import com.landavex.mcp.analyzer.model.BaselineDrift;
import com.landavex.mcp.analyzer.model.CyclesAssessment;
import com.landavex.mcp.analyzer.model.SnapshotDiff;
import com.landavex.mcp.analyzer.model.Violation;
import com.landavex.mcp.analyzer.response.BaselinesResult;
import com.landavex.mcp.analyzer.response.RemovedBaselinesResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The model manager as the server joins it: scans, rescan diffs, baselines; and the progress lines. */
class ModelManagerTest
{
	/**
	 * MODULE is a placeholder: "app" matches the sources at start, and "main" later simulates
	 * renaming the module. componentCycleTolerance is 0.
	 */
	private static final String CONFIG = "{\"language\":\"java\",\"arcFiles\":[\"layers.arc\"],"
			+ "\"cycles\":{\"componentCycleTolerance\":0},\"project\":{\"javaRelease\":21,\"modules\":"
			+ "[{\"name\":\"MODULE\",\"moduleRoot\":\"app\",\"sourceRoots\":[\"app/src/main/java\"]}]}}";

	@TempDir
	Path m_root;

	private void write(String path, String content) throws Exception
	{
		Path file = m_root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/** UI -> Core -> Data allowed; the code adds Data -> Core, so Service and Repo form a cycle. */
	private McpServer server() throws Exception
	{
		// Each call rewrites the whole project and starts a new server, so every test begins from
		// the same first scan.
		write("zugel.json", CONFIG.replace("MODULE", "app"));
		write("layers.arc", "artifact UI\n{\n\tinclude \"app/com/ex/ui/**\"\n\tconnect to Core\n}\n"
				+ "artifact Core\n{\n\tinclude \"app/com/ex/core/**\"\n\tconnect to Data\n}\n"
				+ "artifact Data\n{\n\tinclude \"app/com/ex/db/**\"\n}\n");
		write("app/src/main/java/com/ex/ui/View.java", "package com.ex.ui; public class View { com.ex.core.Service s; }");
		write("app/src/main/java/com/ex/core/Service.java", "package com.ex.core; public class Service { com.ex.db.Repo r; }");
		write("app/src/main/java/com/ex/db/Repo.java", "package com.ex.db; public class Repo { com.ex.core.Service s; }");
		McpServer server = new McpServer();
		server.initialize(m_root);
		return server;
	}

	@Test
	void firstScanReportsTheDeniedDependencyAndTheComponentCycle() throws Exception
	{
		McpServer server = server();

		List<Violation> violations = server.listViolations();
		// Only Repo -> Service (Data -> Core) breaks the chain. View -> Service and Service ->
		// Repo follow connects.
		assertEquals(List.of("app/com/ex/db/Repo -> app/com/ex/core/Service Data -> Core DENIED_BY_RULES"),
				violations.stream().map(v -> v.from() + " -> " + v.to() + " " + v.fromArtifact() + " -> "
						+ v.toArtifact() + " " + v.verdict()).toList());
		assertFalse(violations.getFirst().edges().isEmpty());

		CyclesAssessment cycles = server.listCycles();
		assertEquals(1, cycles.componentCycles().size());
		assertEquals(List.of("app/com/ex/core/Service", "app/com/ex/db/Repo"),
				cycles.componentCycles().getFirst().cycle().nodes().stream().sorted().toList());
		// 4 for this two-node cycle. The rescan test below sees 9 once View joins.
		assertEquals(4, cycles.componentCyclicity());
	}

	@Test
	void rescanReportsTheAddedDependencyAndTheCyclicityDelta() throws Exception
	{
		McpServer server = server();
		// Core now reaches back into UI: denied, and it pulls View into the cycle
		write("app/src/main/java/com/ex/core/Service.java",
				"package com.ex.core; public class Service { com.ex.db.Repo r; com.ex.ui.View v; }");

		// sinceLastRescan compares with the state at the previous scan, here the one made by
		// initialize.
		SnapshotDiff diff = server.rescanSources().diff().sinceLastRescan();

		// Service -> View is a violation because Core has no connect to UI. It is in a component
		// cycle because View -> Service closes the loop.
		assertEquals(List.of("app/com/ex/core/Service -> app/com/ex/ui/View true true"), diff.addedDependencies()
				.stream().map(d -> d.from() + " -> " + d.to() + " " + d.isViolation() + " " + d.inComponentCycle())
				.toList());
		assertEquals(List.of("app/com/ex/core/Service"), diff.addedViolations().stream().map(Violation::from).toList());
		assertEquals(4, diff.componentCyclicity().baseline());
		// The cyclicity goes from 4 to 9, a delta of 5.
		assertEquals(9, diff.componentCyclicity().current());
		assertEquals(5, diff.componentCyclicity().delta());

		// nothing changed since: an empty diff
		SnapshotDiff again = server.rescanSources().diff().sinceLastRescan();
		assertEquals(List.<AddedDependency>of(), again.addedDependencies());
		assertEquals(0, again.componentCyclicity().delta());
	}

	@Test
	void baselinesAreCreatedSwitchedRemovedAndReportedWhenTheModulesDrift() throws Exception
	{
		McpServer server = server();
		// the first clean scan pins the default baseline
		assertEquals("default", server.listBaselines().activeBaseline());

		// The new baseline becomes active at once. The list shows "before" first, then "default"
		// as inactive.
		BaselinesResult created = server.createBaseline("before");
		assertEquals("before", created.activeBaseline());
		assertEquals(List.of(new BaselinesResult.Entry("before", true), new BaselinesResult.Entry("default", false)),
				created.baselines());
		// The active baseline cannot be removed, and switching to a name that does not exist
		// throws too.
		IllegalArgumentException active = assertThrows(IllegalArgumentException.class,
				() -> server.removeBaseline("before"));
		assertTrue(active.getMessage().startsWith("Cannot remove the active session baseline 'before'"));
		assertThrows(IllegalArgumentException.class, () -> server.switchBaseline("missing"));

		assertEquals("default", server.switchBaseline("default").activeBaseline());
		// After switching back, removing "before" leaves only "default", which is active.
		assertEquals(List.of(new BaselinesResult.Entry("default", true)), server.removeBaseline("before").baselines());

		// "old" is created and then left, so the drift report has one active and one inactive
		// baseline.
		server.createBaseline("old");
		server.switchBaseline("default");
		// the module 'app' is renamed: both baselines cover a module no longer configured
		write("zugel.json", CONFIG.replace("MODULE", "main"));
		// reloadAll rereads zugel.json. Both baselines still cover "app", which is no longer
		// configured.
		server.reloadAll();
		List<BaselineDrift> drift = server.listBaselines().drift();
		assertEquals(List.of("default true DRIFTED", "old false DRIFTED"), drift.stream()
				.map(d -> d.name() + " " + d.active() + " " + d.status()).toList());
		assertEquals("modules no longer configured: [app]", drift.getFirst().reason());

		// "old" is removed. "default", the active one, is skipped and stays.
		RemovedBaselinesResult removed = server.removeDriftedBaselines();
		assertEquals(List.of("old"), removed.removed());
		assertEquals(List.of("default"), removed.skipped().stream().map(RemovedBaselinesResult.Skipped::name).toList());
		assertEquals(List.of(new BaselinesResult.Entry("default", true)), removed.baselines().baselines());
	}

	@Test
	void progressReportsBecomeIncreasingProgressNotifications()
	{
		List<String> lines = new ArrayList<>();
		// The emitter gets the mapper, the token "t1", a counter starting at -1 and a sink for
		// each JSON line.
		ProgressEmitter emitter = new ProgressEmitter(new ObjectMapper(), new TextNode("t1"), new AtomicLong(-1), lines::add);

		// 40 of 100 is sent as is. "resolving" 0 of 30 goes out as 41 with no total, since 30 is
		// below 41. A null message with total -1 gives 42 with neither message nor total.
		emitter.progress("parsing", 40, 100);
		// the engine restarts its count per phase; the value sent still increases, and no total below it goes out
		emitter.progress("resolving", 0, 30);
		emitter.progress(null, 0, -1);

		assertEquals(List.of(
				"{\"jsonrpc\":\"2.0\",\"method\":\"notifications/progress\",\"params\":{\"progressToken\":\"t1\","
						+ "\"progress\":40,\"total\":100,\"message\":\"parsing\"}}",
				"{\"jsonrpc\":\"2.0\",\"method\":\"notifications/progress\",\"params\":{\"progressToken\":\"t1\","
						+ "\"progress\":41,\"message\":\"resolving\"}}",
				"{\"jsonrpc\":\"2.0\",\"method\":\"notifications/progress\",\"params\":{\"progressToken\":\"t1\","
						+ "\"progress\":42}}"), lines);
	}
}
