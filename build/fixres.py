#!/usr/bin/env python3
"""Copies the AARs' res trees and rewrites what only aapt2 accepts into what Debian's aapt (v1) reads.

Usage: fixres.py <framework-res.apk> <output dir> <res dir>...
Each res dir is copied to <output dir>/<name of its AAR dir>; one more dir, zz-platform-attrs, declares
platform attributes that framework-res.apk (API 29) lacks under local names (android_X), so that the libraries'
R.styleable fields keep the names their code reads.
"""
import os
import re
import shutil
import subprocess
import sys

MAX_API = 29

framework, out, sources = sys.argv[1], sys.argv[2], sys.argv[3:]
dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
platform_attrs = set(re.findall(r'spec resource 0x\w+ android:attr/(\w+): flags=0x40000000', dump))

shutil.rmtree(out, ignore_errors=True)


def skipped(dirname):
    m = re.search(r'-v(\d+)$', dirname)
    return m is not None and int(m.group(1)) > MAX_API


files = {}  # output path -> text
for src in sources:
    name = os.path.basename(os.path.dirname(src.rstrip('/')))
    for sub in sorted(os.listdir(src)):
        if skipped(sub) or not os.path.isdir(os.path.join(src, sub)):
            continue
        for f in sorted(os.listdir(os.path.join(src, sub))):
            path = os.path.join(src, sub, f)
            dest = os.path.join(out, name, sub, f)
            if f.endswith('.xml'):
                with open(path, encoding='utf-8') as fh:
                    files[dest] = fh.read()
            else:
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copyfile(path, dest)

# macros: collect every <macro name="x">value</macro>, then inline @macro/x
macros = {}
for text in files.values():
    for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
        macros[m.group(1)] = m.group(2).strip()
for _ in range(5):
    for k, v in macros.items():
        macros[k] = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), v)

missing = set()


def fix_values(text):
    text = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        body = m.group(2)
        seen, lines = set(), []
        for a in re.finditer(r'<attr\b([^>]*?)(/>|>.*?</attr>)', body, re.S):
            attr = re.search(r'name="([^"]+)"', a.group(1)).group(1)
            if attr in seen:
                continue
            seen.add(attr)
            if attr.startswith('android:'):
                short = attr[len('android:'):]
                if short in platform_attrs:
                    lines.append('<attr name="%s"/>' % attr)
                else:
                    missing.add(short)
                    lines.append('<attr name="android_%s"/>' % short)
            else:
                lines.append(a.group(0))
        return m.group(1) + '\n'.join(lines) + '</declare-styleable>'

    text = re.sub(r'(<declare-styleable[^>]*[^/]>)(.*?)</declare-styleable>', styleable, text, flags=re.S)

    def style_item(m):
        short = m.group(1)
        return m.group(0) if short in platform_attrs else ''

    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', style_item, text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*/>', style_item, text)
    return text


def fix_other(text):
    text = text.replace('"@id/', '"@+id/')

    def attribute(m):
        return m.group(0) if m.group(1) in platform_attrs else ''

    return re.sub(r'\s+android:(\w+)="[^"]*"', attribute, text)


for dest, text in files.items():
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    if os.path.basename(os.path.dirname(dest)).startswith('values'):
        text = fix_values(text)
    else:
        text = fix_other(text)
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, 'w', encoding='utf-8') as fh:
        fh.write(text)

extra = os.path.join(out, 'zz-platform-attrs', 'values')
os.makedirs(extra)
with open(os.path.join(extra, 'attrs.xml'), 'w', encoding='utf-8') as fh:
    fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for short in sorted(missing):
        fh.write('    <attr name="android_%s" format="string|reference|float|integer|color|dimension|boolean"/>\n' % short)
    fh.write('</resources>\n')
