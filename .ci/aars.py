#!/usr/bin/env python3
"""Takes each AAR in <aar dir> apart: the classes of its classes.jar into <classes dir>, and its
R class, made from its R.txt, into <source dir>.

An AAR's R.txt gives placeholder values, so each (type, name) gets its own application id
(0x7f......): the same name in two libraries gets the same id, as when an app merges them.
"""
import io, os, re, sys, zipfile

aars, classes_dir, out = sys.argv[1:4]
ids = {}

def value(kind, name):
    return ids.setdefault((kind, name), 0x7f400000 + len(ids))

for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    aar = zipfile.ZipFile(os.path.join(aars, name))
    entries = aar.namelist()
    if "classes.jar" in entries:
        zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))).extractall(classes_dir)
    if "R.txt" not in entries:
        continue
    package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
    fields = {}
    for line in aar.read("R.txt").decode().splitlines():
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        jtype, kind, field, rest = parts
        if jtype == "int[]":
            count = len([v for v in rest.strip("{} ").split(",") if v.strip()])
            text = "int[] %s = {%s}" % (field, ", ".join(hex(value("attr", "%s_%d" % (field, i))) for i in range(count)))
        elif kind == "styleable":
            text = "int %s = %s" % (field, rest.strip())
        else:
            text = "int %s = %s" % (field, hex(value(kind, field)))
        fields.setdefault(kind, []).append("        public static final %s;" % text)
    if not fields:
        continue
    folder = os.path.join(out, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, lines in fields.items():
            f.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(lines)))
        f.write("}\n")
