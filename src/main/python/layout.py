"""The project layout: the modules (configured or found from pyproject.toml files), the .py files
each one owns, their content hashes and whether they are generated."""
import hashlib
import os
import re

try:
    import tomllib
except ImportError:  # Python 3.10: pyproject metadata is then not read, the conventions still apply
    tomllib = None

# The directories PythonConfigGenerator skips too.
SKIP = {".git", ".tox", ".nox", "node_modules", "__pycache__", ".venv", "venv", "build", "dist",
        ".mypy_cache", ".pytest_cache"}


def rel(root, path):
    """A path relative to the project root, with '/' on every platform; '.' for the root itself."""
    return os.path.relpath(path, root).replace(os.sep, "/")


def parse_module(argument):
    """--module NAME=ROOT1,ROOT2 -> (name, [roots])."""
    name, _, roots = argument.partition("=")
    return name, [r for r in roots.split(",") if r]


def discover_modules(root):
    """Each pyproject.toml is one module named after its distribution; without any, the project
    is one module named after its directory."""
    modules = []
    for directory, dirs, files in os.walk(root):
        dirs[:] = sorted(d for d in dirs if d not in SKIP)
        if "pyproject.toml" in files:
            modules.append(pyproject_module(root, directory))
    if not modules:
        modules.append((os.path.basename(os.path.abspath(root)), [rel(root, convention_root(root))]))
    return modules


def pyproject_module(root, directory):
    meta = {}
    if tomllib is not None:
        with open(os.path.join(directory, "pyproject.toml"), "rb") as f:
            meta = tomllib.load(f)
    tool = meta.get("tool", {})
    poetry = tool.get("poetry", {})
    name = meta.get("project", {}).get("name") or poetry.get("name") \
        or os.path.basename(os.path.abspath(directory))
    declared = declared_roots(tool, poetry)
    roots = [os.path.join(directory, r) for r in declared] if declared else [convention_root(directory)]
    return name, [rel(root, os.path.normpath(r)) for r in roots]


def declared_roots(tool, poetry):
    """Source roots from setuptools, hatch or poetry metadata, in the project directory's terms."""
    setuptools = tool.get("setuptools", {})
    found = setuptools.get("packages", {})
    if isinstance(found, dict) and found.get("find", {}).get("where"):
        return list(found["find"]["where"])
    if "" in setuptools.get("package-dir", {}):
        return [setuptools["package-dir"][""]]
    wheel = tool.get("hatch", {}).get("build", {}).get("targets", {}).get("wheel", {})
    if wheel.get("packages"):
        return unique(os.path.dirname(p.rstrip("/")) or "." for p in wheel["packages"])
    if poetry.get("packages"):
        return unique(p.get("from", ".") for p in poetry["packages"])
    return []


def convention_root(directory):
    """The src layout when the directory has a src folder, else the flat layout."""
    src = os.path.join(directory, "src")
    return src if os.path.isdir(src) else directory


def unique(values):
    return list(dict.fromkeys(values))


def glob_regex(pattern):
    """A glob over '/' paths: '**/' spans any directories, '*' and '?' stay within one."""
    out = ""
    i = 0
    while i < len(pattern):
        if pattern.startswith("**/", i):
            out, i = out + "(?:.*/)?", i + 3
        elif pattern.startswith("**", i):
            out, i = out + ".*", i + 2
        elif pattern[i] == "*":
            out, i = out + "[^/]*", i + 1
        elif pattern[i] == "?":
            out, i = out + "[^/]", i + 1
        else:
            out, i = out + re.escape(pattern[i]), i + 1
    return re.compile(out + r"\Z")


def source_files(root, modules, generated):
    """Every .py file under the modules' roots, each owned by the module with the deepest root
    holding it: dicts with path, module, componentId, dotted name, contentHash and generated."""
    owners = {}
    for name, roots in modules:
        for source_root in roots:
            base = os.path.normpath(os.path.join(root, source_root))
            for directory, dirs, files in os.walk(base):
                dirs[:] = sorted(d for d in dirs if d not in SKIP)
                for file in sorted(f for f in files if f.endswith(".py")):
                    path = os.path.join(directory, file)
                    owner = owners.get(path)
                    if owner is None or len(base) > len(owner[1]):
                        owners[path] = (name, base)
    patterns = [glob_regex(g) for g in generated]
    result = []
    for path, (name, base) in sorted(owners.items()):
        under = rel(base, path)[:-3]
        parts = under.split("/")
        if parts[-1] == "__init__":
            parts = parts[:-1]
        with open(path, "rb") as f:
            content = f.read()
        source = rel(root, path)
        result.append({"path": source, "module": name, "componentId": name + "/" + under,
                       "dotted": ".".join(parts), "content": content,
                       "contentHash": hashlib.md5(content).hexdigest(),
                       "generated": any(p.match(source) for p in patterns)})
    return result
