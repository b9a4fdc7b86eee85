/*
 * Builds the java project section of a zugel.json for a Bazel workspace by running Bazel commands
 * in a fixed order and merging what they report. generate checks for a workspace file and creates
 * the staging directory under the config directory. It then runs a loading-phase query for every
 * rule's srcs, deps and exports, a starlark cquery that prints source jars, own jars and classpath
 * per java target, a build of those targets so that generated files exist, and a cquery for the
 * toolchain's language level. assemble turns java files into source roots by their package
 * clauses, unpacks source jars into generated roots, names modules, derives module dependencies
 * and classpaths, applies the module filter and merges the result through GeneratorSupport. One
 * warnings list is shared by every step, and the Bazel daemon is shut down in a finally block
 * whatever the outcome.
 */
package com.landavex.mcp.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.foundation.IProgressListener;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;
import com.landavex.mcp.config.shared.GeneratedConfig;
import com.landavex.mcp.config.shared.GeneratorSupport;
import com.landavex.mcp.config.shared.ModuleFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Derives a zugel.json for a Bazel workspace by letting Bazel query, analyze and build it.
 */
public final class BazelConfigGenerator
{
    /**
     * Classpath resources holding the starlark scripts passed to cquery; extractScript drops the
     * leading '/' and copies each into STAGING_DIR, so this one lands at
     * '.zugel-bazel/bazel-javainfo.cquery' under the config directory.
     */
    static final String JAVA_INFO_SCRIPT = "/bazel-javainfo.cquery";
    static final String JAVA_RELEASE_SCRIPT = "/bazel-javarelease.cquery";
    /**
     * STAGING_DIR and the paths below it are resolved against the config directory, not the
     * workspace root, so every intermediate file of a run lands beside zugel.json.
     */
    static final String STAGING_DIR = ".zugel-bazel";
    static final String GENERATED_SOURCES_DIR = ".zugel-bazel/generated-sources";
    static final String QUERY_FILE = ".zugel-bazel/targets.json";
    /**
     * queryJavaInfo reads each nonblank line of this file as four tab-separated fields: label,
     * source jars, own compile jars and classpath, each a ';'-separated list.
     */
    static final String CQUERY_FILE = ".zugel-bazel/javainfo.tsv";
    static final String RELEASE_FILE = ".zugel-bazel/java-release.txt";
    static final String TARGET_LIST_FILE = ".zugel-bazel/java-targets.txt";
    static final String QUERY_EXPRESSION_FILE = ".zugel-bazel/query.txt";
    /**
     * Selects every rule in the main repository; it is written to QUERY_EXPRESSION_FILE and handed
     * over with --query_file, so the expression never appears as a command-line argument.
     */
    private static final String TARGET_QUERY = "kind(\".* rule\", //...)";
    /**
     * Returned by queryJavaRelease when the toolchain cquery yields no version with a positive
     * numericRelease, together with a warning.
     */
    private static final String DEFAULT_JAVA_RELEASE = "21";
    /**
     * Applies to each run separately; a command that exceeds it is killed and reported as a
     * failure like a nonzero exit.
     */
    private static final long BAZEL_TIMEOUT_MINUTES = 60;
    private static final String TOOLCHAIN_TARGET = "@bazel_tools//tools/jdk:current_java_toolchain";
    private static final String BAZEL = "bazel";
    /**
     * drainToListener keeps only this many of the most recent nonblank stderr lines, for error
     * messages and warnings.
     */
    private static final int STDERR_TAIL_LINES = 12;
    /**
     * Allows whitespace around the dots of the name; declaredPackage removes that whitespace
     * afterwards, so 'package a . b;' yields 'a.b'.
     */
    private static final Pattern PACKAGE_DECLARATION = Pattern
            .compile("^\\s*package\\s+([A-Za-z_$][\\w$]*(?:\\s*\\.\\s*[A-Za-z_$][\\w$]*)*)\\s*;");
    /**
     * declaredPackage gives up after this many lines and treats the file as having no package
     * clause, which makes the file's own directory its root.
     */
    private static final int PACKAGE_SCAN_LINES = 200;

    /**
     * Executable name or path used as the first element of every Bazel command, including the
     * shutdown.
     */
    private final String m_bazel;

    public BazelConfigGenerator()
    {
        this(GeneratorSupport.buildToolExecutable(BAZEL));
    }

    /**
     * Package-private so a caller in this package can supply the executable directly instead of
     * the one buildToolExecutable resolves.
     */
    BazelConfigGenerator(String bazelExecutable)
    {
        m_bazel = bazelExecutable;
    }

    /**
     * @throws ConfigException when the root has no workspace file or Bazel cannot be run
     */
    public GeneratedConfig generate(Path projectRoot) throws ConfigException
    {
        // Writes next to the workspace itself, reports no progress and applies no extra filter
        // options.
        return generate(projectRoot, projectRoot, IProgressListener.NOOP, GenerateOptions.NONE);
    }

    /**
     * @throws ConfigException when the root has no workspace file or Bazel cannot be run
     */
    public GeneratedConfig generate(Path projectRoot, IProgressListener listener) throws ConfigException
    {
        return generate(projectRoot, projectRoot, listener, GenerateOptions.NONE);
    }

    /**
     * @throws ConfigException when the root has no workspace file or Bazel cannot be run
     */
    public GeneratedConfig generate(Path projectRoot, Path configDir, IProgressListener listener)
            throws ConfigException
    {
        return generate(projectRoot, configDir, listener, GenerateOptions.NONE);
    }

    /**
     * The workspace is read from projectRoot; the model paths are written relative to configDir,
     * which holds zugel.json.
     *
     * @throws ConfigException when the root has no workspace file or Bazel cannot be run
     */
    public GeneratedConfig generate(Path projectRoot, Path configDir, IProgressListener listener,
            GenerateOptions options) throws ConfigException
    {
        // Both paths are made absolute and normalized so that the later startsWith and relativize
        // checks compare paths of the same form.
        final Path root = projectRoot.toAbsolutePath().normalize();
        final Path absConfigDir = configDir.toAbsolutePath().normalize();
        if (!isBazelProject(root))
        {
            throw new ConfigException("No Bazel workspace file (MODULE.bazel, WORKSPACE or WORKSPACE.bazel) found at " + root + ".");
        }
        final List<String> warnings = new ArrayList<>();
        // The filter stored in the config directory is combined with the caller's options; it is
        // only applied in assemble, after every Bazel run has finished.
        final ModuleFilter filter = GeneratorSupport.readModuleFilter(absConfigDir).with(options);
        // The staging directory must exist before writeQueryExpression and extractScript write
        // into it, so it is created ahead of the first command.
        final Path staging = absConfigDir.resolve(STAGING_DIR);
        createStaging(staging);
        try
        {
            // Only this first query is fatal on a nonzero exit; the later runs turn a failure into
            // a warning. The cquery labels decide what gets built, and the build must finish
            // before assemble looks for files under bazel-bin and for source jars.
            final List<BazelTarget> targets = queryTargets(root, absConfigDir, listener, warnings);
            final Map<String, JavaInfo> javaInfo = queryJavaInfo(root, absConfigDir, listener, warnings);
            buildJavaTargets(root, absConfigDir, javaInfo.keySet(), listener, warnings);
            final String javaRelease = queryJavaRelease(root, absConfigDir, listener, warnings);
            return assemble(root, absConfigDir, targets, javaInfo, javaRelease, filter, warnings);
        }
        finally
        {
            // Runs after success and after any ConfigException alike, so no Bazel server outlives
            // a generate call.
            shutdownDaemon(root);
        }
    }

    /**
     * True when the directory carries a Bazel workspace file.
     */
    public static boolean isBazelProject(Path root)
    {
        // Only regular files count: a directory named WORKSPACE does not make the root a Bazel
        // project.
        return Stream.of("MODULE.bazel", "WORKSPACE", "WORKSPACE.bazel").anyMatch(name -> Files.isRegularFile(root.resolve(name)));
    }

    /** One rule with the attributes the model is built from. */
    private record BazelTarget(String label, String ruleClass, List<String> srcs, List<String> deps)
    {
        /**
         * Skips the first two characters and stops at the colon, so '//a/b:c' gives 'a/b'; a label
         * without a colon gives an empty package path.
         */
        String packagePath()
        {
            final int colon = label.indexOf(':');
            return colon < 0 ? "" : label.substring(2, colon);
        }
    }

    /** What one java target reports through its JavaInfo provider. */
    private record JavaInfo(
            List<String> sourceJars,
            /** Compile jars this target's own actions produced: kept off every module's classpath. */
            List<String> ownJars,
            List<String> classpath)
    {}

    /**
     * Reads the target graph with one loading-phase query.
     */
    private List<BazelTarget> queryTargets(Path root, Path configDir, IProgressListener listener, List<String> warnings)
            throws ConfigException
    {
        final Path output = configDir.resolve(QUERY_FILE);
        // The query runs in the workspace root with streamed_jsonproto output, one JSON object per
        // line, redirected into QUERY_FILE under the config directory.
        final Path expression = writeQueryExpression(configDir);
        listener.progress("Reading the Bazel target graph (loading phase only, no build)", 0, -1);
        run(root, List.of(m_bazel, "query", "--query_file=" + expression, "--output=streamed_jsonproto"), output,
                listener, warnings, true);

        final List<BazelTarget> targets = new ArrayList<>();
        final ObjectMapper json = new ObjectMapper();
        try (Stream<String> lines = Files.lines(output, StandardCharsets.UTF_8))
        {
            // The stream is turned into an Iterable so that the checked IOException thrown by
            // readTree can leave the loop, which a lambda body could not do.
            for (String line : (Iterable<String>) lines.filter(l -> !l.isBlank())::iterator)
            {
                // Records that carry no 'rule' object are skipped; only rules become BazelTarget
                // entries.
                final JsonNode rule = json.readTree(line).get("rule");
                if (rule == null)
                {
                    continue;
                }
                // Exports are appended to deps, so a target depending on an exporting target also
                // reaches the exported targets when module edges are walked.
                targets.add(new BazelTarget(normalizeLabel(rule.get("name").asText()), rule.get("ruleClass").asText(),
                        attribute(rule, "srcs"), concat(attribute(rule, "deps"), attribute(rule, "exports"))));
            }
        }
        catch (IOException e)
        {
            throw new ConfigException("Failed to read the Bazel query output " + output + ": " + e.getMessage(), e);
        }
        // An empty result ends generation here, before the slower cquery and build are started.
        if (targets.isEmpty())
        {
            throw new ConfigException("bazel query returned no rules under " + root
                    + " — is this workspace's root the directory the server was pointed at?");
        }
        return targets;
    }

    private Map<String, JavaInfo> queryJavaInfo(Path root, Path configDir, IProgressListener listener,
            List<String> warnings) throws ConfigException
    {
        // The cquery is not fatal: its BazelRun is kept only to explain, through nothingAnalyzed,
        // why no java target came out of it.
        final Path script = extractScript(configDir, JAVA_INFO_SCRIPT);
        final Path output = configDir.resolve(CQUERY_FILE);
        listener.progress("Analyzing java targets (source jars and compile classpaths)", 0, -1);
        // keep_going: one broken target must not withhold the information about all the others.
        final BazelRun cquery = run(root, List.of(m_bazel, "cquery", "//...", "--keep_going", "--output=starlark",
                "--starlark:file=" + script), output, listener, warnings, false);

        final Map<String, JavaInfo> byLabel = new LinkedHashMap<>();
        try (Stream<String> lines = Files.lines(output, StandardCharsets.UTF_8))
        {
            for (String line : (Iterable<String>) lines.filter(l -> !l.isBlank())::iterator)
            {
                // The limit -1 keeps trailing empty fields, so a line whose classpath is empty
                // still splits into four fields; lines of any other shape are ignored.
                final String[] fields = line.split("\t", -1);
                if (fields.length != 4)
                {
                    continue;
                }
                // When a label appears twice, the later line replaces the earlier one; the
                // insertion order becomes the order of the target list that buildJavaTargets
                // writes.
                byLabel.put(normalizeLabel(fields[0]), new JavaInfo(split(fields[1]), split(fields[2]), split(fields[3])));
            }
        }
        catch (IOException e)
        {
            throw new ConfigException("Failed to read the Bazel cquery output " + output + ": " + e.getMessage(), e);
        }
        // With no java target at all nothing could be assembled, so the failure is reported with
        // the cquery's outcome rather than as an empty configuration.
        if (byLabel.isEmpty())
        {
            throw new ConfigException(nothingAnalyzed(root, script, cquery));
        }
        return byLabel;
    }

    /**
     * Tells a successful analysis that found no JavaInfo provider apart from a failed cquery
     * that never reached the extraction.
     */
    private static String nothingAnalyzed(Path root, Path script, BazelRun cquery)
    {
        // A zero exit means the script ran but matched nothing; only a failed run carries stderr
        // lines and a command worth showing.
        if (!cquery.failed())
        {
            return "No java targets found in " + root + " — bazel cquery analyzed this workspace successfully"
                    + " but no target carries a JavaInfo provider. If this workspace does build java, its"
                    + " rules_java version may spell the provider differently; the extraction script is at "
                    + script + ".";
        }
        // The kept stderr lines are indented by two spaces and placed after the explanation; with
        // none kept the section is left out entirely.
        final String said = cquery.stderrTail().isEmpty() ? ""
                : "\nBazel's last output was:\n  " + String.join("\n  ", cquery.stderrTail());
        return "No java targets could be analyzed in " + root + " — " + cquery.failure()
                + ", so nothing reached the JavaInfo extraction. This is a Bazel failure, not a workspace"
                + " without java: fix what it reports below and call generate_config again. (A missing"
                + " external dependency is the usual cause; on Windows, rules_jvm_external needs BAZEL_SH"
                + " pointing at a bash, e.g. Git Bash.)" + said + "\nRun it yourself to see all of it:\n"
                + cquery.manual();
    }

    /**
     * Builds every java target with the _source_jars output group requested, so that generated
     * sources and classpath jars exist on disk; --keep_going builds the rest when one target fails.
     */
    private void buildJavaTargets(Path root, Path configDir, Set<String> labels, IProgressListener listener,
            List<String> warnings) throws ConfigException
    {
        // The labels go one per line into a file read through --target_pattern_file, so the
        // command line stays the same length however many targets are built.
        final Path targetList = configDir.resolve(TARGET_LIST_FILE);
        try
        {
            // Files.write replaces the list of an earlier run, so only this run's cquery labels
            // are built.
            Files.write(targetList, labels, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new ConfigException("Failed to write " + targetList + ": " + e.getMessage(), e);
        }
        listener.progress("Building " + labels.size() + " java target(s) — generated sources and classpath"
                + " jars do not exist until Bazel produces them", 0, -1);
        // stdout is discarded; stderr still reaches the listener so the build is visible while it runs.
        run(root, List.of(m_bazel, "build", "--target_pattern_file=" + targetList, "--output_groups=+_source_jars",
                "--keep_going"), null, listener, warnings, false);
    }

    private String queryJavaRelease(Path root, Path configDir, IProgressListener listener, List<String> warnings)
    {
        // Every failure in this method ends in DEFAULT_JAVA_RELEASE with a warning;
        // ConfigException can come from extractScript or from a launch failure in run, since the
        // run itself is not fatal.
        final Path output = configDir.resolve(RELEASE_FILE);
        try
        {
            final Path script = extractScript(configDir, JAVA_RELEASE_SCRIPT);
            run(root, List.of(m_bazel, "cquery", TOOLCHAIN_TARGET, "--output=starlark",
                    "--starlark:file=" + script), output, listener, warnings, false);
            final List<String> versions;
            try (Stream<String> lines = Files.lines(output, StandardCharsets.UTF_8))
            {
                // Lines are stripped, blank ones dropped and duplicates removed, so a toolchain
                // printing '17' twice yields one entry and no mixed-levels warning.
                versions = lines.map(String::strip).filter(l -> !l.isEmpty()).distinct().toList();
            }
            // With several levels reported, the highest wins and a warning names them all.
            final String best = versions.stream().max(Comparator.comparingInt(BazelConfigGenerator::numericRelease))
                    .orElse(null);
            // The highest numericRelease wins: for ['11', '17'] it returns '17' with a warning
            // naming both. A list with no parseable level, such as one whose entries give 0, falls
            // through to the default.
            if (best != null && numericRelease(best) > 0)
            {
                if (versions.size() > 1)
                {
                    warnings.add("Bazel reports mixed java language levels " + versions + " — using " + best
                            + ".");
                }
                return best;
            }
        }
        catch (ConfigException | IOException e)
        {
            warnings.add("Could not read the java language level from the Bazel toolchain ("
                    + e.getMessage() + ").");
        }
        warnings.add("Defaulting javaRelease to " + DEFAULT_JAVA_RELEASE + " — set it by hand in zugel.json"
                + " if this workspace compiles at another level.");
        return DEFAULT_JAVA_RELEASE;
    }

    /**
     * Best effort: the generated config does not depend on the daemon being gone.
     */
    private void shutdownDaemon(Path root)
    {
        // Output and errors are discarded and the wait ends after two minutes whether or not the
        // shutdown completed; waitFor's result is not used.
        try
        {
            new ProcessBuilder(List.of(m_bazel, "shutdown")).directory(root.toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor(2, TimeUnit.MINUTES);
        }
        catch (IOException ignored)
        {
            // No bazel to shut down.
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @throws ConfigException when fatal or when the command could not be launched at all
     */
    private BazelRun run(Path root, List<String> command, Path output, IProgressListener listener, List<String> warnings,
            boolean fatal) throws ConfigException
    {
        // failure stays null only for a zero exit code; otherwise it holds the text that becomes
        // either the exception message or the start of a warning.
        final String failure;
        final List<String> stderrTail;
        try
        {
            final ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile());
            // Redirect.to replaces any content left in the file by an earlier run; stdout goes
            // straight to disk and is never read through a pipe.
            builder.redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD
                    : ProcessBuilder.Redirect.to(output.toFile()));
            final Process process = builder.start();
            final Deque<String> tail = new ArrayDeque<>();
            // stderr is read on its own thread while this one waits, so Bazel never stalls on a
            // full pipe and the listener sees its output as it arrives.
            final Thread drain = drainToListener(process.getErrorStream(), listener, tail);
            if (!process.waitFor(BAZEL_TIMEOUT_MINUTES, TimeUnit.MINUTES))
            {
                // On timeout the drain thread is not joined; the tail holds whatever it had
                // collected by then.
                process.destroyForcibly();
                failure = "bazel timed out after " + BAZEL_TIMEOUT_MINUTES + " minutes";
            }
            else
            {
                // The process is done; join the drain so the stderr tail is complete,
                // or it can end up empty while the run fails.
                drain.join(TimeUnit.SECONDS.toMillis(10));
                failure = process.exitValue() == 0 ? null : "bazel exited with code " + process.exitValue();
            }
            // The drain thread may still be appending, after a join that gave up after ten seconds
            // or after a timeout, so the copy is taken under the same lock the thread uses.
            synchronized (tail)
            {
                stderrTail = List.copyOf(tail);
            }
        }
        catch (IOException e)
        {
            // A launch failure is thrown whatever fatal says, because no later step can work
            // without a runnable executable.
            throw new ConfigException("Could not run '" + m_bazel + "': " + e.getMessage()
                    + ". Install Bazel — 'brew install bazelisk' on macOS, or see"
                    + " https://bazel.build/install — and call generate_config again. Bazelisk is the form to"
                    + " install: it reads the workspace's own .bazelversion and runs that release, which a"
                    + " fixed bazel binary cannot.", e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ConfigException("Interrupted while waiting for Bazel.", e);
        }
        catch (RuntimeException e)
        {
            // Wraps unchecked exceptions from starting the process and adds the command as it
            // would be typed by hand.
            throw new ConfigException("Could not launch '" + m_bazel + "': " + e
                    + ". This is a defect in the server, not a problem with your workspace — the command it"
                    + " tried to run was:\n" + GeneratorSupport.manualCommand(root, command), e);
        }
        // The manual command is computed once and shared by the exception, the warning and the
        // caller, who may use it in nothingAnalyzed.
        final BazelRun result = new BazelRun(failure, stderrTail, GeneratorSupport.manualCommand(root, command));
        if (failure == null)
        {
            return result;
        }
        // A fatal failure ends generation; a non-fatal one adds a warning naming the command and
        // returns the result so the caller can still read its output file.
        if (fatal)
        {
            throw new ConfigException(failure + ".\nCommon cause: this server process lacks your build"
                    + " environment (a toolchain the workspace pins, a --config kept in a user-level"
                    + " .bazelrc, or no network for a first fetch). Run this in your shell, then call"
                    + " generate_config again:\n" + result.manual());
        }
        warnings.add(failure + " for '" + String.join(" ", command)
                + "'. The configuration below is what could still be extracted; generated sources or"
                + " classpath entries of the failing targets may be missing. Run it yourself to see why:\n"
                + result.manual());
        return result;
    }

    /** The outcome of one run: the failure, if any, the last stderr lines, and the command to rerun by hand. */
    private record BazelRun(String failure, List<String> stderrTail, String manual)
    {
        /**
         * A run counts as failed whenever failure is set, which covers both a nonzero exit and a
         * timeout.
         */
        boolean failed()
        {
            return failure != null;
        }
    }

    /**
     * Forwards everything bazel writes to stderr to the listener and keeps its last lines for
     * error messages. The thread ends once the stream closes.
     */
    private static Thread drainToListener(InputStream stderr, IProgressListener listener, Deque<String> tail)
    {
        final Thread thread = new Thread(() ->
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stderr, StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (!line.isBlank())
                    {
                        listener.progress("[bazel] " + line.strip(), 0, -1);
                        synchronized (tail)
                        {
                            tail.addLast(line.strip());
                            while (tail.size() > STDERR_TAIL_LINES)
                            {
                                tail.removeFirst();
                            }
                        }
                    }
                }
            }
            catch (IOException ignored)
            {
                // The stream closed underneath read().
            }
        }, "bazel-stderr");
        // As a daemon thread it cannot keep the JVM alive if the stream stays open.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void createStaging(Path staging) throws ConfigException
    {
        try
        {
            // createDirectories does not fail when the directory already exists, so repeated runs
            // reuse the same staging directory.
            Files.createDirectories(staging);
        }
        catch (IOException e)
        {
            throw new ConfigException("Failed to create " + staging + ": " + e.getMessage(), e);
        }
    }

    private Path writeQueryExpression(Path configDir) throws ConfigException
    {
        final Path file = configDir.resolve(QUERY_EXPRESSION_FILE);
        try
        {
            // Written afresh on every run, replacing an earlier file.
            Files.writeString(file, TARGET_QUERY, StandardCharsets.UTF_8);
            return file;
        }
        catch (IOException e)
        {
            throw new ConfigException("Failed to write " + file + ": " + e.getMessage(), e);
        }
    }

    private Path extractScript(Path configDir, String resource) throws ConfigException
    {
        // The resource name without its leading '/' becomes the file name inside the staging
        // directory.
        final Path target = configDir.resolve(STAGING_DIR).resolve(resource.substring(1));
        try (InputStream in = BazelConfigGenerator.class.getResourceAsStream(resource))
        {
            if (in == null)
            {
                // Thrown inside the try but not an IOException, so it passes the catch below and
                // reaches the caller unchanged.
                throw new ConfigException("Missing classpath resource " + resource);
            }
            Files.write(target, in.readAllBytes());
            return target;
        }
        catch (IOException e)
        {
            throw new ConfigException("Failed to write " + target + ": " + e.getMessage(), e);
        }
    }

    /**
     * A directory that becomes a root, and the labels that contributed it. The labels decide which
     * module owns a generated root and which jars its module's classpath lists.
     */
    private static final class SourceRoot
    {
        /**
         * Also the key of the roots map; it is an absolute path because every root derives from
         * the normalized workspace or config directory.
         */
        private final Path directory;
        /**
         * Decided by whichever file or jar first created this root; a later contributor does not
         * change it.
         */
        private final boolean generated;
        /**
         * Insertion-ordered: attachGeneratedRoots takes the first label as the generated root's
         * owner target, and moduleClasspath and invert walk these labels.
         */
        private final Set<String> targets = new LinkedHashSet<>();

        SourceRoot(Path directory, boolean generated)
        {
            this.directory = directory;
            this.generated = generated;
        }
    }

    private GeneratedConfig assemble(Path root, Path configDir, List<BazelTarget> targets,
            Map<String, JavaInfo> javaInfo, String javaRelease, ModuleFilter filter, List<String> warnings)
            throws ConfigException
    {
        // A label that occurs twice keeps the later BazelTarget here, while the loop below still
        // walks both entries of the list.
        final Map<String, BazelTarget> byLabel = new LinkedHashMap<>();
        targets.forEach(bazelTarget -> byLabel.put(bazelTarget.label(), bazelTarget));

        // A TreeMap keeps roots sorted by path, so module order, warnings and output are the same
        // from run to run.
        final Map<Path, SourceRoot> roots = new TreeMap<>();
        // Only targets whose java files produced a root are recorded; addGeneratedRoots falls back
        // to JavaInfo source jars only for targets missing from this set.
        final Set<String> targetsWithSources = new HashSet<>();
        for (BazelTarget target : targets)
        {
            for (String src : target.srcs())
            {
                // Only .java sources yield hand-written roots here; .srcjar and .jar sources are
                // handled by addGeneratedRoots.
                if (!src.endsWith(".java"))
                {
                    continue;
                }
                // labelToPath turns '//a/b:C.java' into 'a/b/C.java'; a file found at neither the
                // workspace path nor the bazel-bin path is skipped silently.
                Path file = root.resolve(labelToPath(src));
                if (!Files.isRegularFile(file))
                {
                    // Generated java sources live under bazel-bin.
                    file = root.resolve("bazel-bin").resolve(labelToPath(src));
                    if (!Files.isRegularFile(file))
                    {
                        continue;
                    }
                }
                final Path derived = sourceRootOf(file, warnings);
                if (derived != null)
                {
                    // A root lying outside the workspace or under the bazel-bin link counts as
                    // generated; Path.startsWith compares whole segments, so this needs no
                    // resolving of the link.
                    final boolean generated = !derived.startsWith(root) || derived.startsWith(root.resolve("bazel-bin"));
                    roots.computeIfAbsent(derived, dir -> new SourceRoot(dir, generated)).targets.add(target.label());
                    targetsWithSources.add(target.label());
                }
            }
        }

        // Generated roots join the same map before the emptiness check, so a workspace whose java
        // code is all generated still produces modules.
        addGeneratedRoots(root, configDir, targets, javaInfo, targetsWithSources, roots, warnings);

        if (roots.isEmpty())
        {
            throw new ConfigException(
                    "No java source roots could be derived from the Bazel workspace at " + root
                    + " — every java target either has no sources or none that exist on disk.");
        }
        // Only warns: both nested roots stay in the model.
        warnNestedRoots(root, roots, warnings);

        final Map<Path, String> nameByRoot = moduleNames(root, roots, byLabel, warnings);
        // Maps each label to the roots it contributed, which is how moduleEdges finds the modules
        // a target belongs to.
        final Map<String, Set<Path>> rootsByTarget = invert(roots);

        final Map<String, List<SourceRoot>> byModule = new LinkedHashMap<>();
        for (SourceRoot source : roots.values())
        {
            // Several roots can share one name, since generated roots take their owner's name, so
            // a module's list may hold hand-written and generated roots together.
            byModule.computeIfAbsent(nameByRoot.get(source.directory), moduleName -> new ArrayList<>()).add(source);
        }

        // Edges and classpaths are computed for every module before the filter runs; references to
        // removed modules are dropped later by dropFilteredReferences.
        final Map<String, Set<String>> dependsOn = moduleEdges(byLabel, rootsByTarget, nameByRoot);
        final Map<String, Set<String>> classpath =
                moduleClasspath(root, configDir, byModule, javaInfo, warnings);

        final List<String> kept = new ArrayList<>();
        final ObjectMapper json = new ObjectMapper();
        final ArrayNode modules = json.createArrayNode();
        for (Map.Entry<String, List<SourceRoot>> entry : byModule.entrySet())
        {
            final String name = entry.getKey();
            // A null reason keeps the module; a rejected module gets a warning and no node, and
            // its name stays out of kept.
            final String rejection = filter.rejectionReason(name);
            if (rejection != null)
            {
                warnings.add("Left out module '" + name + "': " + rejection + ".");
                continue;
            }
            kept.add(name);
            modules.add(assembleModule(json, root, configDir, name, entry.getValue(),
                    dependsOn.getOrDefault(name, Set.of()),
                    classpath.getOrDefault(name, Set.of()), warnings));
        }
        if (kept.isEmpty())
        {
            throw new ConfigException("No modules left under " + root + " after " + filter.describe()
                    + " — widen the includes, or clear entries with the removeModulePatterns argument.");
        }
        // Must follow the filter loop, since only then does kept name every surviving module.
        dropFilteredReferences(modules, kept);

        final ObjectNode projectNode = json.createObjectNode();
        projectNode.put("javaRelease", javaRelease);
        projectNode.set("modules", modules);

        // Added on every successful assembly, whatever the classpaths contain.
        warnings.add("Bazel classpath entries point into 'bazel-out', whose path names the host"
                + " platform and compilation mode, so this zugel.json is machine-specific — re-run"
                + " generate_config after a 'bazel clean' or on another machine rather than committing it."
                + " Add '" + STAGING_DIR + "/' to .gitignore: unpacked generated sources live there.");
        // The merge is given the kept names and the filter, and its configFile and added and
        // removed module lists feed the returned GeneratedConfig.
        final GeneratorSupport.Merge merge =
                GeneratorSupport.mergeProjectSection(configDir, projectNode, kept, filter, "java");
        return new GeneratedConfig(merge.configFile(), kept, merge.addedModules(), merge.removedModules(),
                filter.includes(), filter.excludes(), warnings);
    }

    // ==================== Generated code ====================

    /**
     * Unpacks source jars into the staging directory and adds each as a generated root: the jars a
     * target names in its srcs, or, for a target without java sources of its own, the source jars its
     * JavaInfo reports. Each jar is unpacked once, however many targets name it.
     */
    private void addGeneratedRoots(Path root, Path configDir, List<BazelTarget> targets,
            Map<String, JavaInfo> javaInfo, Set<String> targetsWithSources, Map<Path, SourceRoot> roots,
            List<String> warnings)
    {
        // Maps each normalized jar path to its unpacked directory, or to null when unpacking
        // failed or found no java files. containsKey tells an untried jar from a failed one, so a
        // bad jar is tried and warned about only once.
        final Map<Path, Path> unpackedByJar = new LinkedHashMap<>();
        for (BazelTarget target : targets)
        {
            final List<String> jars = new ArrayList<>();
            for (String src : target.srcs())
            {
                if (src.endsWith(".srcjar") || src.endsWith(".jar"))
                {
                    // Jar sources are looked up under bazel-bin: '//gen:api.srcjar' becomes
                    // 'bazel-bin/gen/api.srcjar'.
                    jars.add("bazel-bin/" + labelToPath(src));
                }
            }
            // The JavaInfo fallback applies only to a target with neither jar sources nor a root
            // from its own java files, so a target's generated sources are not counted twice.
            if (jars.isEmpty() && !targetsWithSources.contains(target.label()))
            {
                final JavaInfo info = javaInfo.get(target.label());
                if (info != null)
                {
                    // Source jar paths from the cquery are resolved against the workspace root
                    // below, like the bazel-bin paths built above.
                    jars.addAll(info.sourceJars());
                }
            }
            for (String jar : jars)
            {
                final Path source = root.resolve(jar).normalize();
                Path unpacked = unpackedByJar.get(source);
                if (unpacked == null)
                {
                    if (unpackedByJar.containsKey(source))
                    {
                        continue;
                    }
                    // The staging directory derives from the jar string as written, not from the
                    // normalized path, and the first target naming the jar is the one warnings
                    // mention.
                    unpacked = unpack(root, configDir, target.label(), stagingPathOf(jar), source, warnings);
                    unpackedByJar.put(source, unpacked);
                }
                if (unpacked != null)
                {
                    // Later targets that name an already unpacked jar are added to that root's
                    // labels instead of unpacking it again.
                    roots.computeIfAbsent(unpacked, dir -> new SourceRoot(dir, true)).targets.add(target.label());
                }
            }
        }
    }

    private Path unpack(Path root, Path configDir, String label, String stagingPath, Path jar, List<String> warnings)
    {
        if (!Files.isRegularFile(jar))
        {
            // A missing jar returns null without touching the staging directory, so files of an
            // earlier run under that staging path are left as they were.
            warnings.add("Source jar '" + displayPath(root, jar) + "' of " + label
                    + " does not exist — its generated code is not in the model. It usually means that"
                    + " target failed to build.");
            return null;
        }
        // Cleared first so files of an earlier run do not linger.
        final Path target = configDir.resolve(GENERATED_SOURCES_DIR).resolve(stagingPath);
        int written = 0;
        try
        {
            // Deleting first guarantees the directory holds only files of this jar.
            deleteRecursively(target);
            Files.createDirectories(target);
            try (ZipFile zip = new ZipFile(jar.toFile()))
            {
                final Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements())
                {
                    final ZipEntry entry = entries.nextElement();
                    // Only .java entries are extracted; resources, class files and directory
                    // entries are skipped.
                    if (entry.isDirectory() || !entry.getName().endsWith(".java"))
                    {
                        continue;
                    }
                    // normalize collapses '..' segments, so the startsWith check below sees where
                    // the entry would really be written.
                    final Path file = target.resolve(entry.getName()).normalize();
                    if (!file.startsWith(target))
                    {
                        continue; // A malformed entry escaping the root must not be written.
                    }
                    Files.createDirectories(file.getParent());
                    try (InputStream in = zip.getInputStream(entry))
                    {
                        // An entry whose name repeats overwrites the file written earlier, and it
                        // is counted again.
                        Files.write(file, in.readAllBytes());
                    }
                    written++;
                }
            }
        }
        catch (IOException e)
        {
            warnings.add("Failed to unpack the generated sources of " + label + " (" + jar + "): "
                    + e.getMessage());
            return null;
        }
        // The directory becomes a root only if at least one java file was written; otherwise it is
        // removed and null tells the caller there is nothing to add.
        if (written > 0)
        {
            return target;
        }
        try
        {
            deleteRecursively(target);
        }
        catch (IOException ignored)
        {
            // An empty directory behind costs nothing.
        }
        return null;
    }

    // ==================== Labels and source roots ====================

    /**
     * The directory whose subtree holds the whole package: derived by walking up from the file's
     * own directory for as many steps as the declared package has segments. Without a package
     * clause the file's own directory is the root.
     */
    private static Path sourceRootOf(Path file, List<String> warnings)
    {
        // For '/ws/src/main/java/com/acme/Foo.java' declaring 'com.acme', the walk matches 'acme'
        // then 'com' and returns '/ws/src/main/java'. The root package and unreadable files both
        // come back as null here, so the parent directory is used.
        final String declared = declaredPackage(file);
        if (declared == null)
        {
            return file.getParent();
        }
        Path directory = file.getParent();
        // Segments are matched from the last one backwards, each against the name of the current
        // directory before stepping to its parent.
        String[] segments = declared.split("\\.");
        for (int index = segments.length - 1; index >= 0; index--)
        {
            // A null directory means the walk ran out of parents before the package ran out of
            // segments, which is treated like a mismatch.
            if (directory == null || !segments[index].equals(directory.getFileName().toString()))
            {
                // The directory layout does not mirror the package, so no root can be derived from it.
                warnings.add("Skipped '" + file + "': it declares package '" + declared
                        + "', which its directory does not mirror, so no source root can be derived from it.");
                return null;
            }
            directory = directory.getParent();
        }
        return directory;
    }

    private static String declaredPackage(Path file)
    {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            String line;
            // The first matching line wins, and no more than PACKAGE_SCAN_LINES lines are read.
            for (int count = 0; count < PACKAGE_SCAN_LINES && (line = reader.readLine()) != null; count++)
            {
                final Matcher matcher = PACKAGE_DECLARATION.matcher(line);
                if (matcher.find())
                {
                    // Removes the whitespace the pattern permits around dots, so the result splits
                    // cleanly on '.'.
                    return matcher.group(1).replaceAll("\\s", "");
                }
            }
        }
        catch (IOException ignored)
        {
            // Unreadable means no package clause could be seen either.
        }
        return null;
    }

    // ==================== Modules ====================

    /**
     * Names each hand-written root by its short name; roots whose short names collide get their
     * full path, joined by '-', instead. Generated roots are then attached to an owner.
     */
    private Map<Path, String> moduleNames(Path root, Map<Path, SourceRoot> roots, Map<String, BazelTarget> byLabel,
            List<String> warnings)
    {
        // Only hand-written roots are named here. byName groups roots by short name, and full
        // holds the collision fallback, the display path with '/' turned into '-'.
        final Map<String, List<Path>> byName = new LinkedHashMap<>();
        final Map<Path, String> full = new LinkedHashMap<>();
        for (SourceRoot source : roots.values())
        {
            if (source.generated)
            {
                continue;
            }
            full.put(source.directory, displayPath(root, source.directory).replace('/', '-'));
            byName.computeIfAbsent(shortName(root, source.directory), name -> new ArrayList<>()).add(source.directory);
        }
        final Map<Path, String> names = new LinkedHashMap<>();
        for (Map.Entry<String, List<Path>> entry : byName.entrySet())
        {
            // A unique short name is used as is; on a collision every root in the group takes its
            // full name, e.g. 'foo/java' and 'foo/src/java' both shorten to 'foo' and become
            // 'foo-java' and 'foo-src-java'.
            if (entry.getValue().size() == 1)
            {
                names.put(entry.getValue().getFirst(), entry.getKey());
                continue;
            }
            for (Path directory : entry.getValue())
            {
                names.put(directory, full.get(directory));
                warnings.add("Module name '" + entry.getKey() + "' is not unique — using '" + full.get(directory)
                        + "' for " + displayPath(root, directory) + ".");
            }
        }
        // Runs after hand-written names are settled, so generated roots can reuse them.
        attachGeneratedRoots(root, roots, byLabel, names, warnings);
        return names;
    }

    /**
     * A generated root joins the module of a hand-written root of the same target, else the first
     * module under the target's package, else it forms a module of its own.
     */
    private void attachGeneratedRoots(Path root, Map<Path, SourceRoot> roots, Map<String, BazelTarget> byLabel,
            Map<Path, String> names, List<String> warnings)
    {
        // Shallowest first, then by path text, so both the target lookup and the package fallback
        // pick the same root on every run.
        final List<Path> handWritten = roots.values().stream().filter(sourceRoot -> !sourceRoot.generated)
                .map(sourceRoot -> sourceRoot.directory)
                .sorted(Comparator.comparingInt(Path::getNameCount).thenComparing(Path::toString)).toList();
        // Sorted so that, for a target reaching several hand-written roots, the shallowest root wins.
        final Map<String, Path> handWrittenByTarget = new LinkedHashMap<>();
        handWritten.forEach(directory -> roots.get(directory).targets
                .forEach(label -> handWrittenByTarget.putIfAbsent(label, directory)));
        for (SourceRoot source : roots.values())
        {
            if (!source.generated)
            {
                continue;
            }
            // Every SourceRoot gets a label when it is created, so the first label always exists;
            // it alone decides the owner.
            final String label = source.targets.iterator().next();
            // For a target with no hand-written root the lookup key is null, which yields no name
            // and moves on to the package fallback.
            String owner = names.get(handWrittenByTarget.get(label));
            if (owner == null)
            {
                final BazelTarget target = byLabel.get(label);
                final String packagePath = target == null ? "" : target.packagePath();
                // Picks the first hand-written root that lies inside the target's package; for
                // package 'svc', the root 'svc/src/main/java' matches but 'svc2/java' does not.
                owner = packagePath.isEmpty() ? null : handWritten.stream()
                        .filter(directory -> isUnder(displayPath(root, directory), packagePath))
                        .map(names::get).filter(name -> name != null).findFirst().orElse(null);
            }
            if (owner != null)
            {
                names.put(source.directory, owner);
                continue;
            }
            final BazelTarget target = byLabel.get(label);
            final String packagePath = target == null ? "" : target.packagePath();
            // A standalone module is named after the package, e.g. '//gen/proto:api' gives
            // 'gen-proto'; a label in the root package uses its sanitized name, so '//:api' gives
            // 'api'.
            final String standalone = packagePath.isEmpty() ? labelToStagingPath(label).replace('/', '-')
                    : packagePath.replace('/', '-');
            names.put(source.directory, standalone);
            warnings.add("Generated sources of " + label + " belong to no module with hand-written code"
                    + " — they form the module '" + standalone + "' of their own.");
        }
    }

    private static boolean isUnder(String path, String prefix)
    {
        // Compares whole segments: 'a/b' is under 'a', but 'ab' is not.
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }

    /**
     * The root's path with a trailing 'java' and every 'src' and 'main' segment dropped, joined by
     * '-'; the workspace name when nothing is left.
     */
    private String shortName(Path root, Path directory)
    {
        // 'svc/src/main/java' becomes 'svc' and 'lib/src/test/java' becomes 'lib-test'. The
        // workspace root itself has an empty display path, which leaves no segments and falls back
        // to workspaceName.
        final List<String> segments = new ArrayList<>(List.of(displayPath(root, directory).split("/")));
        if (!segments.isEmpty() && segments.getLast().equals("java"))
        {
            segments.removeLast();
        }
        segments.removeIf(segment -> segment.isEmpty() || segment.equals("src") || segment.equals("main"));
        return segments.isEmpty() ? workspaceName(root) : String.join("-", segments);
    }

    private String workspaceName(Path root)
    {
        final Path module = root.resolve("MODULE.bazel");
        if (Files.isRegularFile(module))
        {
            try
            {
                // Takes the first name = "..." assignment found anywhere in MODULE.bazel; a file
                // without one, or one that cannot be read, falls back to the directory name.
                final Matcher matcher = Pattern.compile("name\\s*=\\s*\"([^\"]+)\"")
                        .matcher(Files.readString(module));
                if (matcher.find())
                {
                    return matcher.group(1);
                }
            }
            catch (IOException ignored)
            {
                // Fall back to the directory name.
            }
        }
        return root.getFileName().toString();
    }

    /**
     * Module dependencies derived from the targets' deps. Resolved sets are shared across the walk
     * so diamond dependencies are not walked twice.
     */
    private Map<String, Set<String>> moduleEdges(Map<String, BazelTarget> byLabel,
            Map<String, Set<Path>> rootsByTarget, Map<Path, String> nameByRoot)
    {
        // resolved is shared by all targets so a dependency's modules are computed once, while
        // each top-level dep starts a fresh visiting stack.
        final Map<String, Set<String>> resolved = new HashMap<>();
        final Map<String, Set<String>> edges = new LinkedHashMap<>();
        for (BazelTarget target : byLabel.values())
        {
            // A target that contributed no sources adds no edges of its own, though modulesOf may
            // still pass through it.
            final Set<String> mine = ownModules(target.label(), rootsByTarget, nameByRoot);
            if (mine.isEmpty())
            {
                continue;
            }
            for (String dep : target.deps())
            {
                for (String theirs : modulesOf(normalizeLabel(dep), byLabel, rootsByTarget, nameByRoot, resolved,
                        new ArrayDeque<>()))
                {
                    for (String module : mine)
                    {
                        // Self-edges are dropped: a target depending on another target of its own
                        // module adds nothing.
                        if (!module.equals(theirs))
                        {
                            edges.computeIfAbsent(module, name -> new LinkedHashSet<>()).add(theirs);
                        }
                    }
                }
            }
        }
        return edges;
    }

    private static Set<String> ownModules(String label, Map<String, Set<Path>> rootsByTarget,
            Map<Path, String> nameByRoot)
    {
        final Set<String> own = new LinkedHashSet<>();
        // Roots without a name are skipped, so the result may be empty even for a target that has
        // roots.
        for (Path root : rootsByTarget.getOrDefault(label, Set.of()))
        {
            final String name = nameByRoot.get(root);
            if (name != null)
            {
                own.add(name);
            }
        }
        return own;
    }

    /**
     * The modules a dependency lands in: its own when it contributed sources, otherwise whatever
     * the targets reachable through it contributed, up to the first ones that did.
     */
    private Set<String> modulesOf(String label, Map<String, BazelTarget> byLabel,
            Map<String, Set<Path>> rootsByTarget, Map<Path, String> nameByRoot,
            Map<String, Set<String>> resolved, Deque<String> visiting)
    {
        // If A depends on B, which contributed no sources, and B depends on C in module 'core',
        // then modulesOf(B) is {core}. The walk stops at the first targets that have modules, and
        // a label missing from byLabel, such as an external one, yields an empty set.
        final Set<String> cached = resolved.get(label);
        if (cached != null)
        {
            return cached;
        }
        if (visiting.contains(label))
        {
            // A label already on the current path returns no modules rather than recursing
            // forever.
            return Set.of(); // A cycle is cut here.
        }
        final Set<String> own = ownModules(label, rootsByTarget, nameByRoot);
        boolean complete = true;
        if (own.isEmpty())
        {
            final BazelTarget target = byLabel.get(label);
            if (target != null)
            {
                visiting.push(label);
                for (String dep : target.deps())
                {
                    final String normalized = normalizeLabel(dep);
                    // complete turns false as soon as a direct dep of this label is on the current
                    // path, because that dep's call above returned an empty set.
                    complete &= !visiting.contains(normalized);
                    own.addAll(modulesOf(normalized, byLabel, rootsByTarget, nameByRoot, resolved, visiting));
                }
                visiting.pop();
            }
        }
        // A set built past a cycle cut may be missing modules, so only complete sets are cached.
        if (complete)
        {
            // A cached set is returned as is to later callers, which only read it.
            resolved.put(label, own);
        }
        return own;
    }

    // ==================== Classpaths ====================

    private Map<String, Set<String>> moduleClasspath(Path root, Path configDir,
            Map<String, List<SourceRoot>> byModule, Map<String, JavaInfo> javaInfo, List<String> warnings)
    {
        // covered holds the own jars of every target with a root, filtered modules included; these
        // jars are removed from all classpaths, since their code is already in the model as
        // sources.
        final Set<String> covered = new HashSet<>();
        byModule.values().stream().flatMap(List::stream).flatMap(sourceRoot -> sourceRoot.targets.stream())
                .map(javaInfo::get).filter(info -> info != null)
                .forEach(info -> covered.addAll(info.ownJars()));
        // Computed once, before the loop, so its warning appears at most once.
        final String prefix = classpathPrefix(root, configDir, warnings);
        final Map<String, Set<String>> classpath = new LinkedHashMap<>();
        for (Map.Entry<String, List<SourceRoot>> entry : byModule.entrySet())
        {
            final Set<String> jars = new LinkedHashSet<>();
            for (SourceRoot source : entry.getValue())
            {
                for (String label : source.targets)
                {
                    final JavaInfo info = javaInfo.get(label);
                    if (info == null)
                    {
                        continue;
                    }
                    // The LinkedHashSet drops duplicates that several targets of one module
                    // report, keeping the first occurrence's position.
                    info.classpath().stream().filter(jar -> !covered.contains(jar)).forEach(jar -> jars.add(prefix + jar));
                }
            }
            classpath.put(entry.getKey(), jars);
        }
        return classpath;
    }

    /**
     * The path from the config dir to the workspace root, put in front of the workspace-relative
     * classpath entries; warns when the workspace has no 'bazel-out' for them to resolve through.
     */
    private String classpathPrefix(Path root, Path configDir, List<String> warnings)
    {
        // When zugel.json sits in the workspace root, entries stay workspace-relative, and the
        // bazel-out check is skipped.
        if (root.equals(configDir))
        {
            return "";
        }
        if (!Files.isSymbolicLink(root.resolve("bazel-out")) && !Files.isDirectory(root.resolve("bazel-out")))
        {
            warnings.add("No 'bazel-out' at " + root + " — classpath entries will not resolve. Bazel"
                    + " creates it on the first build; if the workspace sets --symlink_prefix,"
                    + " generate_config cannot follow it.");
        }
        // For config directory '/ws/tools/cfg' and root '/ws', relativize gives '../..' and the
        // prefix is '../../'; backslashes become '/' so the paths read the same on every platform.
        return configDir.relativize(root).toString().replace('\\', '/') + "/";
    }

    private ObjectNode assembleModule(ObjectMapper json, Path root, Path configDir, String name,
            List<SourceRoot> sources, Set<String> dependsOn, Set<String> classpath,
            List<String> warnings)
    {
        final ObjectNode node = json.createObjectNode();
        node.put("name", name);
        final ArrayNode sourceRoots = json.createArrayNode();
        final ArrayNode generatedRoots = json.createArrayNode();
        for (SourceRoot source : sources)
        {
            // relativizeRoot makes each path relative to the config directory; hand-written and
            // generated roots go into separate arrays.
            final String relative = GeneratorSupport.relativizeRoot(root, configDir, source.directory, warnings);
            (source.generated ? generatedRoots : sourceRoots).add(relative);
        }
        node.set("sourceRoots", sourceRoots);
        // generatedSourceRoots and dependsOn are left out when empty, while sourceRoots and
        // classpath are always written, possibly as empty arrays.
        if (!generatedRoots.isEmpty())
        {
            node.set("generatedSourceRoots", generatedRoots);
        }
        final ArrayNode classpathArray = json.createArrayNode();
        classpath.forEach(classpathArray::add);
        node.set("classpath", classpathArray);
        if (!dependsOn.isEmpty())
        {
            final ArrayNode dependsArray = json.createArrayNode();
            dependsOn.forEach(dependsArray::add);
            node.set("dependsOn", dependsArray);
        }
        return node;
    }

    private static void dropFilteredReferences(ArrayNode modules, List<String> kept)
    {
        // Rebuilds each dependsOn array from the names that survived the filter and removes the
        // key when none did, matching assembleModule's habit of omitting an empty list.
        for (JsonNode module : modules)
        {
            final JsonNode deps = module.get("dependsOn");
            if (deps == null)
            {
                continue;
            }
            final ArrayNode filtered = ((ObjectNode) module).arrayNode();
            deps.forEach(dep ->
            {
                if (kept.contains(dep.asText()))
                {
                    filtered.add(dep);
                }
            });
            if (filtered.isEmpty())
            {
                ((ObjectNode) module).remove("dependsOn");
            }
            else
            {
                ((ObjectNode) module).set("dependsOn", filtered);
            }
        }
    }

    private static void warnNestedRoots(Path root, Map<Path, SourceRoot> roots, List<String> warnings)
    {
        // Every ordered pair is checked, so a warning names the inner root and its enclosing one;
        // startsWith compares whole segments, so 'a/bc' is not inside 'a/b'.
        for (Path outer : roots.keySet())
        {
            for (Path inner : roots.keySet())
            {
                if (!outer.equals(inner) && inner.startsWith(outer))
                {
                    warnings.add("Source root '" + displayPath(root, inner) + "' lies inside '"
                            + displayPath(root, outer) + "'. Both are configured, so the files under the"
                            + " inner one are indexed twice; remove one of them by hand or exclude its module.");
                }
            }
        }
    }

    // ==================== Helpers ====================

    private static String labelToPath(String label)
    {
        final String normalized = normalizeLabel(label);
        final int colon = normalized.indexOf(':');
        // The first two characters, '//' after normalizing, are skipped: '//a/b:c/D.java' gives
        // 'a/b/c/D.java', and '//:x.java' gives 'x.java'.
        final String pkg = normalized.substring(2, colon < 0 ? normalized.length() : colon);
        final String name = colon < 0 ? "" : normalized.substring(colon + 1);
        return pkg.isEmpty() ? name : pkg + "/" + name;
    }

    private static String labelToStagingPath(String label)
    {
        // Sanitized so the label path can serve as a directory or module name.
        return sanitize(labelToPath(label));
    }

    /**
     * The jar's path without the first three segments of a bazel-out path and without the
     * extension, made safe as a directory name.
     */
    private static String stagingPathOf(String jar)
    {
        final String[] segments = jar.split("/");
        // The first three segments are dropped only for a bazel-out path with more than three
        // segments: 'bazel-out/cfg/bin/gen/api.srcjar' gives 'gen/api', while
        // 'bazel-bin/gen/api.srcjar' gives 'bazel-bin/gen/api'.
        final int from = segments.length > 3 && segments[0].equals("bazel-out") ? 3 : 0;
        StringBuilder path = new StringBuilder();
        for (int index = from; index < segments.length; index++)
        {
            path.append(path.isEmpty() ? "" : "/")
                    .append(index == segments.length - 1 ? stripExtension(segments[index]) : segments[index]);
        }
        return sanitize(path.toString());
    }

    private static String sanitize(String path)
    {
        // Every character other than letters, digits, '.', '_', '/' and '-' becomes '_', so 'a
        // b+c' gives 'a_b_c'.
        return path.replaceAll("[^A-Za-z0-9._/-]", "_");
    }

    private static String stripExtension(String name)
    {
        // Only the last extension goes: 'api.srcjar' gives 'api', and 'x.tar.gz' gives 'x.tar'.
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Labels of the main repository may be printed as '@@//...'; the prefix is dropped so both
     * spellings match.
     */
    private static String normalizeLabel(String label)
    {
        // Only the main repository form is shortened: '@@//a:b' becomes '//a:b', while labels of
        // other repositories stay as they are.
        return label.startsWith("@@//") ? label.substring(2) : label;
    }

    private static List<String> attribute(JsonNode rule, String name)
    {
        final List<String> values = new ArrayList<>();
        // Only string-list values are collected; if several attributes carry the name, their
        // values are appended in order, and an attribute of another type adds nothing.
        final JsonNode attributes = rule.get("attribute");
        if (attributes != null)
        {
            for (JsonNode attribute : attributes)
            {
                if (name.equals(attribute.get("name").asText()))
                {
                    final JsonNode list = attribute.get("stringListValue");
                    if (list != null)
                    {
                        list.forEach(value -> values.add(value.asText()));
                    }
                }
            }
        }
        return values;
    }

    private static List<String> concat(List<String> first, List<String> second)
    {
        final List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    private static List<String> split(String field)
    {
        // An empty field would otherwise split into a single empty string, so it is mapped to an
        // empty list.
        return field.isEmpty() ? List.of() : List.of(field.split(";"));
    }

    private static Map<String, Set<Path>> invert(Map<Path, SourceRoot> roots)
    {
        final Map<String, Set<Path>> byTarget = new LinkedHashMap<>();
        // A label that contributed several roots maps to all of them, in the sorted order of the
        // roots map.
        roots.forEach((directory, source) -> source.targets
                .forEach(label -> byTarget.computeIfAbsent(label, key -> new LinkedHashSet<>()).add(directory)));
        return byTarget;
    }

    private static String displayPath(Path root, Path directory)
    {
        // Paths inside the workspace come out relative and paths outside it absolute, both with
        // '/' as separator.
        return directory.startsWith(root) ? root.relativize(directory).toString().replace('\\', '/')
                : directory.toString().replace('\\', '/');
    }

    /**
     * The major number, so '17' and '1.8' compare as 17 and 8.
     */
    public static int numericRelease(String release)
    {
        try
        {
            // '1.8' gives 8 and '17' gives 17; text that does not parse, such as '21.0.1', gives
            // 0, which queryJavaRelease treats as no usable level.
            return Integer.parseInt(release.startsWith("1.") ? release.substring(2) : release);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static void deleteRecursively(Path directory) throws IOException
    {
        // A missing directory is not an error, so callers can clear a staging path that was never
        // created.
        if (!Files.exists(directory))
        {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory))
        {
            // Reverse order deletes files and subdirectories before the directories that contain
            // them, which a directory delete requires.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList())
            {
                Files.deleteIfExists(path);
            }
        }
    }
}
