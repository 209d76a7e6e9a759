#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): turns the AARs that Maven copied to target/aar into
what a JVM build can use, and links the app's resources with Debian's aapt (v1).

- classes.jar and libs/*.jar of each AAR are unpacked into target/classes (Maven puts no AAR on a
  class path);
- each AAR's res/ is copied to target/aar-res with the aapt2-only syntax that aapt v1 rejects rewritten;
- aapt links the app's res with them into R.java (final ids) and target/wavetask.ap_ (with the assets),
  the resource package that Robolectric loads, and each library gets its own R from its R.txt;
- the libraries' <service> entries are merged into the manifest (CameraX finds its config there);
- com/android/tools/test_config.properties tells Robolectric where all this is.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PKG = "gr.belvitor.wavetask"
MAX_API = 29  # the API level of Debian's framework-res.apk
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "{http://schemas.android.com/tools}"
NAME = "{%s}name" % ANDROID
ET.register_namespace("android", ANDROID)


def newest(paths):
    stamp = 0
    for p in paths:
        for d, _, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in files:
                stamp = max(stamp, os.path.getmtime(os.path.join(d, f)))
    return stamp


def keep_folder(name):
    """Drops translations and folders for API levels that framework-res (API 29) lacks."""
    quals = name.split("-")[1:]
    if quals and re.fullmatch(r"[a-z]{2,3}", quals[0]) and quals[0] not in ("car", "land", "port"):
        return False
    if any(q.startswith("b+") or re.fullmatch(r"r[A-Z]{2}", q) for q in quals):
        return False
    return not any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) > MAX_API for q in quals)


def rewrite(text, is_values, macros):
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    if is_values:
        text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
        text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+name="android:', '<attr name="android:', text)
        text = re.sub(r'(<attr\s+name="android:\w+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    else:
        text = re.sub(r'"@id/', '"@+id/', text)
    return re.sub(r'\s+android:lStar="[^"]*"', "", text)


def unpack_aars():
    aars = sorted(glob.glob(os.path.join(T, "aar", "*.aar")))
    libs, macros = [], {}
    classes = os.path.join(T, "classes")
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            manifest = z.read("AndroidManifest.xml").decode()
            rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with z.open(entry) as jar, zipfile.ZipFile(jar) as jz:
                        for member in jz.namelist():
                            if not member.startswith("META-INF/"):
                                jz.extract(member, classes)
            res = {e: z.read(e) for e in z.namelist() if e.startswith("res/") and not e.endswith("/")}
        for entry, data in res.items():
            if entry.startswith("res/values") and entry.endswith(".xml"):
                for m in re.finditer(rb'<macro\s+name="([^"]+)">([^<]*)</macro>', data):
                    macros[m.group(1).decode()] = m.group(2).decode()
        libs.append((name, manifest, rtxt, res))
    out = os.path.join(T, "aar-res")
    shutil.rmtree(out, ignore_errors=True)
    res_dirs = []
    for name, manifest, rtxt, res in libs:
        for entry, data in res.items():
            folder = entry.split("/")[1]
            if not keep_folder(folder):
                continue
            path = os.path.join(out, name, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if entry.endswith(".xml"):
                data = rewrite(data.decode("utf-8"), folder.startswith("values"), macros).encode("utf-8")
            with open(path, "wb") as f:
                f.write(data)
        if os.path.isdir(os.path.join(out, name, "res")):
            res_dirs.append(os.path.join(out, name, "res"))
    return libs, res_dirs


def merge_manifest(libs):
    """The app's manifest with the libraries' services, one per name with all their meta-data."""
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml")) as f:
        app = f.read()
    services = {}
    for _, manifest, _, _ in libs:
        for s in ET.fromstring(manifest).iter("service"):
            merged = services.setdefault(s.get(NAME), ET.Element("service"))
            merged.attrib.update({k: v for k, v in s.attrib.items() if not k.startswith(TOOLS)})
            merged.extend(m for m in s if m.tag == "meta-data")
    text = "".join(ET.tostring(s, encoding="unicode") for s in services.values())
    text = text.replace("xmlns:android=\"%s\"" % ANDROID, "").replace("${applicationId}", APP_PKG)
    path = os.path.join(T, "AndroidManifest.xml")
    with open(path, "w") as f:
        f.write(app.replace("</application>", text + "\n    </application>"))
    return path


def library_r(libs, gen):
    """Each library's R, with the final values that aapt gave the same names in the app's R.txt."""
    values = {}
    with open(os.path.join(T, "R.txt")) as f:
        for line in f:
            kind, typ, name, value = line.rstrip("\n").split(" ", 3)
            values[(typ, name)] = (kind, value)
    fields = {}
    for _, manifest, rtxt, _ in libs:
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        if pkg == APP_PKG or not rtxt.strip():
            continue
        for line in rtxt.splitlines():
            kind, typ, name, _ = line.split(" ", 3)
            kind, value = values.get((typ, name), (kind, "{}" if kind == "int[]" else "0"))
            fields.setdefault(pkg, {}).setdefault(typ, {})[name] = (kind, value)
    for pkg, types in fields.items():
        body = []
        for typ, names in sorted(types.items()):
            body.append("  public static final class %s {" % typ)
            body += ["    public static final %s %s = %s;" % (k, n, v) for n, (k, v) in sorted(names.items())]
            body.append("  }")
        path = os.path.join(gen, *pkg.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\n\npublic final class R {\n%s\n}\n" % (pkg, "\n".join(body)))


def main():
    inputs = [os.path.join(ROOT, p) for p in ("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml")]
    inputs += [os.path.join(T, "aar"), os.path.abspath(__file__)]
    stamp = os.path.join(T, "aapt.stamp")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= newest(inputs):
        return
    libs, res_dirs = unpack_aars()
    manifest = merge_manifest(libs)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", os.path.join(ROOT, "src/main/assets"), "-J", gen, "-F", os.path.join(T, "wavetask.ap_"),
            "--output-text-symbols", T]
    if subprocess.run(cmd).returncode != 0:
        sys.exit("aapt failed")
    library_r(libs, gen)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(T, "wavetask.ap_"), APP_PKG))
    open(stamp, "w").close()


if __name__ == "__main__":
    main()
