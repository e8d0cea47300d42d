/*
 * Runs a real build end to end. It writes a local Maven repository with two modules, a Java
 * project with one class and one JUnit test, and a build script that applies the plugins from the
 * pluginClasspath system property. It then starts the gradle command and checks the Jacoco HTML
 * report and the dependency versions in the generated POM. The gradle executable must be on the
 * PATH.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Starts Gradle as a user does, on a Java project whose buildscript classpath holds the plugins.
 */
class UserBuildTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Quotes each path for the Groovy script with forward slashes, so backslashes aren't read as
     * escapes; e.g. C:\a\b.jar becomes 'C:/a/b.jar'. The quoted paths are joined with commas.
     */
    private fun paths(files: List<String>) = files.joinToString { "'${File(it).invariantSeparatorsPath}'" }

    /**
     * Writes a module in Maven repository layout with a minimal POM and a jar holding one empty
     * class entry. E.g. lib 1.2.3 gives org/example/lib/1.2.3/lib-1.2.3.pom and lib-1.2.3.jar.
     */
    private fun fileRepositoryModule(repository: File, name: String, version: String) {
        val dir = repository.resolve("org/example/$name/$version").apply { mkdirs() }
        dir.resolve("$name-$version.pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId>" +
                "<artifactId>$name</artifactId><version>$version</version></project>"
        )
        classesJar(dir.resolve("$name-$version.jar"), "org.example.$name.Api")
    }

    @Test
    fun `coverage is reported and POM versions are filled in`() {
        val repository = tmp.newFolder("repository")
        fileRepositoryModule(repository, "lib", "1.2.3")
        fileRepositoryModule(repository, "rt", "2.0")
        // JUnit 4 and Hamcrest are taken from this test JVM's own classpath, so the build doesn't
        // have to download them.
        val jUnit = System.getProperty("java.class.path").split(File.pathSeparator).filter { "junit-4" in it || "hamcrest" in it }
        // If the property is unset, split is called on null and the test fails here.
        val pluginClasspath = System.getProperty("pluginClasspath").split(File.pathSeparator)

        val project = tmp.newFolder("project")
        // The dependencies declare no versions. The resolution strategy fills them in, 1.2.3 for
        // lib and 2.0 for rt, and the test then checks that the POM carries these resolved
        // versions.
        project.resolve("build.gradle").writeText("""
            buildscript { dependencies { classpath files(${paths(pluginClasspath)}) } }
            repositories {
                mavenCentral()
                maven { url '${repository.toURI()}' }
            }
            apply plugin: 'java'
            apply plugin: 'maven-publish'
            apply plugin: name.selvaza.building.gradle_plugins.JavaSettingsPlugin
            apply plugin: name.selvaza.building.gradle_plugins.PublishSettingsPlugin
            group = 'demo'
            version = '1.0'
            dependencies {
                compile 'org.example:lib'
                implementation 'org.example:rt'
                testCompile files(${paths(jUnit)})
            }
            configurations.all {
                resolutionStrategy.eachDependency { it.useVersion(['lib': '1.2.3', 'rt': '2.0'][it.requested.name] ?: it.requested.version) }
            }
        """.trimIndent())
        project.resolve("src/main/java/demo").mkdirs()
        project.resolve("src/main/java/demo/Hello.java").writeText("package demo; public class Hello { public static int one() { return 1; } }")
        project.resolve("src/test/java/demo").mkdirs()
        project.resolve("src/test/java/demo/HelloTest.java").writeText(
            "package demo; public class HelloTest { @org.junit.Test public void one() { org.junit.Assert.assertEquals(1, Hello.one()); } }"
        )

        // The POM task writes build/publications/mavenArchivesAuto/pom-default.xml, which is read
        // below. All output goes to gradle.log, so a failed assertion can show the whole log.
        val gradle = ProcessBuilder("gradle", "--no-daemon", "--console=plain", "test", "jacocoTestReport", "generatePomFileForMavenArchivesAutoPublication")
            .directory(project)
            .redirectErrorStream(true)
            .redirectOutput(tmp.newFile("gradle.log"))
            .start()
        // A failed test worker can leave Gradle 4.4 waiting for ever.
        val finished = gradle.waitFor(5, TimeUnit.MINUTES)
        // A build that doesn't finish in time is killed and counts as exit value -1.
        if (!finished) gradle.destroyForcibly()
        assertEquals(tmp.root.resolve("gradle.log").readText(), 0, if (finished) gradle.exitValue() else -1)

        assertTrue(project.resolve("build/reports/jacoco/test/html/index.html").isFile)
        // Whitespace is removed so the checks don't depend on how the POM is laid out.
        val pom = project.resolve("build/publications/mavenArchivesAuto/pom-default.xml").readText().replace(Regex("\\s+"), "")
        // A compile dependency must get compile scope, and an implementation dependency must get
        // runtime scope.
        assertTrue(pom, "<artifactId>lib</artifactId><scope>compile</scope><version>1.2.3</version>" in pom)
        assertTrue(pom, "<artifactId>rt</artifactId><scope>runtime</scope><version>2.0</version>" in pom)
    }

}
