/*
 * Builds a dependency model of Java sources by running the ECJ compiler once per module and
 * walking each compiled unit while its bindings are resolved. build reads and hashes every file,
 * groups the units by module and compiles each group, setting m_given so that only the given units
 * are walked and reported. The process override resolves a unit and then traverses it with a
 * Recorder, which fills m_contains, m_types and m_edges. ECJ hands each unit's problems to accept,
 * which fills the syntax-error and unresolved lists. All these collections span every module's
 * compilation, and result assembles them into one Model once every module has compiled.
 */
package com.landavex.mcp.sourceparser.java;

import com.landavex.foundation.HashSupport;
import com.landavex.mcp.sourceparser.model.Model;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.compiler.ASTVisitor;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.Compiler;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.eclipse.jdt.internal.compiler.ast.ArrayQualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import org.eclipse.jdt.internal.compiler.ast.Assignment;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.MarkerAnnotation;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.NameReference;
import org.eclipse.jdt.internal.compiler.ast.NormalAnnotation;
import org.eclipse.jdt.internal.compiler.ast.ParameterizedQualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ParameterizedSingleTypeReference;
import org.eclipse.jdt.internal.compiler.ast.PostfixExpression;
import org.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import org.eclipse.jdt.internal.compiler.ast.SingleMemberAnnotation;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.SingleTypeReference;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.batch.FileSystem;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.lookup.BinaryTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.BlockScope;
import org.eclipse.jdt.internal.compiler.lookup.ClassScope;
import org.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblem;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.jdt.internal.compiler.util.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One ECJ compilation per module, the other modules' types read from their source roots, as a
 * multi-module build compiles them: a type declared in two modules is two types. Each unit is walked
 * right after it has been processed, while its bindings are alive, and its declared types and
 * references are recorded: the result is the {@link Model} and the {@link DeclaredType}s of the sources.
 */
final class EcjModelBuilder extends Compiler
{
    /**
     * Targets that are not source types get this prefix plus their dotted top-level name with
     * slashes, so java.util.Map becomes External/java/util/Map.
     */
    private static final String EXTERNAL_PREFIX = "External/";

    /** The problems that mean a reference could not be resolved, rather than that the code is broken. */
    private static final Set<Integer> UNRESOLVED_PROBLEMS = Set.of(IProblem.UndefinedType, IProblem.ImportNotFound,
        IProblem.UndefinedName, IProblem.UndefinedMethod, IProblem.UndefinedField, IProblem.UndefinedConstructor,
        IProblem.IsClassPathCorrect);

    /** A Java source file with the component it makes; {@code sourceFile} is relative to the project root. */
    record SourceFile(Path path, String componentId, String module, String sourceFile, boolean generated)
    {
    }

    /** What one compilation produced. */
    record Result(Model model, List<DeclaredType> types)
    {
    }

    /**
     * Sites are grouped under one key per source component, target component and kind, so two
     * calls from A to B make a single CALLS edge with two sites.
     */
    private record EdgeKey(String from, String to, String kind)
    {
    }

    /** Files by the name ECJ knows them under; the first file of a componentId is its component. */
    private final Map<String, SourceFile> m_files = new LinkedHashMap<>();
    /**
     * Component id to the names of the named types declared in it; build seeds an empty list for
     * every id before compiling, so declare can add without a null check.
     */
    private final Map<String, List<String>> m_contains = new TreeMap<>();
    /** Each file's content hash, taken from the bytes read for the compile. */
    private final Map<String, String> m_hashes = new HashMap<>();
    /**
     * Ordered by from, then to, then kind, so result emits its edges in that order whatever the
     * traversal order was.
     */
    private final Map<EdgeKey, List<Model.Site>> m_edges = new TreeMap<>(
        Comparator.comparing(EdgeKey::from).thenComparing(EdgeKey::to).thenComparing(EdgeKey::kind));
    /**
     * These three lists gather entries from every module's compilation and go into the Result as
     * they stand.
     */
    private final List<Model.Unresolved> m_unresolved = new ArrayList<>();
    private final List<Model.SyntaxError> m_syntaxErrors = new ArrayList<>();
    private final List<DeclaredType> m_types = new ArrayList<>();
    /** The units handed to the running compilation; those it finds in the source roots come after them and are not recorded. */
    private int m_given;

    /**
     * Only build creates an instance, one per call, so the recorded state never mixes two builds.
     */
    private EcjModelBuilder(final FileSystem environment, final CompilerOptions options)
    {
        // proceedWithAllProblems keeps a unit with errors in the compilation, so it is still
        // walked. The empty requestor is a placeholder, since this::accept cannot be passed to
        // super() before the object exists.
        super(environment, DefaultErrorHandlingPolicies.proceedWithAllProblems(), options, result -> {
        }, new DefaultProblemFactory());
        requestor = this::accept;
        // The walk runs inside process(); one thread keeps the recording free of races.
        useSingleThread = true;
    }

    /**
     * Compiles each module's files at the given release against the running JDK, the source roots
     * and the classpath entries (those that exist), and builds the model.
     */
    static Result build(final List<SourceFile> files, final String release, final List<Path> sourceRoots, final List<Path> classpath)
        throws IOException
    {
        // Entries are listed in this order: the JDK image first, then the source roots, then the
        // classpath.
        final List<FileSystem.Classpath> entries = new ArrayList<>();
        // As ECJ's own batch compiler does: the JDK's system image, narrowed to the release when it is older.
        final boolean older = CompilerOptions.versionToJdkLevel(release) < CompilerOptions.releaseToJDKLevel(Runtime.version().feature());
        final String javaHome = Util.getJavaHome().getAbsolutePath();
        entries.add(older ? FileSystem.getOlderSystemRelease(javaHome, release, null) : FileSystem.getJrtClasspath(javaHome, null, null, null));
        // Roots come before the classpath entries, so the roots are added first.
        final List<Path> paths = new ArrayList<>(sourceRoots);
        paths.addAll(classpath);
        for (final Path entry : paths)
        {
            // A source root gives its sources alone, ahead of the jars: another module's type is still its source type.
            final FileSystem.Classpath resolved = FileSystem.getClasspath(entry.toString(), StandardCharsets.UTF_8.name(),
                sourceRoots.contains(entry), null, null, null, null);
            // getClasspath gives null for an entry it cannot open, and that entry is left out.
            if (resolved != null)
            {
                entries.add(resolved);
            }
        }
        final FileSystem environment = new FileSystem(entries.toArray(FileSystem.Classpath[]::new), null, false, null)
        {
        };
        // Source, compliance and target all take the release, and release mode is on only when the
        // older system image was chosen above.
        final CompilerOptions options = new CompilerOptions(Map.of(CompilerOptions.OPTION_Source, release,
            CompilerOptions.OPTION_Compliance, release, CompilerOptions.OPTION_TargetPlatform, release,
            CompilerOptions.OPTION_Release, older ? CompilerOptions.ENABLED : CompilerOptions.DISABLED));
        final EcjModelBuilder builder = new EcjModelBuilder(environment, options);
        // Keyed by module in first-seen order, so modules are compiled in the order their first
        // file appears.
        final Map<String, List<CompilationUnit>> units = new LinkedHashMap<>();
        for (final SourceFile file : files)
        {
            // This string is the key in m_files and m_hashes and the unit's file name, so process,
            // accept and reference can map ECJ's getFileName back to the SourceFile.
            final String name = file.path().toString();
            builder.m_files.put(name, file);
            // putIfAbsent keeps one shared list when several files carry the same componentId.
            builder.m_contains.putIfAbsent(file.componentId(), new ArrayList<>());
            final byte[] content = Files.readAllBytes(file.path());
            // The hash covers exactly the bytes that are compiled below.
            builder.m_hashes.put(name, HashSupport.MD5.getHexString(content));
            // Content is always decoded as UTF-8, whatever the file's real encoding.
            units.computeIfAbsent(file.module(), module -> new ArrayList<>()).add(
                new CompilationUnit(new String(content, StandardCharsets.UTF_8).toCharArray(), name, StandardCharsets.UTF_8.name()));
        }
        try
        {
            // Each module compiles separately, so a type declared in two modules resolves to its
            // own module's copy.
            for (final List<CompilationUnit> module : units.values())
            {
                // Set before each compile: units with an index below this are the module's own
                // files, and process and accept skip the rest.
                builder.m_given = module.size();
                builder.compile(module.toArray(CompilationUnit[]::new));
                // reset clears the compiler's lookup state, so types resolved for one module are
                // not reused in the next.
                builder.reset();
            }
        }
        finally
        {
            // Releases the opened classpath entries even when a compile throws.
            environment.cleanup();
        }
        return builder.result(files);
    }

    /**
     * Components are sorted by id, and each is built from the first file that carries its id in
     * input order: that file gives its module, source file, hash and generated flag. The contains
     * list comes from m_contains. Any id with more than one file also becomes an
     * AmbiguousComponent; for example, "a/B" in modules m1 and m2 yields one component from the
     * first file plus an entry listing both source files.
     */
    private Result result(final List<SourceFile> files)
    {
        final Map<String, Model.Component> components = new TreeMap<>();
        final Map<String, List<String>> sourcesById = new TreeMap<>();
        for (final SourceFile file : files)
        {
            sourcesById.computeIfAbsent(file.componentId(), id -> new ArrayList<>()).add(file.sourceFile());
            if (!components.containsKey(file.componentId()))
            {
                components.put(file.componentId(), new Model.Component(file.componentId(), file.module(), file.sourceFile(),
                    List.copyOf(m_contains.get(file.componentId())), m_hashes.get(file.path().toString()), file.generated()));
            }
        }
        final List<Model.AmbiguousComponent> ambiguous = new ArrayList<>();
        sourcesById.forEach((id, sources) -> {
            if (sources.size() > 1)
            {
                ambiguous.add(new Model.AmbiguousComponent(id, List.copyOf(sources)));
            }
        });
        final List<Model.Edge> edges = new ArrayList<>();
        m_edges.forEach((key, sites) -> {
            // Sites arrive in traversal order across modules; sorting by line and then target name
            // makes the output repeatable. The sort reorders the list held in m_edges.
            sites.sort(Comparator.comparingInt(Model.Site::line).thenComparing(Model.Site::targetFqn));
            edges.add(new Model.Edge(key.from(), key.to(), key.kind(), List.copyOf(sites)));
        });
        return new Result(new Model(List.copyOf(components.values()), edges, m_unresolved, m_syntaxErrors, ambiguous), m_types);
    }

    /**
     * i is the unit's index in the current compilation; the given units fill 0 to m_given minus 1,
     * and any unit found in a source root comes after them.
     */
    @Override
    public void process(final CompilationUnitDeclaration unit, final int i)
    {
        // A unit found in a source root lends its types to the lookups; its own module's compilation records it.
        if (i >= m_given)
        {
            // Returning before super.process leaves such a unit unprocessed here and unwalked.
            return;
        }
        // Resolution happens inside super.process, so the traversal must follow it while the
        // unit's bindings and scope are still set.
        super.process(unit, i);
        final SourceFile file = m_files.get(new String(unit.getFileName()));
        // The walk is skipped when the file name maps to no given file or the unit has no scope.
        if (file != null && unit.scope != null)
        {
            // The line-end offsets let Recorder turn node offsets into line numbers.
            unit.traverse(new Recorder(file.componentId(), unit.compilationResult.getLineSeparatorPositions()), unit.scope);
        }
    }

    /** Syntax errors and unresolved references, from the problems ECJ reported for a unit. */
    private void accept(final CompilationResult result)
    {
        final SourceFile file = m_files.get(new String(result.getFileName()));
        // A result with no problems, or one for a unit outside the given range, adds nothing.
        if (file == null || result.getProblems() == null || result.unitIndex >= m_given)
        {
            return;
        }
        final char[] source = result.compilationUnit.getContents();
        for (final CategorizedProblem problem : result.getProblems())
        {
            // Only errors count; warnings are skipped.
            if (!problem.isError())
            {
                continue;
            }
            // Any problem whose ID carries the Syntax category bit is a syntax error, and the
            // else-if keeps it out of the unresolved list as well.
            if ((problem.getID() & IProblem.Syntax) != 0)
            {
                m_syntaxErrors.add(new Model.SyntaxError(file.componentId(), problem.getSourceLineNumber(),
                    ((DefaultProblem) problem).getSourceColumnNumber(), problem.getMessage()));
            }
            else if (UNRESOLVED_PROBLEMS.contains(problem.getID()))
            {
                final int start = problem.getSourceStart();
                // The end is clamped to the last character of the source. For example, start 10
                // and end 14 take the five characters from offset 10; a negative start or an end
                // before the start falls back to the problem message.
                final int end = Math.min(problem.getSourceEnd(), source.length - 1);
                m_unresolved.add(new Model.Unresolved(file.componentId(),
                    start >= 0 && end >= start ? new String(source, start, end - start + 1) : problem.getMessage(),
                    problem.getSourceLineNumber()));
            }
        }
    }

    /** The type a reference names, as a source or class-file type; null for primitives, type variables and unresolved types. */
    private static ReferenceBinding referenced(final TypeBinding binding)
    {
        // For an array type the leaf decides, so T[] with a type variable T gives null.
        if (binding == null || !binding.isValidBinding() || binding.leafComponentType().isTypeVariable())
        {
            return null;
        }
        // Erasure drops type arguments, and the leaf drops array dimensions, so List<String>[]
        // becomes List.
        final TypeBinding type = binding.leafComponentType().erasure();
        // Missing types are excluded even though they are reference bindings, so unresolved names
        // never become edges.
        return (type instanceof SourceTypeBinding || type instanceof BinaryTypeBinding) && !(type instanceof MissingTypeBinding)
            ? (ReferenceBinding) type : null;
    }

    /**
     * Gives the readable name with package dots, the form used for sites, DeclaredTypes and
     * External ids.
     */
    private static String fqn(final ReferenceBinding type)
    {
        return new String(type.readableName(false));
    }

    /** Walks one unit, recording its declared types and its references to other components. */
    private final class Recorder extends ASTVisitor
    {
        /**
         * Component id of the unit being walked; every edge it records starts here.
         */
        private final String m_from;
        /**
         * ECJ visits a parent node before its children. declare, allocation and annotation
         * therefore mark their type references before the visitor reaches them, and assignments
         * mark their left side before its field reference is visited.
         */
        private final int[] m_lineEnds;
        /** Type references already recorded under another kind (EXTENDS, NEW, ANNOTATED), so not again as USES. */
        private final Set<ASTNode> m_counted = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Left-hand sides of assignments: the fields there are written. */
        private final Set<ASTNode> m_written = Collections.newSetFromMap(new IdentityHashMap<>());

        Recorder(final String from, final int[] lineEnds)
        {
            m_from = from;
            m_lineEnds = lineEnds;
        }

        /** One site from this component to the one declaring the type; references within the component are not edges. */
        private void reference(final TypeBinding binding, final String kind, final ASTNode node)
        {
            // Edges go to the component of the outermost type, so a reference to a nested type
            // belongs to the file that declares its top-level type, while the site keeps the
            // nested type's own name.
            final ReferenceBinding type = referenced(binding);
            if (type == null)
            {
                return;
            }
            final ReferenceBinding top = type.outermostEnclosingType();
            final String to;
            if (top instanceof SourceTypeBinding)
            {
                // A source type whose file name is not among the given files gives no edge.
                final SourceFile file = m_files.get(new String(top.getFileName()));
                to = file == null ? null : file.componentId();
            }
            else
            {
                to = EXTERNAL_PREFIX + fqn(top).replace('.', '/');
            }
            // References inside the same component are dropped, and so are those with no target.
            if (to != null && !to.equals(m_from))
            {
                // The site's line comes from the node's start offset, searched in the unit's line
                // ends.
                m_edges.computeIfAbsent(new EdgeKey(m_from, to, kind), key -> new ArrayList<>())
                    .add(new Model.Site(Util.getLineNumber(node.sourceStart, m_lineEnds, 0, m_lineEnds.length - 1), fqn(type)));
            }
        }

        /**
         * Records a declaration's supertype edges, then registers the type itself when it is
         * named. Each supertype reference is marked counted before the traversal reaches it, so it
         * is recorded once, as EXTENDS or IMPLEMENTS, and never again as USES. The superclass name
         * stays null, and interfaces or annotations are skipped, when their type does not resolve.
         * Annotations are only listed here; their ANNOTATED edges come from the annotation
         * visitors.
         */
        private void declare(final TypeDeclaration declaration, final boolean named)
        {
            final SourceTypeBinding binding = declaration.binding;
            // A null binding, as for a declaration that did not resolve, is treated as a class.
            final boolean isInterface = binding != null && binding.isInterface();
            String superclass = null;
            final List<String> interfaces = new ArrayList<>();
            final List<String> annotations = new ArrayList<>();
            if (declaration.superclass != null)
            {
                m_counted.add(declaration.superclass);
                reference(declaration.superclass.resolvedType, "EXTENDS", declaration.superclass);
                final ReferenceBinding type = referenced(declaration.superclass.resolvedType);
                superclass = type == null ? null : fqn(type);
            }
            if (declaration.superInterfaces != null)
            {
                for (final TypeReference reference : declaration.superInterfaces)
                {
                    m_counted.add(reference);
                    // An interface extends its super-interfaces, while a class implements them.
                    reference(reference.resolvedType, isInterface ? "EXTENDS" : "IMPLEMENTS", reference);
                    final ReferenceBinding type = referenced(reference.resolvedType);
                    if (type != null)
                    {
                        interfaces.add(fqn(type));
                    }
                }
            }
            if (declaration.annotations != null)
            {
                for (final Annotation annotation : declaration.annotations)
                {
                    final ReferenceBinding type = referenced(annotation.resolvedType);
                    if (type != null)
                    {
                        annotations.add(fqn(type));
                    }
                }
            }
            // Local and anonymous types have no name to declare; their supertypes still count.
            if (named && binding != null)
            {
                final String fqn = fqn(binding);
                m_contains.get(m_from).add(fqn);
                m_types.add(new DeclaredType(m_from, fqn, isInterface ? DeclaredType.INTERFACE : DeclaredType.CLASS, superclass,
                    interfaces, annotations));
            }
        }

        /**
         * Marks the allocated type counted, so the constructor call gives one NEW site at the
         * allocation and no USES site for the same type.
         */
        private void allocation(final AllocationExpression allocation)
        {
            // The guard skips allocations that carry no type reference.
            if (allocation.type != null)
            {
                m_counted.add(allocation.type);
                reference(allocation.type.resolvedType, "NEW", allocation);
            }
        }

        /**
         * The annotation's type reference is marked counted, so it gives only an ANNOTATED site
         * and no USES site.
         */
        private void annotation(final Annotation annotation)
        {
            m_counted.add(annotation.type);
            reference(annotation.resolvedType, "ANNOTATED", annotation);
        }

        /**
         * Only type references not already taken by another kind give a USES site.
         */
        private void type(final TypeReference reference)
        {
            if (!m_counted.contains(reference))
            {
                reference(reference.resolvedType, "USES", reference);
            }
        }

        private void field(final FieldBinding field, final ASTNode node, final boolean written)
        {
            // Invalid bindings and fields without a declaring class give no site.
            if (field != null && field.isValidBinding() && field.declaringClass != null)
            {
                reference(field.declaringClass, written ? "WRITES" : "READS", node);
            }
        }

        /**
         * Returns true so the traversal still descends into the left-hand side, where the field
         * visitors look it up in m_written.
         */
        private boolean written(final ASTNode lhs)
        {
            m_written.add(lhs);
            return true;
        }

        /**
         * Top-level and member declarations are named; declarations in a block scope (local and
         * anonymous) are not.
         */
        @Override
        public boolean visit(final TypeDeclaration declaration, final CompilationUnitScope scope)
        {
            declare(declaration, true);
            return true;
        }

        @Override
        public boolean visit(final TypeDeclaration declaration, final ClassScope scope)
        {
            declare(declaration, true);
            return true;
        }

        @Override
        public boolean visit(final TypeDeclaration declaration, final BlockScope scope)
        {
            declare(declaration, false);
            return true;
        }

        @Override
        public boolean visit(final MessageSend send, final BlockScope scope)
        {
            // The target is the declaring class of the resolved method; referenced erases it, so a
            // call through a parameterized type lands on the generic type.
            if (send.binding != null && send.binding.isValidBinding())
            {
                reference(send.binding.declaringClass, "CALLS", send);
            }
            return true;
        }

        @Override
        public boolean visit(final ReferenceExpression expression, final BlockScope scope)
        {
            // A method reference such as Foo::bar counts as a call to the method's declaring
            // class.
            if (expression.binding != null && expression.binding.isValidBinding())
            {
                reference(expression.binding.declaringClass, "CALLS", expression);
            }
            return true;
        }

        @Override
        public boolean visit(final AllocationExpression allocation, final BlockScope scope)
        {
            allocation(allocation);
            return true;
        }

        @Override
        public boolean visit(final QualifiedAllocationExpression allocation, final BlockScope scope)
        {
            allocation(allocation);
            return true;
        }

        @Override
        public boolean visit(final Assignment assignment, final BlockScope scope)
        {
            return written(assignment.lhs);
        }

        /**
         * A compound assignment or an increment reads the field too, but it is recorded only as a
         * write.
         */
        @Override
        public boolean visit(final CompoundAssignment assignment, final BlockScope scope)
        {
            return written(assignment.lhs);
        }

        @Override
        public boolean visit(final PostfixExpression assignment, final BlockScope scope)
        {
            return written(assignment.lhs);
        }

        @Override
        public boolean visit(final PrefixExpression assignment, final BlockScope scope)
        {
            return written(assignment.lhs);
        }

        @Override
        public boolean visit(final FieldReference reference, final BlockScope scope)
        {
            // Written only when this exact node was the left-hand side of an assignment or
            // increment.
            field(reference.binding, reference, m_written.contains(reference));
            return true;
        }

        @Override
        public boolean visit(final FieldReference reference, final ClassScope scope)
        {
            field(reference.binding, reference, m_written.contains(reference));
            return true;
        }

        @Override
        public boolean visit(final SingleNameReference reference, final BlockScope scope)
        {
            return visitName(reference);
        }

        @Override
        public boolean visit(final SingleNameReference reference, final ClassScope scope)
        {
            return visitName(reference);
        }

        @Override
        public boolean visit(final QualifiedNameReference reference, final BlockScope scope)
        {
            return visitName(reference);
        }

        @Override
        public boolean visit(final QualifiedNameReference reference, final ClassScope scope)
        {
            return visitName(reference);
        }

        /** A name's field bindings are read, but the last one of a written name is written. */
        private boolean visitName(final NameReference reference)
        {
            // For a qualified name, binding is the first part and otherBindings holds the parts
            // after it.
            final FieldBinding[] others = reference instanceof QualifiedNameReference qualified ? qualified.otherBindings : null;
            final boolean written = m_written.contains(reference);
            if (reference.binding instanceof FieldBinding field)
            {
                // A name that is a local variable has no FieldBinding and gives no site.
                field(field, reference, written && others == null);
            }
            if (others != null)
            {
                // Only the last part of a written name is written. For a = b.c.d = 1 with b a
                // field, b and c are recorded as READS and d as WRITES; if b is a local variable,
                // only c and d give sites.
                for (int i = 0; i < others.length; i++)
                {
                    field(others[i], reference, written && i == others.length - 1);
                }
            }
            return true;
        }

        @Override
        public boolean visit(final MarkerAnnotation annotation, final BlockScope scope)
        {
            annotation(annotation);
            return true;
        }

        @Override
        public boolean visit(final MarkerAnnotation annotation, final ClassScope scope)
        {
            annotation(annotation);
            return true;
        }

        @Override
        public boolean visit(final NormalAnnotation annotation, final BlockScope scope)
        {
            annotation(annotation);
            return true;
        }

        @Override
        public boolean visit(final NormalAnnotation annotation, final ClassScope scope)
        {
            annotation(annotation);
            return true;
        }

        @Override
        public boolean visit(final SingleMemberAnnotation annotation, final BlockScope scope)
        {
            annotation(annotation);
            return true;
        }

        @Override
        public boolean visit(final SingleMemberAnnotation annotation, final ClassScope scope)
        {
            annotation(annotation);
            return true;
        }

        /**
         * Each type-reference kind below is handled the same way in both scopes, through type().
         */
        @Override
        public boolean visit(final SingleTypeReference reference, final BlockScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final SingleTypeReference reference, final ClassScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final QualifiedTypeReference reference, final BlockScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final QualifiedTypeReference reference, final ClassScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ParameterizedSingleTypeReference reference, final BlockScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ParameterizedSingleTypeReference reference, final ClassScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ParameterizedQualifiedTypeReference reference, final BlockScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ParameterizedQualifiedTypeReference reference, final ClassScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ArrayTypeReference reference, final BlockScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ArrayTypeReference reference, final ClassScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ArrayQualifiedTypeReference reference, final BlockScope scope)
        {
            type(reference);
            return true;
        }

        @Override
        public boolean visit(final ArrayQualifiedTypeReference reference, final ClassScope scope)
        {
            type(reference);
            return true;
        }
    }
}
