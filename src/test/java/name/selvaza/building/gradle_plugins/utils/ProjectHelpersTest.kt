/*
 * Tests project helpers on ProjectBuilder projects. They cover the Java package name built from
 * group and name, and which scheduled tasks make up a source set's classes. They also cover Jacoco
 * report class directory filters and the per-source-set task names.
 */
package name.selvaza.building.gradle_plugins.utils

import name.selvaza.building.gradle_plugins.compileKotlin2JSTaskName
import name.selvaza.building.gradle_plugins.compileKotlinTaskName
import name.selvaza.building.gradle_plugins.evaluatedProject
import name.selvaza.building.gradle_plugins.generateJavaSourcesTaskName
import name.selvaza.building.gradle_plugins.generateKotlinSourcesTaskName
import org.gradle.execution.TaskGraphExecuter
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testing.jacoco.tasks.JacocoReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProjectHelpersTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun javaProject() = evaluatedProject(tmp.newFolder(), { plugins.apply("java") })

    @Test
    fun `java package names from group and name`() {
        val project = ProjectBuilder.builder().withName("my-app").withProjectDir(tmp.newFolder()).build()
        // 'org:2d' becomes org._2d: the colon turns into a dot and the segment starting with a
        // digit gets an underscore. The dash in my-app becomes an underscore. Without a group set,
        // only the name remains.
        project.group = "org:2d"
        assertEquals("org._2d.my_app", project.javaPackageName)
        assertEquals("app", ProjectBuilder.builder().withName("app").withProjectDir(tmp.newFolder()).build().javaPackageName)
    }

    @Test
    fun `the scheduled tasks of a source set's classes`() {
        val project = javaProject()
        project.java.sourceSets.create("integration")
        // Only testClasses and its dependencies are put in the graph. So the test source set gives
        // its compile, resources and classes tasks, while integration, which nothing scheduled,
        // gives an empty list.
        val taskGraph = project.gradle.taskGraph as TaskGraphExecuter
        taskGraph.addTasks(listOf(project.tasks["testClasses"]))
        taskGraph.populate()
        val names = { sourceSet: String -> project.computeClassesTaskHierarchy(project.java.sourceSets[sourceSet]).map { it.name } }
        assertEquals(listOf("compileTestJava", "processTestResources", "testClasses"), names("test"))
        assertEquals(emptyList<String>(), names("integration"))
    }

    @Test
    fun `jacoco filters narrow the class files`() {
        val project = javaProject()
        project.plugins.apply("jacoco")
        val classes = tmp.newFolder("classes")
        listOf("a/A.class", "b/B.class").forEach { classes.resolve(it).apply { parentFile.mkdirs() }.createNewFile() }
        val report = project.tasks.create("report", JacocoReport::class.java)
        report.classDirectories = project.files(classes)
        // The include pattern narrows classDirectories to a/A.class.
        report.filterAllClassDirectories { include("a/**") }
        assertEquals(setOf(classes.resolve("a/A.class")), report.classDirectories.files)
        // additionalClassDirs starts out null and is filtered only after it is set.
        assertNull(report.additionalClassDirs)
        report.additionalClassDirs = project.files(classes)
        report.filterAdditionalClassDirs { exclude("a/**") }
        assertEquals(setOf(classes.resolve("b/B.class")), report.additionalClassDirs.files)
    }

    @Test
    fun `source set task names`() {
        val sourceSets = javaProject().java.sourceSets
        // The main source set adds no segment and test adds "Test"; e.g. generateJavaSources
        // becomes generateTestJavaSources.
        val names = listOf("main", "test").map { sourceSets[it] }.flatMap {
            listOf(it.generateJavaSourcesTaskName, it.generateKotlinSourcesTaskName, it.compileKotlinTaskName, it.compileKotlin2JSTaskName)
        }
        assertEquals(
            listOf(
                "generateJavaSources", "generateKotlinSources", "compileKotlin", "compileKotlin2Js",
                "generateTestJavaSources", "generateTestKotlinSources", "compileTestKotlin", "compileTestKotlin2Js"
            ),
            names
        )
    }

}
