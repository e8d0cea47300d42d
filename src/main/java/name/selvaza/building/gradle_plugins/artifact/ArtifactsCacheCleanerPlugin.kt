package name.selvaza.building.gradle_plugins.artifact

import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import org.gradle.api.Project

/**
 * Empties the CachedArtifactsCollection cache when the build finishes, so that a long-lived Gradle
 * process reads files that changed since then again.
 */
class ArtifactsCacheCleanerPlugin : ProjectPlugin() {

    override fun apply(project: Project) {
        project.gradle.buildFinished { CachedArtifactsCollection.clearCache() }
    }

}
