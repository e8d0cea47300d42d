/*
 * Tests how VCSAutoVersionPlugin derives the project version from a Git repository in the
 * temporary folder. The inputs are the last version tag and its kind, the number of commits since
 * that tag, the current branch and any uncommitted changes.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import name.selvaza.building.gradle_plugins.vcs_auto_version.VCSAutoVersionExtension
import org.eclipse.jgit.api.Git
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VCSAutoVersionPluginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Initialised at first use, with master as the branch that the release test is on.
     */
    private val git by lazy { Git.init().setDirectory(tmp.root).setInitialBranch("master").call() }

    /**
     * Each round appends a line to the same file, so there is always a change to commit.
     */
    private fun commit(count: Int = 1) = repeat(count) {
        val file = tmp.root.resolve("file.txt")
        file.appendText("line\n")
        git.add().addFilepattern(file.name).call()
        git.commit().setMessage("change").call()
    }

    private fun project(dir: File = tmp.root) = evaluatedProject(dir, { plugins.apply(VCSAutoVersionPlugin::class.java) })

    /**
     * Each call builds and evaluates a new project, so the version reflects the repository as it
     * is at that moment.
     */
    private fun version() = project().version.toString()

    @Test
    fun `a clean main branch on an annotated tag gets the release version`() {
        commit()
        git.tag().setName("v1.2.0").setAnnotated(true).setMessage("release").call()
        assertEquals("1.2.0", version())
        // The two commits past the tag show up as commit-0002.
        commit(2)
        assertEquals("1.2.0-commit-0002", version())
    }

    @Test
    fun `another branch past a lightweight tag gets a snapshot`() {
        commit()
        // A lightweight tag with a prefix other than v still gives 1.0.0. The slash in feature/x
        // becomes a dash in the version.
        git.tag().setName("version1.0.0").setAnnotated(false).call()
        git.checkout().setCreateBranch(true).setName("feature/x").call()
        commit()
        assertEquals("1.0.0-feature-x-commit-0001-SNAPSHOT", version())
    }

    @Test
    fun `uncommitted changes give an uncommitted snapshot`() {
        commit()
        git.tag().setName("v1.2.0").call()
        tmp.root.resolve("file.txt").appendText("more\n")
        assertEquals("1.2.0-uncommitted-SNAPSHOT", version())
    }

    @Test
    fun `without a version tag every commit counts, from a project below the repository root`() {
        commit(3)
        // A tag with no version in it doesn't count, so the version starts at 0.0.0 and all three
        // commits are counted. The project two levels below the root still finds the repository.
        git.tag().setName("release").call()
        val project = project(tmp.newFolder("sub", "project"))
        assertEquals("0.0.0-commit-0003", project.version.toString())
        assertNotNull(project.extensions.findByType(VCSAutoVersionExtension::class.java))
    }

}
