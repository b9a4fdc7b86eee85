/*
 * Turns one parser JSON document into a component model, with one single-use instance per call to
 * project(). The MetaData block is read first, because every later field lookup pairs its
 * positional Fields array with those names. A recursive walk then passes an immutable Scope down
 * the node tree. The walk fills the component builders, the type and owner tables keyed by parser
 * Id, the raw dependency list and the duplicate-id record. After the walk, files are hashed and
 * dependencies become sorted edges, declared types and primary types, all resolved through the Id
 * tables.
 */
package com.landavex.mcp.sourceparser.csharp;

import com.fasterxml.jackson.databind.JsonNode;
import com.landavex.foundation.CustomPattern;
import com.landavex.foundation.HashSupport;
import com.landavex.mcp.sourceparser.model.Model;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Projects the parser's JSON output onto the analysis model. For each {@code Module} that matches a
 * configured module, the {@code SourceFile} entries become components: the longest matching tree root
 * applies and the relative path beneath it becomes the component id. {@code Type} and {@code Delegate}
 * declarations are recorded in {@code contains}; generated components come from the generated source
 * roots and the generated glob patterns. Component-level edges arise from {@code Dependency} references;
 * external targets collapse into one component per top-level type, and external targets without a
 * top-level type are dropped.
 */
final class CSharpModelProjection {

    /**
     * Parser dependency kinds not listed here are skipped in edges(). Cast and Uses both map to
     * USES, so their sites merge into one edge.
     */
    private static final Map<String, String> EDGE_KINDS = Map.of(
            "Extends", "EXTENDS",
            "Implements", "IMPLEMENTS",
            "Call", "CALLS",
            "Read", "READS",
            "Write", "WRITES",
            "New", "NEW",
            "Uses", "USES",
            "Attribute", "ANNOTATED",
            "Cast", "USES");

    /**
     * For these edge kinds each site records the target's top-level type; CALLS, READS and WRITES
     * sites carry null instead.
     */
    private static final Set<String> TYPE_TARGETING =
            Set.of("EXTENDS", "IMPLEMENTS", "USES", "NEW", "ANNOTATED");

    /**
     * Class name to ordered field names, taken from MetaData; until it is filled, fields() returns
     * an empty map for every node.
     */
    private final Map<String, List<String>> m_meta = new HashMap<>();
    private final CSharpProjectSpec m_spec;
    private final Path m_baseDir;
    private final Path m_projectRoot;
    private final List<CustomPattern> m_generatedPatterns = new ArrayList<>();

    /**
     * Every node with an Id is registered here, not only types, so a dependency on a member
     * resolves to that member's component and top-level type.
     */
    private final Map<Integer, Owner> m_owners = new HashMap<>();
    /**
     * Only Type and Delegate nodes that carry an Id; declaredTypes() and primaryTypes() read from
     * here.
     */
    private final Map<Integer, TypeNode> m_types = new HashMap<>();
    private final Map<String, ComponentBuilder> m_components = new LinkedHashMap<>();
    /**
     * Sorted map and sets, so ambiguous ids and their file lists come out in a stable order.
     */
    private final Map<String, TreeSet<String>> m_ambiguous = new TreeMap<>();
    private final List<RawDependency> m_dependencies = new ArrayList<>();
    /**
     * Incremented only inside edges(), so it is complete only after edges() has run.
     */
    private int m_unresolved;

    private CSharpModelProjection(
            CSharpProjectSpec spec, Path baseDir, Path projectRoot) {
        m_spec = spec;
        m_baseDir = baseDir;
        m_projectRoot = projectRoot;
        // Globs use "/" as separator and are matched against display paths, which also use forward
        // slashes.
        for (String pattern : spec.generatedPatterns()) {
            m_generatedPatterns.add(CustomPattern.compileWildcardPattern(pattern, "/", false, false));
        }
    }

    static Result project(
            JsonNode document, CSharpProjectSpec spec, Path baseDir, Path projectRoot) {
        return new CSharpModelProjection(spec, baseDir, projectRoot).run(document);
    }

    private Result run(JsonNode document) {
        for (JsonNode entry : document.withArray("MetaData")) {
            List<String> names = new ArrayList<>();
            entry.withArray("FieldNames").forEach(item -> names.add(item.asText()));
            m_meta.put(entry.get("MetaName").asText(), names);
        }
        JsonNode root = document.get("Root");
        if (root != null) {
            for (JsonNode child : root.withArray("Children")) {
                // Each top-level child starts with an empty scope; only a Module or Assembly node
                // below sets a module or an assembly.
                walk(child, new Scope(null, null, null, null, null, null));
            }
        }
        // Must run before components(), which copies contentHash into the model.
        hashComponents();
        List<Model.Edge> edges = edges();
        Model model = new Model(components(), edges, List.of(), List.of(), ambiguous());
        // Built after edges(), so m_unresolved already holds its final count.
        return new Result(model, m_unresolved, declaredTypes(), primaryTypes());
    }

    private void walk(JsonNode node, Scope scope) {
        String className = node.path("ClassName").asText("");
        Map<String, JsonNode> fields = fields(node, className);
        if (className.equals("Module")) {
            // The parser's ProjectName is matched against each configured module's parseTarget.
            CSharpProjectSpec.Module configured = moduleFor(text(fields, "ProjectName"));
            if (configured != null) {
                // Modules without a configured counterpart are skipped.
                recurse(node, new Scope(configured, null, null, null, null, null));
            }
            return;
        }
        if (className.equals("Assembly")) {
            // An Assembly clears module and component, so every Id below it gets an external owner
            // tagged with this assembly name.
            recurse(node, new Scope(null, null, null, null, null, text(fields, "Name")));
            return;
        }
        if (className.equals("SourceFile")) {
            // Returns null only when the file has no Path; that SourceFile and its whole subtree
            // are then skipped.
            String id = componentIdFor(scope.module(), fields);
            if (id != null) {
                recurse(node, new Scope(scope.module(), id, null, null, null, null));
            }
            return;
        }
        String fqn = null;
        String topLevel = scope.topLevelType();
        String typeParameters = scope.topLevelTypeParameters();
        if (className.equals("Type") || className.equals("Delegate")) {
            // With namespace "App.Core" and name "Widget" this gives "App.Core.Widget"; a nested
            // "Part" inside it becomes "App.Core.Widget.Part".
            fqn = typeName(fields, scope.enclosingType());
            if (fields.containsKey("Id")) {
                String kind = text(fields, "Kind");
                JsonNode isPartial = fields.get("IsPartial");
                // Kind falls back to the node class name ("Type" or "Delegate") when the parser
                // gives none.
                m_types.put(
                        fields.get("Id").asInt(),
                        new TypeNode(
                                fqn,
                                text(fields, "Name"),
                                kind == null ? className : kind,
                                scope.componentId(),
                                isPartial != null && isPartial.asBoolean()));
                // Type parameters are taken from the top-level type declaration only.
                if (topLevel == null || topLevel.equals(fqn)) {
                    // True only for the top-level declaration itself, so type parameters of nested
                    // types never replace the outer ones.
                    typeParameters = typeParametersOf(fields);
                }
            }
            // The first type met below a file or assembly becomes the top-level type for its whole
            // subtree.
            topLevel = topLevel == null ? fqn : topLevel;
            // Every declared type, nested ones included, is listed in the owning component.
            ComponentBuilder owner =
                    scope.componentId() == null ? null : m_components.get(scope.componentId());
            if (owner != null) {
                owner.contains.add(fqn);
            }
        }
        String enclosing = fqn != null ? fqn : scope.enclosingType();
        if (fields.containsKey("Id")) {
            int id = fields.get("Id").asInt();
            // Nodes inside an owned file use that file's component. Any other node gets an
            // External id, which is null when no top-level type encloses it.
            String component =
                    scope.componentId() != null
                            ? scope.componentId()
                            : externalComponentId(scope.assembly(), topLevel, typeParameters);
            // Owners marked external here are later dropped as edge sources, though they can still
            // be edge targets.
            m_owners.put(id, new Owner(component, topLevel, scope.componentId() == null));
            readDependencies(fields, id);
        }
        recurse(
                node,
                new Scope(
                        scope.module(),
                        scope.componentId(),
                        enclosing,
                        topLevel,
                        typeParameters,
                        scope.assembly()));
    }

    /**
     * Derives the component id of an external component from its top-level type: {@code External/},
     * followed by the assembly name if there is one, then the type name with dots as path separators and
     * the type parameter list appended. Returns {@code null} if there is no top-level type.
     */
    private String externalComponentId(
            String assembly, String topLevelType, String typeParameters) {
        if (topLevelType == null) {
            return null;
        }
        // Example: assembly "Sys.Rt", type "Sys.Coll.List", parameters "<T>" gives
        // "External/Sys.Rt/Sys/Coll/List<T>".
        String path = topLevelType.replace('.', '/') + (typeParameters == null ? "" : typeParameters);
        return assembly == null || assembly.isBlank() ? "External/" + path : "External/" + assembly + "/" + path;
    }

    /** Type parameter list {@code <A, B>} of a generic type declaration, or "". */
    private static String typeParametersOf(Map<String, JsonNode> fields) {
        JsonNode parameters = fields.get("TypeParameters");
        if (parameters == null || !parameters.isArray() || parameters.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        parameters.forEach(item -> names.add(item.asText()));
        // Example: parameters ["TKey", "TValue"] give "<TKey, TValue>".
        return "<" + String.join(", ", names) + ">";
    }

    private void recurse(JsonNode node, Scope scope) {
        for (JsonNode child : node.withArray("Children")) {
            walk(child, scope);
        }
    }

    /**
     * A new Scope is built for each level, so one sibling's type context never leaks into the
     * next.
     */
    private record Scope(
            CSharpProjectSpec.Module module,
            String componentId,
            String enclosingType,
            String topLevelType,
            String topLevelTypeParameters,
            String assembly) {}

    private void readDependencies(Map<String, JsonNode> fields, int sourceId) {
        JsonNode dependencies = fields.get("Dependencies");
        if (dependencies == null || !dependencies.isArray()) {
            return;
        }
        for (JsonNode dependency : dependencies) {
            // Each dependency entry is decoded with the field names listed under "Dependency".
            Map<String, JsonNode> values = fields(dependency, "Dependency");
            JsonNode target = values.get("TargetId");
            JsonNode kind = values.get("Kind");
            JsonNode line = values.get("LineNumber");
            // Entries without a target or kind are dropped silently and are not counted as
            // unresolved; a missing line number becomes -1.
            if (target == null || kind == null) {
                continue;
            }
            m_dependencies.add(new RawDependency(
                    sourceId,
                    target.asInt(),
                    kind.asText(),
                    line == null ? -1 : line.asInt()));
        }
    }

    private String componentIdFor(CSharpProjectSpec.Module module, Map<String, JsonNode> fields) {
        String path = text(fields, "Path");
        if (path == null) {
            return null;
        }
        Path file = Path.of(path).normalize();
        String relative = null;
        int deepest = -1;
        // The deepest containing root wins. With roots "src" and "src/Gen", the file
        // base/src/Gen/A.cs gets the relative path "A.cs".
        for (String root : module.allRoots()) {
            Path absolute = m_baseDir.resolve(root).normalize();
            if (file.startsWith(absolute) && absolute.getNameCount() > deepest) {
                deepest = absolute.getNameCount();
                relative = absolute.relativize(file).toString();
            }
        }
        if (relative == null) {
            // The file lies outside every declared tree root; fall back to the parser's logical path
            // or the file name.
            String logical = text(fields, "LogicalPath");
            relative = logical != null ? logical : file.getFileName().toString();
        }
        // Forward slashes keep ids the same across platforms.
        relative = relative.replace('\\', '/');
        // Strips a ".cs" suffix in any case, so "Core/Widget.CS" becomes "Core/Widget"; the length
        // check leaves a name that is only ".cs" unchanged.
        if (relative.length() > 3
                && relative.regionMatches(true, relative.length() - 3, ".cs", 0, 3)) {
            relative = relative.substring(0, relative.length() - 3);
        }
        String id = module.name() + "/" + relative;
        ComponentBuilder existing = m_components.get(id);
        // A repeated id keeps the first builder and records both files. The later file's types are
        // still added to that builder through the returned id.
        if (existing != null) {
            m_ambiguous.computeIfAbsent(id, key -> new TreeSet<>()).add(existing.sourceFile);
            m_ambiguous.get(id).add(display(file));
            return id;
        }
        String displayed = display(file);
        m_components.put(
                id,
                new ComponentBuilder(
                        id, module.name(), displayed, file,
                        isGenerated(module, file, displayed)));
        return id;
    }

    /**
     * Generated status is decided only once, when the component is first created, from the
     * generated roots or a glob match on the display path.
     */
    private boolean isGenerated(CSharpProjectSpec.Module module, Path file, String path) {
        for (String root : module.generatedSourceRoots()) {
            if (file.startsWith(m_baseDir.resolve(root).normalize())) {
                return true;
            }
        }
        for (CustomPattern pattern : m_generatedPatterns) {
            if (pattern.matches(path)) {
                return true;
            }
        }
        return false;
    }

    private String typeName(Map<String, JsonNode> fields, String enclosing) {
        String name = text(fields, "Name");
        if (enclosing != null) {
            return enclosing + "." + name;
        }
        String namespace = text(fields, "Namespace");
        return namespace == null || namespace.isBlank() ? name : namespace + "." + name;
    }

    private void hashComponents() {
        // Runs in parallel; each task writes only its own builder's field.
        m_components.values().parallelStream().forEach(component -> {
            try {
                component.contentHash = HashSupport.MD5.getHexString(component.absolutePath);
            } catch (IOException exception) {
                // A file that cannot be read gets an empty hash instead of aborting the
                // projection.
                component.contentHash = "";
            }
        });
    }

    private List<Model.Component> components() {
        List<Model.Component> components = new ArrayList<>();
        for (ComponentBuilder builder : m_components.values()) {
            components.add(new Model.Component(
                    builder.componentId,
                    builder.module,
                    builder.sourceFile,
                    List.copyOf(builder.contains),
                    builder.contentHash,
                    builder.generated));
        }
        components.sort(Comparator.comparing(Model.Component::componentId));
        return components;
    }

    private List<Model.Edge> edges() {
        // EdgeKey ordering makes the edge list sorted by source, then target, then kind.
        Map<EdgeKey, List<Model.Site>> aggregated = new TreeMap<>();
        for (RawDependency dependency : m_dependencies) {
            Owner from = m_owners.get(dependency.sourceId());
            Owner to = m_owners.get(dependency.targetId());
            // Only a missing target counts as unresolved; an unknown source falls through to the
            // check below and is skipped without being counted.
            if (to == null) {
                m_unresolved++;
                continue;
            }
            // Only edges from owned components to a different component are kept; dependencies
            // originating in external components are dropped.
            if (from == null || from.external() || from.componentId() == null
                    || to.componentId() == null
                    || from.componentId().equals(to.componentId())) {
                continue;
            }
            // Unmapped kinds are skipped, so Extends and Implements still reach declaredTypes(),
            // which reads the raw list.
            String kind = EDGE_KINDS.get(dependency.kind());
            if (kind == null) {
                continue;
            }
            aggregated
                    .computeIfAbsent(
                            new EdgeKey(from.componentId(), to.componentId(), kind),
                            key -> new ArrayList<>())
                    .add(new Model.Site(
                            dependency.line(),
                            TYPE_TARGETING.contains(kind) ? to.typeFqn() : null));
        }
        List<Model.Edge> edges = new ArrayList<>();
        for (Map.Entry<EdgeKey, List<Model.Site>> entry : aggregated.entrySet()) {
            EdgeKey key = entry.getKey();
            List<Model.Site> sites = entry.getValue();
            // Sites are ordered by line, so -1 lines come first; on equal lines they are ordered
            // by target name, with null treated as "".
            sites.sort(Comparator.comparingInt(Model.Site::line)
                    .thenComparing(site -> site.targetFqn() == null ? "" : site.targetFqn()));
            edges.add(new Model.Edge(key.from(), key.to(), key.kind(), List.copyOf(sites)));
        }
        return edges;
    }

    /**
     * Owned declared types with their kinds and the names of the types they extend or implement,
     * derived from the Extends/Implements dependencies. Targets of kind {@code Interface} count as
     * implemented, all others as extended.
     */
    private List<CSharpDeclaredType> declaredTypes() {
        // Keyed by the source type's parser Id; each list keeps the first-seen order and holds no
        // duplicates.
        Map<Integer, List<String>> extended = new HashMap<>();
        Map<Integer, List<String>> implemented = new HashMap<>();
        for (RawDependency dependency : m_dependencies) {
            if (!dependency.kind().equals("Extends") && !dependency.kind().equals("Implements")) {
                continue;
            }
            TypeNode from = m_types.get(dependency.sourceId());
            TypeNode to = m_types.get(dependency.targetId());
            // Both ends must be known types and the source must be owned; the target may be
            // external.
            if (from == null || to == null || from.componentId() == null) {
                continue;
            }
            Map<Integer, List<String>> target =
                    "Interface".equals(to.kind()) ? implemented : extended;
            List<String> names = target.computeIfAbsent(dependency.sourceId(), key -> new ArrayList<>());
            if (!names.contains(to.fqn())) {
                names.add(to.fqn());
            }
        }
        List<CSharpDeclaredType> types = new ArrayList<>();
        for (Map.Entry<Integer, TypeNode> entry : m_types.entrySet()) {
            TypeNode node = entry.getValue();
            if (node.componentId() == null) {
                continue;  // external type: not declared in an owned component
            }
            types.add(new CSharpDeclaredType(
                    node.fqn(),
                    node.name(),
                    node.kind(),
                    extended.getOrDefault(entry.getKey(), List.of()),
                    implemented.getOrDefault(entry.getKey(), List.of()),
                    node.partial()));
        }
        // m_types has no useful iteration order, so sorting by fqn gives stable output.
        types.sort(Comparator.comparing(CSharpDeclaredType::fqn));
        return types;
    }

    /**
     * Maps each component to the first type found whose simple name equals the component's file name,
     * ignoring case.
     */
    private Map<String, String> primaryTypes() {
        // Iterates a hash map, so when several types match, which one is kept is not tied to
        // declaration order.
        Map<String, String> primary = new TreeMap<>();
        for (TypeNode node : m_types.values()) {
            String componentId = node.componentId();
            if (componentId == null || node.name() == null) {
                continue;  // external types carry no primary type
            }
            // Component ids always contain "/" after the module name, so this yields the file name
            // without ".cs", for example "Widget" for "Core/Widget".
            String fileName = componentId.substring(componentId.lastIndexOf('/') + 1);
            if (node.name().equalsIgnoreCase(fileName)) {
                primary.putIfAbsent(componentId, node.fqn());
            }
        }
        return primary;
    }

    private List<Model.AmbiguousComponent> ambiguous() {
        List<Model.AmbiguousComponent> ambiguous = new ArrayList<>();
        m_ambiguous.forEach(
                (id, files) -> ambiguous.add(new Model.AmbiguousComponent(id, List.copyOf(files))));
        return ambiguous;
    }

    private CSharpProjectSpec.Module moduleFor(String projectName) {
        for (CSharpProjectSpec.Module module : m_spec.modules()) {
            // The first module in spec order with a matching parseTarget is returned.
            if (module.parseTarget().equals(projectName)) {
                return module;
            }
        }
        return null;
    }

    private String display(Path file) {
        // Paths under the project root are shown relative to it; any other path is shown as it
        // stands, with forward slashes in both cases.
        Path relative = file.startsWith(m_projectRoot) ? m_projectRoot.relativize(file) : file;
        return relative.toString().replace('\\', '/');
    }

    /**
     * Pairs names with values by position. FieldNames [Id, Name] with Fields [7, "Widget"] gives
     * {Id=7, Name="Widget"}; surplus entries on either side are ignored.
     */
    private Map<String, JsonNode> fields(JsonNode node, String className) {
        List<String> names = m_meta.get(className);
        JsonNode values = node.get("Fields");
        if (names == null || values == null || !values.isArray()) {
            return Map.of();
        }
        Map<String, JsonNode> fields = new HashMap<>();
        for (int i = 0; i < names.size() && i < values.size(); i++) {
            fields.put(names.get(i), values.get(i));
        }
        return fields;
    }

    private static String text(Map<String, JsonNode> fields, String name) {
        JsonNode value = fields.get(name);
        // An explicit JSON null is treated like an absent field.
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * typeFqn is the top-level type, not the innermost one, and it is what TYPE_TARGETING sites
     * report.
     */
    private record Owner(String componentId, String typeFqn, boolean external) {}

    private record RawDependency(int sourceId, int targetId, String kind, int line) {}

    /**
     * Only built in edges() after null ids are filtered out, so compareTo never meets a null
     * field.
     */
    private record EdgeKey(String from, String to, String kind) implements Comparable<EdgeKey> {
        @Override
        public int compareTo(EdgeKey other) {
            int result = from.compareTo(other.from);
            if (result == 0) result = to.compareTo(other.to);
            return result == 0 ? kind.compareTo(other.kind) : result;
        }
    }

    private record TypeNode(String fqn, String name, String kind, String componentId, boolean partial) {}

    /**
     * Mutable during the walk: contains grows as types are found and contentHash is set by
     * hashComponents().
     */
    private static final class ComponentBuilder {
        private final String componentId;
        private final String module;
        private final String sourceFile;
        private final Path absolutePath;
        private final boolean generated;
        private final TreeSet<String> contains = new TreeSet<>();

        private String contentHash = "";

        private ComponentBuilder(
                String componentId, String module, String sourceFile, Path absolutePath, boolean generated) {
            this.componentId = componentId;
            this.module = module;
            this.sourceFile = sourceFile;
            this.absolutePath = absolutePath;
            this.generated = generated;
        }
    }

    /**
     * unresolvedDependencies counts dependencies whose target Id had no owner; primaryByComponent
     * is keyed by component id.
     */
    record Result(
            Model model,
            int unresolvedDependencies,
            List<CSharpDeclaredType> types,
            Map<String, String> primaryByComponent) {}
}
