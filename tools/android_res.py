#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied
to target/aars, puts their classes into target/classes, compiles the app's and the libraries'
resources with Debian's aapt (aapt 1) and writes Robolectric's test_config.properties.

aapt 1 refuses some aapt 2 syntax in the AARs' res/, so a rewritten copy of each is compiled.
The app keeps its committed R.java (ids fixed by res/values/public.xml); aapt's R.java for each
library package is compiled beside it.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, 'target')
aar_dir, res_dir = os.path.join(target, 'aar'), os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
classes = os.path.join(target, 'classes')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
for d in (aar_dir, res_dir, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

packages, res_dirs, macros = [], [], {}
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aar_dir, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    m = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read())
    if m:
        packages.append(m.group(1))
    if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
        shutil.copytree(os.path.join(out, 'res'), os.path.join(res_dir, name))
        res_dirs.append(os.path.join(res_dir, name))

files = [f for d in res_dirs for f in glob.glob(os.path.join(d, '*', '*.xml'))]
MACRO = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
for f in files:
    for n, v in MACRO.findall(open(f, encoding='utf-8').read()):
        macros[n] = v.strip()


def styleable(m):
    seen, parts = set(), []
    for a in re.split(r'(?=<attr )', m.group(0)):
        n = re.match(r'<attr [^>]*?name="(android:[^"]+)"', a)
        if n:
            if n.group(1) in seen and re.match(r'<attr [^>]*/>', a):
                a = a[a.index('/>') + 2:]
            else:
                seen.add(n.group(1))
                a = re.sub(r'^(<attr [^>]*?)\s*format="[^"]*"', r'\1', a)
        parts.append(a)
    return ''.join(parts)


for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
    t = MACRO.sub('', t)
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    if '/layout' in f:
        t = t.replace('"@id/', '"@+id/')
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, t, flags=re.S)
    t = re.sub(r'(<dimen name="[^"]+">)\s*(\d+)%\s*(</dimen>)', r'\g<1>\2dp\3', t)
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)

os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
       '-S', os.path.join(base, 'src', 'main', 'res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-I', os.path.join(target, 'android-all-14.jar'), '-F', os.path.join(target, 'app.ap_'),
        '-J', gen, '--extra-packages', ':'.join(packages)]
subprocess.run(cmd, check=True)
os.remove(os.path.join(gen, 'com', 'talsato', 'smsgateway', 'R.java'))

cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as out:
    out.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={target}/app.ap_\n'
              'android_custom_package=com.talsato.smsgateway\n')
