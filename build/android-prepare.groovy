// Runs in gmavenplus:execute (requiresDependencyResolution=test) at generate-sources.
// 1. every resolved AAR: classes.jar -> target/aar/, and the Maven artifact is re-pointed at it
//    with a "jar" handler, so kotlin/javac/surefire put it on their class paths;
//    its res/ is unpacked to target/aar-res/ (two fixes so Debian's aapt v1 accepts it);
// 2. aapt (v1) compiles manifest + app res + all AAR res into target/android/resources.ap_
//    and writes the merged symbol table R.txt;
// 3. R classes for the app package and every AAR package, with the ids from that R.txt;
// 4. com/android/tools/test_config.properties tells Robolectric where manifest and APK are.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

File target = new File(project.build.directory)
File aarDir = new File(target, 'aar'), aarResDir = new File(target, 'aar-res')
File genDir = new File(target, 'generated-sources/android'), androidDir = new File(target, 'android')
File genTestDir = new File(target, 'generated-test-sources/android')   // R of test-only AARs
[aarDir, aarResDir, genDir, genTestDir, androidDir].each { it.mkdirs() }
def props = new Properties(); props.putAll(project.properties); props.putAll(session.userProperties)   // -D wins
String frameworkRes = props['android.frameworkRes']

def run = { List cmd ->
    def proc
    try { proc = cmd.execute() } catch (IOException e) {
        throw new IllegalStateException("cannot run ${cmd[0]} (apt-get install aapt android-framework-res): $e")
    }
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) throw new IllegalStateException("${cmd.join(' ')}\n$out$err")
    out.toString()
}
String aapt = props['android.aapt'] ?: 'aapt'
// Debian's aapt + framework-res are installed on first use when running as root (CI); -Dandroid.installAapt=false to never
boolean haveAapt = { try { [aapt, 'version'].execute().waitFor() == 0 } catch (IOException e) { false } }()
if ((!haveAapt || !new File(frameworkRes).exists()) && props['android.installAapt'] != 'false' && System.getProperty('user.name') == 'root') {
    log.info('android-prepare: installing Debian packages aapt android-framework-res')
    def apt = { List c -> def p = (['apt-get', '-y', '-q'] + c).execute(['DEBIAN_FRONTEND=noninteractive'], null); p.waitForProcessOutput(System.out, System.err); p.exitValue() }
    if (apt(['install', 'aapt', 'android-framework-res']) != 0) { apt(['update']); apt(['install', 'aapt', 'android-framework-res']) }
}
// framework attrs known to this framework-res.apk (API 29); newer ones (e.g. android:lStar) get dropped
Set<String> fwAttrs = (run([aapt, 'dump', 'resources', frameworkRes]) =~ /android:attr\/(\w+)/).collect { it[1] } as Set

// ---- 1. AARs
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
Map<String, List<String>> rTxt = new TreeMap()      // package -> R.txt lines
Set<String> mainPkgs = []                            // packages of AARs that are not test-scoped
List<File> libRes = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    String key = "${a.groupId}_${a.artifactId}-${a.version}"
    File jar = new File(aarDir, key + '.jar'), res = new File(aarResDir, key)
    new ZipFile(a.file).withCloseable { zip ->
        if (!jar.exists()) {
            File tmp = new File(jar.path + '.tmp')
            tmp.withOutputStream { it << zip.getInputStream(zip.getEntry('classes.jar')) }
            tmp.renameTo(jar)
        }
        String pkg = (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
        if (a.scope != 'test') mainPkgs << pkg
        def r = zip.getEntry('R.txt')
        if (r) rTxt.computeIfAbsent(pkg) { [] }.addAll(zip.getInputStream(r).readLines().findAll { it.trim() })
        def entries = zip.entries().findAll { !it.directory && it.name.startsWith('res/') }
        File resTmp = new File(res.path + '.tmp')
        if (entries && !res.exists()) entries.each { e ->
            File f = new File(resTmp, e.name)
            f.parentFile.mkdirs()
            if (e.name.endsWith('.xml')) {
                String xml = zip.getInputStream(e).getText('UTF-8')
                xml = xml.replaceAll(/<id(\s[^>]*?)\/>/, '<item type="id"$1/>')          // aapt2-only shorthand
                xml = xml.replaceAll(/<attr name="android:(\w+)"[^>]*\/>/) { m, n -> n in fwAttrs ? m : '' }
                xml = xml.replaceAll(/\sandroid:(\w+)="[^"]*"/) { m, n -> n in fwAttrs ? m : '' }
                f.setText(xml, 'UTF-8')
            } else f.withOutputStream { it << zip.getInputStream(e) }
        }
        if (resTmp.exists()) resTmp.renameTo(res)
        if (entries) libRes << new File(res, 'res')
    }
    a.file = jar
    a.artifactHandler = jarHandler
}

// a library module (core) needs only the AAR classes on its class path
if (props['android.aarOnly'] == 'true') return

// ---- 2. manifest (+ uses-sdk, + test-only components) and aapt
String manifest = new File(project.basedir, 'src/main/AndroidManifest.xml').text
if (!(manifest =~ /<manifest[^>]*\spackage="/))                  // AGP-style manifest without package=
    manifest = manifest.replaceFirst(/<manifest\b/, "<manifest package=\"${props['android.package']}\"")
if (!manifest.contains('<uses-sdk'))
    manifest = manifest.replaceFirst(/(<manifest[^>]*>)/, "\$1\n    <uses-sdk android:minSdkVersion=\"${props['android.minSdk']}\" android:targetSdkVersion=\"${props['android.targetSdk']}\" />")
File testManifest = new File(project.basedir, 'src/test/AndroidManifest.xml')   // e.g. ComponentActivity for createComposeRule()
if (testManifest.exists()) {
    def body = (testManifest.text =~ /(?s)<application[^>]*>(.*)<\/application>/)
    if (body) manifest = manifest.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(body[0][1] + '</application>'))
}
File mergedManifest = new File(androidDir, 'AndroidManifest.xml')
mergedManifest.text = manifest
File apk = new File(androidDir, 'resources.ap_'), scratch = new File(androidDir, 'aapt-java')
scratch.mkdirs()
def cmd = [aapt, 'package', '-f', '--auto-add-overlay', '-M', mergedManifest.path, '-I', frameworkRes,
           '-F', apk.path, '-J', scratch.path, '--output-text-symbols', androidDir.path]
File appRes = new File(project.basedir, 'src/main/res')
([appRes] + libRes).findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }   // first wins
run(cmd)

// ---- 3. R classes with the ids aapt assigned (app package gets every symbol, like Gradle's app R)
def ids = [:]
new File(androidDir, 'R.txt').eachLine { line ->
    def m = line =~ /^(int\[\]|int) (\w+) (\w+) (.*)$/
    if (m) ids["${m[0][2]}/${m[0][3]}"] = [m[0][1], m[0][4]]
}
String appPkg = (manifest =~ /package="([^"]+)"/)[0][1]
rTxt[appPkg] = ids.collect { k, v -> "${v[0]} ${k.replace('/', ' ')} ${v[1]}" }
mainPkgs << appPkg
int spare = 0x7fff0000                 // ids for symbols aapt did not see (should not happen)
rTxt.each { pkg, lines ->
    String mod = pkg == appPkg ? 'public static final' : 'public static'
    def classes = new TreeMap<String, StringBuilder>()
    lines.unique().each { String line ->
        def m = line =~ /^(int\[\]|int) (\w+) (\w+) (.*)$/
        if (!m) return
        def (all, kind, type, name, value) = m[0]
        def known = ids["$type/$name"]
        value = known ? known[1] : kind == 'int[]' ? '{ }' : type == 'styleable' ? value : '0x' + Integer.toHexString(spare++)
        classes.computeIfAbsent(type) { new StringBuilder() } << "    $mod $kind $name = $value;\n"
    }
    File out = new File(pkg in mainPkgs ? genDir : genTestDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "package $pkg;\n\npublic final class R {\n" + classes.collect { t, body ->
        "  public static final class $t {\n$body  }\n" }.join() + "}\n"
}
project.addCompileSourceRoot(genDir.path)
project.addTestCompileSourceRoot(genTestDir.path)

// ---- 4. Robolectric build-system properties
File testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${mergedManifest.path}
android_resource_apk=${apk.path}
android_custom_package=${appPkg}
"""
log.info("android-prepare: ${aarDir.listFiles().size()} AAR jars, ${libRes.size()} AAR res dirs, R classes for ${rTxt.size()} packages, ${apk}")
