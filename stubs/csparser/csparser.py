"""Stand-in for the bundled C# parser, the .NET program the server runs from /csparser.zip.

Neither the .NET SDK nor that parser can be had on this machine. The build packs this script into
target/stub-classpath/csparser.zip under the entry point's name (CsModelExtractor.ENTRY_POINT), and the
stand-in `dotnet` (stubs/dotnet/dotnet) runs it with Python as `dotnet <entry point> <sdkDir>`.

It speaks the parser's stdio protocol (see CsModelExtractor): Started; OpenSolution + path -> Started,
Finished, "name;assembly;directory" per project, empty line; ParseProjects + names + empty line ->
Started, Progress, ModelData + the JSON on one line, Finished; Quit. E:/W: lines go to stderr, a
project that cannot be loaded as "E:Workspace: Failure: ...".

The model is a token-level scan, not a compiler: a project's files are the *.cs files under its
directory (bin/ and obj/ left out); it finds namespaces, using directives, types with kind, base types
and type parameters, and references to types by name, resolved through the enclosing namespaces,
nested types, using directives and aliases. A name that resolves to no type of the solution becomes
an external type when it stands where only a type can (new, attribute, base list, type argument,
declaration, typeof, cast with as); its namespace is the qualifier it is written with, else the first
using directive naming no namespace of the solution, and that namespace stands for its assembly.
"""
import json
import os
import re
import sys
import traceback
import xml.etree.ElementTree as ET

KEYWORDS = set("""abstract as base bool break byte case catch char checked class const continue decimal default
delegate do double else enum event explicit extern false finally fixed float for foreach goto if implicit in int
interface internal is lock long namespace new null object operator out override params private protected public
readonly ref return sbyte sealed short sizeof stackalloc static string struct switch this throw true try typeof
uint ulong unchecked unsafe ushort using virtual void volatile while var await async yield get set init value
where when partial record global file required nameof and or not with select from let orderby join into""".split())
MODIFIERS = {"public", "private", "protected", "internal", "static", "sealed", "abstract", "partial", "readonly",
             "ref", "unsafe", "new", "file", "required", "extern", "virtual", "override"}
TYPE_KEYWORDS = {"class": "Class", "interface": "Interface", "struct": "Struct", "enum": "Enum", "record": "Class"}
BUILTIN = set("void bool byte char decimal double float int long object sbyte short string uint ulong ushort".split())
ASSIGN = {"=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "??=", "++", "--"}

TOKEN = re.compile(r"""
    (?P<pp>^[ \t]*\#[^\n]*)
  | (?P<ws>[^\S\n]+|\n)
  | (?P<lc>//[^\n]*)
  | (?P<bc>/\*.*?(?:\*/|\Z))
  | (?P<raw>\$*\"{3,})
  | (?P<verb>(?:\$+@|@\$+|@)\"(?:[^\"]|\"\")*\"?)
  | (?P<str>\$*\"(?:[^\"\\\n]|\\.)*\"?)
  | (?P<chr>'(?:[^'\\\n]|\\.)*'?)
  | (?P<id>@?[A-Za-z_]\w*)
  | (?P<num>\d[\w.]*)
  | (?P<op>\?\?=|=>|::|\?\.|\?\?|[-+*/%&|^=!<>]=|\+\+|--|&&|\|\||.)
""", re.S | re.M | re.X)


def tokenize(text):
    """(text, line) of every token; comments, preprocessor lines and literals are dropped."""
    tokens, pos, line = [], 0, 1
    while pos < len(text):
        match = TOKEN.match(text, pos)
        end = match.end()
        if match.lastgroup == "raw":
            quotes = match.group().lstrip("$")
            close = text.find(quotes, end)
            end = len(text) if close < 0 else close + len(quotes)
        elif match.lastgroup in ("id", "num", "op"):
            tokens.append((match.group().lstrip("@"), line))
        line += text.count("\n", pos, end)
        pos = end
    return tokens


def is_name(token):
    return (token[:1].isalpha() or token[:1] == "_") and token not in KEYWORDS


class TypeDecl:
    def __init__(self, name, namespace, kind, partial, parent):
        self.name, self.namespace, self.kind, self.partial, self.parent = name, namespace, kind, partial, parent
        self.type_parameters, self.children, self.bases, self.deps = [], [], [], []
        self.id = None

    def fqn(self):
        if self.parent:
            return self.parent.fqn() + "." + self.name
        return self.namespace + "." + self.name if self.namespace else self.name


class SourceFile:
    """One .cs file: its tokens, using directives and declared types, each token's owning type."""

    def __init__(self, path):
        with open(path, encoding="utf-8-sig", errors="replace") as stream:
            self.tokens = tokenize(stream.read())
        self.path = path
        self.usings, self.global_usings, self.aliases = [], [], {}
        self.types, self.type_parameters, self.skip = [], set(), set()
        self.owner = [None] * len(self.tokens)
        self.generic_close = {}
        for i, (t, _) in enumerate(self.tokens):
            close = self.matching_angle(i) if t == "<" and is_name(self.tok(i - 1)) else None
            if close is not None:
                self.generic_close[i] = close
                previous = self.tok(i - 2)
                if self.tok(close + 1) == "(" and (is_name(previous) or previous in BUILTIN or previous in (">", "]", "?")):
                    # A generic method's declaration: its type parameters are no type references.
                    self.type_parameters.update(w for w, _ in self.tokens[i + 1:close] if is_name(w))
        self.declare()

    def tok(self, i):
        return self.tokens[i][0] if 0 <= i < len(self.tokens) else ""

    def chain(self, i):
        """End index (exclusive) and names of the dotted name starting at i."""
        names = [self.tok(i)]
        while self.tok(i + 1) == "." and is_name(self.tok(i + 2)):
            i += 2
            names.append(self.tok(i))
        return i + 1, names

    def matching_angle(self, i):
        """Index of the '>' closing the type argument list opened at i, or None."""
        depth = 0
        for j in range(i, min(len(self.tokens), i + 200)):
            t = self.tok(j)
            if t == "<":
                depth += 1
            elif t == ">":
                depth -= 1
                if depth == 0:
                    return j
            elif not (is_name(t) or t in KEYWORDS or t in {".", ",", "?", "[", "]", "::"}):
                return None
        return None

    def declare(self):
        stack, pending, namespace_base = [], None, ""
        i = 0
        while i < len(self.tokens):
            t = self.tok(i)
            current = next((s[1] for s in reversed(stack) if s[0] == "type"), None)
            at_member_level = not stack or stack[-1][0] != "block"
            self.owner[i] = current
            if t == "{":
                stack.append(pending or ("block", None))
                pending = None
            elif t == "}":
                if stack:
                    stack.pop()
            elif t == "namespace" and at_member_level:
                end, names = self.chain(i + 1)
                self.skip.update(range(i, end))
                if self.tok(end) == ";":
                    namespace_base = ".".join(names)
                else:
                    pending = ("namespace", ".".join(names))
                i = end
                continue
            elif t == "using" and at_member_level and current is None and self.tok(i + 1) != "(":
                end = i + 1
                while end < len(self.tokens) and self.tok(end) != ";":
                    end += 1
                words = [w for w, _ in self.tokens[i + 1:end] if w not in ("static", "global", "::")]
                text = "".join(words)
                target = self.global_usings if self.tok(i - 1) == "global" else self.usings
                if "=" in text:
                    alias, name = text.split("=", 1)
                    self.aliases[alias] = re.sub(r"<.*", "", name)
                elif text:
                    target.append(text)
                self.skip.update(range(i, end + 1))
                i = end + 1
                continue
            elif at_member_level and self.tok(i - 1) not in (":", ",") and (
                    (t == "delegate" and self.tok(i + 1) not in ("(", "{"))
                    or (t in TYPE_KEYWORDS and (is_name(self.tok(i + 1)) or self.tok(i + 1) in ("class", "struct")))):
                namespace = ".".join([namespace_base] + [s[1] for s in stack if s[0] == "namespace"]).strip(".")
                i, pending = self.declare_type(i, namespace, current)
                continue
            i += 1

    def declare_type(self, i, namespace, parent):
        keyword = self.tok(i)
        start = i
        kind = TYPE_KEYWORDS.get(keyword, "Delegate")
        if keyword == "record" and self.tok(i + 1) in ("class", "struct"):
            i += 1
            kind = TYPE_KEYWORDS[self.tok(i)]
        name_at = i + 1
        if keyword == "delegate":
            # The name stands before the parameter list and its own type parameters.
            while name_at < len(self.tokens) and self.tok(name_at) != "(":
                name_at += 1
            name_at -= 1
            if self.tok(name_at) == ">":
                while name_at > i and self.tok(name_at) != "<":
                    name_at -= 1
                name_at -= 1
        # The modifiers and attribute sections before the keyword belong to the new type.
        before = start - 1
        while before >= 0 and (self.tok(before) in MODIFIERS or self.tok(before) == "]"):
            if self.tok(before) == "]":
                while before >= 0 and self.tok(before) != "[":
                    before -= 1
            before -= 1
        partial = "partial" in [w for w, _ in self.tokens[before + 1:start]]
        decl = TypeDecl(self.tok(name_at), None if parent else namespace, kind, partial, parent)
        (parent.children if parent else self.types).append(decl)
        for j in range(before + 1, name_at + 1):
            self.owner[j] = decl
        self.skip.update({start, i, name_at})
        i = name_at + 1
        if self.tok(i) == "<":
            close = self.matching_angle(i) or i
            decl.type_parameters = [w for w, _ in self.tokens[i + 1:close] if is_name(w)]
            self.type_parameters.update(decl.type_parameters)
            self.skip.update(range(i, close + 1))
            i = close + 1
        depth, in_base, base_allowed = 0, False, keyword != "delegate"
        while i < len(self.tokens):
            t = self.tok(i)
            self.owner[i] = decl
            if depth == 0 and t in ("{", ";"):
                break
            if t in ("(", "<", "["):
                depth += 1
            elif t in (")", ">", "]"):
                depth -= 1
            elif depth == 0 and t == "where":
                in_base = base_allowed = False
            elif depth == 0 and t == ":" and base_allowed:
                in_base, base_allowed = True, False
            if in_base and depth == 0 and is_name(t) and self.tok(i - 1) in (":", ",", "::"):
                end, names = self.chain(i)
                decl.bases.append((names, self.tokens[i][1]))
                self.skip.update(range(i, end))
                i = end
                continue
            i += 1
        # At a body, the caller's loop reads the '{' and opens the type's scope on it.
        return i, ("type", decl) if self.tok(i) == "{" else None

    def enclosing_bracket(self, i):
        """Index of the unclosed '[' that token i stands in, or None."""
        depth = 0
        for k in range(i - 1, max(-1, i - 100), -1):
            t = self.tok(k)
            if t in (")", "]"):
                depth += 1
            elif t in ("(", "["):
                if depth == 0:
                    return k if t == "[" else None
                depth -= 1
            elif t in (";", "{", "}"):
                return None
        return None

    def in_attribute(self, i):
        prev = self.tok(i - 1)
        k = self.enclosing_bracket(i) if prev in ("[", ",", ":") else None
        return k is not None and (prev != ":" or k == i - 3) and self.tok(k - 1) in ("", ";", "{", "}", "]", "(", ",")

    def declaration_follows(self, end):
        """Whether a declared name follows the type name that ends before index end."""
        j = end
        if j in self.generic_close:
            j = self.generic_close[j] + 1
        while self.tok(j) == "?" or (self.tok(j) == "[" and self.tok(j + 1) in ("]", ",")):
            j += 1
        return is_name(self.tok(j))


CONTROL = {"if", "while", "switch", "lock", "using", "fixed", "catch", "for", "foreach"}


class Scanner:
    """Resolves names to the solution's types and records every type's references."""

    def __init__(self, table, namespaces):
        self.table, self.namespaces, self.externals = table, namespaces, {}

    def lookup(self, name, scope, namespace, source, usings):
        while scope is not None:
            found = self.table.get(scope.fqn() + "." + name)
            if found:
                return found
            scope = scope.parent
        parts = namespace.split(".") if namespace else []
        for n in range(len(parts), -1, -1):
            found = self.table.get(".".join(parts[:n] + [name]))
            if found:
                return found
        first, _, rest = name.partition(".")
        if first in source.aliases:
            found = self.table.get(source.aliases[first] + ("." + rest if rest else ""))
            if found:
                return found
        for using in usings:
            found = self.table.get(using + "." + name)
            if found:
                return found
        return None

    def resolve(self, names, scope, namespace, source, usings):
        for k in range(len(names), 0, -1):
            found = self.lookup(".".join(names[:k]), scope, namespace, source, usings)
            if found:
                return found, k
        return None, 0

    def external(self, names, source, usings):
        if names[0] in source.aliases:
            fqn = ".".join([source.aliases[names[0]]] + names[1:])
        elif len(names) > 1:
            fqn = ".".join(names)
        else:
            namespace = next((u for u in usings if u not in self.namespaces), "")
            fqn = namespace + "." + names[0] if namespace else names[0]
        if fqn not in self.externals:
            namespace, _, name = fqn.rpartition(".")
            kind = "Interface" if re.match(r"I[A-Z]", name) else "Class"
            self.externals[fqn] = TypeDecl(name, namespace, kind, False, None)
        return self.externals[fqn]

    def scan_bases(self, decl, source, usings):
        namespace = top(decl).namespace
        for names, line in decl.bases:
            target, k = self.resolve(names, decl.parent, namespace, source, usings)
            if target is None or k < len(names):
                target = self.external(names, source, usings)
            decl.deps.append((target, "Implements" if target.kind == "Interface" else "Extends", line))
        for child in decl.children:
            self.scan_bases(child, source, usings)

    def scan(self, source, usings):
        for decl in source.types:
            self.scan_bases(decl, source, usings)
        in_generic = set()
        for open_at, close in source.generic_close.items():
            in_generic.update(range(open_at + 1, close))
        i = 0
        while i < len(source.tokens):
            owner, t, prev = source.owner[i], source.tok(i), source.tok(i - 1)
            if i in source.skip or owner is None or not is_name(t) or not t[0].isupper() \
                    or prev in (".", "?.") or t in source.type_parameters:
                i += 1
                continue
            end, names = source.chain(i)
            after = source.tok(end)
            attribute = source.in_attribute(i)
            cast = prev == "(" and after == ")" and source.tok(i - 2) not in CONTROL \
                and (is_name(source.tok(end + 1)) or source.tok(end + 1) == "(")
            namespace = top(owner).namespace
            target, k = None, 0
            if attribute and not names[-1].endswith("Attribute"):
                target, k = self.resolve(names[:-1] + [names[-1] + "Attribute"], owner, namespace, source, usings)
            if target is None:
                target, k = self.resolve(names, owner, namespace, source, usings)
            generic_call = end in source.generic_close and source.tok(source.generic_close[end] + 1) == "("
            if target is not None and k == len(names) and (after == "(" or generic_call) and prev != "new":
                target = None  # a method or constructor named like a type
            elif target is None and (prev in ("new", "as", "is") or attribute or cast or i in in_generic
                                     or (prev == "(" and source.tok(i - 2) == "typeof")
                                     or (source.declaration_follows(end) and not generic_call)):
                if attribute and not names[-1].endswith("Attribute"):
                    names = names[:-1] + [names[-1] + "Attribute"]
                target, k = self.external(names, source, usings), len(names)
            if target is not None and target is not owner:
                if k < len(names):
                    last = k == len(names) - 1
                    kind = "Call" if last and (after == "(" or generic_call) else "Write" if last and after in ASSIGN else "Read"
                else:
                    kind = "New" if prev == "new" else "Attribute" if attribute \
                        else "Cast" if cast or prev == "as" else "Uses"
                owner.deps.append((target, kind, source.tokens[i][1]))
            i = end


def top(decl):
    while decl.parent is not None:
        decl = decl.parent
    return decl


class Project:
    """One project of the solution, read from its .csproj; failure is set when that cannot be read."""

    def __init__(self, name, path):
        self.name, self.path, self.directory = name, path, os.path.dirname(path)
        self.assembly = os.path.splitext(os.path.basename(path))[0]
        self.frameworks, self.failure = [], None
        try:
            for element in ET.parse(path).getroot().iter():
                tag, text = element.tag.split("}")[-1], (element.text or "").strip()
                if tag == "AssemblyName" and text:
                    self.assembly = text
                elif tag == "TargetFrameworks" and text:
                    self.frameworks = [f.strip() for f in text.split(";") if f.strip()]
        except (OSError, ET.ParseError) as e:
            self.failure = "Msbuild failed when processing the file '%s' with message: %s" % (path, e)

    def names(self):
        """A multi-targeted project is listed once per framework: Name(net10.0)."""
        if len(self.frameworks) > 1:
            return [self.name + "(" + framework + ")" for framework in self.frameworks]
        return [self.name]

    def files(self):
        found = []
        for directory, subdirectories, names in os.walk(self.directory):
            subdirectories[:] = sorted(d for d in subdirectories if d.lower() not in ("bin", "obj"))
            found += [os.path.join(directory, n) for n in sorted(names) if n.lower().endswith(".cs")]
        return found


def read_solution(path):
    base = os.path.dirname(path)
    if path.lower().endswith(".slnx"):
        entries = [(os.path.splitext(os.path.basename(p.replace("\\", "/")))[0], p)
                   for p in (e.get("Path") for e in ET.parse(path).getroot().iter() if e.tag == "Project") if p]
    else:
        with open(path, encoding="utf-8-sig") as stream:
            entries = re.findall(r'^Project\("[^"]*"\)\s*=\s*"([^"]*)"\s*,\s*"([^"]*)"', stream.read(), re.M)
    return [Project(name, os.path.normpath(os.path.join(base, relative.replace("\\", "/"))))
            for name, relative in entries if relative.lower().endswith(".csproj")]


META = [("Module", ["ProjectName"]), ("Assembly", ["Name"]), ("SourceFile", ["Path", "LogicalPath"]),
        ("Type", ["Id", "Name", "Namespace", "Kind", "IsPartial", "TypeParameters", "Dependencies"]),
        ("Delegate", ["Id", "Name", "Namespace", "Kind", "IsPartial", "TypeParameters", "Dependencies"]),
        ("Dependency", ["TargetId", "Kind", "LineNumber"])]


def node(class_name, fields, children=()):
    return {"ClassName": class_name, "Fields": fields, "Children": list(children)}


def type_node(decl):
    dependencies = [{"Fields": [target.id, kind, line]} for target, kind, line in decl.deps]
    return node("Delegate" if decl.kind == "Delegate" else "Type",
                [decl.id, decl.name, decl.namespace, decl.kind, decl.partial, decl.type_parameters, dependencies],
                [type_node(child) for child in decl.children])


def build_model(projects, requested, progress):
    """The model document for the requested project names."""
    loaded = [p for p in projects if p.failure is None]
    sources = {p.path: [SourceFile(f) for f in p.files()] for p in loaded}
    table, namespaces, ids = {}, set(), [0]

    def register(decl):
        ids[0] += 1
        decl.id = ids[0]
        table.setdefault(decl.fqn(), decl)
        for child in decl.children:
            register(child)

    for files in sources.values():
        for source in files:
            for decl in source.types:
                register(decl)
                parts = (decl.namespace or "").split(".")
                namespaces.update(".".join(parts[:n]) for n in range(1, len(parts) + 1))
    scanner = Scanner(table, namespaces)
    by_name = {name: p for p in projects for name in p.names()}
    modules, scanned = [], set()
    for n, name in enumerate(requested):
        project = by_name.get(name)
        files = sources.get(project.path, []) if project else []
        global_usings = [u for source in files for u in source.global_usings]
        for source in files:
            # A multi-targeted project requested under two names shares its files.
            if source.path not in scanned:
                scanned.add(source.path)
                scanner.scan(source, source.usings + global_usings)
        modules.append((name, project, files))
        progress(100 * (n + 1) // len(requested))
    for decl in scanner.externals.values():
        register(decl)
    children = [node("Module", [name], [
        node("SourceFile", [source.path, os.path.relpath(source.path, project.directory)],
             [type_node(decl) for decl in source.types]) for source in files]) for name, project, files in modules]
    for project in loaded:
        if not any(name in requested for name in project.names()):
            children.append(node("Assembly", [project.assembly],
                                 [type_node(decl) for source in sources[project.path] for decl in source.types]))
    by_namespace = {}
    for decl in scanner.externals.values():
        by_namespace.setdefault(decl.namespace, []).append(type_node(decl))
    for namespace, types in by_namespace.items():
        children.append(node("Assembly", [namespace or None], types))
    return {"MetaData": [{"MetaName": name, "FieldNames": fields} for name, fields in META],
            "Root": {"Children": children}}


def main():
    sys.stdin.reconfigure(encoding="utf-8")
    sys.stdout.reconfigure(encoding="utf-8", newline="\n")

    def send(line):
        sys.stdout.write(line + "\n")
        sys.stdout.flush()

    def log(line):
        sys.stderr.write(line + "\n")
        sys.stderr.flush()

    send("Started")
    projects = []
    while True:
        command = sys.stdin.readline()
        if not command or command.strip() == "Quit":
            return
        try:
            if command.strip() == "OpenSolution":
                path = sys.stdin.readline().strip()
                send("Started")
                projects = read_solution(path)
                for project in projects:
                    if project.failure:
                        log("E:Workspace: Failure: " + project.failure)
                send("Finished")
                for project in projects:
                    for name in project.names():
                        send(name + ";" + project.assembly + ";" + project.directory)
                send("")
            elif command.strip() == "ParseProjects":
                names = []
                for line in iter(sys.stdin.readline, ""):
                    if not line.strip():
                        break
                    names.append(line.strip())
                send("Started")
                document = build_model(projects, names, lambda percent: send("Progress: %d" % percent))
                send("ModelData")
                send(json.dumps(document, separators=(",", ":")))
                send("Finished")
            else:
                log("W:Unknown command: " + command.strip())
        except Exception as e:
            log("E:Exception report:")
            for line in traceback.format_exc().splitlines():
                log("E:" + line)
            send("Error: " + str(e).replace("\n", " "))


if __name__ == "__main__":
    main()
