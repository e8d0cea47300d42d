/*
 * Checks that CachedArtifactsCollection keeps answering from a file's cached class names after the
 * file changes. This lasts until the buildFinished hook of ArtifactsCacheCleanerPlugin empties the
 * cache, after which the new contents are read.
 */
package name.selvaza.building.gradle_plugins.artifact

import name.selvaza.building.gradle_plugins.classesJar
import name.selvaza.building.gradle_plugins.utils.applyPlugin
import org.gradle.BuildResult
import org.gradle.api.internal.GradleInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CachedArtifactsCollectionTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun `a changed file is read again once the build finished`() {
        val jar = classesJar(tmp.newFile("a.jar"), "a.Old")
        val classesDir = tmp.newFolder("classes")
        classesDir.resolve("b").mkdirs()
        classesDir.resolve("b/C.class").createNewFile()
        val collection = CachedArtifactsCollection(listOf(jar, classesDir))
        assertTrue(collection.containsClass("a.Old") && collection.containsClass("b.C"))
        assertFalse(collection.containsClass("a.New"))

        // Rewrites the same jar so that it holds only a.New, while the cache still holds the names
        // read before.
        classesJar(jar, "a.New")
        assertFalse(collection.containsClass("a.New"))

        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build()
        project.applyPlugin(ArtifactsCacheCleanerPlugin::class.java)
        val gradle = project.gradle as GradleInternal
        // The ProjectBuilder project runs no build, so buildFinished is sent by hand through the
        // listener broadcaster.
        gradle.buildListenerBroadcaster.buildFinished(BuildResult(gradle, null))
        assertTrue(collection.containsClass("a.New"))
        assertFalse(collection.containsClass("a.Old"))
    }

}
