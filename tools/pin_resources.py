#!/usr/bin/env python3
"""Development aid: writes src/main/res/values/public.xml, pinning each resource that exists under
src/main/res and has an entry in the first commit's R.java files (com.xiaomi.mitv.assistantcommon,
com.xiaomi.assistant.app) to the number those files give it. Ids that the code or a layout uses
are declared too, as aapt wants. Run it after adding resources."""
import os, re, glob

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
R_FILES = ['src/main/java/com/xiaomi/mitv/assistantcommon/R.java', 'src/main/java/com/xiaomi/assistant/app/R.java']

pinned = {}
for rf in R_FILES:
    kind = None
    for line in open(os.path.join(ROOT, rf), encoding='utf-8'):
        m = re.search(r'public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'public static final int (\w+)\s*=\s*(\d+);', line)
        if m and kind != 'styleable':
            pinned[(kind, m.group(1))] = int(m.group(2))

exists = set()
ids_used = set()
for path in glob.glob(os.path.join(RES, '*', '*')):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path)
    if folder == 'values':
        if name == 'public.xml':
            continue
        text = open(path, encoding='utf-8').read()
        for tag, n in re.findall(r'<(string|color|dimen|style|bool|integer|array|string-array|integer-array|plurals|attr|drawable)\s+name="([^"]+)"', text):
            tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
            exists.add((tag, n.replace('.', '_')))
        for t, n in re.findall(r'<item\s+(?:type="(\w+)"\s+name="([^"]+)"|name="[^"]+"\s+type="\w+")', text):
            if t:
                exists.add((t, n))
    else:
        exists.add((folder, name.split('.')[0]))
        if name.endswith('.xml'):
            text = open(path, encoding='utf-8', errors='replace').read()
            ids_used.update(re.findall(r'@\+id/(\w+)', text))

for src in glob.glob(os.path.join(ROOT, 'src/main/java/**/*.java'), recursive=True):
    ids_used.update(re.findall(r'R\.id\.(\w+)', open(src, encoding='utf-8', errors='replace').read()))

out = ['<?xml version="1.0" encoding="utf-8"?>',
       '<!-- Written by tools/pin_resources.py: the numbers of the first commit\'s R.java files. -->',
       '<resources>']
for (kind, name), num in sorted(pinned.items()):
    if kind == 'id':
        if name not in ids_used:
            continue
        out.append('    <item type="id" name="%s"/>' % name)
    elif (kind, name) not in exists:
        continue
    out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, num))
out.append('</resources>')
open(os.path.join(RES, 'values/public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
