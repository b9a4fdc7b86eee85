"""The Python model extractor the server runs as /pymodel.pyz:

    pymodel.pyz ROOT [--module NAME=ROOT1,ROOT2]... [--generated GLOB]... [--quiet | --discover-only] -o OUT

It writes to OUT either the discovered files and modules ({"files", "modules"}) or, for a full
parse, the component model ("model"), the detail model of the retrievers ("pythonModel"), the
module scope ("modules") and the interpreter it ran under ("measurements")."""
import argparse
import ast
import json
import os
import platform
import sys
import warnings

import layout
from references import Project, References, Source


def main():
    arguments = argparse.ArgumentParser(prog="pymodel")
    arguments.add_argument("root")
    arguments.add_argument("--module", action="append", default=[])
    arguments.add_argument("--generated", action="append", default=[])
    arguments.add_argument("--quiet", action="store_true")
    arguments.add_argument("--discover-only", action="store_true")
    arguments.add_argument("-o", dest="out", required=True)
    options = arguments.parse_args()

    warnings.simplefilter("ignore")  # SyntaxWarnings of the parsed sources are theirs, not ours
    root = os.path.abspath(options.root)
    modules = [layout.parse_module(m) for m in options.module] or layout.discover_modules(root)
    files = layout.source_files(root, modules, options.generated)
    scope = [{"name": name, "roots": roots} for name, roots in modules]
    if options.discover_only:
        result = {"files": [{"path": f["path"], "contentHash": f["contentHash"]} for f in files],
                  "modules": scope}
    else:
        result = extract(files)
        result["modules"] = scope
        result["measurements"] = {"interpreter": "Python " + platform.python_version() + " at " + sys.executable}
    with open(options.out, "w", encoding="utf-8") as out:
        json.dump(result, out)
    if not options.quiet:
        print("pymodel: %d files in %d modules" % (len(files), len(modules)))


def extract(files):
    sources = []
    syntax_errors = []
    seen = {}
    ambiguous = {}
    for record in files:
        if record["componentId"] in seen:
            ambiguous.setdefault(record["componentId"], [seen[record["componentId"]]]).append(record["path"])
            continue
        seen[record["componentId"]] = record["path"]
        try:
            tree = ast.parse(record["content"], record["path"])
        except (SyntaxError, ValueError) as e:
            tree = None
            syntax_errors.append({"component": record["componentId"], "line": getattr(e, "lineno", 0) or 0,
                                  "column": getattr(e, "offset", 0) or 0, "message": getattr(e, "msg", None) or str(e)})
        sources.append(Source(record, tree))

    project = Project(sources)
    types = []
    facts = []
    for source in sources:
        if source.tree is None:
            continue
        walk = References(project, source)
        walk.run()
        types.extend(walk.types)
        if walk.decorators:
            facts.append({"componentId": source.id, "decorators": walk.decorators})

    components = [{"componentId": s.id, "module": s.record["module"], "sourceFile": s.record["path"],
                   "contains": s.contains, "contentHash": s.record["contentHash"],
                   "generated": s.record["generated"]} for s in sources]
    edges = [{"from": f, "to": t, "kind": k, "sites": sorted(sites, key=lambda site: site["line"])}
             for (f, t, k), sites in sorted(project.edges.items())]
    model = {"components": components, "edges": edges, "unresolved": project.unresolved,
             "syntaxErrors": syntax_errors,
             "ambiguousComponents": [{"componentId": c, "sourceFiles": p} for c, p in ambiguous.items()]}
    return {"model": model, "pythonModel": {"types": types, "components": facts}}


if __name__ == "__main__":
    main()
