// Build step (generate-sources): puts each aar's classes.jar on the classpath in place of the aar,
// then makes R and the resource APK from src/main/res and the aars' resources with Debian's aapt.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def buildDir = new File(project.build.directory)
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(buildDir, "aar/${a.groupId}/${a.artifactId}")
    if (!dir.exists()) {
        new java.util.zip.ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) { f.mkdirs(); return }
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
    }
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) {
        // an aar with resources only: an empty jar keeps it on the path
        new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    a.file = jar
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res.absolutePath
        packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

def rDir = new File(buildDir, 'generated-sources/r')
rDir.mkdirs()
new File(buildDir, 'aapt').mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it] }
cmd += ['-I', project.properties['framework.res'], '-J', rDir.absolutePath,
        '-A', "${project.basedir}/src/main/assets",
        '--extra-packages', packages.unique().join(':'),
        '-F', new File(buildDir, 'aapt/resources.ap_').absolutePath]
def proc = cmd.collect { it.toString() }.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new RuntimeException("aapt failed:\n${out}\n${err}")
}
project.addCompileSourceRoot(rDir.absolutePath)
project.addCompileSourceRoot("${project.basedir}/stubs")
