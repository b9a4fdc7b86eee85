/*
 * Turns a `generate_config` request into a call on the tool service and turns the result into a
 * JSON reply. `call` reads up to three optional string arrays from the arguments and packs them
 * into `GenerateOptions`. It then runs `generateConfig` on the injected service and copies each
 * part of the returned `GenerateConfigResult` into a fresh object tree. `inputSchema` and
 * `outputSchema` describe those same inputs and reply fields to the client, and `description`
 * carries the usage text the client reads. The only state is the service passed to the
 * constructor, plus one constant markdown snippet that goes unchanged into every reply.
 */
package com.landavex.mcp.analyzer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landavex.mcp.analyzer.response.GenerateConfigResult;
import com.landavex.mcp.config.shared.ConfigException;
import com.landavex.mcp.config.shared.GenerateOptions;

import java.util.ArrayList;
import java.util.List;

/// The `generate_config` tool — writes `zugel.json` from the project's
/// build files (Maven, Gradle, Bazel, a C# solution or Python `pyproject.toml`s)
/// and reloads the server from it.
public class GenerateConfigTool implements Tool {
  /**
   * The service that every `call` goes through. It is assigned once in the constructor and never
   * reassigned, so a given tool instance always drives the same service and holds no state of its
   * own between calls.
   */
  private final IToolService m_service;

  /// The markdown block offered to the user for their own agent-instructions file.
  private static final String AGENT_INSTRUCTIONS_SNIPPET = "## Architecture rules (enforced by the zugel MCP server)\n\nThis project's design rules live in its .arc files. The `zugel` MCP server parses the             sources, computes the violations and dependency cycles, and is the only thing that can             see them.\n\n- After ANY source change, call `rescan_sources` and confirm the diff shows             `addedViolationsByArcFile` empty and no rise in `componentCyclicity` or `packageCyclicity`.             A green build and green tests do NOT establish this -- they cannot see the             architecture. The task is not done until a rescan says so.\n- Before writing a new dependency across module or package boundaries, call             `check_proposed_dependency`. On a DENIED_* verdict do not write it: find a legal             target, or say so and let me decide.\n- Never edit an .arc file to make a violation go away.\n- For \"who uses X\", \"what breaks if I change X\" or \"why does A depend on B\", call             `query_dependencies` / `trace_dependency` -- not grep. Grep cannot do reverse or             transitive lookups and silently misses usages that arrive via star imports.\n";

  /**
   * Stores the service exactly as given, without checking it. A null service therefore goes
   * unnoticed until the first `call` tries to generate a configuration.
   */
  public GenerateConfigTool(IToolService service) {
    m_service = service;
  }

  /**
   * Reads the argument `name` as a list of texts for `GenerateOptions`. The result keeps the
   * array's order and any duplicates, because `forEach` visits the elements in sequence and
   * nothing filters them.
   */
  private static List<String> strings(JsonNode arguments, String name) {
    // A request may arrive with no arguments object at all. Treating that like an absent key lets
    // a bare `generate_config` call run with no filter edits.
    JsonNode node = arguments == null ? null : arguments.get(name);
    // Both a missing key and an explicit JSON null mean "no entries". So omitting an option and
    // sending null for it behave the same, and neither touches the persisted module filter.
    if (node == null || node.isNull()) {
      return List.of();
    }
    // Any present, non-null value that is not an array is rejected before the service is reached,
    // with a message naming the field. For example, `"includeModules": "com.example.**"` fails
    // here instead of being taken as a one-element list.
    if (!node.isArray()) {
      throw new IllegalArgumentException("'" + name + "' must be an array of strings.");
    }
    List<String> values = new ArrayList<>();
    // Elements are converted with `asText`, so non-string entries are not rejected. For example,
    // `["core", 5]` becomes `["core", "5"]`.
    node.forEach(entry -> values.add(entry.asText()));
    return values;
  }

  /**
   * The name clients invoke this tool by. The texts in `description`, in the note built in `call`
   * and in `AGENT_INSTRUCTIONS_SNIPPET` refer to tools by such names, so a rename has to be
   * mirrored there.
   */
  @Override
  public String name() {
    return "generate_config";
  }

  /**
   * Returns the guidance a client reads to decide when and how to call the tool. Its promises
   * about the reply must stay in step with `call` and `outputSchema`: that the call is itself a
   * reload, that a `rescan` object and `agentInstructions` are returned, and that `moduleFilter`
   * reports the filter in force.
   */
  @Override
  public String description() {
    return "Bootstrap: creates zugel.json from the project's existing build files "
        + "and then initializes this server from it IN PLACE — after a successful call, "
        + "every other tool of this server works immediately, no reconnect needed. "
        + "Call this when the server reports it is not configured. "
        + "Supports Maven (pom.xml: module structure from a static walk of the pom tree, classpaths via "
        + "dependency:build-classpath), Gradle (an init script is injected via --init-script — the build "
        + "files are never modified — and Gradle itself reports each JVM project's source roots, generated "
        + "roots, project dependencies, and resolved EXTERNAL classpath without building any subproject) and "
        + "Bazel (MODULE.bazel/WORKSPACE: query, cquery and one build, your BUILD files never touched) -- "
        + "those three are Java; C# and Python follow. For PYTHON there is no build system to ask -- a "
        + "virtualenv says where packages are INSTALLED, never where the sources are -- so the modules come "
        + "from the layout: every pyproject.toml is one module (named after the distribution it declares), "
        + "with its source roots read from setuptools/hatch/poetry metadata or, failing that, from src-vs-flat "
        + "convention. A project with no pyproject.toml at all still works. Nothing has to be installed first. "
        + "For C# the unit is a SOLUTION: every .sln or .slnx up to three directories deep is a candidate "
        + "and the shallowest, plainest-named one wins (NHibernate.sln over NHibernate.Everything.sln); where "
        + "App.sln and App.slnx sit side by side they are one solution and the .slnx is used. When there are "
        + "several the choice is reported in 'warnings' and pinned as 'project.solution', so edit that field "
        + "and re-run this tool to analyse a different one. The solution is opened through the bundled Roslyn "
        + "parser -- nothing to download, but it needs the .NET 10 SDK on the machine (the SDK, not just the "
        + "runtime, because solutions are opened through MSBuild) and it restores the solution's NuGet "
        + "packages itself the first time. Three C# decisions are written into the configuration and are not "
        + "preferences: a module is NAMED AFTER ITS ASSEMBLY (Sonargraph does the same, and a componentId "
        + "starts with the module name, so anything else would make one shared .arc file mean two different "
        + "things); a multi-targeted project is analysed under exactly ONE framework (the newest, recorded in "
        + "the file so that adding a framework cannot re-key every component -- componentIds never mention it); "
        + "and a project declaring IsTestProject is not modelled AT ALL, so no rule can govern the "
        + "test-to-production direction. "
        + "LANGUAGE PREREQUISITES, since they are the usual reason a first run fails. Java: the JDK the "
        + "build itself pins, reachable from this server process. C#: the .NET 10 SDK. Python: a Python 3 on "
        + "the PATH -- it finds one itself (python3 or python; on Windows the py launcher), and you can name "
        + "a specific one in the project section's 'interpreter' field; prefer 3.10 or newer, because "
        + "CPython's ast parses only the syntax its own release knows, so an older interpreter reports a "
        + "project's modern syntax as syntax errors in the source. Nothing has to be installed or importable "
        + "for a Python model: an import names its own target, so a bare checkout is already governable. "
        + "The LANGUAGE is decided before the build system: an already-configured project keeps the language "
        + "in its zugel.json, so a regeneration cannot switch it, and otherwise the first match wins in the "
        + "order Maven, Gradle, Bazel, C#, Python -- which is why a Gradle repository carrying Python tooling "
        + "stays Gradle. ONE language per configuration: a polyglot repository needs one server per language, "
        + "each with its own zugel.json. "
        + "BAZEL DIFFERS IN ONE WAY THAT MATTERS: Bazel has no unit corresponding to a Maven module or a "
        + "Gradle project — its unit is the TARGET, at whatever granularity the build author chose (one real "
        + "workspace compiles 87 targets out of a single directory) — so a module here is ONE SOURCE ROOT, "
        + "not one target. Generated code (protobuf/gRPC stubs and any other srcjar) is unpacked into a "
        + "'.zugel-bazel' staging directory beside the configuration and declared as generatedSourceRoots; "
        + "add that directory to .gitignore. "
        + "Bazel classpath entries point into 'bazel-out', whose path names the host platform, so unlike the "
        + "Maven and Gradle output the generated file is machine-specific: re-run this tool after "
        + "'bazel clean' or on another machine instead of committing it. "
        + "Source roots are taken from the build files themselves (Maven: <build><sourceDirectory> and "
        + "build-helper add-source, with src/main/java only as the default; Gradle: the source sets; Bazel: "
        + "computed per file as its path minus its declared package, since Bazel declares no roots at all), "
        + "so unconventional layouts are picked up — a root is kept when it actually contains java files (an "
        + "existing but still empty src/main/java is kept too, since a new module owns it before it has "
        + "code), and a module with no usable root is skipped with a warning. In both cases sibling/project "
        + "dependencies are converted to 'dependsOn' so internal code resolves to source, and jars under "
        + "the user home are written portably as '~/...'. "
        + "If the build invocation fails because this server process lacks your shell environment "
        + "(e.g. the JDK the build pins), the error contains the exact command to run manually in your "
        + "shell — run it, then call generate_config again; it will pick up the produced classpath files. "
        + "A build reactor is not the same thing as an architecture, so two things it says are overruled. "
        + "(1) MODULE FILTER: the top-level 'moduleFilter' of zugel.json — an 'includes'/'excludes' pair of "
        + "patterns — decides which modules the generated configuration covers; anything it leaves out is "
        + "left out entirely: not parsed, no components, no cycles or violations, and other modules' "
        + "dependsOn references to it are dropped. Use it for modules with code but no design intent worth "
        + "checking (documentation, support/tooling, samples, vendored sources). A single include such as "
        + "'com.example.**' states the rule the project follows and leaves every stray module out without "
        + "naming any of them, which is what a large reactor with test and sample modules buried deep in "
        + "the tree needs; 'excludes' carves exceptions back out and always beats an include. No includes "
        + "means the implicit '**'. Patterns match the WHOLE module name broken at '.': '**' matches "
        + "anything, a single '*' matches within one dot-separated segment, '?' one character, everything "
        + "else is literal. Pass 'includeModules' / 'excludeModules' to add entries and "
        + "'removeModulePatterns' to drop them; the section is PERSISTED outside the regenerated "
        + "'project' section, so — unlike deleting a module by hand — the decision survives every future "
        + "regeneration. The reply's 'moduleFilter' reports what is now in force. Note that a filtered-out "
        + "module's types stop being internal: under Maven they resolve from its jar as 'External/...', "
        + "under Gradle they do not resolve at all, so do not drop a module others genuinely depend on "
        + "unless you mean it. "
        + "(2) SHARED SOURCE ROOTS: when two modules compile the same directory (Maven build-helper "
        + "add-source pointing at a sibling, a Gradle srcDir from another project), it is assigned to the "
        + "module it physically lies inside — the other still sees those types, as the owner's components. "
        + "Both decisions are reported in 'warnings'. "
        + "On first run the generated configuration contains no .arc files, so the server starts in "
        + "cycles-only mode; use explain_architecture_dsl to author architecture rules with the user "
        + "afterwards. Safe to RE-RUN whenever the build structure changes (modules added or removed, "
        + "dependencies bumped): only the 'project' section is regenerated — hand-authored parts of the "
        + "existing file (arcFiles, cycles tolerances, ...) are preserved untouched — and the result "
        + "reports 'addedModules'/'removedModules'. This can run for minutes on a large build; it streams "
        + "notifications/progress (the build tool's own output plus parse progress), so pass a "
        + "progressToken and don't assume it hung. "
        + "This call IS a reload: the configuration is applied, the .arc files recompiled and the "
        + "sources re-parsed in place, so do NOT follow it with reload_all. The result carries a "
        + "'rescan' object with the same payload rescan_sources returns, so you can see what the new "
        + "configuration actually produced — parseFailed/syntaxErrors, the ambiguity signals, and "
        + "especially 'configWarnings' and 'architectureWarnings', which describe the file this call "
        + "just wrote. Note its 'diff.sinceLastRescan' is measured against the scan this call performed "
        + "and so is empty by construction; 'sinceSessionBaseline' is the meaningful one here, and since "
        + "that view carries counts only, list_baseline_changes is where its entries are. "
        + "FINALLY, the reply carries 'agentInstructions': a short markdown block for the project's own "
        + "agent-instructions file (CLAUDE.md, AGENTS.md, or whatever the user's tool reads). SHOW IT TO "
        + "THE USER and offer to add it -- do not write it yourself, it is their file. This matters more "
        + "than it looks: a client may defer these tool descriptions and truncate the server instructions, "
        + "and then nothing in a future session's context says this server exists at all. A session in "
        + "another repository was observed changing code across four bundles, building it, running the "
        + "tests and reporting done without ever calling this server. That project's instructions file is "
        + "what fixed it. It is the one channel no client can defend against, and it is the user's to "
        + "accept.";
  }

  /**
   * Declares the three optional array parameters that `call` reads through `strings`. None is
   * marked required, which matches `strings` treating an absent key as an empty list. The names
   * here must match the literals in `call` exactly, or a value the client sends is never read.
   */
  @Override
  public JsonNode inputSchema(ObjectMapper json) {
    return JsonSchema.object(json, "Optional edits to the persisted module filter.")
        .scalarArray("includeModules", "string",
            "Module names or patterns to ADD to 'moduleFilter.includes' in zugel.json. "
                + "Once there is one include, a module must match it to be configured at all — which is "
                + "how a single 'com.example.**' keeps stray test and sample modules out without naming "
                + "them. Patterns match the whole name and break at '.': '**' matches anything, '*' "
                + "anything within one dot-separated segment, '?' one character, everything else "
                + "literal (so a plain name is an exact match). Gradle projects match on the project "
                + "path (':tools:support') or the project name.")
        .scalarArray("excludeModules", "string",
            "Patterns to ADD to 'moduleFilter.excludes' — the exceptions, checked first, so an exclude "
                + "always beats an include. Same pattern syntax.")
        .scalarArray("removeModulePatterns", "string",
            "Entries to REMOVE from 'moduleFilter' (either list), matched exactly as written and never "
                + "by pattern, so a family a caller never mentioned cannot be dropped along with it.")
        .build();
  }

  /// Available without a configuration, since creating one is what this tool is for.
  @Override
  public boolean worksUnconfigured() {
    return true;
  }

  /**
   * Describes the reply that `call` assembles. Four fields are declared required: `configFile`,
   * `sourceFilesIndexed`, `arcFilesLoaded` and `agentInstructions`. The nested `moduleFilter`
   * object mirrors the includes/excludes pair written from `moduleIncludes` and `moduleExcludes`,
   * and `rescan` reuses the shared rescan reply schema so both tools describe that payload alike.
   */
  @Override
  public JsonNode outputSchema(ObjectMapper json) {
    return JsonSchema.object(json, "The configuration written, and what it covers.")
        .requiredField("configFile", "string", "the zugel.json that was written")
        .scalarArray("modules", "string", "the modules it configures")
        .requiredField("sourceFilesIndexed", "integer", "how many source files those modules hold")
        .scalarArray("addedModules", "string", "modules new since the previous run")
        .scalarArray("removedModules", "string", "modules that disappeared")
        .objectField("moduleFilter",
            JsonSchema.object(json, null)
                .scalarArray("includes", "string",
                    "the 'moduleFilter.includes' patterns now in force; empty means the implicit '**'")
                .scalarArray("excludes", "string", "the 'moduleFilter.excludes' patterns now in force"),
            "the module filter now in force, including entries persisted by earlier runs — what a "
                + "missing module went missing by")
        .scalarArray("warnings", "string", "anything that needs a human look")
        .requiredField("arcFilesLoaded", "integer", "how many .arc files are in force afterwards; "
            + "0 means cycles-only mode")
        .objectField("rescan", ReplySchemas.rescanResult(json, "the model this configuration produced"),
            "the same payload rescan_sources returns — generating a configuration reloads the server, "
                + "so this reports what got loaded, including configWarnings and architectureWarnings "
                + "about the file just written")
        .requiredField("agentInstructions", "string",
            "markdown to OFFER the user for their CLAUDE.md / AGENTS.md — the only channel that reaches "
                + "an agent before it acts. Show it and ask; do not write it")
        .build();
  }

  /**
   * Works in a fixed order. All three arguments are parsed first, so a malformed one throws before
   * the service writes or reloads anything. Then the service generates the configuration, and only
   * after it returns is the reply built. Nothing in the reply is computed here: every value comes
   * from the result, except `ok`, `note` and the constant snippet.
   */
  @Override
  public JsonNode call(JsonNode arguments, ObjectMapper json) {
    // The positional order must match the `GenerateOptions` constructor: additions to includes,
    // additions to excludes, then exact-match removals. Swapping two arguments would quietly file
    // patterns under the wrong list.
    GenerateOptions options =
        new GenerateOptions(
            strings(arguments, "includeModules"),
            strings(arguments, "excludeModules"),
            strings(arguments, "removeModulePatterns"));
    GenerateConfigResult result;
    // `call` declares no checked exception, so a `ConfigException` from generation is rethrown as
    // an unchecked `IllegalStateException`. That exception keeps both the original message and the
    // cause.
    try {
      result = m_service.generateConfig(options);
    } catch (ConfigException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    ObjectNode root = json.createObjectNode();
    // `ok` is always true in a reply, because a failure leaves this method by exception before the
    // object is created.
    root.put("ok", true);
    root.put("configFile", result.configFile());
    // Each list from the result is copied element by element into a new `ArrayNode` in the
    // result's own order. `modules` is the full set now configured, while `addedModules` and
    // `removedModules` are the differences the service reports against the previous run.
    ArrayNode modules = json.createArrayNode();
    result.modules().forEach(modules::add);
    root.set("modules", modules);
    ArrayNode added = json.createArrayNode();
    result.addedModules().forEach(added::add);
    root.set("addedModules", added);
    ArrayNode removed = json.createArrayNode();
    result.removedModules().forEach(removed::add);
    root.set("removedModules", removed);
    // The filter as it will actually stand, persisted entries included — so a second run that adds
    // nothing still shows exactly what is now excluded and why.
    ObjectNode filter = json.createObjectNode();
    // Filled from the result, not from the request's options. So a run that passes no
    // `includeModules` still reports the includes persisted by earlier runs. An empty array here
    // means the implicit `**`.
    ArrayNode includes = json.createArrayNode();
    result.moduleIncludes().forEach(includes::add);
    filter.set("includes", includes);
    ArrayNode excludes = json.createArrayNode();
    result.moduleExcludes().forEach(excludes::add);
    filter.set("excludes", excludes);
    root.set("moduleFilter", filter);
    // The count of source files the service reports for the configured modules. It is declared
    // required in `outputSchema`.
    root.put("sourceFilesIndexed", result.sourceFilesIndexed());
    ArrayNode warnings = json.createArrayNode();
    result.warnings().forEach(warnings::add);
    root.set("warnings", warnings);
    // Generation ends in a reload (the configuration was just written), so the model it produced
    // travels with the reply.
    root.set("rescan", RescanSourcesJson.toNode(result.rescan(), json));
    // The raw count of `.arc` files in force after the reload. The note below is chosen from this
    // same value.
    root.put("arcFilesLoaded", result.arcFilesLoaded());
    // Zero selects the cycles-only text that points the client at `explain_architecture_dsl`. Any
    // other count is spliced into the second text: for example, 2 gives "2 .arc file(s) were
    // recompiled and are in force".
    root.put(
        "note",
        result.arcFilesLoaded() == 0
            ? "Server initialized — all tools are live now. "
                + "No .arc files are configured yet (cycles-only mode): "
                + "call explain_architecture_dsl before authoring architecture rules with the user."
            : "Server initialized — all tools are live now. "
                + result.arcFilesLoaded()
                + " .arc file(s) were recompiled and are in force; the 'rescan' object reports the "
                + "violations and cycles the regenerated configuration produces against them.");
    // The same constant is returned on every successful run, whether the configuration was just
    // created or regenerated. It does not depend on anything in the result.
    root.put("agentInstructions", AGENT_INSTRUCTIONS_SNIPPET);
    return root;
  }
}
