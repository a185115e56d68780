#!/usr/bin/env python3
"""Android build step run by Maven (generate-sources): what the Android Gradle plugin would do.

- unpacks each aar that maven-dependency-plugin copied to target/aars: its classes.jar and libs/*.jar
  into target/classes, its res/ into a copy cleaned up for Debian's aapt (v1);
- runs aapt over src/main/res and the libraries' res: R.java for the app and each library package,
  and target/res.apk, the compiled resources;
- writes com/android/tools/test_config.properties, which tells Robolectric where they are.
Usage: android_build.py <target dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
classes = os.path.join(target, 'classes')
work = os.path.join(target, 'aar')
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith('/') or (name.startswith('META-INF/') and not name.endswith('.kotlin_module')):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(name))


def clean_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    # styleables may not re-declare a format for a framework attribute
    text = re.sub(r'<attr( format="[^"]*")? name="(android:[^"]+)"( format="[^"]*")?', r'<attr name="\2"', text)
    return text


def library_res(aar, res_out):
    """Copies an aar's res/ to res_out in a form aapt v1 accepts; returns its package or None."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        macros = {}
        for n in names:
            if n.startswith('res/values'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode('utf-8')):
                    macros[m.group(1)] = m.group(2).strip()
        for n in names:
            folder = n.split('/')[1]
            v = re.search(r'-v(\d+)', folder)
            if v and int(v.group(1)) >= 30:
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                for _ in range(3):
                    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
                if folder.startswith('values'):
                    text = clean_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode('utf-8')
            out = os.path.join(res_out, n[len('res/'):])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)
    return re.search(r'package="([^"]+)"', manifest).group(1)


def lstar_apk():
    """framework-res.apk (API 29) lacks android:lStar, which androidx.core's styleables name."""
    base = os.path.join(target, 'lstar')
    os.makedirs(os.path.join(base, 'res', 'values'), exist_ok=True)
    with open(os.path.join(base, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(base, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(base, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(base, 'AndroidManifest.xml'),
                    '-S', os.path.join(base, 'res'), '-F', apk], check=True, capture_output=True)
    return apk


def main():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, name)
        stamp = os.path.join(out, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(aar) as z:
                for inner in z.namelist():
                    if inner == 'classes.jar' or (inner.startswith('libs/') and inner.endswith('.jar')):
                        path = os.path.join(out, inner.replace('/', '_'))
                        with open(path, 'wb') as f:
                            f.write(z.read(inner))
                        unpack_jar(path)
            pkg = library_res(aar, os.path.join(out, 'res'))
            with open(stamp, 'w') as f:
                f.write(pkg or '')
        with open(stamp) as f:
            pkg = f.read()
        if pkg:
            res_dirs += ['-S', os.path.join(out, 'res')]
            packages.append(pkg)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(target, 'res.apk')
    extra = sorted(set(packages) | {'com.gallenex.mymohid.mohiddataconnector'})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-S', os.path.join(root, 'src', 'main', 'res')] + res_dirs + [
           '-I', FRAMEWORK, '-I', lstar_apk(), '-J', gen, '-F', apk, '--extra-packages', ':'.join(extra)]
    run = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in run.stderr.splitlines() if 'beyond type entryCount' not in l and l.strip()]
    if run.returncode != 0:
        sys.exit('aapt failed:\n' + '\n'.join(errors))
    config = os.path.join(target, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                'android_custom_package=com.gallenex.mtap\n')


main()
