/*
 * Tests JavaSettingsPlugin on projects built by evaluatedProject. Each project applies a base
 * plugin, then JavaSettingsPlugin, then runs a script the way a build script body would, and is
 * evaluated last. The tests then check the source set configurations, the compile options, the
 * test task setup, which follows the test classpath, and the default repositories. Settings made
 * before and after the plugin is applied are both covered, because the plugin must keep the ones
 * the build made.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.isTestFrameworkSet
import name.selvaza.building.gradle_plugins.utils.java
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.internal.tasks.testing.junit.JUnitTestFramework
import org.gradle.api.internal.tasks.testing.testng.TestNGTestFramework
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.api.tasks.testing.testng.TestNGOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JavaSettingsPluginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * beforeApply runs after the base plugin, so its tasks and java settings exist, but before
     * JavaSettingsPlugin. Script runs after both, and evaluation comes last, so any afterEvaluate
     * work sees what both of them set.
     */
    private fun javaProject(plugin: String = "java", beforeApply: Project.() -> Unit = {}, script: Project.() -> Unit = {}) =
        evaluatedProject(tmp.newFolder(), {
            plugins.apply(plugin)
            beforeApply()
            plugins.apply(JavaSettingsPlugin::class.java)
        }, script)

    /**
     * The jars go on testRuntime, so the test task's classpath holds them when the plugin picks a
     * framework during evaluation. The test task is returned only after evaluation.
     */
    private fun testTask(vararg testClasspathJars: File, script: Project.() -> Unit = {}) = javaProject(script = {
        dependencies.add("testRuntime", files(*testClasspathJars))
        script()
    }).tasks["test"] as TestTask

    /**
     * The expected parallelism: the number of processors seen by the JVM running these tests.
     */
    private val processors = Runtime.getRuntime().availableProcessors()

    @Test
    fun `compileOnlyAll and an api configuration for each source set`() {
        val project = javaProject(script = { java.sourceSets.create("integration") })
        val configurations = project.configurations
        val compileOnlyAll = configurations[JavaSettingsPlugin.COMPILE_ONLY_All_CONFIGURATION_NAME]
        // Every source set, including one created by the script, must see compileOnlyAll through
        // its compileOnly configuration. Each must also get an api configuration that sits between
        // compile and implementation.
        for (sourceSet in listOf("main", "test", "integration").map { project.java.sourceSets[it] }) {
            assertTrue(compileOnlyAll in configurations[sourceSet.compileOnlyConfigurationName].extendsFrom)
            val api = configurations[sourceSet.apiConfigurationName]
            assertTrue(configurations[sourceSet.compileConfigurationName] in api.extendsFrom)
            assertTrue(api in configurations[sourceSet.implementationConfigurationName].extendsFrom)
        }
        // The main api configuration also feeds apiElements, the configuration that consuming
        // projects see.
        assertTrue(configurations["api"] in configurations["apiElements"].extendsFrom)

        // java-library's own api configuration is kept, not created again.
        assertFalse(javaProject("java-library").configurations["api"].isCanBeResolved)
    }

    @Test
    fun `compile settings keep an encoding set before`() {
        // An encoding set on compileTestJava before the plugin runs must survive. The source
        // compatibility of 1.7 set before the plugin is still replaced by 1.8.
        val project = javaProject(beforeApply = {
            (tasks["compileTestJava"] as JavaCompile).options.encoding = "ISO-8859-1"
            java.sourceCompatibility = JavaVersion.VERSION_1_7
        })
        assertEquals(JavaVersion.VERSION_1_8, project.java.sourceCompatibility)
        assertEquals(JavaVersion.VERSION_1_8, project.java.targetCompatibility)
        (project.tasks["compileJava"] as JavaCompile).options.apply {
            assertTrue(isDebug && isDeprecation)
            assertEquals("source,lines,vars", debugOptions.debugLevel)
            assertEquals("UTF-8", encoding)
        }
        assertEquals("ISO-8859-1", (project.tasks["compileTestJava"] as JavaCompile).options.encoding)
    }

    @Test
    fun `jar runs the tests, which log failures in full`() {
        val project = javaProject()
        // Building the jar runs the tests first.
        assertTrue(project.tasks["test"] in project.tasks["jar"].dependsOn)
        val test = project.tasks["test"] as TestTask
        assertTrue(test.enableAssertions)
        test.testLogging.apply {
            assertTrue(showStackTraces)
            assertEquals(TestExceptionFormat.FULL, exceptionFormat)
            // At the default level only failures and standard error are logged; at info level
            // every event is logged.
            assertEquals(setOf(TestLogEvent.FAILED, TestLogEvent.STANDARD_ERROR), events)
            assertEquals(TestLogEvent.values().toSet(), info.events)
        }
    }

    @Test
    fun `the test framework follows the test classpath`() {
        // Each jar holds just one empty entry, named after the framework's Test annotation class.
        val testNG = classesJar(tmp.newFile("testng.jar"), "org.testng.annotations.Test")
        val jUnit = classesJar(tmp.newFile("junit.jar"), "org.junit.Test")

        testTask(testNG).apply {
            assertTrue(testFramework is TestNGTestFramework)
            // With TestNG, parallelism comes from threads that run methods inside a single fork.
            // With JUnit, it comes from one fork per processor.
            assertEquals(1, maxParallelForks)
            assertEquals("methods", (options as TestNGOptions).parallel)
            assertEquals(processors, (options as TestNGOptions).threadCount)
        }
        testTask(jUnit).apply {
            assertTrue(testFramework is JUnitTestFramework)
            assertEquals(processors, maxParallelForks)
        }
        // With both jars present TestNG is chosen. With neither, no framework is set. A framework
        // that the script chooses stays.
        assertTrue(testTask(jUnit, testNG).testFramework is TestNGTestFramework)
        assertFalse(testTask().isTestFrameworkSet)
        assertTrue(testTask(testNG) { (tasks["test"] as TestTask).useJUnit() }.testFramework is JUnitTestFramework)
    }

    @Test
    fun `default repositories only where the build declared none`() {
        // With no repositories declared, Maven local, JCenter and Maven Central are added in that
        // order. Any repository declared before or after the plugin is applied leaves only that
        // repository.
        assertEquals(listOf("MavenLocal", "BintrayJCenter", "MavenRepo"), javaProject().repositories.map { it.name })
        val declared = javaProject(beforeApply = { repositories.maven { it.name = "own"; it.setUrl(tmp.root) } })
        assertEquals(listOf("own"), declared.repositories.map { it.name })
        val declaredAfter = javaProject(script = { repositories.maven { it.name = "own"; it.setUrl(tmp.root) } })
        assertEquals(listOf("own"), declaredAfter.repositories.map { it.name })
    }

}
