// Android libraries (AARs) for a plain Maven build, run by gmavenplus in `initialize`:
//  1. walks the POMs of the AARs named in properties android.aars (main) and android.test.aars (test), and of the AARs
//     Maven itself resolved, with Maven's RepositorySystem; the highest version wins, as in Gradle. (AndroidX POMs name
//     their -android AARs without <type>aar</type> and pin exact version ranges, so Maven's own resolution fails.)
//  2. unpacks each AAR into target/aar and adds its classes.jar and libs/*.jar, and every jar the walk found that Maven
//     did not, to the project's resolved artifacts: kotlinc, kapt, javac and surefire then see them.
//  3. runs Debian's aapt on the app's and all AARs' res/ against framework-res.apk (API 29): R.java for the app and
//     every library package (target/generated-sources/r, compiled by javac) and target/resources.ap_;
//  4. writes target/AndroidManifest.xml (the app's, plus the AARs' <activity> entries) and
//     target/test-classes/com/android/tools/test_config.properties for Robolectric.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import java.util.zip.ZipFile

def sys = session.container.lookup(RepositorySystem)
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def rs = session.repositorySession, repos = project.remoteProjectRepositories
def base = project.basedir, target = new File(project.build.directory)
def newer = { a, b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def norm = { String v -> v?.startsWith('[') || v?.startsWith('(') ? v.replaceAll(/[\[\]()]/, '').split(',')*.trim().find { it } : v }
def run = { List cmd ->
    def p = new ProcessBuilder(cmd as String[]).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0..1]} failed:\n$text")
    text
}

// 1. Walk. Jars that Maven resolved win (warning if an AAR wants a newer one); AARs that Maven resolved join the walk.
def mavenJars = [:], chosen = [:], wantsAar = [] as Set, mainRoots = [], testRoots = []
project.artifacts.each { a ->
    def ga = "${a.groupId}:${a.artifactId}".toString()
    if (a.type == 'aar') { chosen[ga] = a.version; wantsAar << ga; (a.scope == 'test' ? testRoots : mainRoots) << ga }
    else mavenJars[ga] = a.version
}
[['android.aars', mainRoots], ['android.test.aars', testRoots]].each { prop, roots ->
    (project.properties[prop] ?: '').split(/[\s,]+/).findAll { it }.each { c ->
        def (g, a, v) = c.split(':'); def ga = "$g:$a".toString()
        if (newer(v, chosen[ga])) chosen[ga] = v
        wantsAar << ga; roots << ga
    }
}
def descs = [:]
def depsOf = { String ga, String v ->
    descs.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null)).dependencies
            .findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
            .collect { [ga: "${it.artifact.groupId}:${it.artifact.artifactId}".toString(), v: norm(it.artifact.version), ext: it.artifact.extension] }
    }
}
def closure = { List roots, boolean pick ->               // pick: raise versions; returns [reached, changed]
    def reach = [] as LinkedHashSet, todo = new ArrayDeque(roots), changed = false
    while (todo) {
        def ga = todo.pop()
        if (!reach.add(ga) || mavenJars.containsKey(ga)) continue
        depsOf(ga, chosen[ga]).each { d ->
            if (pick && newer(d.v, chosen[d.ga])) { chosen[d.ga] = d.v; changed = true }
            if (d.ext == 'aar') wantsAar << d.ga
            todo.push(d.ga)
        }
    }
    [reach, changed]
}
def (all, changed) = closure(mainRoots + testRoots, true)
while (changed) (all, changed) = closure(mainRoots + testRoots, true)
def (main) = closure(mainRoots, false)
all.findAll { mavenJars.containsKey(it) && newer(chosen[it], mavenJars[it]) }.each {
    log.warn("[aar] $it: Maven has ${mavenJars[it]}, Android libraries want ${chosen[it]}: manage it at that version")
}

// 2. Resolve (AAR, else jar), unpack AARs, add jars to the class paths.
def extra = [], resDirs = [], rPackages = [] as LinkedHashSet, activities = []
def add = { String ga, String v, String cl, File f ->
    def (g, a) = ga.split(':')
    def art = new DefaultArtifact(g, a, v, ga in main ? 'compile' : 'test', 'jar', cl, jarHandler); art.file = f; extra << art
}
all.findAll { !mavenJars.containsKey(it) }.each { ga ->
    def (g, a) = ga.split(':'); def v = chosen[ga]
    def file = (ga in wantsAar ? ['aar', 'jar'] : ['jar', 'aar']).findResult { e ->
        try { sys.resolveArtifact(rs, new ArtifactRequest(new AetherArtifact(g, a, e, v), repos, null)).artifact.file } catch (ignored) { null }
    }
    if (file == null) return                              // POM-only module
    if (!file.name.endsWith('.aar')) { add(ga, v, null, file); return }
    def dir = new File(target, "aar/$g-$a-$v")
    if (!dir.exists()) new ZipFile(file).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) }
        }
    }
    if (new File(dir, 'classes.jar').exists()) add(ga, v, null, new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { add(ga, v, 'libs-' + it.name, it) }
    if (new File(dir, 'res').list()) resDirs << new File(dir, 'res')
    def libManifest = new File(dir, 'AndroidManifest.xml').text
    if (new File(dir, 'R.txt').size() > 0) rPackages << (libManifest =~ /package="([^"]+)"/)[0][1]
    activities.addAll(libManifest.findAll(/(?s)<activity\b[^>]*?\/>|<activity\b.*?<\/activity>/))
}
project.resolvedArtifacts = (project.artifacts + extra) as LinkedHashSet
log.info("[aar] ${all.size()} modules, ${extra.size()} jars added to the class paths, ${resDirs.size()} res dirs")

// 4a. Manifest: the app's plus library activities (e.g. ComponentActivity of ui-test-manifest, for createComposeRule).
def appManifest = new File(base, 'src/main/AndroidManifest.xml').text
def pkg = (appManifest =~ /package="([^"]+)"/)[0][1]
def newActivities = activities.findAll { !appManifest.contains((it =~ /android:name="([^"]+)"/)[0][0]) }.unique()
def manifest = new File(target, 'AndroidManifest.xml')
manifest.text = appManifest.replace('</application>', newActivities.collect {
    it.replaceAll(/\s+tools:\w+="[^"]*"/, '').replace('${applicationId}', pkg)
}.join('\n') + '\n</application>')

// 3. aapt 1 knows the public attributes of API 29 only: drop references to newer ones (e.g. core's android:lStar),
// and write the short <id name="x"/> form of values files out in full.
def known = run(['aapt', 'dump', 'resources', '/usr/share/android-framework-res/framework-res.apk'])
    .findAll(/android:attr\/(\w+): flags=0x40000000/) { it[1] } as Set
def fix = { String xml ->
    xml.replaceAll(/<(attr|item) name="android:(\w+)"[^>]*?(\/>|>[^<]*<\/\1>)/) { m, tag, name, end -> name in known ? m : '' }
       .replaceAll(/\sandroid:(\w+)="[^"]*"/) { m, name -> name in known || name in ['id', 'name'] ? m : '' }
       .replace('<id name=', '<item type="id" name=')
}
def merged = new File(target, 'merged-res'), rDir = new File(target, 'generated-sources/r'), apk = new File(target, 'resources.ap_')
merged.deleteDir(); rDir.mkdirs()
def dirs = ([new File(base, 'src/main/res')] + resDirs).withIndex().collect { d, i ->
    def copy = new File(merged, "$i")
    d.eachFileRecurse { f ->
        if (f.file) {
            def to = new File(copy, d.toPath().relativize(f.toPath()).toString()); to.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) to.setText(fix(f.getText('UTF-8')), 'UTF-8') else to.bytes = f.bytes
        }
    }
    copy
}
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', manifest.path,
     '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir.path, '-F', apk.path] +
    dirs.collectMany { ['-S', it.path] } + (rPackages ? ['--extra-packages', rPackages.join(':')] : []))
// BuildConfig, as the Android build writes it, from the pom's app.* properties.
new File(rDir, pkg.replace('.', '/') + '/BuildConfig.java').text = """package $pkg;
public final class BuildConfig {
    public static final boolean DEBUG = ${project.properties['app.debug']};
    public static final boolean IS_TV_BUILD = ${project.properties['app.tv']};
}
"""
project.addCompileSourceRoot(rDir.path)

// 4b. Robolectric's build-system API (binary resources).
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=$pkg\n"
