/*
 * Applies shared Java build conventions to a Gradle project once the java plugin is present. After
 * adding the artifact cache cleaner, it sets up repositories, configurations, compatibility,
 * compiler options, test settings and coverage, in that order. Steps that depend on what the build
 * script declares are deferred through afterEvaluateOrdered; the default repositories are
 * registered before test framework detection, which resolves the test classpath. The trailing
 * extension property builds a per-source-set task name for generated Java sources.
 */
package name.selvaza.building.gradle_plugins

import mu.KLogging
import name.selvaza.building.gradle_plugins.artifact.ArtifactsCacheCleanerPlugin
import name.selvaza.building.gradle_plugins.artifact.CachedArtifactsCollection
import name.selvaza.building.gradle_plugins.utils.Constants
import name.selvaza.building.gradle_plugins.utils.afterEvaluateOrdered
import name.selvaza.building.gradle_plugins.utils.applyPlugin
import name.selvaza.building.gradle_plugins.utils.configure
import name.selvaza.building.gradle_plugins.utils.configureTasks
import name.selvaza.building.gradle_plugins.utils.createIfNotExists
import name.selvaza.building.gradle_plugins.utils.get
import name.selvaza.building.gradle_plugins.utils.isTestFrameworkSet
import name.selvaza.building.gradle_plugins.utils.java
import name.selvaza.building.gradle_plugins.utils.ProjectPlugin
import name.selvaza.building.gradle_plugins.utils.withPlugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.api.tasks.testing.testng.TestNGOptions

open class JavaSettingsPlugin : ProjectPlugin() {

    companion object : KLogging() {
        /**
         * Name of a configuration that each source set's compileOnly configuration extends, so a
         * dependency declared here once is compile-only for all of them.
         */
        const val COMPILE_ONLY_All_CONFIGURATION_NAME = "compileOnlyAll"
    }

    override fun apply(project: Project) {
        // Applied outside the withPlugin block, so the cache cleaner is added even to projects
        // that never apply the java plugin.
        project.applyPlugin(ArtifactsCacheCleanerPlugin::class.java)
        project.withPlugin("java") {
            setupRepositories(project)
            setupConfigurations(project)
            setupCompatibility(project)
            setupJavaCompile(project)
            setupTesting(project)
            setupCoverageMetrics(project)
        }
    }

    private fun setupRepositories(project: Project) {
        val repositories = project.repositories
        // Defaults are added only when the build script declared no repositories, so an explicit
        // list is never extended. Order sets lookup priority, with the local Maven repository
        // first. Checked after evaluation, so repositories declared after apply count too; this
        // runs before the test classpath is read below.
        project.afterEvaluateOrdered {
            if (repositories.isEmpty()) {
                repositories.run {
                    mavenLocal()
                    jcenter()
                    mavenCentral()
                }
            }
        }
    }

    private fun setupConfigurations(project: Project) {
        // Gradle's create rejects a name that is already registered.
        val compileOnlyAll = project.configurations.create(COMPILE_ONLY_All_CONFIGURATION_NAME) {
            it.description = "All compile-only configurations extends this configuration"
        }
        project.java.sourceSets.configure {
            project.configurations.configure(it.compileOnlyConfigurationName) {
                it.extendsFrom(compileOnlyAll)
            }
        }

        // Each source set gets an 'api' configuration placed between 'compile' and 'apiElements'/'implementation'
        project.afterEvaluateOrdered {
            project.java.sourceSets.configure {
                // The api configuration is wired only through this creation block. Missing
                // compile, apiElements or implementation configurations come back as null from
                // findByName, and the safe calls skip just those links.
                project.configurations.createIfNotExists(it.apiConfigurationName) { apiConf ->
                    project.configurations.findByName(it.compileConfigurationName)?.let { compileConf -> apiConf.extendsFrom(compileConf) }
                    project.configurations.findByName(it.apiElementsConfigurationName)?.extendsFrom(apiConf)
                    project.configurations.findByName(it.implementationConfigurationName)?.extendsFrom(apiConf)
                }
            }
        }
    }

    private fun setupCompatibility(project: Project) {
        // Values come from shared constants and apply to the project's java extension as a whole.
        project.java.sourceCompatibility = Constants.DEFAULT_SOURCE_COMPATIBILITY
        project.java.targetCompatibility = Constants.DEFAULT_TARGET_COMPATIBILITY
    }

    private fun setupJavaCompile(project: Project) {
        project.configureTasks(JavaCompile::class.java) {
            it.options.apply {
                isDebug = true
                // Keeps source file names, line numbers and local variable names in class files
                // for stack traces and debuggers.
                debugOptions.debugLevel = "source,lines,vars"
                isDeprecation = true
                // An encoding set by the build script is kept; UTF-8 is used only when none was
                // set.
                encoding = (encoding ?: "UTF-8")
            }
        }
    }

    private fun setupTesting(project: Project) {
        // Building the jar runs the tests first, so a failing test stops the jar from being
        // produced.
        project.tasks["jar"].dependsOn(project.tasks["test"])

        project.configureTasks(Test::class.java) {
            it.enableAssertions = true

            it.testLogging.apply {
                showStackTraces = true

                exceptionFormat = TestExceptionFormat.FULL
                events(TestLogEvent.FAILED, TestLogEvent.STANDARD_ERROR)

                // With Gradle's info log level, every test event is logged, not just failures and
                // stderr.
                info.events(*TestLogEvent.values())
            }
        }

        project.afterEvaluateOrdered {
            project.configureTasks(Test::class.java) { task ->
                if (task.isTestFrameworkSet) return@configureTasks
                val classpathArtifacts = CachedArtifactsCollection(task.classpath)
                // TestNG is checked first, so a classpath holding both frameworks runs TestNG.
                // With neither present, the task keeps Gradle's default framework and fork count.
                when {
                    classpathArtifacts.containsClass("org.testng.annotations.Test") -> {
                        task.useTestNG()
                        // TestNG parallelises methods inside one JVM. With 8 processors, that is
                        // one fork running 8 threads, whereas JUnit below gets 8 forked JVMs.
                        task.maxParallelForks = 1
                        (task.options as TestNGOptions).apply {
                            parallel = "methods"
                            threadCount = Runtime.getRuntime().availableProcessors()
                        }
                    }

                    classpathArtifacts.containsClass("org.junit.Test") -> {
                        task.useJUnit()
                        task.maxParallelForks = Runtime.getRuntime().availableProcessors()
                    }
                }
            }
        }
    }

    private fun setupCoverageMetrics(project: Project) {
        project.applyPlugin(CoverageMetricsPlugin::class.java)
    }

}

/**
 * Gradle's getTaskName leaves out the name of the main source set, giving "generateJavaSources"
 * for main and "generateTestJavaSources" for test.
 */
val SourceSet.generateJavaSourcesTaskName: String get() = getTaskName("generate", "JavaSources")
