#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): unpacks the AARs that
dependency:copy-dependencies put under target/aars, makes their resources readable by
Debian's aapt, and runs aapt to write the app's resource APK and the R classes."""
import glob, os, re, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(target)
KEEP = re.compile(r"^(classes\.jar|libs/[^/]+\.jar|AndroidManifest\.xml|R\.txt|res/.+)$")

for aar in sorted(glob.glob(os.path.join(target, "aars", "*", "*", "*.aar"))):
    out = os.path.dirname(aar)
    stamp = os.path.join(out, ".unpacked")
    if os.path.exists(stamp):
        continue
    with zipfile.ZipFile(aar) as z:
        z.extractall(out, [n for n in z.namelist() if KEEP.match(n)])
    # Debian's aapt (API 29) reads neither <id name=".."/> nor the android:lStar attribute.
    for xml in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        s = open(xml, encoding="utf-8").read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'<attr name="android:lStar"\s*/>', "", t)
        if t != s:
            open(xml, "w", encoding="utf-8").write(t)
    open(stamp, "w").close()

res, pkgs = [], []
for d in sorted(glob.glob(os.path.join(target, "aars", "main", "*"))):
    if os.path.isdir(os.path.join(d, "res")):
        res += ["-S", os.path.join(d, "res")]
    rtxt = os.path.join(d, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        m = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read())
        pkgs.append(m.group(1))

gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "--auto-add-overlay",
                "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                "--min-sdk-version", "24", "--target-sdk-version", "34",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", os.path.join(base, "src", "main", "res"), *res,
                "-m", "-J", gen, "--extra-packages", ":".join(pkgs),
                "-F", os.path.join(target, "resources.ap_")], check=True)

# ResourcesCompat reads R.styleable.ColorStateListItem_android_lStar, dropped above: alias it.
for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    s = open(r, encoding="utf-8").read()
    t = re.sub(r"(public static final int ColorStateListItem_lStar=\w+;)",
               r"\1\n        public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;", s)
    if t != s and "ColorStateListItem_android_lStar=" not in s:
        open(r, "w", encoding="utf-8").write(t)
