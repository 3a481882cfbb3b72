#!/usr/bin/env python3
"""Recomputes the build's exclusion list: the first-commit files that do not compile yet.

It runs `mvn clean process-sources` first (for target/generated-sources/r, the unpacked AAR classes and the
compiled Kotlin files in target/classes):
    python3 build/exclusions.py
It compiles src/main/java and stubs/ with javac alone (no -sourcepath), drops every file with an
error, repeats until the rest compiles, and writes the dropped files between the EXCLUDED markers of
pom.xml. The Kotlin files are listed by hand in the pom's kotlin-maven-plugin. The included set it
leaves is closed: no included file needs an excluded one.
"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
subprocess.run(["mvn", "-B", "-q", "clean", "process-sources"], check=True)
cp = subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.includeScope=compile",
                     "-Dmdep.outputFile=target/jars.txt"], capture_output=True)
jars = [j for j in open("target/jars.txt").read().strip().split(":") if not j.endswith(".aar")]
classpath = ":".join(jars + ["target/classes"])

def sources(top, ext):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs if f.endswith(ext))

java = [f for f in sources("src/main/java", ".java") + sources("stubs", ".java") if not f.endswith(".2.java")]
r = sources("target/generated-sources/r", ".java")
out = tempfile.mkdtemp()

included = list(java)
while True:
    args = ["javac", "-d", out, "-proc:none", "-implicit:none", "-nowarn", "-encoding", "UTF-8",
            "--release", "17", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW",
            "-sourcepath", out, "-cp", classpath] + included + r
    res = subprocess.run(args, capture_output=True, text=True)
    bad = set()
    for line in res.stderr.splitlines():
        m = re.match(r"^(\S+\.java):\d+: error:", line)
        if m:
            bad.add(os.path.relpath(m.group(1)))
    bad -= set(r)
    print(f"{len(included)} files, {len(bad)} with errors", file=sys.stderr)
    if not bad:
        if res.returncode != 0:
            sys.exit("javac failed without file errors:\n" + res.stderr[-3000:])
        break
    included = [f for f in included if f not in bad]

excluded = [f for f in java if f not in included] + [f for f in sources("src/main/java", ".2.java")]
pom = open("pom.xml").read()
# Maven reads "$$" in the pom as "$": the ARouter helper files are matched with "*" there
lines = "".join(f"            <exclude>{os.path.relpath(f, 'stubs' if f.startswith('stubs/') else 'src/main/java').replace('$$', '*')}</exclude>\n"
                for f in excluded)
pom = re.sub(r"<!-- BEGIN EXCLUDED -->.*?<!-- END EXCLUDED -->",
             lambda m: "<!-- BEGIN EXCLUDED -->\n" + lines + "            <!-- END EXCLUDED -->", pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(f"included {len(included)}, excluded {len(excluded)}")
