/*
 * Sets the project version from version control. Subplugins are found with ServiceLoader and
 * sorted, and a vcsAutoVersion extension is created for them. The search then walks from the root
 * project directory up through its parents. The first subplugin that recognizes a directory
 * calculates the version, which stops the search. If no directory matches, the version is left
 * unchanged.
 */
package name.selvaza.building.gradle_plugins

import java.io.File
import java.util.ServiceLoader
import mu.KLogging
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.vcs_auto_version.VCSAutoVersionExtension
import name.selvaza.building.gradle_plugins.vcs_auto_version.VCSAutoVersionSubplugin
import org.gradle.api.Project

class VCSAutoVersionPlugin : ProjectPlugin() {

    companion object : KLogging() {
        const val VCS_AUTO_VERSION_EXTENSION_NAME: String = "vcsAutoVersion"
    }

    override fun apply(project: Project) {
        // Warns when a version has already been set, since a match will overwrite it.
        if (project.version?.toString().isNullOrEmpty().not()) {
            logger.warn("Project version will be redefined by ${VCSAutoVersionPlugin::class.java.simpleName}")
        }

        val subplugins = ServiceLoader.load(VCSAutoVersionSubplugin::class.java).toList().sorted()
        // Logs but does not stop; with no subplugins the walk below sets nothing.
        if (subplugins.isEmpty()) {
            logger.error("Instances of ${VCSAutoVersionSubplugin::class.java} are not found")
        }

        val extension = project.extensions.create(VCS_AUTO_VERSION_EXTENSION_NAME, VCSAutoVersionExtension::class.java)

        // Walk up from the root dir until a subplugin recognizes a repository
        run {
            var currentDir: File? = project.rootDir.absoluteFile
            while (currentDir != null) {
                // The nearest directory takes priority: every subplugin, in sorted order, is tried
                // on it before moving up.
                for (subplugin in subplugins) {
                    if (subplugin.isDirMatches(currentDir)) {
                        project.version = subplugin.calculateVersion(currentDir, extension)
                        // Returns from apply itself, ending the whole walk at the first match.
                        return
                    }
                }

                currentDir = currentDir.parentFile
            }
        }
    }

}
