/*
 * Drives McpServer in-process by building JSON-RPC request text, passing it to dispatch and
 * parsing the reply with Jackson. The rpc helper requires a "result", call requires a tool
 * success, and error requires a tool error. Each test writes a small three-layer Java project
 * under a fresh temporary directory, with or without zugel.json and layers.arc, and then binds the
 * server to it. The tests cover the configured start, the unbound start that moves into bootstrap
 * and then into configured, progress notifications through runLoop with System.in and System.out
 * swapped, and a child JVM that is refused an activation code by a stub license server.
 */
package com.landavex.mcp.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.ServerVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server through its JSON-RPC dispatch: the three start states, every tool, and the licensed start. */
class McpServerTest
{
	/**
	 * Component ids as the replies carry them: the module name "app", then the package path and
	 * the class name. These are the texts that the include patterns in layers.arc match.
	 */
	private static final String VIEW = "app/com/ex/ui/View";
	private static final String SERVICE = "app/com/ex/core/Service";
	private static final String REPO = "app/com/ex/db/Repo";

	/**
	 * JUnit gives each test its own empty directory, so files written by one test never reach
	 * another.
	 */
	@TempDir
	Path m_root;
	private final ObjectMapper m_json = new ObjectMapper();
	/**
	 * JUnit's default lifecycle builds a new test instance per method, so each test gets a fresh
	 * server with no binding or baselines left over.
	 */
	private final McpServer m_server = new McpServer();

	/** A project of three layers: ui uses core and, against the rules, db; core and db use each other. */
	private void writeProject(boolean withConfig) throws Exception
	{
		// View holds a Service and also calls Repo directly, which is the UI -> Data edge the
		// rules lack. Repo's Service field, together with Service calling Repo, gives the core/db
		// package cycle that list_cycles reports.
		write("app/src/main/java/com/ex/ui/View.java", "package com.ex.ui; import com.ex.core.Service; "
				+ "public class View { Service m_s; void f() { new com.ex.db.Repo().load(); } }");
		write("app/src/main/java/com/ex/core/Service.java",
				"package com.ex.core; public class Service { void f() { new com.ex.db.Repo().load(); } }");
		write("app/src/main/java/com/ex/db/Repo.java",
				"package com.ex.db; public class Repo { com.ex.core.Service m_s; public void load() { } }");
		// The bootstrap test writes only sources and poms, so that generate_config has a config to
		// create.
		if (withConfig)
		{
			// One module "app" with one source root. The arc chain UI -> Core -> Data leaves Data
			// -> Core (Repo's field) and UI -> Data outside the rules.
			write("zugel.json", "{\"language\":\"java\",\"arcFiles\":[\"layers.arc\"],\"project\":{\"javaRelease\":21,"
					+ "\"modules\":[{\"name\":\"app\",\"moduleRoot\":\"app\",\"sourceRoots\":[\"app/src/main/java\"]}]}}");
			write("layers.arc", """
					artifact UI { include "app/com/ex/ui/**" connect to Core }
					artifact Core { include "app/com/ex/core/**" connect to Data }
					artifact Data { include "app/com/ex/db/**" }
					""");
		}
	}

	private void write(String path, String content) throws Exception
	{
		Path file = m_root.resolve(path);
		// Parents are created first so nested paths can be written. writeString truncates an
		// existing file, which the edit loop and the config rewrite rely on.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private JsonNode rpc(String method, String params) throws Exception
	{
		// params must already be JSON text, because it is spliced in verbatim, and the id is
		// always 1. The reply text is the failure message, so a JSON-RPC "error" reply shows up in
		// full.
		JsonNode reply = m_json.readTree(m_server.dispatch("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method
				+ "\",\"params\":" + params + "}"));
		assertTrue(reply.has("result"), reply.toString());
		return reply.get("result");
	}

	/** A tools/call that succeeds: its structured content. */
	private JsonNode call(String tool, String arguments) throws Exception
	{
		JsonNode result = rpc("tools/call", "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}");
		// path() yields a missing node whose asBoolean is false, so a result without "isError"
		// counts as success.
		assertFalse(result.path("isError").asBoolean(), result.toString());
		return result.get("structuredContent");
	}

	/** A tools/call that is a tool error: its text. */
	private String error(String tool, String arguments) throws Exception
	{
		JsonNode result = rpc("tools/call", "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}");
		assertTrue(result.path("isError").asBoolean(), result.toString());
		// The JSON pointer picks the text of the first content item.
		return result.at("/content/0/text").asText();
	}

	private String instructions() throws Exception
	{
		// The instructions text differs by start state, and the tests use its opening words to
		// tell which state the server is in.
		return rpc("initialize", "{}").get("instructions").asText();
	}

	@Test
	void configuredServerAnswersEveryTool() throws Exception
	{
		writeProject(true);
		m_server.initialize(m_root);
		assertTrue(instructions().startsWith("This server owns"));
		// 27 tools are listed, while the table below calls 24 of them.
		assertEquals(27, rpc("tools/list", "{}").get("tools").size());
		// tool, arguments, a pointer into the reply, and what the value there contains
		String[][] calls = {
				{"check_proposed_dependency", "{\"from\":\"" + SERVICE + "\",\"to\":\"" + VIEW + "\"}",
						"/checked/0/status", "DENIED_BY_RULES"},
				{"rescan_sources", "{}", "/totalFiles", "3"},
				{"describe_artifact", "{\"artifact\":\"Core\"}", "/perFile/0/connectors/0/reachableInterfaces",
						"[\"Data.default\"]"},
				{"list_artifact_components", "{\"artifact\":\"Core\"}", "/perFile/0/components", "[\"" + SERVICE + "\"]"},
				{"locate_fqn", "{\"fqn\":\"com.ex.db.Repo\"}", "/components/0/perFile/0/artifact", "Data"},
				{"list_artifacts", "{}", "/perFile/0/artifacts", "[\"UI\",\"Core\",\"Data\"]"},
				{"locate_component", "{\"component\":\"" + SERVICE + "\"}", "/perFile/0/artifact", "Core"},
				{"reload_all", "{}", "/reloaded/0/file", "layers.arc"},
				{"list_reachable_components", "{\"component\":\"" + SERVICE + "\"}", "/reachableComponents",
						"[\"" + SERVICE + "\",\"" + REPO + "\"]"},
				{"list_violations", "{}", "/violationsByArcFile/0/violations/0/from", REPO},
				{"list_cycles", "{}", "/packageCycles/0/nodes", "[\"app/com/ex/core\",\"app/com/ex/db\"]"},
				{"create_baseline", "{\"name\":\"before\"}", "/activeBaseline", "before"},
				{"list_baselines", "{}", "/baselines/1/name", "default"},
				{"list_baseline_changes", "{}", "/baseline", "before"},
				{"switch_baseline", "{\"name\":\"default\"}", "/activeBaseline", "default"},
				{"remove_baseline", "{\"name\":\"before\"}", "/removed", "[\"before\"]"},
				{"query_dependencies", "{\"component\":\"" + SERVICE + "\",\"direction\":\"incoming\"}", "/count", "2"},
				{"trace_dependency", "{\"from\":\"" + VIEW + "\",\"to\":\"" + SERVICE + "\"}", "/found", "true"},
				{"analyze_cycle", "{\"node\":\"" + SERVICE + "\"}", "/violationEdges/0/from", REPO},
				{"suggest_relocations", "{}", "/cycles/0/verdict", "CUTS_REQUIRED"},
				{"prevention_report", "{}", "/checks", "1"},
				{"explain_architecture_dsl", "{}", "/reference", "# The .arc architecture language"},
				{"server_version", "{}", "/version", ServerVersion.version()},
				{"release_notes", "{}", "/sections/0/version", ServerVersion.version()},
		};
		// Scalars are compared by their text and arrays or objects by their JSON text, using
		// contains. For example, /totalFiles must hold "3", one for each written source file.
		for (String[] c : calls)
		{
			JsonNode value = call(c[0], c[1]).at(c[2]);
			assertTrue((value.isValueNode() ? value.asText() : value.toString()).contains(c[3]), c[0] + ": " + value);
		}
		// An unknown tool and a missing required argument both come back as tool errors inside
		// "result", not as JSON-RPC errors.
		assertEquals("Unknown tool: nope", error("nope", "{}"));
		assertEquals("'artifact' is required", error("describe_artifact", "{}"));
	}

	@Test
	void everyCallsProgressStartsAfreshUnderTheSameSmallToken() throws Exception
	{
		writeProject(true);
		m_server.initialize(m_root);
		// The _meta.progressToken 7 makes the server write notifications/progress lines to stdout
		// under that token. The trailing newline ends the single request line.
		String rescan = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":"
				+ "\"rescan_sources\",\"arguments\":{},\"_meta\":{\"progressToken\":7}}}\n";
		// Kept so that the finally block puts the real streams back even when runLoop or an
		// assertion throws.
		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		List<List<String>> progress = new ArrayList<>();
		try
		{
			for (int edit = 0; edit < 2; edit++)
			{
				// Each pass writes Repo with a different field name, so both rescans see a changed
				// file and report progress.
				write("app/src/main/java/com/ex/db/Repo.java", "package com.ex.db; public class Repo { int m_" + edit
						+ "; com.ex.core.Service m_s; public void load() { } }");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				System.setIn(new ByteArrayInputStream(rescan.getBytes(StandardCharsets.UTF_8)));
				// Autoflush is on and the charset matches the decoding used below.
				System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
				// runLoop returns once the one-line input is used up, and the test relies on that
				// to go on to the next pass.
				m_server.runLoop();
				progress.add(out.toString(StandardCharsets.UTF_8).lines()
						.filter(line -> line.contains("notifications/progress")).toList());
			}
		}
		finally
		{
			System.setOut(stdout);
			System.setIn(stdin);
		}
		// The first call's first notification starts at 0 under token 7. The second call's lines
		// equal the first call's, so progress does not continue from where the previous call
		// ended.
		assertTrue(progress.get(0).getFirst().contains("\"progressToken\":7,\"progress\":0"), progress.toString());
		assertEquals(progress.get(0), progress.get(1));
	}

	@Test
	void unboundAndBootstrapStatesAnswerAsTheServerSays() throws Exception
	{
		// No config is written. The aggregator pom lists module "app", and generate_config later
		// answers with modules ["app"].
		writeProject(false);
		String parent = "<parent><groupId>g</groupId><artifactId>root</artifactId><version>1</version></parent>";
		write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>root</artifactId>"
				+ "<version>1</version><packaging>pom</packaging><modules><module>app</module></modules></project>");
		write("app/pom.xml", "<project><modelVersion>4.0.0</modelVersion>" + parent + "<artifactId>app</artifactId></project>");
		m_server.initializeUnbound();
		assertTrue(instructions().startsWith("NOT BOUND TO A PROJECT YET"));
		assertTrue(error("list_violations", "{}").startsWith("Not bound to a project"));
		// The in-process server runs without licensing, so activating a code is a tool error with
		// a fixed text.
		assertEquals("This server runs without licensing, so there is nothing to activate.",
				error("activate_license", "{\"license\":\"AB12-CD34-EF56-GH78\"}"));

		// Binding to a root without zugel.json puts the server in BOOTSTRAP, where project tools
		// answer "Server not configured".
		assertEquals("BOOTSTRAP", call("switch_project", "{\"root\":\"" + m_root + "\"}").get("state").asText());
		assertTrue(instructions().contains("is NOT CONFIGURED yet"));
		assertTrue(error("list_violations", "{}").startsWith("Server not configured"));
		JsonNode generated = call("generate_config", "{}");
		assertEquals("[\"app\"]", generated.get("modules").toString());
		// The reply holds every field its published output schema requires, and 'modules' as the type declared there.
		for (JsonNode tool : rpc("tools/list", "{}").get("tools"))
		{
			if (tool.get("name").asText().equals("generate_config"))
			{
				tool.at("/outputSchema/required").forEach(field -> assertTrue(generated.has(field.asText()), field.asText()));
				assertEquals("array", tool.at("/outputSchema/properties/modules/type").asText());
			}
		}
		// generate_config has moved the server from bootstrap to the configured instructions.
		assertTrue(instructions().startsWith("This server owns"));
		write("layers.arc", "artifact App { include \"app/**\" }");
		write("broken.arc", "artifact {");
		// substring(1) drops the generated config's opening brace, so the text becomes
		// {"arcFiles":[...], followed by the generated fields.
		write("zugel.json", "{\"arcFiles\":[\"layers.arc\",\"broken.arc\"],"
				+ Files.readString(m_root.resolve("zugel.json")).substring(1));
		// broken.arc fails to compile, so only layers.arc is counted as loaded.
		assertEquals(1, call("generate_config", "{}").get("arcFilesLoaded").asInt());
	}

	@Test
	void startWithAnActivationCodeIsRefused() throws Exception
	{
		// A stub license server script run with python3. Its first stdout line ends, after the
		// last space, with the host and port the child is pointed at.
		Process licenseServer = new ProcessBuilder("python3", "stubs/license-server", "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			String line = new BufferedReader(new InputStreamReader(licenseServer.getInputStream())).readLine();
			// The license file lies under user.home, so the child keeps out of the real one.
			Process main = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-Duser.home=" + m_root, "-cp", System.getProperty("java.class.path"), McpServer.class.getName(),
					"AB12-CD34-EF56-GH78", "--license_server_url", "http://" + line.substring(line.lastIndexOf(' ') + 1))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Closing the child's stdin gives it end of input at once.
			main.getOutputStream().close();
			// stderr is read to its end before waitFor, and stdout is discarded, so neither pipe
			// can fill and stall the child.
			String stderr = new String(main.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(main.waitFor(60, TimeUnit.SECONDS));
			// Exit code 1 is expected, with stderr as the failure message.
			assertEquals(1, main.exitValue(), stderr);
			assertTrue(stderr.contains("Failed to initialize license provider: The license server refused the "
					+ "activation code: REFUSED"), stderr);
		}
		finally
		{
			// The stub is stopped in any case, so no Python process outlives the test.
			licenseServer.destroy();
		}
	}
}
