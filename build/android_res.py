#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs that Maven copied to target/aars, puts their
classes on the class path (target/classes, or target/test-classes for androidx.test), compiles
src/main/res with the libraries' res by Debian's aapt, writes R for the app and each library, and
the test_config.properties through which Robolectric finds the resources.
Usage: android_res.py <project dir>"""
import glob, os, re, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "app.faster.vpn1"
# The first -S wins, so the libraries that override others come first.
RES_ORDER = ["material", "appcompat", "appcompat-resources"]


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(target, "aar", name)
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        fix_res(os.path.join(dest, "res"))
    out = os.path.join(target, "test-classes" if name.startswith("androidx.test.") else "classes")
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(out, [n for n in z.namelist()
                                   if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
    return dest


def fix_res(res):
    """Rewrites the aapt2-only syntax that aapt v1 rejects."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            fixed = re.sub(r"<id name=", '<item type="id" name=', fixed)
            fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
            fixed = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", fixed)
            fixed = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                           r'<item type="dimen" format="fraction" name="\1">\2</item>', fixed)
        else:
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    table = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, names, values, root):
    classes = {}
    for key in names:
        if key in values:
            classes.setdefault(key[0], []).append((key[1],) + values[key])
    if not classes:
        return
    lines = ["package %s;" % package, "public final class R {"]
    for kind in sorted(classes):
        lines.append("  public static final class %s {" % kind)
        for name, java_type, value in sorted(classes[kind]):
            lines.append("    public static %s %s = %s;" % (java_type, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    libraries = [unpack(aar) for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar")))]
    with_res = [d for d in libraries if os.path.isdir(os.path.join(d, "res"))]

    def rank(folder):
        artifact = re.sub(r"-[0-9][^-]*$", "", os.path.basename(folder)).split(".")[-1]
        return RES_ORDER.index(artifact) if artifact in RES_ORDER else len(RES_ORDER)
    with_res.sort(key=rank)

    r_app = os.path.join(target, "generated-sources", "r-app")
    r_lib = os.path.join(target, "generated-sources", "r-lib")
    os.makedirs(r_app, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-J", r_app, "-F", os.path.join(target, "resources.ap_"),
               "--output-text-symbols", target, "-S", os.path.join(base, "src", "main", "res")]
    for folder in with_res:
        command += ["-S", os.path.join(folder, "res")]
    subprocess.run(command, check=True)

    values = symbols(os.path.join(target, "R.txt"))
    for folder in libraries:
        r_txt = os.path.join(folder, "R.txt")
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.isfile(r_txt) or not os.path.isfile(manifest):
            continue
        with open(manifest, encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package != APP_PACKAGE:
            write_r(package, symbols(r_txt), values, r_lib)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_merged_assets=%s\n" % os.path.join(base, "src", "main", "assets"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
