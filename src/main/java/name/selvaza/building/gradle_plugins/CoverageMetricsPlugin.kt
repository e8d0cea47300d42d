package name.selvaza.building.gradle_plugins

import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.applyPlugin
import name.selvaza.building.gradle_plugins.utils.get
import org.gradle.api.Project
import org.gradle.testing.jacoco.plugins.JacocoPlugin
import org.gradle.testing.jacoco.plugins.JacocoPluginExtension

/**
 * Records the coverage of the test tasks with Jacoco; `jacocoTestReport` reports it.
 */
class CoverageMetricsPlugin : ProjectPlugin() {

    companion object {
        /**
         * Gradle 4.4's own Jacoco 0.7.9 can't start its agent on Java 17, the host's default JDK.
         */
        const val JACOCO_VERSION = "0.8.12"
    }

    override fun apply(project: Project) {
        project.applyPlugin(JacocoPlugin::class.java)
        project[JacocoPluginExtension::class.java].toolVersion = JACOCO_VERSION
    }

}
