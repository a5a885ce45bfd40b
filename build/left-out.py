#!/usr/bin/env python3
"""Rewrites README.md's "Classes still left out" section from pom.xml's exclusion list.

usage: python3 build/left-out.py <build dir>      (after `mvn -DbuildDir=<build dir> compile`)

javac compiles every main source, excluded ones included, against the build's class path. Files with errors of
their own miss classes; leaving them out, the next round finds the files that use them, and so on. An excluded
file that never fails compiles now and can come off the list.
"""
import glob
import os
import re
import subprocess
import sys
import tempfile

project = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
build = os.path.abspath(sys.argv[1])
main = os.path.join(project, "src/main/java") + "/"
pom = open(os.path.join(project, "pom.xml"), encoding="utf-8").read()
excluded = re.findall(r"<exclude>([^<]+)</exclude>", re.search(r"<excludes>(.*?)</excludes>", pom, re.S).group(1))

cp_file = os.path.join(build, "left-out.classpath")
subprocess.run(["mvn", "-q", "-o", "-DbuildDir=" + build, "dependency:build-classpath",
                "-Dmdep.outputFile=" + cp_file], cwd=project, check=True)
classpath = open(cp_file).read().strip().split(os.pathsep)
classpath += sorted(glob.glob(os.path.join(build, "aar-work/*/raw/classes.jar")))
roots = [main, os.path.join(project, "stubs/java"), os.path.join(build, "generated-sources/lib-r")]
sources = [os.path.join(d, f) for r in roots if os.path.isdir(r) for d, _, fs in os.walk(r) for f in fs
           if f.endswith(".java")]


def rel(path):
    return path[len(main):] if path.startswith(main) else os.path.relpath(path, project)


why = {}
for _ in range(30):
    out_of_build = [s for s in sources if rel(s) not in why]
    with tempfile.TemporaryDirectory() as out:
        r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "100000", "-proc:none",
                            "-d", out, "-cp", os.pathsep.join(classpath), "-sourcepath", ""] + out_of_build,
                           capture_output=True, text=True)
    if r.returncode == 0:
        break
    found = {}
    current = None
    for line in r.stderr.splitlines():
        m = re.match(r"(\S+\.java):\d+: error: (.*)", line)
        if m:
            current = rel(m.group(1))
            names = found.setdefault(current, set())
            pk = re.match(r"package ([\w.]+) does not exist", m.group(2))
            if pk:
                names.add(pk.group(1))
            continue
        m = re.match(r"\s+symbol:\s+(?:class|variable|method|static) (\w+)", line)
        if m and current:
            found[current].add(m.group(1))
    if not found:
        sys.exit(r.stderr)
    left = {os.path.basename(f)[:-5] for f in why}
    for f, names in found.items():
        uses = sorted(names & left)
        why[f] = ("uses left-out " + ", ".join(uses)) if uses else ("misses " + ", ".join(sorted(names)))

lines = []
for f in sorted(set(excluded) | set(why)):
    if f not in excluded:
        lines.append("- `%s`: NOT on the list but fails to compile: %s" % (f, why[f]))
    else:
        lines.append("- `%s`: %s" % (f, why.get(f, "compiles now: take it off the list")))

readme = os.path.join(project, "README.md")
text = open(readme, encoding="utf-8").read()
begin, end = "<!-- left-out:begin -->", "<!-- left-out:end -->"
body = "%s\n%s\n%s" % (begin, "\n".join(lines) if lines else "None.", end)
text = re.sub(re.escape(begin) + ".*?" + re.escape(end), lambda m: body, text, flags=re.S)
open(readme, "w", encoding="utf-8").write(text)
print("\n".join(lines))
