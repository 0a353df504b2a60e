#!/usr/bin/env python3
"""Android resources without the SDK: run by Maven (generate-sources).

1. Unzips each AAR that target/aar/main holds (copied there by maven-dependency-plugin) and puts its
   classes.jar and libs/*.jar into target/classes; AARs only the tests need go to target/test-classes.
2. Rewrites what Debian's aapt 1 (API 29) can't read in the AARs' res (see shared/BUILD-NOTES.md).
3. Runs aapt on src/main/res and every AAR's res: R classes for the app package, for every package
   the code imports R from, and for every AAR package, into target/generated-sources/r; the
   resources apk that Robolectric reads into target/app.ap_.

usage: android-res.py BASEDIR PKG:PKG:...
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base, extra = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
work = os.path.join(target, "aar-x")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith("/") or (n.startswith("META-INF/") and not n.endswith(".kotlin_module")):
                continue
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(n))


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/([A-Za-z0-9_]+)", out))


def fix_res(res, known):
    # 5: resource variants for API 30 and later name framework resources API 29 lacks.
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    values = sorted(glob.glob(os.path.join(res, "values*", "*.xml")))
    for path in values:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        orig = text
        folder = os.path.basename(os.path.dirname(path))
        if macros:  # 7: macros
            text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            for _ in range(3):
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if folder.startswith("values"):
            # 1: <id name="x"/> tags
            text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
            # 6: android attrs that API 29 lacks become local attrs; style items naming them go
            def local_attr(m):
                name = m.group(1)
                if name in known:
                    return '<attr name="android:%s"' % name
                return '<attr format="float" name="android_%s"' % name
            # 2: drop format= on android: attrs
            text = re.sub(r'<attr format="[^"]*" name="android:([A-Za-z0-9_]+)"', local_attr, text)
            text = re.sub(r'<attr name="android:([A-Za-z0-9_]+)" format="[^"]*"', local_attr, text)
            text = re.sub(r'<attr name="android:([A-Za-z0-9_]+)"', local_attr, text)
            text = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                          lambda m: m.group(0) if m.group(1) in known else "", text)
            # 4: fractions in dimens
            text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        else:
            # 3: forward @id references
            text = text.replace('"@id/', '"@+id/')
            # 6: android: attributes in XML files that API 29 lacks
            text = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                          lambda m: m.group(0) if m.group(1) in known else "", text)
        if text != orig:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    known = framework_attrs()
    main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    res_dirs, packages = [], []
    for aar, dest_classes in [(a, classes) for a in main_aars] + [(a, test_classes) for a in test_aars]:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                unzip_jar(open(jar, "rb").read(), dest_classes)
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res, known)
            res_dirs.append(res)
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    app_pkg = re.search(r'package="([^"]+)"', open(os.path.join(base, "src/main/AndroidManifest.xml")).read()).group(1)
    pkgs = [p for p in extra.split(":") + packages if p and p != app_pkg]
    pkgs = list(dict.fromkeys(pkgs))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "-F", os.path.join(target, "app.ap_"), "--extra-packages", ":".join(pkgs)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)


main()
