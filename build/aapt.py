#!/usr/bin/env python3
"""Packages src/main/AndroidManifest.xml, src/main/res and src/main/assets into <build>/app.ap_ with Debian's aapt.

The first commit's com/priravia/weighttrackerfree/R.java stays the compiled R, so every resource that res/ defines
gets R.java's id: res/ is copied to <build>/res with a values/public.xml made from R.java for the names res/ defines.
Fails when res/ defines a name R.java lacks, or when an id in the packaged APK differs from R.java's.

usage: aapt.py <project dir> <build dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

project, build, framework = sys.argv[1:4]
main = os.path.join(project, 'src', 'main')
r_java = os.path.join(main, 'java', 'com', 'priravia', 'weighttrackerfree', 'R.java')

# R.java: type -> name -> id
r_ids, kind = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)=0x([0-9a-fA-F]+);', line)
    if m and kind != 'styleable':
        r_ids.setdefault(kind, {})[m.group(1)] = int(m.group(2), 16)

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'attr': 'attr',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'bool': 'bool',
              'integer': 'integer', 'drawable': 'drawable'}
ANDROID = '{http://schemas.android.com/apk/res/android}'

res_src = os.path.join(main, 'res')
res = os.path.join(build, 'res')
shutil.rmtree(res, ignore_errors=True)
shutil.copytree(res_src, res)

defined = set()  # (type, name)
for folder in sorted(os.listdir(res)):
    rtype = folder.split('-')[0]
    for fname in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, fname)
        if rtype == 'values':
            for el in ET.parse(path).getroot():
                if el.tag == 'declare-styleable':
                    for attr in el.iter('attr'):
                        if attr.get('format') or len(attr):
                            defined.add(('attr', attr.get('name')))
                    continue
                if el.tag == 'public':
                    continue
                t = el.get('type') if el.tag == 'item' else VALUE_TAGS.get(el.tag)
                if t:
                    defined.add((t, el.get('name')))
            continue
        defined.add((rtype, fname.split('.')[0]))
        if fname.endswith('.xml'):
            for el in ET.parse(path).iter():
                for value in el.attrib.values():
                    if value.startswith('@+id/'):
                        defined.add(('id', value[5:]))

missing = sorted('%s/%s' % d for d in defined if d[1].replace('.', '_') not in r_ids.get(d[0], {}))
if missing:
    sys.exit('aapt.py: res/ defines names that R.java lacks: ' + ', '.join(missing))

# aapt counts an @+id of a layout as no definition of a public id, so every id is also defined in values/.
with open(os.path.join(res, 'values', 'ids_public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, name in sorted(defined):
        if t == 'id':
            out.write('    <item type="id" name="%s"/>\n' % name)
    out.write('</resources>\n')

with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, name in sorted(defined):
        out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, name, r_ids[t][name.replace('.', '_')]))
    out.write('</resources>\n')

apk = os.path.join(build, 'app.ap_')
cmd = ['aapt', 'package', '-f', '-M', os.path.join(main, 'AndroidManifest.xml'), '-S', res, '-I', framework, '-F', apk]
if os.path.isdir(os.path.join(main, 'assets')):
    cmd[-2:-2] = ['-A', os.path.join(main, 'assets')]
subprocess.run(cmd, check=True)

dump = subprocess.run(['aapt', 'dump', 'resources', apk], check=True, capture_output=True, text=True).stdout
wrong = []
for m in re.finditer(r'spec resource 0x([0-9a-f]+) [\w.]+:(\w+)/([\w.]+):', dump):
    rid, t, name = int(m.group(1), 16), m.group(2), m.group(3).replace('.', '_')
    if r_ids.get(t, {}).get(name) != rid:
        wrong.append('%s/%s=0x%08x' % (t, name, rid))
if wrong:
    sys.exit('aapt.py: ids differ from R.java: ' + ', '.join(wrong))
print('aapt.py: %s with %d resources, ids as in R.java' % (apk, len(defined)))
