#!/usr/bin/env python3
"""Resource step of the Maven build (runs in generate-sources, before javac).

usage: resources.py <project dir> <build dir> [<app res dir>]

1. Unpacks each AAR that Maven copied to <build>/aar and rewrites its res/ so that Debian's aapt (v1) with the
   API 29 framework-res.apk accepts it (rules in ../shared/BUILD-NOTES.md).
2. Runs aapt on src/main/res (first) plus the library res folders: <build>/resources.ap_ and the symbol table
   <build>/aapt/R.txt. The R that aapt writes for the app package is discarded: the shipped R.java stands.
3. Writes each library's R class from its R.txt, with the values of the app's symbol table
   (<build>/generated-sources/lib-r).
4. Puts each AAR's classes.jar into <build>/classes (androidx.test ones into <build>/test-classes).
5. Writes Robolectric's com/android/tools/test_config.properties into <build>/test-classes.
6. Runs stubs/native/build.sh <build>/native when that script exists.
Steps are skipped when their inputs have not changed.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.welnotra.atool"
# Packages whose R class is shipped in src/main/java.
SHIPPED_R = {APP_PACKAGE, "androidx.lifecycle.runtime"}

project, build = (os.path.abspath(a) for a in sys.argv[1:3])
res = os.path.abspath(sys.argv[3]) if len(sys.argv) > 3 else os.path.join(project, "src/main/res")
aar_dir = os.path.join(build, "aar")
work = os.path.join(build, "aar-work")
classes = os.path.join(build, "classes")
test_classes = os.path.join(build, "test-classes")
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
assets = os.path.join(project, "src/main/assets")
ap = os.path.join(build, "resources.ap_")
symdir = os.path.join(build, "aapt")
lib_r = os.path.join(build, "generated-sources/lib-r")


def log(msg):
    print("[resources] " + msg, flush=True)


def mtime(p):
    return os.stat(p).st_mtime if os.path.exists(p) else 0


def tree_mtime(p):
    """Newest mtime of a folder tree, folders included (so deletions count)."""
    newest = mtime(p)
    for root, dirs, files in os.walk(p):
        for n in dirs + files:
            newest = max(newest, mtime(os.path.join(root, n)))
    return newest


def is_test_aar(name):
    return name.startswith("androidx.test.")


# ---------------------------------------------------------------- 1. unpack and rewrite the AARs

def framework_attrs():
    cache = os.path.join(work, "framework-attrs.txt")
    if not os.path.exists(cache):
        out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], check=True,
                             capture_output=True, text=True).stdout
        names = sorted(set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", out)))
        with open(cache, "w") as f:
            f.write("\n".join(names))
    with open(cache) as f:
        return set(f.read().split())


def dropped_dir(name):
    """Resource folders qualified -v30 and above use API 31 colours and attributes."""
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in name.split("-")[1:])


MACRO_RE = re.compile(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>\s*", re.S)


def rewrite_values(text, macros, fw_attrs):
    text = MACRO_RE.sub("", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*(/>|>\s*</id>)", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\"\s*>([^<]*%)</dimen>", r'<item name="\1" type="dimen">\2</item>', text)

    def attr_no_format(m):
        tag = m.group(0)
        if 'name="android:' in tag:
            tag = re.sub(r"\s+format=\"[^\"]*\"", "", tag)
        return tag
    text = re.sub(r"<attr\b[^>]*>", attr_no_format, text)

    def styleable(m):
        seen = set()

        def one(a):
            tag = a.group(0)
            name = re.search(r"name=\"([^\"]+)\"", tag).group(1)
            if name.startswith("android:") and name[8:] not in fw_attrs:
                return ""
            if name in seen:
                return ""
            seen.add(name)
            return tag
        # An <attr> inside a styleable is either empty or holds enum/flag children.
        body = re.sub(r"<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>", one, m.group(2), flags=re.S)
        return m.group(1) + body + m.group(3)
    text = re.sub(r"(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)
    return text


def unpack_aars():
    os.makedirs(work, exist_ok=True)
    aars = sorted(f[:-4] for f in os.listdir(aar_dir) if f.endswith(".aar"))
    fresh = []
    for name in aars:
        src = os.path.join(aar_dir, name + ".aar")
        dest = os.path.join(work, name)
        stamp = os.path.join(dest, ".unpacked")
        if mtime(stamp) >= mtime(src):
            continue
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(src) as z:
            z.extractall(os.path.join(dest, "raw"))
        fresh.append(name)
    if fresh:
        log("unpacked %d AARs" % len(fresh))
    # Rewrite res/ of every library again when any one changed (macros are shared).
    libs = [n for n in aars if not is_test_aar(n)]
    if fresh or not all(os.path.exists(os.path.join(work, n, ".unpacked")) for n in aars):
        fw_attrs = framework_attrs()
        macros = {}
        for n in libs:
            for f in value_files(os.path.join(work, n, "raw/res")):
                with open(f, encoding="utf-8") as fh:
                    for m in MACRO_RE.finditer(fh.read()):
                        macros[m.group(1)] = m.group(2).strip()
        for k in list(macros):          # macros can name other macros
            for _ in range(10):
                v = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], macros[k])
                if v == macros[k]:
                    break
                macros[k] = v
        for n in libs:
            rewrite_res(os.path.join(work, n), macros, fw_attrs)
        for n in aars:
            open(os.path.join(work, n, ".unpacked"), "w").close()
    return aars


def value_files(resdir):
    if not os.path.isdir(resdir):
        return []
    return [os.path.join(resdir, d, f) for d in sorted(os.listdir(resdir)) if d.startswith("values")
            for f in sorted(os.listdir(os.path.join(resdir, d))) if f.endswith(".xml")]


def rewrite_res(dest, macros, fw_attrs):
    raw = os.path.join(dest, "raw/res")
    out = os.path.join(dest, "res")
    shutil.rmtree(out, ignore_errors=True)
    if not os.path.isdir(raw):
        return
    for d in sorted(os.listdir(raw)):
        if dropped_dir(d):
            continue
        kind = d.split("-")[0]
        os.makedirs(os.path.join(out, d))
        for f in os.listdir(os.path.join(raw, d)):
            s, t = os.path.join(raw, d, f), os.path.join(out, d, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, t)
                continue
            with open(s, encoding="utf-8") as fh:
                text = fh.read()
            if kind == "values":
                text = rewrite_values(text, macros, fw_attrs)
            else:
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
                if kind in ("layout", "menu", "xml"):
                    text = text.replace('"@id/', '"@+id/')
            with open(t, "w", encoding="utf-8") as fh:
                fh.write(text)


def aar_package(name):
    with open(os.path.join(work, name, "raw/AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r"package=\"([^\"]+)\"", f.read()).group(1)


# ---------------------------------------------------------------- 2. aapt

def run_aapt(libs):
    lib_res = [os.path.join(work, n, "res") for n in libs if os.path.isdir(os.path.join(work, n, "res"))]
    symbols = os.path.join(symdir, "R.txt")
    inputs = [tree_mtime(res), tree_mtime(assets), mtime(manifest)] + [mtime(os.path.join(work, n, ".unpacked")) for n in libs]
    if os.path.exists(ap) and os.path.exists(symbols) and mtime(ap) >= max(inputs):
        return symbols
    scratch = os.path.join(symdir, "app-r-discarded")
    shutil.rmtree(symdir, ignore_errors=True)
    os.makedirs(scratch)
    cmd = ["aapt", "package", "-f", "-M", manifest]
    if os.path.isdir(res):
        cmd += ["-S", res]
    for d in lib_res:
        cmd += ["-S", d]
    cmd += ["--auto-add-overlay", "-I", FRAMEWORK, "-F", ap + ".tmp", "-J", scratch,
            "--output-text-symbols", symdir]
    log("aapt package: app res + %d library res folders" % len(lib_res))
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed (exit %d)" % r.returncode)
    # aapt v1 refuses non-ASCII asset names (隐私政策.txt), so the assets are added to the .ap_ here.
    with zipfile.ZipFile(ap + ".tmp", "a") as z:
        for root, _, files in os.walk(assets):
            for n in files:
                z.write(os.path.join(root, n), "assets/" + os.path.relpath(os.path.join(root, n), assets))
    os.replace(ap + ".tmp", ap)
    return symbols


# ---------------------------------------------------------------- 3. library R classes

def read_symbols(path):
    table = {}
    with open(path) as f:
        for line in f:
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_lib_r(libs, symbols):
    stamp = os.path.join(lib_r, ".stamp")
    if mtime(stamp) >= mtime(symbols):
        return
    app = read_symbols(symbols)
    packages = {}                       # package -> {type: {name: line}}; AARs may share a package
    for n in libs:
        rtxt = os.path.join(work, n, "raw/R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = aar_package(n)
        if pkg in SHIPPED_R:
            continue
        types = packages.setdefault(pkg, {})
        for (rtype, name), (jtype, value) in read_symbols(rtxt).items():
            if (rtype, name) in app:
                value = app[(rtype, name)][1]
            elif jtype == "int[]":
                value = "{ }"
            else:
                m = re.fullmatch(r"(\w+?)_android_(\w+)", name) if rtype == "styleable" else None
                value = app.get(("styleable", "%s_%s" % m.groups()), ("", "0"))[1] if m else "0"
            types.setdefault(rtype, {})[name] = "    public static final %s %s = %s;" % (jtype, name, value)
    written = set()
    for pkg, types in packages.items():
        out = os.path.join(lib_r, *pkg.split("."), "R.java")
        text = "/* Written by build/resources.py from the AAR's R.txt; values from the app's aapt symbols. */\n"
        text += "package %s;\n\npublic final class R {\n" % pkg
        for rtype in sorted(types):
            text += "  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(types[rtype].values()))
        text += "}\n"
        written.add(out)
        if os.path.exists(out) and open(out).read() == text:
            continue                    # unchanged: javac need not see a new file
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write(text)
    for root, _, files in os.walk(lib_r):
        for f in files:
            if f == "R.java" and os.path.join(root, f) not in written:
                os.remove(os.path.join(root, f))
    os.makedirs(lib_r, exist_ok=True)
    open(stamp, "w").close()
    log("library R classes: %d packages" % len(packages))


# ---------------------------------------------------------------- 4. AAR classes on the class path

def unpack_classes(aars):
    for n in aars:
        target = test_classes if is_test_aar(n) else classes
        marker = os.path.join(target, "META-INF/aar-classes", n)
        if mtime(marker) >= mtime(os.path.join(work, n, ".unpacked")):
            continue
        raw = os.path.join(work, n, "raw")
        jars = [os.path.join(raw, "classes.jar")]
        libs_dir = os.path.join(raw, "libs")
        if os.path.isdir(libs_dir):
            jars += [os.path.join(libs_dir, j) for j in sorted(os.listdir(libs_dir)) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for e in z.namelist():
                    if e.endswith(".class") and not e.endswith("module-info.class"):
                        z.extract(e, target)
        os.makedirs(os.path.dirname(marker), exist_ok=True)
        open(marker, "w").close()


# ---------------------------------------------------------------- 5. Robolectric config

def write_test_config():
    path = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    text = ("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
            "android_custom_package=%s\n" % (ap, manifest, assets, APP_PACKAGE))
    if not os.path.exists(path) or open(path).read() != text:
        with open(path, "w") as f:
            f.write(text)


def main():
    aars = unpack_aars()
    libs = [n for n in aars if not is_test_aar(n)]
    symbols = run_aapt(libs)
    write_lib_r(libs, symbols)
    unpack_classes(aars)
    write_test_config()
    native = os.path.join(project, "stubs/native/build.sh")
    os.makedirs(os.path.join(build, "native"), exist_ok=True)
    if os.path.exists(native):
        subprocess.run(["bash", native, os.path.join(build, "native")], check=True)


main()
