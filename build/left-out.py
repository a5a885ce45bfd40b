#!/usr/bin/env python3
"""Rewrites README.md's "Classes still left out" section from pom.xml's exclusion list.

usage: python3 build/left-out.py <build dir>      (after `mvn -DbuildDir=<build dir> compile`)

javac compiles every main source, excluded ones included, against the build's class path; a file's own errors
name the classes it still misses, and a file without errors waits only on other excluded files.
"""
import os
import re
import subprocess
import sys
import tempfile

project = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
build = os.path.abspath(sys.argv[1])
pom = open(os.path.join(project, "pom.xml"), encoding="utf-8").read()
excluded = re.findall(r"<exclude>([^<]+)</exclude>", re.search(r"<excludes>(.*?)</excludes>", pom, re.S).group(1))

cp_file = os.path.join(build, "left-out.classpath")
subprocess.run(["mvn", "-q", "-o", "-DbuildDir=" + build, "dependency:build-classpath",
                "-Dmdep.outputFile=" + cp_file], cwd=project, check=True)
classpath = open(cp_file).read().strip() + os.pathsep + os.path.join(build, "classes")
roots = [os.path.join(project, "src/main/java"), os.path.join(project, "stubs/java"),
         os.path.join(build, "generated-sources/lib-r")]
sources = [os.path.join(d, f) for r in roots if os.path.isdir(r)
           for d, _, fs in os.walk(r) for f in fs if f.endswith(".java")]
with tempfile.TemporaryDirectory() as out:
    r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "100000", "-proc:none",
                        "-d", out, "-cp", classpath, "-sourcepath", ""] + sources,
                       capture_output=True, text=True)
main = os.path.join(project, "src/main/java") + "/"
missing = {}
current = None
for line in r.stderr.splitlines():
    m = re.match(r"(\S+\.java):\d+: error: (.*)", line)
    if m:
        current = m.group(1)[len(main):] if m.group(1).startswith(main) else m.group(1)
        pk = re.match(r"package ([\w.]+) does not exist", m.group(2))
        if pk:
            missing.setdefault(current, set()).add(pk.group(1))
        continue
    m = re.match(r"\s+symbol:\s+(?:class|variable|method|static) (\w+)", line)
    if m and current:
        missing.setdefault(current, set()).add(m.group(1))

simple = {os.path.basename(f)[:-5]: f for f in excluded}
lines = []
for f in excluded:
    if missing.get(f):
        why = "misses " + ", ".join(sorted(missing[f]))
    else:
        text = open(os.path.join(main, f), encoding="utf-8").read()
        uses = sorted(n for n in simple if simple[n] != f and re.search(r"\b%s\b" % re.escape(n), text))
        why = "uses left-out " + ", ".join(uses) if uses else "compiles now: take it off the list"
    lines.append("- `%s`: %s" % (f, why))

readme = os.path.join(project, "README.md")
text = open(readme, encoding="utf-8").read()
begin, end = "<!-- left-out:begin -->", "<!-- left-out:end -->"
body = "%s\n%s\n%s" % (begin, "\n".join(lines) if lines else "None.", end)
text = re.sub(re.escape(begin) + ".*?" + re.escape(end), lambda m: body, text, flags=re.S)
open(readme, "w", encoding="utf-8").write(text)
print("\n".join(lines))
