/*
 * Tests PublishSettingsPlugin on projects that apply the given plugins, then JavaSettingsPlugin,
 * then PublishSettingsPlugin, and are then evaluated. The tests check the sources and javadoc jar
 * tasks and the archives configuration. They also check the buildInstall task, which exists only
 * with maven-publish, and the artifacts of the Maven publication.
 */
package name.selvaza.building.gradle_plugins

import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.java
import name.selvaza.building.gradle_plugins.utils.nullIfEmpty
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PublishSettingsPluginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun project(vararg plugins: String) = evaluatedProject(tmp.newFolder(), {
        plugins.forEach { this.plugins.apply(it) }
        this.plugins.apply(JavaSettingsPlugin::class.java)
        this.plugins.apply(PublishSettingsPlugin::class.java)
    })

    /**
     * Pairs of classifier and extension. They are listed in the order that sortedBy gives:
     * compareValues puts the null classifier of the main jar first, then javadoc before sources.
     */
    private val jars = listOf(null to "jar", "javadoc" to "jar", "sources" to "jar")

    @Test
    fun `sources and javadoc jars are archives, without maven-publish too`() {
        val project = project("java")
        val sourcesJar = project.tasks["sourcesJar"] as Jar
        assertEquals("sources", sourcesJar.classifier)
        assertTrue(sourcesJar.source.files.containsAll(project.java.sourceSets["main"].allSource.files))
        assertEquals("javadoc", (project.tasks["emptyJavadocJar"] as Jar).classifier)
        val archives = project.configurations["archives"].allArtifacts
        assertEquals(jars.toSet(), archives.map { it.classifier.nullIfEmpty() to it.extension }.toSet())
        // Without maven-publish no buildInstall task is created.
        assertNull(project.tasks.findByName(PublishSettingsPlugin.BUILD_INSTALL_TASK_NAME))
    }

    @Test
    fun `buildInstall builds and installs`() {
        val project = project("java", "maven-publish")
        val buildInstall = project.tasks[PublishSettingsPlugin.BUILD_INSTALL_TASK_NAME]
        assertEquals("build", buildInstall.group)
        assertTrue(buildInstall.dependsOn.containsAll(listOf(project.tasks["build"], project.tasks["publishToMavenLocal"])))
    }

    @Test
    fun `the publication holds the jar once, the sources and the javadoc`() {
        val publications = project("java", "maven-publish")[PublishingExtension::class.java].publications
        val publication = publications[PublishSettingsPlugin.MAVEN_PUBLICATION_NAME] as MavenPublication
        // The lists must be equal, so a second copy of the main jar in the publication would make
        // this fail.
        assertEquals(jars, publication.artifacts.map { it.classifier to it.extension }.sortedBy { it.first })
    }

}
