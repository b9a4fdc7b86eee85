package com.landavex.mcp.language.csharp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landavex.foundation.IProgressListener;
import com.landavex.foundation.ServerVersion;
import com.landavex.license.utilities.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Drives the bundled C# parser and hands back the model JSON it produces.
 *
 * <p>The parser is shipped as a zip inside the jar; this class unpacks it to a temp directory and
 * runs it with {@code dotnet}.
 *
 * <p>The parser talks over stdio in a fixed sequence:
 *
 * <ol>
 *   <li>start it with the .NET SDK path as its one argument and wait for {@code Started};</li>
 *   <li>send {@code OpenSolution} and the solution path, wait for {@code Started} and then
 *       {@code Finished}; an {@code Error} line fails the step, and the {@code E:} lines it writes
 *       on stderr are surfaced with the failure;</li>
 *   <li>read the project list - one {@code name;assembly;directory} per line, an empty line
 *       terminates;</li>
 *   <li>send {@code ParseProjects}, then the chosen project names one per line, then an empty
 *       line;</li>
 *   <li>wait for {@code Started}, then read until a {@code ModelData} line; the JSON follows on the
 *       next line, and reading goes on until {@code Finished}.</li>
 * </ol>
 *
 * <p>The parser's progress arrives interleaved with all this as {@code Progress: NN} lines and is
 * forwarded to the caller's {@link IProgressListener}.
 *
 * <p>Stderr is drained continuously on a daemon thread, so the parser never blocks on a full stderr
 * pipe, and so a failure can report what the parser wrote there.
 */
public final class CsModelExtractor implements AutoCloseable
{
	/** One project of the solution, as the parser reports it: {@code name;assembly;directory}. */
	public record ProjectInfo(String name, String assemblyName, String directory)
	{
		/** The project's name without a {@code (...)} target framework suffix. */
		public String baseName()
		{
			// Example: "AppName(net10.0)" gives "AppName"; a name without '(' is returned whole.
			var parenthesis = name.indexOf('(');
			return parenthesis < 0 ? name : name.substring(0, parenthesis);
		}

		/**
		 * The target framework the parser reports as a {@code (...)} suffix on the project name.
		 *
		 * <p>A multi-targeted project comes back once per framework, so its base name alone is not
		 * unique: {@code AppName(net10.0)} and {@code AppName(net8.0)}.
		 *
		 * @return the framework moniker such as {@code net10.0}, or {@code null} when the parser
		 *     reported none
		 */
		public String targetFramework()
		{
			var open = name.indexOf('(');
			// The closing ')' must be the last character: "AppName(net10.0)" gives "net10.0", and
			// "AppName" gives null.
			return open < 0 || !name.endsWith(")") ? null : name.substring(open + 1, name.length() - 1);
		}
	}

	/** How long one protocol step may take before the parse is declared hung. */
	private static final long STEP_TIMEOUT_SECONDS = 300;

	/** The parser's entry point inside its directory. */
	private static final String ENTRY_POINT = "SonargraphAnalyzer.dll";

	/** The bundled parser archive on the classpath. */
	private static final String ARCHIVE_RESOURCE = "/csparser.zip";

	/** The lowest .NET SDK major version the parser is run with. */
	private static final int MINIMUM_SDK_MAJOR = 10;

	/** The header the parser prints before a crash report, as one {@code E:} line. */
	static final String EXCEPTION_REPORT_HEADER = "E:Exception report:";

	/** The prefix the parser gives to a per-project workspace failure. */
	static final String WORKSPACE_FAILURE_PREFIX = "E:Workspace: ";

	/** How many lines of a crash report make it into an error message. */
	private static final int MAX_REPORT_LINES = 40;

	private static final ObjectMapper MAPPER = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Directory the parser was unpacked to, extracted once on first use. */
	private static Path s_parserDirectory;

	/** SDK chosen for the parser, resolved once on first use. */
	private static String s_sdkDirectory;

	private final Process m_process;
	private final BufferedReader m_stdout;
	private final Writer m_stdin;

	/**
	 * Characters read from the parser but not yet consumed as lines.
	 *
	 * <p>The model JSON arrives as one very long line, so {@link #copyLine} writes it to a file
	 * chunk by chunk from this buffer instead of holding the whole line in memory.
	 */
	private final StringBuilder m_pending = new StringBuilder();
	/**
	 * Each fill reads at most this many characters.
	 */
	private final char[] m_buffer = new char[65536];

	/**
	 * The last lines of the parser's stderr.
	 *
	 * <p>Written by {@link #m_stderrPump} and read by {@link #failureDetail}; guarded by its own
	 * monitor, which also guards the other fields fed from stderr.
	 */
	private final List<String> m_log = new ArrayList<>();

	/** The {@code E:}/{@code W:} lines the parser wrote, at most 500, oldest first. */
	private final List<String> m_diagnostics = new ArrayList<>();

	/**
	 * The parser's per-project workspace failures, without the {@code E:Workspace: } prefix; see
	 * {@link #WORKSPACE_FAILURE_PREFIX}.
	 */
	private final List<String> m_workspaceFailures = new ArrayList<>();

	/**
	 * When the parser last wrote to its stderr; used by {@link #awaitQuietLog} to let the stderr
	 * thread catch up before the log is read.
	 */
	private long m_lastLogNanos = System.nanoTime();

	private final List<ProjectInfo> m_projects;
	private final Path m_solution;
	private final Thread m_stderrPump;
	private Thread m_shutdownHook;

	private CsModelExtractor(Process process, Path solution) throws IOException
	{
		m_process = process;
		m_solution = solution;
		m_stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		m_stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
		// Started before the first await, so stderr is drained during startup and a failed start
		// can report what the parser wrote.
		m_stderrPump = new Thread(this::pumpStderr, "csparser-stderr");
		m_stderrPump.setDaemon(true);
		m_stderrPump.start();
		try
		{
			// The parser announces with 'Started' that it is ready for commands.
			await(line -> line.equals("Started"), "the parser to start");
			m_projects = openSolution(solution);
		}
		catch (IOException e)
		{
			// No caller gets this instance to close, so the parser and the stderr thread end here.
			close();
			throw e;
		}
		// Registered only after the solution opened. From here on, a JVM exit still ends the
		// parser and its children.
		m_shutdownHook = new Thread(this::close, "csparser-shutdown");
		Runtime.getRuntime().addShutdownHook(m_shutdownHook);
	}

	/**
	 * Restores the solution's NuGet packages, starts the parser on the solution and reads its
	 * project list.
	 *
	 * @param solution the solution file
	 * @throws IOException when the solution cannot be restored, or the parser cannot be started
	 */
	public static CsModelExtractor open(Path solution) throws IOException
	{
		return open(solution, IProgressListener.NOOP);
	}

	public static CsModelExtractor open(Path solution, IProgressListener listener) throws IOException
	{
		if (!Files.isRegularFile(solution))
		{
			throw new IOException("No solution file at " + solution + ".");
		}
		restore(solution, listener);
		// The parser gets the SDK directory as its single argument. Both that directory and the
		// unpacked directory are resolved once per JVM.
		var command = List.of(dotnet(), parserDirectory().resolve(ENTRY_POINT).toString(), sdkDirectory());
		var builder = msbuild(command);
		builder.directory(solution.toAbsolutePath().getParent().toFile());
		return new CsModelExtractor(builder.start(), solution);
	}

	/** A process builder for the given command with MSBuild node reuse disabled. */
	private static ProcessBuilder msbuild(List<String> command)
	{
		var builder = new ProcessBuilder(command);
		// MSBuild otherwise keeps reusable worker node processes running after a build; with reuse
		// off they end with the build that started them.
		builder.environment().put("MSBUILDDISABLENODEREUSE", "1");
		return builder;
	}

	/**
	 * Runs {@code dotnet restore} on the solution.
	 *
	 * <p>Stderr is folded into stdout and captured, so a failure message carries everything restore
	 * printed.
	 */
	private static void restore(Path solution, IProgressListener listener) throws IOException
	{
		listener.progress("Restoring NuGet packages", 0, 100);
		var target = restoreTarget(solution);
		// NuGet's vulnerability audit is switched off for this restore.
		var command = List.of(dotnet(), "restore", target.toString(), "-p:NuGetAudit=false");
		var builder = msbuild(command);
		builder.directory(target.getParent().toFile());
		// Both streams go through one reader, and it is read to the end before waitFor, so restore
		// cannot stall on a full output pipe.
		builder.redirectErrorStream(true);
		var process = builder.start();

		var output = new StringBuilder();
		try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				output.append(line).append(System.lineSeparator());
			}
			if (process.waitFor() != 0)
			{
				throw new IOException("'dotnet restore' failed for " + solution + ". Without a restore the"
					+ " solution's package references resolve to nothing and the model would be wrong."
					+ System.lineSeparator() + output.toString().strip());
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while restoring " + solution, e);
		}
		listener.progress("Restoring NuGet packages", 100, 100);
	}

	/** What restore runs against: the solution's real path. */
	static Path restoreTarget(Path solution) throws IOException
	{
		// toRealPath resolves symbolic links and throws an IOException when the file no longer
		// exists. Restore's working directory is the real file's parent.
		return solution.toRealPath();
	}

	/** Every project the solution registers, as the parser listed them. */
	public List<ProjectInfo> projects()
	{
		return m_projects;
	}

	/**
	 * What the parser reported about the solution: distinct errors first, then distinct warnings,
	 * with their {@code E:}/{@code W:} prefix removed, at most {@code limit} of them.
	 */
	public List<String> buildDiagnostics(int limit)
	{
		// The monitor of m_log guards all three lists fed from stderr.
		synchronized (m_log)
		{
			// The exception report header announces a crash rather than a diagnosis, so it is left out.
			var errors = m_diagnostics.stream()
				.filter(line -> line.startsWith("E:"))
				.filter(line -> !line.equals(EXCEPTION_REPORT_HEADER))
				.map(line -> line.substring(2)).distinct().toList();
			var warnings = m_diagnostics.stream()
				.filter(line -> line.startsWith("W:"))
				.map(line -> line.substring(2)).distinct().toList();
			var all = new ArrayList<>(errors);
			all.addAll(warnings);
			// limit must not be negative. Example: 3 errors, 5 warnings and limit 4 give the 3
			// errors and the first warning.
			return List.copyOf(all.subList(0, Math.min(limit, all.size())));
		}
	}

	/**
	 * The workspace failures of one project, as the parser recorded them.
	 *
	 * <p>Matched by the project's directory, not its name, since a multi-targeted project is
	 * reported once per framework under a suffixed name.
	 */
	public List<String> loadFailures(ProjectInfo project)
	{
		// Path.of drops a trailing separator and one is added back. So "/src/App" matches files
		// under "/src/App/" but not under "/src/AppTests/".
		var marker = Path.of(project.directory()).toString() + File.separator;
		synchronized (m_log)
		{
			return m_workspaceFailures.stream()
				.filter(message -> message.startsWith("Failure:") && message.contains(marker))
				.toList();
		}
	}

	/**
	 * Parses the chosen projects and returns the model document.
	 *
	 * <p>The model JSON is first copied to a temporary file, which is read into the returned tree
	 * and deleted afterwards.
	 *
	 * @param projectNames the names of the projects to parse
	 * @throws IOException when parsing fails, and the message carries the parser's own diagnosis
	 */
	public JsonNode parse(List<String> projectNames, IProgressListener listener) throws IOException
	{
		if (projectNames.isEmpty())
		{
			throw new IOException("No C# projects to parse in " + m_solution + ".");
		}

		// Names go one per line and an empty line ends the list, so an empty name would end it
		// early.
		send("ParseProjects");
		for (var name : projectNames)
		{
			send(name);
		}
		send("");

		await(line -> line.equals("Started"), "the parse to start");

		// Created only after the parse has started. The finally removes it on every exit path,
		// after readTree has consumed it.
		var document = Files.createTempFile("zugel-csmodel", ".json");
		try
		{
			while (true)
			{
				var line = readLine("the model");
				// Lines other than the ones tested here are ignored.
				if (line.startsWith("Progress"))
				{
					listener.progress("Parsing C# sources", percent(line), 100);
				}
				else if (line.startsWith("Error"))
				{
					throw new IOException("The C# parser failed: " + line + failureDetail());
				}
				else if (line.equals("Cancelled"))
				{
					throw new IOException("The C# parse was cancelled." + failureDetail());
				}
				else if (line.equals("ModelData"))
				{
					// The next line is the model itself: copied straight from stdout to the file,
					// chunk by chunk, so its size never has to fit in memory.
					copyLine(document);
				}
				else if (line.equals("Finished"))
				{
					return MAPPER.readTree(document.toFile());
				}
			}
		}
		finally
		{
			Files.deleteIfExists(document);
		}
	}

	@Override
	public void close()
	{
		// Collected before asking the parser to quit, while the process tree still exists.
		var children = m_process.descendants().toList();
		try
		{
			send("Quit");
			m_process.waitFor(5, TimeUnit.SECONDS);
		}
		catch (IOException ignored)
		{
			// The parser's input is already closed.
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// Reached when Quit could not be sent or did not end the parser within five seconds.
		if (m_process.isAlive())
		{
			children.forEach(ProcessHandle::destroy);
			m_process.destroy();
		}
		// Runs after a clean quit too, so children the parser left behind get the same five
		// seconds before being destroyed.
		awaitExit(children);
		m_stderrPump.interrupt();
		if (m_shutdownHook != null)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
			}
			catch (IllegalStateException ignored)
			{
				// The JVM is already shutting down, typically with this very hook running.
			}
			m_shutdownHook = null;
		}
	}

	/** Waits up to five seconds in total for the given processes to exit, destroying stragglers. */
	private static void awaitExit(List<ProcessHandle> children)
	{
		// One budget is shared by all children. With three children where the first takes 4s, the
		// other two share the last second, and any left after that are destroyed without waiting.
		var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		for (var child : children)
		{
			var remaining = deadline - System.nanoTime();
			if (remaining <= 0)
			{
				// Out of budget: destroy the rest without waiting.
				child.destroy();
				continue;
			}
			try
			{
				child.onExit().get(remaining, TimeUnit.NANOSECONDS);
			}
			catch (TimeoutException e)
			{
				child.destroy();
			}
			catch (ExecutionException ignored)
			{
				// Nothing more to wait for.
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public boolean isAlive()
	{
		return m_process.isAlive();
	}

	// --- the protocol ---

	private List<ProjectInfo> openSolution(Path solution) throws IOException
	{
		send("OpenSolution");
		send(solution.toAbsolutePath().toString());
		await(line -> line.equals("Started"), "the solution open to start");
		await(line -> line.equals("Finished"), "the solution to open");

		var projects = new ArrayList<ProjectInfo>();
		while (true)
		{
			var line = readLine("the project list");
			// readLine strips its result, so a whitespace-only line also ends the list.
			if (line.isEmpty())
			{
				if (projects.isEmpty())
				{
					throw new IOException("The solution " + solution + " contains no C# projects." + failureDetail());
				}
				// Let the stderr lines of the solution open arrive before the project list is returned.
				awaitQuietLog();
				return List.copyOf(projects);
			}
			// The limit of 3 keeps a ';' inside the directory intact. A line with fewer than three
			// fields is skipped.
			var parts = line.split(";", 3);
			if (parts.length == 3)
			{
				projects.add(new ProjectInfo(parts[0], parts[1], parts[2]));
			}
		}
	}

	/** The number after the colon of a {@code Progress} line, or 0 when there is none. */
	private static int percent(String progressLine)
	{
		try
		{
			// "Progress: 42" gives 42. For a line without a colon, indexOf yields -1, the whole
			// line is parsed, parsing fails, and 0 is reported.
			return Integer.parseInt(progressLine.substring(progressLine.indexOf(':') + 1).strip());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	/**
	 * Moves the next line of stdout into {@code target}, newline excluded, without ever holding
	 * it in memory.
	 *
	 * <p>Existing {@linkplain #m_pending pending} characters go out first: they are the first
	 * characters of the line, read along with the previous one.
	 */
	private void copyLine(Path target) throws IOException
	{
		// newBufferedWriter truncates, so a second ModelData line replaces the first copy.
		try (var out = Files.newBufferedWriter(target, StandardCharsets.UTF_8))
		{
			while (true)
			{
				var newline = indexOfNewline();
				if (newline >= 0)
				{
					// Unlike readLine, the model line is written unstripped.
					out.write(m_pending.substring(0, newline));
					m_pending.delete(0, newline + 1);
					return;
				}
				out.write(m_pending.toString());
				m_pending.setLength(0);
				fill("the model");
			}
		}
	}

	private int indexOfNewline()
	{
		return m_pending.indexOf("\n");
	}

	/**
	 * Reads more of stdout into {@link #m_pending}.
	 *
	 * <p>Polls {@code ready()} instead of blocking in {@code read()}, so a parser that exits or
	 * hangs is noticed: the wait fails when the process is gone or after
	 * {@link #STEP_TIMEOUT_SECONDS}. End of stream also fails, so a caller's loop never spins on a
	 * dead stdout.
	 */
	private void fill(String what) throws IOException
	{
		// The deadline is set afresh on every call, so the timeout bounds a stretch of silence on
		// stdout rather than a whole step. A parser that keeps writing Progress lines never times
		// out.
		var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(STEP_TIMEOUT_SECONDS);
		while (!m_stdout.ready())
		{
			if (!m_process.isAlive())
			{
				throw new IOException("The C# parser exited while waiting for " + what + "." + failureDetail());
			}
			if (System.nanoTime() > deadline)
			{
				throw new IOException(
					"Timed out after " + STEP_TIMEOUT_SECONDS + "s waiting for " + what + "." + failureDetail());
			}
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for " + what, e);
			}
		}
		var read = m_stdout.read(m_buffer);
		if (read < 0)
		{
			throw new IOException("The C# parser closed its output while waiting for " + what + "." + failureDetail());
		}
		m_pending.append(m_buffer, 0, read);
	}

	private void send(String line) throws IOException
	{
		m_stdin.write(line);
		m_stdin.write('\n');
		// The writer buffers, so each line must be flushed or the parser would wait for a command
		// it never receives.
		m_stdin.flush();
	}

	/**
	 * Reads lines until one satisfies {@code wanted}, turning an {@code Error} line into an
	 * {@link IOException}.
	 */
	private void await(Predicate<String> wanted, String what) throws IOException
	{
		while (true)
		{
			var line = readLine(what);
			// Error is checked before the predicate, so no caller can accept an Error line. Lines
			// that match neither are dropped, Progress lines included.
			if (line.startsWith("Error"))
			{
				throw new IOException("The C# parser reported: " + line + failureDetail());
			}
			if (wanted.test(line))
			{
				return;
			}
		}
	}

	/** Reads one line of stdout, stripped of surrounding whitespace. */
	private String readLine(String what) throws IOException
	{
		while (true)
		{
			var newline = indexOfNewline();
			if (newline >= 0)
			{
				// Only '\n' ends a line; a '\r' before it is removed by strip.
				var line = m_pending.substring(0, newline);
				m_pending.delete(0, newline + 1);
				return line.strip();
			}
			fill(what);
		}
	}

	// Drains the parser's stderr for the whole session, so the parser never blocks on a full pipe.
	private void pumpStderr()
	{
		try (var reader = new BufferedReader(new InputStreamReader(m_process.getErrorStream(), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				synchronized (m_log)
				{
					// Every line counts as activity for awaitQuietLog, not only diagnostics.
					m_lastLogNanos = System.nanoTime();
					// Diagnostics keep the first 500 lines and drop later ones, while m_log below
					// keeps the newest 200.
					if ((line.startsWith("E:") || line.startsWith("W:")) && m_diagnostics.size() < 500)
					{
						m_diagnostics.add(line);
					}
					if (line.startsWith(WORKSPACE_FAILURE_PREFIX))
					{
						m_workspaceFailures.add(line.substring(WORKSPACE_FAILURE_PREFIX.length()));
					}
					// Only the last 200 lines are kept.
					m_log.add(line);
					if (m_log.size() > 200)
					{
						m_log.removeFirst();
					}
				}
			}
		}
		catch (IOException ignored)
		{
			// The process is gone.
		}
	}

	/**
	 * Appends what the parser wrote to stderr, so a failure explains itself. Waits first for the
	 * stream to fall silent: see {@link #m_lastLogNanos}.
	 */
	private String failureDetail()
	{
		// Called outside the monitor, because the stderr pump must be able to keep appending lines
		// and refreshing m_lastLogNanos while this waits.
		awaitQuietLog();
		List<String> report;
		synchronized (m_log)
		{
			if (m_log.isEmpty())
			{
				return "";
			}
			// The whole log also goes to the server's own stderr.
			System.err.println("[CsModelExtractor] C# parser log (last " + m_log.size() + " lines):");
			m_log.forEach(entry -> System.err.println("  " + entry));
			report = exceptionReport(m_log);
		}
		return System.lineSeparator() + "Parser log:" + System.lineSeparator()
			+ String.join(System.lineSeparator(), report);
	}

	/**
	 * What goes into an error message: the last crash report, prefix stripped and capped at
	 * {@link #MAX_REPORT_LINES} - or, when there is none, the last ten lines of the log.
	 */
	static List<String> exceptionReport(List<String> log)
	{
		// lastIndexOf picks the most recent crash. Example: a header at index 150 of a 200-line
		// log yields indexes 151 to 190, which is the 40-line cap.
		var marker = log.lastIndexOf(EXCEPTION_REPORT_HEADER);
		if (marker < 0)
		{
			// Copied because subList is a live view of m_log, which the pump changes again once
			// the monitor is released. These ten lines keep their prefixes.
			return List.copyOf(log.subList(Math.max(0, log.size() - 10), log.size()));
		}
		return log.subList(marker + 1, Math.min(log.size(), marker + 1 + MAX_REPORT_LINES)).stream()
			.map(line -> line.startsWith("E:") ? line.substring(2) : line).toList();
	}

	/** Waits until the parser has not written to stderr for 200ms, bounded at 2s. */
	private void awaitQuietLog()
	{
		// Returns after 200ms without stderr output, and after 2s at the latest even if the parser
		// keeps writing. Before any output arrives, quiet is measured from construction.
		var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
		while (System.nanoTime() < deadline)
		{
			synchronized (m_log)
			{
				if (System.nanoTime() - m_lastLogNanos > TimeUnit.MILLISECONDS.toNanos(200))
				{
					return;
				}
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static String dotnet()
	{
		return Platform.isWindows() ? "dotnet.exe" : "dotnet";
	}

	// --- the bundled parser ---

	/** The SDK directory passed to the parser, chosen once from {@code dotnet --list-sdks}. */
	static synchronized String sdkDirectory() throws IOException
	{
		// A failed selection throws before the assignment, so the next call queries dotnet again.
		if (s_sdkDirectory == null)
		{
			s_sdkDirectory = selectSdk(run(List.of(dotnet(), "--list-sdks")));
		}
		return s_sdkDirectory;
	}

	/**
	 * Picks the newest installed SDK at or above the minimum major version from
	 * {@code dotnet --list-sdks} output, ignoring previews.
	 */
	static String selectSdk(List<String> sdkLines) throws IOException
	{
		record Sdk(int major, String version, Path directory)
		{
		}

		var candidates = new ArrayList<Sdk>();
		for (var line : sdkLines)
		{
			var open = line.indexOf('[');
			var space = line.indexOf(' ');
			// An accepted line looks like "10.0.100 [/usr/share/dotnet/sdk]": the version comes
			// before the first space and the base directory sits in the brackets; the result is
			// base/version. A "preview" anywhere in the line skips it.
			if (open < 0 || space < 0 || space > open || !line.endsWith("]") || line.contains("preview"))
			{
				continue;
			}
			var version = line.substring(0, space);
			var directory = Path.of(line.substring(open + 1, line.length() - 1)).resolve(version);
			try
			{
				// The major version is the text before the first dot. A version without a dot
				// makes substring throw, and the line is skipped.
				candidates.add(new Sdk(Integer.parseInt(version.substring(0, version.indexOf('.'))), version,
					directory));
			}
			catch (RuntimeException ignored)
			{
				// Not a version line: skipped.
			}
		}

		// Versions compare numerically, so 10.0.200 beats 10.0.100 and 10.0.100 beats 10.0.99.
		var chosen = candidates.stream().filter(sdk -> sdk.major() >= MINIMUM_SDK_MAJOR)
			.max(Comparator.comparingInt(Sdk::major).thenComparing(Sdk::version, CsModelExtractor::compareVersions))
			.orElse(null);
		if (chosen == null)
		{
			throw new IOException("C# analysis needs the .NET " + MINIMUM_SDK_MAJOR + " SDK - the SDK, not just"
				+ " the runtime, because solutions are opened through MSBuild. "
				+ (candidates.isEmpty() ? "No .NET SDK was found on this machine."
					: "Found only: " + candidates.stream().map(Sdk::version).toList() + ".")
				+ " Install it from https://dotnet.microsoft.com/download.");
		}
		return chosen.directory().toString();
	}

	/** Compares two dotted versions numerically, component by component; missing or non-numeric components count as 0. */
	private static int compareVersions(String left, String right)
	{
		var leftParts = left.split("\\.");
		var rightParts = right.split("\\.");
		for (var i = 0; i < Math.max(leftParts.length, rightParts.length); i++)
		{
			var result = Integer.compare(part(leftParts, i), part(rightParts, i));
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int index)
	{
		if (index >= parts.length)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(parts[index]);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static List<String> run(List<String> command) throws IOException
	{
		try
		{
			var builder = new ProcessBuilder(command);
			builder.redirectErrorStream(true);
			var process = builder.start();
			var lines = new ArrayList<String>();
			try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Stripped so that trailing whitespace does not defeat the endsWith("]") check
					// in selectSdk.
					lines.add(line.strip());
				}
			}
			process.waitFor();
			return lines;
		}
		catch (IOException e)
		{
			throw new IOException("Could not run '" + String.join(" ", command)
				+ "'. C# analysis needs the .NET " + MINIMUM_SDK_MAJOR + " SDK on the PATH; install it from"
				+ " https://dotnet.microsoft.com/download.", e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while querying the .NET SDKs", e);
		}
	}

	/**
	 * The parser's directory in the temp location, unpacked once and kept.
	 *
	 * <p>Keyed on the server version and a hash of the archive's own bytes, so a changed archive is
	 * always unpacked afresh.
	 */
	static synchronized Path parserDirectory() throws IOException
	{
		if (s_parserDirectory != null)
		{
			return s_parserDirectory;
		}
		final byte[] archive;
		try (var in = CsModelExtractor.class.getResourceAsStream(ARCHIVE_RESOURCE))
		{
			if (in == null)
			{
				throw new IOException(
					"The bundled C# parser (" + ARCHIVE_RESOURCE + ") is missing from this build "
						+ "— the csparser step in server/pom.xml did not run.");
			}
			archive = in.readAllBytes();
		}
		// The directory is reused across JVM runs: the same version and archive always map to the
		// same directory.
		var target = Path.of(System.getProperty("java.io.tmpdir"), "zugel-csparser-" + ServerVersion.version() + "-" + contentHash(archive));
		var marker = target.resolve(".unpacked");
		// The marker is written only after unpack finishes. A directory left by an interrupted
		// unpack therefore lacks it and is unpacked again over its leftovers.
		if (Files.isRegularFile(marker) && Files.isRegularFile(target.resolve(ENTRY_POINT)))
		{
			s_parserDirectory = target;
			return target;
		}
		unpack(new ByteArrayInputStream(archive), target);
		Files.writeString(marker, ServerVersion.version());
		s_parserDirectory = target;
		return target;
	}

	/** SHA-256 over the archive's own bytes, truncated to 12 hex characters. */
	static String contentHash(byte[] content)
	{
		try
		{
			var digest = MessageDigest.getInstance("SHA-256").digest(content);
			// The first 6 bytes of the digest give the 12 hex characters.
			return HexFormat.of().formatHex(digest, 0, 6);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is a mandatory JDK algorithm", e);
		}
	}

	private static void unpack(InputStream in, Path target) throws IOException
	{
		Files.createDirectories(target);
		try (var zip = new ZipInputStream(in))
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				var destination = target.resolve(entry.getName()).normalize();
				// Example: an entry named "../x" normalizes to a sibling of target and is
				// rejected.
				if (!destination.startsWith(target))
				{
					// An entry must not write outside the target directory.
					throw new IOException("Refusing to unpack " + entry.getName() + " outside " + target);
				}
				if (entry.isDirectory())
				{
					Files.createDirectories(destination);
				}
				else
				{
					Files.createDirectories(destination.getParent());
					// The ZipInputStream stops at the end of the current entry, so only that entry
					// is copied. REPLACE_EXISTING overwrites leftovers of an earlier partial
					// unpack.
					Files.copy(zip, destination, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
