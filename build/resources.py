# Links src/main/res with the unpacked AARs' res by Debian's aapt2 against framework-res.apk, puts each AAR's
# classes on the class path, gives every resource that the project ships the id that R.java gives it and
# fails the build when aapt2 made another. Run by Maven (exec-maven-plugin) after the AARs are copied.
import glob, os, re, shutil, subprocess, sys, zipfile

T = 'target'
RES = 'src/main/res'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN = T + '/generated-sources/aapt'
OWN_R = 'src/main/java/com/fenvanor/ai/R.java'


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def r_fields(text):
    """{type: {name: id}} of an R.java."""
    out, kind = {}, None
    for line in text.splitlines():
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
            out.setdefault(kind, {})
            continue
        m = re.search(r'int (\w+) ?= ?(0x[0-9a-fA-F]+);', line)
        if m and kind:
            out[kind][m.group(1)] = int(m.group(2), 16)
    return out


# 1. The AARs: classes onto the class path, res copied and rewritten for Debian's older tools.
for d in (T + '/aar-res', GEN, T + '/public-res'):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(T + '/classes', exist_ok=True)
os.makedirs(T + '/assets', exist_ok=True)
os.makedirs(GEN)
res_dirs, packages, macros = [], [], {}
for file in sorted(glob.glob(T + '/aars/*.aar')):
    aar = file[:-len('.aar')] + '/'
    shutil.rmtree(aar, ignore_errors=True)
    zipfile.ZipFile(file).extractall(aar)
    for jar in [aar + 'classes.jar'] + glob.glob(aar + 'libs/*.jar'):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(T + '/classes')
    if not os.path.isdir(aar + 'res') or not os.listdir(aar + 'res'):
        continue
    dest = T + '/aar-res/' + os.path.basename(aar.rstrip('/'))
    shutil.copytree(aar + 'res', dest)
    res_dirs.append(dest)
    packages.append(re.search(r'package="([^"]+)"', read(aar + 'AndroidManifest.xml')).group(1))
    for folder in os.listdir(dest):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(dest + '/' + folder)
    for f in glob.glob(dest + '/values*/*.xml'):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(f)):
            macros[name] = value.strip()

for dest in res_dirs:
    for f in glob.glob(dest + '/*/*.xml'):
        text = original = read(f)
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        else:
            text = text.replace('"@id/', '"@+id/')
            if 'android:lStar=' in text:
                text = text.replace('android:lStar=', 'app:lStar=')
                if 'xmlns:app=' not in text:
                    text = re.sub(r'(<\w+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
        if text != original:
            write(f, text)

# 2. public.xml: each resource of R.java that src/main/res (or an AAR) defines keeps R.java's id; every id is declared.
own = r_fields(read(OWN_R))
shipped = {}
for f in [f for d in [RES] + res_dirs for f in glob.glob(d + '/*/*')]:
    folder = os.path.basename(os.path.dirname(f)).split('-')[0]
    name = os.path.basename(f).split('.')[0]
    if folder != 'values':
        shipped.setdefault(folder, set()).add(name)
        continue
    for kind, nm in re.findall(r'<(\w+) name="([^"]+)"', read(f)):
        if kind in ('item', 'attr'):
            continue
        shipped.setdefault(kind, set()).add(nm)
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for name in sorted(own.get('id', {})):
    lines.append('    <item type="id" name="%s"/>' % name)
for kind, names in sorted(shipped.items()):
    for name in sorted(names):
        rid = own.get(kind, {}).get(name.replace('.', '_'))
        if rid is not None:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, rid))
for name, rid in sorted(own.get('id', {}).items()):
    lines.append('    <public type="id" name="%s" id="0x%08x"/>' % (name, rid))
lines.append('</resources>')
write(T + '/public-res/values/public.xml', '\n'.join(lines) + '\n')

# 3. aapt2 (aapt cannot give a type other than attr the type id 1, and R.java's anim is 0x7f01): each res folder is
# compiled and laid over the last AAR's, the earlier folder winning as with aapt's -S.
shutil.rmtree(T + '/aapt2', ignore_errors=True)
zips = []
for i, d in enumerate([RES, T + '/public-res'] + res_dirs):
    zips.append('%s/aapt2/%03d.zip' % (T, i))
    os.makedirs(T + '/aapt2', exist_ok=True)
    if subprocess.call(['aapt2', 'compile', '--dir', d, '-o', zips[-1]]) != 0:
        sys.exit('aapt2 compile failed: ' + d)
cmd = ['aapt2', 'link', '--auto-add-overlay', '--no-version-vectors', '--manifest', 'src/main/AndroidManifest.xml',
       '-I', FRAMEWORK, '-o', T + '/app.ap_', '--java', GEN, '--extra-packages', ':'.join(sorted(set(packages)))]
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
cmd += [zips[-1]]
for z in reversed(zips[:-1]):
    cmd += ['-R', z]
if subprocess.call(cmd) != 0:
    sys.exit('aapt failed')

# 4. The ids that aapt made must be R.java's.
made = r_fields(read(GEN + '/com/fenvanor/ai/R.java'))
os.remove(GEN + '/com/fenvanor/ai/R.java')
wrong = ['%s.%s: R.java 0x%08x, aapt 0x%08x' % (kind, name, rid, made[kind][name])
         for kind, names in own.items() for name, rid in names.items()
         if name in made.get(kind, {}) and made[kind][name] != rid]
if wrong:
    sys.exit('Resource ids differ from R.java:\n' + '\n'.join(wrong))
