@file:JvmName("JavaSettingsPluginKt")

package name.selvaza.building.gradle_plugins

import org.gradle.api.tasks.SourceSet

/**
 * E.g. source set "main" gives "generateJavaSources", "test" gives "generateTestJavaSources".
 */
val SourceSet.generateJavaSourcesTaskName: String get() = getTaskName("generate", "JavaSources")
