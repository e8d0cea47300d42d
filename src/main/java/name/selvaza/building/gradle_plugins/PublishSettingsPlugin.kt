/*
 * Adds publishing setup to projects that use the java plugin. A sources jar and a
 * javadoc-classified jar are created and registered, together with the main jar, in the "archives"
 * configuration. When maven-publish is also applied, setupMavenPublish adds a buildInstall task
 * and, after the build script is evaluated, creates a publication. That publication is built from
 * the project components plus any archive artifacts not already in it. Every Maven publication's
 * POM is then rewritten by setupMavenPublishedPomXml, which fills in dependency versions from
 * resolved artifacts.
 */
package name.selvaza.building.gradle_plugins

import mu.KLogging
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.afterEvaluateOrdered
import name.selvaza.building.gradle_plugins.utils.compileXPath
import name.selvaza.building.gradle_plugins.utils.configure
import name.selvaza.building.gradle_plugins.utils.default
import name.selvaza.building.gradle_plugins.utils.evaluateAsNodeList
import name.selvaza.building.gradle_plugins.utils.evaluateAsString
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.isNotEmpty
import name.selvaza.building.gradle_plugins.utils.java
import name.selvaza.building.gradle_plugins.utils.withPlugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.bundling.Jar
import org.gradle.internal.component.external.model.ModuleComponentArtifactIdentifier
import org.gradle.language.base.plugins.LifecycleBasePlugin
import org.w3c.dom.Element

class PublishSettingsPlugin : ProjectPlugin() {

    companion object : KLogging() {
        const val BUILD_INSTALL_TASK_NAME = "buildInstall"
        const val MAVEN_PUBLICATION_NAME = "mavenArchivesAuto"
    }

    override fun apply(project: Project) {
        project.withPlugin("java") {
            val jarTask = project.tasks[JavaPlugin.JAR_TASK_NAME]

            // Packs all main source set sources under the "sources" classifier, so it does not
            // clash with the main jar's empty classifier.
            val sourcesJarTask = project.tasks.create("sourcesJar", Jar::class.java) {
                it.classifier = "sources"
                it.from(project.java.sourceSets[SourceSet.MAIN_SOURCE_SET_NAME].allSource)
            }

            // Unlike sourcesJar, nothing is added to this jar; it only supplies an artifact with
            // the "javadoc" classifier.
            val emptyJavadocJarTask = project.tasks.create("emptyJavadocJar", Jar::class.java) {
                it.classifier = "javadoc"
            }

            setupArtifacts(
                project,
                jarTask,
                sourcesJarTask,
                emptyJavadocJarTask
            )

            project.withPlugin("maven-publish") {
                setupMavenPublish(project)
            }
        }
    }

    /**
     * Registers each task's jar in "archives"; setupMavenPublish later reads that configuration to
     * add these jars to the publication.
     */
    private fun setupArtifacts(
        project: Project,
        vararg jarTasks: Task
    ) {
        val artifacts = project.artifacts
        jarTasks.forEach {
            artifacts.add("archives", it)
        }
    }

    private fun setupMavenPublish(project: Project) {
        // Running buildInstall triggers both the build lifecycle task and publishing to the local
        // Maven repository.
        project.tasks.create(BUILD_INSTALL_TASK_NAME) {
            it.group = LifecycleBasePlugin.BUILD_GROUP
            it.dependsOn(project.tasks[LifecycleBasePlugin.BUILD_TASK_NAME])
            it.dependsOn(project.tasks[MavenPublishPlugin.PUBLISH_LOCAL_LIFECYCLE_TASK_NAME])
        }

        // Gradle 4.4 takes the publication's coordinates and dependencies when it is created and
        // filled, so that waits until the build script has set them.
        project.afterEvaluateOrdered {
            // Attaches the POM rewrite to MavenPublication publications, which includes the one
            // created just below.
            project[PublishingExtension::class.java].publications.configure(MavenPublication::class.java) { publication ->
                publication.pom.withXml {
                    setupMavenPublishedPomXml(project, it.asElement())
                }
            }

            project[PublishingExtension::class.java].apply {
                val publication = publications.create(MAVEN_PUBLICATION_NAME, MavenPublication::class.java)

                project.components.all {
                    publication.from(it)
                }
                // Skips archive artifacts whose extension and classifier, after default(), already
                // match a publication artifact. For example, the main jar (jar, no classifier)
                // already comes from the component, so only the sources and javadoc jars are
                // added.
                project.configurations["archives"].allArtifacts.all { artifact ->
                    val hasArtifact = publication.artifacts.any {
                        it.extension.default() == artifact.extension.default()
                            && it.classifier.default() == artifact.classifier.default()
                    }
                    if (!hasArtifact) {
                        publication.artifact(artifact)
                    }
                }
            }
        }
    }

    // Fills in missing dependency versions in the POM from the resolved artifacts of the matching configuration
    private fun setupMavenPublishedPomXml(project: Project, element: Element) {
        // Selects dependency elements that have no version child or whose version has no text.
        val dependenciesWithoutVersion = compileXPath("//dependencies/dependency[not(version) or not(version/text())]")
            .evaluateAsNodeList(element)
        if (dependenciesWithoutVersion.isNotEmpty()) {
            dependencies@ for (index in 0 until dependenciesWithoutVersion.length) {
                val dependencyElement = dependenciesWithoutVersion.item(index) as Element

                val groupId = compileXPath("./groupId/text()").evaluateAsString(dependencyElement)
                val artifactId = compileXPath("./artifactId/text()").evaluateAsString(dependencyElement)
                val scope = compileXPath("./scope/text()").evaluateAsString(dependencyElement)

                // Picks the configuration to resolve from the POM scope. With import or system
                // scope the dependency is left unchanged. Provided maps to main compileOnly, test
                // to the test api configuration, and runtime to main runtimeClasspath. Any other
                // scope, including a missing one, maps to main api.
                val configuration = when (scope) {
                    "import", "system" -> continue@dependencies
                    "provided" -> project.configurations[project.java.sourceSets[SourceSet.MAIN_SOURCE_SET_NAME].compileOnlyConfigurationName]
                    "test" -> project.configurations[project.java.sourceSets[SourceSet.TEST_SOURCE_SET_NAME].apiConfigurationName]
                    "runtime" -> project.configurations[project.java.sourceSets[SourceSet.MAIN_SOURCE_SET_NAME].runtimeClasspathConfigurationName]
                    else -> project.configurations[project.java.sourceSets[SourceSet.MAIN_SOURCE_SET_NAME].apiConfigurationName]
                }

                // Only artifacts resolved from external modules are checked; other artifact ids,
                // such as those from project dependencies, are skipped.
                for (artifact in configuration.incoming.artifacts) {
                    val componentArtifactId = artifact.id as? ModuleComponentArtifactIdentifier ?: continue
                    val componentId = componentArtifactId.componentIdentifier

                    if (componentId.group == groupId && componentId.module == artifactId) {
                        // Removes any existing version elements, such as an empty one, so the
                        // dependency ends up with a single version.
                        dependencyElement.getElementsByTagName("version").apply {
                            if (isNotEmpty()) {
                                for (i in 0 until length) {
                                    val node = item(i)
                                    node.parentNode.removeChild(node)
                                }
                            }
                        }

                        val versionElement = element.ownerDocument.createElement("version")
                            .also {
                                it.appendChild(element.ownerDocument.createTextNode(componentId.version))
                            }
                        dependencyElement.appendChild(versionElement)
                        // The first artifact matching the group and module supplies the version;
                        // later matches are ignored.
                        break
                    }
                }
            }
        }
    }

}
