"""The Python facts of the parsed files: what each declares and binds by import, and every
reference from one component to another with its line and kind."""
import ast


class Source:
    """One parsed file: its declarations and the names its imports bind."""

    def __init__(self, record, tree):
        self.record = record
        self.id = record["componentId"]
        self.dotted = record["dotted"]
        self.tree = tree
        self.bindings = {}   # local name -> dotted name it stands for
        self.imported = []   # (line, dotted path) of every imported name
        self.unresolved = []  # (name, line) of relative imports above the top package
        self.contains = [self.dotted] if self.dotted else []
        self.locals = set()
        if tree is not None:
            self._declare(tree.body, self.dotted, True)
            self._bind(tree)

    def _declare(self, body, prefix, top):
        for node in body:
            if isinstance(node, ast.ClassDef) or top and isinstance(node, (ast.FunctionDef, ast.AsyncFunctionDef)):
                fqn = prefix + "." + node.name if prefix else node.name
                self.contains.append(fqn)
                if top:
                    self.locals.add(node.name)
                if isinstance(node, ast.ClassDef):
                    self._declare(node.body, fqn, False)

    def _package(self, level):
        """The package a relative import of this level starts from, or None above the top."""
        parts = self.dotted.split(".") if self.dotted else []
        if not self.record["path"].endswith("__init__.py"):
            parts = parts[:-1]
        drop = level - 1
        return None if drop >= len(parts) else parts[:len(parts) - drop]

    def _bind(self, tree):
        for node in ast.walk(tree):
            if isinstance(node, ast.Import):
                for alias in node.names:
                    self.imported.append((node.lineno, alias.name))
                    if alias.asname:
                        self.bindings[alias.asname] = alias.name
                    else:
                        top = alias.name.split(".")[0]
                        self.bindings[top] = top
            elif isinstance(node, ast.ImportFrom):
                base = node.module.split(".") if node.module else []
                if node.level:
                    package = self._package(node.level)
                    if package is None:
                        self.unresolved.append(("." * node.level + (node.module or ""), node.lineno))
                        continue
                    base = package + base
                for alias in node.names:
                    if alias.name == "*":
                        if base:
                            self.imported.append((node.lineno, ".".join(base)))
                        continue
                    dotted = ".".join(base + [alias.name])
                    self.imported.append((node.lineno, dotted))
                    self.bindings[alias.asname or alias.name] = dotted


class Project:
    """All parsed files, the index the references resolve against, and the edges found."""

    def __init__(self, sources):
        self.modules = {}
        for source in sources:
            if source.dotted:
                self.modules.setdefault(source.dotted, []).append(source)
        self.declared = {fqn for s in sources for fqn in s.contains}
        self.tops = {name.split(".")[0] for name in self.modules}
        self.edges = {}
        self.unresolved = []

    def module(self, dotted, importer):
        candidates = self.modules.get(dotted)
        if not candidates:
            return None
        return next((s for s in candidates if s.record["module"] == importer.record["module"]), candidates[0])

    def locate(self, dotted, importer, seen=None):
        """(source, fqn) of a project name, following re-exports through package imports; None
        when the name is not the project's."""
        parts = dotted.split(".")
        for n in range(len(parts), 0, -1):
            source = self.module(".".join(parts[:n]), importer)
            if source is not None:
                break
        else:
            return None
        if n < len(parts) and parts[n] in source.bindings:
            seen = seen or set()
            if dotted not in seen:
                seen.add(dotted)
                found = self.locate(".".join([source.bindings[parts[n]]] + parts[n + 1:]), importer, seen)
                if found is not None:
                    return found
        while dotted not in self.declared and "." in dotted:
            dotted = dotted.rsplit(".", 1)[0]
        return source, dotted

    def canonical(self, dotted, importer):
        found = self.locate(dotted, importer)
        return found[1] if found else dotted

    def reference(self, source, dotted, fallback, line, kind):
        """Records one site from the source to what the dotted name denotes."""
        found = self.locate(dotted, source)
        if found is not None:
            target, fqn = found[0].id, found[1]
        elif dotted.split(".")[0] in self.tops:
            self.unresolved.append({"from": source.id, "name": dotted, "line": line})
            return
        else:
            paths = [p for _, p in source.imported if dotted == p or dotted.startswith(p + ".")]
            target, fqn = "External/" + max(paths + [fallback], key=len).replace(".", "/"), dotted
        if target != source.id:
            self.edges.setdefault((source.id, target, kind), []).append({"line": line, "targetFqn": fqn})


def chain(node):
    """The dotted name of a Name or Attribute chain, else None."""
    names = []
    while isinstance(node, ast.Attribute):
        names.append(node.attr)
        node = node.value
    if not isinstance(node, ast.Name):
        return None
    names.append(node.id)
    return list(reversed(names))


class References(ast.NodeVisitor):
    """Walks one file: imports, bases, decorators, calls and other uses of bound names."""

    def __init__(self, project, source):
        self.project = project
        self.source = source
        self.types = []
        self.decorators = []
        self.scope = [source.dotted] if source.dotted else []

    def run(self):
        for line, dotted in self.source.imported:
            self.project.reference(self.source, dotted, dotted, line, "USES")
        for name, line in self.source.unresolved:
            self.project.unresolved.append({"from": self.source.id, "name": name, "line": line})
        self.visit(self.source.tree)

    def resolved(self, node):
        """The name an expression stands for, through the file's imports; as written when not
        imported, None when it is no name."""
        names = chain(node)
        if names is None:
            return None
        if names[0] in self.source.bindings:
            return self.project.canonical(".".join([self.source.bindings[names[0]]] + names[1:]), self.source)
        if names[0] in self.source.locals and self.source.dotted:
            return self.source.dotted + "." + ".".join(names)
        return ".".join(names)

    def refer(self, node, kind):
        names = chain(node)
        if names is None:
            self.visit(node)
        elif names[0] in self.source.bindings:
            binding = self.source.bindings[names[0]]
            self.project.reference(self.source, ".".join([binding] + names[1:]), binding, node.lineno, kind)

    def decorate(self, node):
        for decorator in node.decorator_list:
            target = decorator.func if isinstance(decorator, ast.Call) else decorator
            name = self.resolved(target)
            if name is not None and name not in self.decorators:
                self.decorators.append(name)
            self.refer(target, "ANNOTATED")
            if isinstance(decorator, ast.Call):
                for argument in decorator.args + decorator.keywords:
                    self.visit(argument)

    def visit_ClassDef(self, node):
        self.decorate(node)
        bases = []
        for base in node.bases:
            target = base.value if isinstance(base, ast.Subscript) else base
            name = self.resolved(target)
            if name is not None:
                bases.append(name)
            self.refer(target, "EXTENDS")
            if target is not base:
                self.visit(base.slice)
        for keyword in node.keywords:
            self.visit(keyword)
        self.scope.append(node.name)
        self.types.append({"componentId": self.source.id, "fqn": ".".join(self.scope), "bases": bases})
        for statement in node.body:
            self.visit(statement)
        self.scope.pop()

    def visit_FunctionDef(self, node):
        self.decorate(node)
        for child in [node.args, node.returns] + node.body:
            if child is not None:
                self.visit(child)

    visit_AsyncFunctionDef = visit_FunctionDef

    def visit_Call(self, node):
        self.refer(node.func, "CALLS")
        for argument in node.args + node.keywords:
            self.visit(argument)

    def visit_Attribute(self, node):
        if chain(node):
            self.refer(node, "USES")
        else:
            self.generic_visit(node)

    def visit_Name(self, node):
        self.refer(node, "USES")
