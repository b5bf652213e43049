#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): what the Android Gradle plugin would do.

Reads target/aars.txt (every resolved AAR), unpacks each AAR, puts its classes into
target/classes, merges the libraries' manifests into the app's, makes R and the resource
package with Debian's aapt, gives each library package an R that reads the app's ids, and
writes the properties Robolectric reads to find the manifest and the resources.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = "za.co.solrovel.ofm"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
main = os.path.join(root, "src", "main")
aar_root = os.path.join(target, "aar")
r_dir = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")
for d in (aar_root, r_dir):
    shutil.rmtree(d, ignore_errors=True)
for d in (classes, r_dir):
    os.makedirs(d, exist_ok=True)

# Packages whose R the first commit already holds.
given_r = set()
for dirpath, _, files in os.walk(os.path.join(main, "java")):
    if "R.java" in files:
        given_r.add(os.path.relpath(dirpath, os.path.join(main, "java")).replace(os.sep, "."))


def unpack_jar(data):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.upper().startswith("META-INF/MANIFEST") or re.match(
                    r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def patch_res(res):
    """Library resources written for newer aapt2, in the form aapt v1 reads."""
    for dirpath, _, files in os.walk(res):
        folder = os.path.basename(dirpath)
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(dirpath, name)
            text = open(path, encoding="utf-8").read()
            new = text
            if folder.startswith("values"):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            elif folder.startswith(("layout", "xml", "menu")):
                new = new.replace('="@id/', '="@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


libraries = []  # (package, res dir or None, manifest path)
paths = [p.strip() for p in open(os.path.join(target, "aars.txt")).read().split("\n") if p.strip()]
for i, aar in enumerate(paths):
    dest = os.path.join(aar_root, "%03d-%s" % (i, os.path.basename(aar)[:-4]))
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(z.read(entry))
    manifest = os.path.join(dest, "AndroidManifest.xml")
    package = ET.parse(manifest).getroot().get("package")
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and os.listdir(res):
        patch_res(res)
    else:
        res = None
    libraries.append((package, res, manifest))

# Merge the libraries' permissions and components into the app's manifest.
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)
app_tree = ET.parse(os.path.join(main, "AndroidManifest.xml"))
app = app_tree.getroot()
application = app.find("application")
def key(e):
    return e.tag, e.get("{%s}name" % ANDROID)


have = {key(e): e for e in list(app) + list(application)}
for package, _, manifest in libraries:
    lib = ET.parse(manifest).getroot()
    items = [e for e in lib if e.tag in ("uses-permission", "permission")]
    lib_app = lib.find("application")
    if lib_app is not None:
        items += list(lib_app)
    for e in items:
        if e.get("{%s}node" % TOOLS) == "remove":
            continue
        e = ET.fromstring(ET.tostring(e, encoding="unicode").replace("${applicationId}", APP_PACKAGE))
        if key(e) in have:
            # A component several libraries declare, such as Firebase's ComponentDiscoveryService,
            # gets each library's meta-data.
            merged_into = have[key(e)]
            children = {key(c) for c in merged_into}
            merged_into.extend(c for c in e if key(c) not in children)
            continue
        have[key(e)] = e
        (app if e.tag in ("uses-permission", "permission") else application).append(e)
merged = os.path.join(target, "AndroidManifest.xml")
app_tree.write(merged, encoding="utf-8", xml_declaration=True)

# R and the resource package.
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", merged, "-I", FRAMEWORK, "-S", os.path.join(main, "res")]
for _, res, _ in libraries:
    if res:
        cmd += ["-S", res]
if os.path.isdir(os.path.join(main, "assets")):
    cmd += ["-A", os.path.join(main, "assets")]
cmd += ["-J", r_dir, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

app_r = os.path.join(r_dir, *APP_PACKAGE.split("."), "R.java")
text = open(app_r, encoding="utf-8").read().replace("public static final class", "public static class")
open(app_r, "w", encoding="utf-8").write(text)
kinds = re.findall(r"public static class (\w+)", text)
for package in sorted({p for p, _, _ in libraries} - given_r - {APP_PACKAGE}):
    out = os.path.join(r_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    body = "".join("    public static final class %s extends %s.R.%s {}\n" % (k, APP_PACKAGE, k) for k in kinds)
    open(out, "w", encoding="utf-8").write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))

# What Robolectric reads to load this app.
props = os.path.join(target, "generated-test-resources", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(props), exist_ok=True)
open(props, "w").write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
    merged, os.path.join(target, "resources.ap_"), APP_PACKAGE))
