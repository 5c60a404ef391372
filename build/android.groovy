// Does at `initialize` what the Android Gradle plugin does for an app, with plain Maven:
// installs Capacitor from npm, puts each AAR's classes.jar on the class path, builds R and a
// resource apk with aapt, and writes Robolectric's test config and the hosts file of the tests.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def run = { List cmd ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).directory(base).inheritIO().start()
    if (p.waitFor() != 0) throw new IllegalStateException('failed: ' + cmd.join(' '))
}
def unzip = { File zip, File to ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(to, e.name)
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}
def copyTree = { File from, File to ->
    if (from.exists()) from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(to, from.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}

if (!new File(base, 'node_modules/@capacitor/android').exists()) run(['npm', 'ci', '--no-audit', '--no-fund'])
def cap = new File(base, 'node_modules/@capacitor/android/capacitor/src/main')

// AARs: classes.jar goes on the class path; res folders go to aapt, filtered where aapt 1 can't read them.
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
def resDirs = [new File(base, 'src/main/res'), new File(cap, 'res')]
def packages = ['com.getcapacitor.android']
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}.${a.artifactId}")
    if (!dir.exists()) unzip(a.file, dir)
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    def res = new File(dir, 'res')
    if (!res.exists() || !res.list()) return
    def filtered = new File(target, "aar-res/${a.groupId}.${a.artifactId}")
    if (!filtered.exists()) res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(filtered, res.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
        out.text = f.text.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
                .replaceAll(/<id name=/, '<item type="id" name=')
    }
    resDirs << filtered
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

// Assets: Capacitor's bridge script and the app's own files, merged as the Gradle plugin would.
def assets = new File(target, 'assets')
copyTree(new File(cap, 'assets'), assets)
copyTree(new File(base, 'src/main/assets'), assets)

def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
gen.mkdirs()
// API 29's framework-res doesn't know the newer foreground service types; Robolectric reads the
// real manifest, so aapt gets a copy without them.
def manifest = new File(target, 'aapt/AndroidManifest.xml')
manifest.parentFile.mkdirs()
manifest.text = new File(base, 'src/main/AndroidManifest.xml').text.replaceAll(/android:foregroundServiceType="[^"]*"/, '')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-F', apk,
           '-M', manifest, '-I', project.properties['framework.res'],
           '-A', assets, '--extra-packages', packages.unique().join(':')]
resDirs.each { cmd += ['-S', it] }
run(cmd)
// androidx.core reads ColorStateListItem_android_lStar; aapt 1 can't declare it, so it aliases lStar.
gen.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.text.contains('ColorStateListItem_lStar'))
        f.text = f.text.replaceFirst(/(public static (final )?int ColorStateListItem_lStar\s*=\s*\d+;)/,
                '$1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;')
}
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(cap, 'java').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_merged_assets=${assets.path}
android_custom_package=net.evrazo.erp
"""

// The stub server maps portal.example to this machine in the tests' JVM (surefire's argLine); the
// stub makes its key pair and the trust store that JVM is given when the first test starts it.
def stub = new File(target, 'stub')
stub.mkdirs()
new File(stub, 'hosts').text = InetAddress.loopbackAddress.hostAddress + ' portal.example\n'
